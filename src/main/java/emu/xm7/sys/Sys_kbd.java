package emu.xm7.sys;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;

import emu.xm7.vm.Keyboard;

import static java.awt.event.KeyEvent.*;

/**
 * Keyboard and mouse input: Java key events become FM77AV key codes for vm.keyboard, and the
 * host mouse feeds vm.mouse while captured.
 */
public class Sys_kbd implements KeyListener, MouseListener, MouseMotionListener {
	/** Names of the FM77AV key codes 0x00-0x66 (the ten-key's get a prefix). */
	private static final String NAMES = "|ESC|1|2|3|4|5|6|7|8|9|0|-|^|¥|BS|TAB|Q|W|E|R|T|Y|U|I|O|P|@|[|RETURN"
			+ "|A|S|D|F|G|H|J|K|L|;|:|]|Z|X|C|V|B|N|M|,|.|/|_|SPACE|*|/|+|-|7|8|9|=|4|5|6|,|1|2|3|RETURN|0|."
			+ "|INS|EL|CLS|DEL|DUP|↑|HOME|←|↓|→|CTRL|左SHIFT|右SHIFT|CAP|GRAPH|左SPACE|右SPACE||かな||BREAK"
			+ "|PF1|PF2|PF3|PF4|PF5|PF6|PF7|PF8|PF9|PF10";
	/** Two labels (alphanumeric, kana) for each FM77AV key code; index = code, row 0 unused. */
	static String[] KbdPageFM77AV = labels();
	/**
	 * Location bits sit above the VK_ codes in the tables, so the same key at left, right or on
	 * the numpad gets its own map entry.
	 */
	private static final int L = 0x10000, R = 0x20000, N = 0x40000;
	/** Default pairs (Java key code with location bits, key code) for a JIS keyboard. */
	static int[] kbd_table_java = {
		VK_ESCAPE, 0x01, '1', 0x02, '2', 0x03, '3', 0x04, '4', 0x05, '5', 0x06, '6', 0x07, '7', 0x08,
		'8', 0x09, '9', 0x0A, '0', 0x0B, VK_MINUS, 0x0C, VK_CIRCUMFLEX, 0x0D, VK_BACK_SLASH, 0x0E,
		VK_BACK_SPACE, 0x0F, VK_TAB, 0x10, 'Q', 0x11, 'W', 0x12, 'E', 0x13, 'R', 0x14, 'T', 0x15,
		'Y', 0x16, 'U', 0x17, 'I', 0x18, 'O', 0x19, 'P', 0x1A, VK_AT, 0x1B, VK_OPEN_BRACKET, 0x1C,
		VK_ENTER, 0x1D, 'A', 0x1E, 'S', 0x1F, 'D', 0x20, 'F', 0x21, 'G', 0x22, 'H', 0x23, 'J', 0x24,
		'K', 0x25, 'L', 0x26, VK_SEMICOLON, 0x27, VK_COLON, 0x28, VK_CLOSE_BRACKET, 0x29, 'Z', 0x2A,
		'X', 0x2B, 'C', 0x2C, 'V', 0x2D, 'B', 0x2E, 'N', 0x2F, 'M', 0x30, VK_COMMA, 0x31,
		VK_PERIOD, 0x32, VK_SLASH, 0x33, VK_UNDERSCORE, 0x34, VK_SPACE, 0x35,
		VK_MULTIPLY | N, 0x36, VK_DIVIDE | N, 0x37, VK_ADD | N, 0x38, VK_SUBTRACT | N, 0x39,
		VK_NUMPAD7 | N, 0x3A, VK_NUMPAD8 | N, 0x3B, VK_NUMPAD9 | N, 0x3C, VK_EQUALS | N, 0x3D,
		VK_NUMPAD4 | N, 0x3E, VK_NUMPAD5 | N, 0x3F, VK_NUMPAD6 | N, 0x40, VK_SEPARATOR | N, 0x41,
		VK_NUMPAD1 | N, 0x42, VK_NUMPAD2 | N, 0x43, VK_NUMPAD3 | N, 0x44, VK_ENTER | N, 0x45,
		VK_NUMPAD0 | N, 0x46, VK_DECIMAL | N, 0x47,
		VK_INSERT, 0x48, VK_END, 0x49, VK_PAGE_UP, 0x4A, VK_DELETE, 0x4B, VK_PAGE_DOWN, 0x4C,
		VK_UP, 0x4D, VK_HOME, 0x4E, VK_LEFT, 0x4F, VK_DOWN, 0x50, VK_RIGHT, 0x51,
		VK_CONTROL | L, 0x52, VK_SHIFT | L, 0x53, VK_SHIFT | R, 0x54, VK_CAPS_LOCK, 0x55, VK_ALT | L, 0x56,
		VK_NONCONVERT, 0x57, VK_CONVERT, 0x58, VK_KANA, 0x5A, VK_PAUSE, 0x5C,
		VK_F1, 0x5D, VK_F2, 0x5E, VK_F3, 0x5F, VK_F4, 0x60, VK_F5, 0x61, VK_F6, 0x62, VK_F7, 0x63,
		VK_F8, 0x64, VK_F9, 0x65, VK_F10, 0x66 };
	static int[] kbd_table_windows = kbd_table_java;
	/** X11 reports the 変換 key as VK_INPUT_METHOD_ON_OFF. */
	static int[] kbd_table_linux = with(kbd_table_java, VK_INPUT_METHOD_ON_OFF, 0x58);
	/** The Mac has no INS or Pause key, and Option composes characters: HELP, F15 and Command. */
	static int[] kbd_table_mac = with(kbd_table_java, VK_HELP, 0x48, VK_F15, 0x5C, VK_META | L, 0x56);
	/** Key codes of the cursor keys up, down, left, right, as characters. */
	private static final String ARROWS = "\u004D\u0050\u004F\u0051";
	/** The ten-key's 5: no direction. */
	private static final int PAD_NONE = 0x3F;

	/** Key code → Java key code, with the location bits that Sys_cfg's editor adds. */
	int[] KeyMap = new int[KbdPageFM77AV.length];
	boolean bKbdReal;
	boolean bTenCursor;
	boolean bArrow8Dir;
	boolean bActivate;

	private Sys_main sysmain;
	private emu.xm7.vm.System vm;
	/** Java key code with location bits → key code. */
	private HashMap<Integer, Integer> CvtKeyMap = new HashMap<>();
	private final ArrayDeque<Integer> KeyQueue = new ArrayDeque<>();
	/** Keys made and not yet broken, by key code. */
	private final boolean[] KeyHeld = new boolean[0x80];
	/** Cursor keys held (bits up, down, left, right) and the ten-key code sent for them. */
	private int nArrow;
	/**
	 * PAD_NONE means no ten-key code is held for the cursor keys.
	 */
	private int nArrowPad = PAD_NONE;

	// mouse capture
	private boolean bMouseCapture;
	private Point mosPos;
	private int mosButton;

	Sys_kbd(Sys_main sysmain, emu.xm7.vm.System vm) {
		this.sysmain = sysmain;
		this.vm = vm;
	}

	private static String[] labels() {
		// The limit -1 keeps trailing empty names. The leading "|" makes index 0 empty, so each
		// name's index is its key code (ESC = 1).
		String[] names = NAMES.split("\\|", -1);
		String[] page = new String[names.length * 2];
		for (int i = 0; i < names.length; i++) {
			page[i * 2] = (i >= 0x36 && i <= 0x47) ? "テンキー" + names[i] : names[i];
			// Keyboard.KANA is indexed by key code; codes past its end, and blank characters, get
			// an empty label.
			page[i * 2 + 1] = (i < Keyboard.KANA.length()) ? Keyboard.KANA.substring(i, i + 1).trim() : "";
		}
		return page;
	}

	/**
	 * The diff pairs go after the table's. InitKbd assigns in order, so a later pair for the same
	 * key code overrides the default.
	 */
	private static int[] with(int[] table, int... diff) {
		int[] t = Arrays.copyOf(table, table.length + diff.length);
		System.arraycopy(diff, 0, t, table.length, diff.length);
		return t;
	}

	/** Loads the default map of this system. */
	void InitKbd() {
		int[][] tables = { kbd_table_java, kbd_table_windows, kbd_table_linux, kbd_table_mac };
		// An OsType outside 0-3 falls back to the plain Java table.
		int[] t = tables[(Sys_util.OsType >= 0 && Sys_util.OsType < 4) ? Sys_util.OsType : 0];
		// Only the table's codes are assigned; other KeyMap entries keep what they held.
		for (int i = 0; i < t.length; i += 2) KeyMap[t[i + 1]] = t[i];
		setCvtKeyMap();
	}

	/** Rebuilds the conversion from KeyMap. */
	void setCvtKeyMap() {
		HashMap<Integer, Integer> cvt = new HashMap<>();
		// length / 2 is the number of key codes, since each has two labels. Code 0 has no key.
		for (int i = 1; i < KbdPageFM77AV.length / 2; i++) {
			// If two codes share a Java key, the higher code wins because put overwrites.
			if (KeyMap[i] != 0) cvt.put(KeyMap[i], i);
		}
		CvtKeyMap = cvt;
	}

	/** Queues a make code, or a break code (code | 0x80). */
	synchronized void PushKeyCode(int code) {
		// KeyHeld follows every make and break so PollKbd can release held keys on focus loss.
		KeyHeld[code & 0x7F] = code < 0x80;
		KeyQueue.add(code);
	}

	/** Hands a queued code to the machine; called each slice. Keys held on focus loss are released. */
	synchronized void PollKbd() {
		// A break is queued for each held key. PushKeyCode clears KeyHeld, so later polls don't
		// repeat the breaks.
		if (!bActivate) {
			for (int i = 0; i < KeyHeld.length; i++) {
				if (KeyHeld[i]) PushKeyCode(i | 0x80);
			}
			nArrow = 0;
			nArrowPad = PAD_NONE;
		}
		// One code per call, so a burst of keys is spread over successive slices.
		Integer code = KeyQueue.poll();
		if (code == null) return;
		// real_scan is set with each code, so a change of bKbdReal applies from the next key on.
		vm.keyboard.real_scan = bKbdReal;
		vm.keyboard.key_push(code);
	}

	/** Joystick state of a port: Java can't read a host joystick, so nothing is pressed. */
	public int joy_request(int port) {
		return 0;
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		key(e, 0);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		key(e, 0x80);
	}

	/** A host key made (brk 0) or broken (0x80). */
	private synchronized void key(KeyEvent e, int brk) {
		e.consume();
		int jkey = e.getKeyCode();
		switch (e.getKeyLocation()) {
		case KeyEvent.KEY_LOCATION_LEFT:
			jkey |= L;
			break;
		case KeyEvent.KEY_LOCATION_RIGHT:
			jkey |= R;
			break;
		case KeyEvent.KEY_LOCATION_NUMPAD:
			jkey |= N;
			break;
		default:
			// as Sys_cfg's editor stores them
			if (jkey == VK_CONTROL || jkey == VK_SHIFT || jkey == VK_ALT) jkey |= L;
		}
		Integer code = CvtKeyMap.get(jkey);
		if (code == null) return;
		// The index 0-3 (up, down, left, right) is also the key's bit in nArrow; -1 for any other
		// key.
		int arrow = ARROWS.indexOf(code);
		if (!bTenCursor || arrow < 0) {
			PushKeyCode(code | brk);
			return;
		}
		// The cursor keys act as the ten-key's 8, 2, 4, 6; with bArrow8Dir two at once give 7, 9, 1, 3.
		nArrow = (brk == 0) ? nArrow | 1 << arrow : nArrow & ~(1 << arrow);
		if (!bArrow8Dir) {
			// Without 8 directions each cursor key maps alone to 8, 2, 4 or 6 and follows the
			// host's make and break.
			PushKeyCode(pad_code(1 << arrow) | brk);
			return;
		}
		int pad = pad_code(nArrow);
		// No change in direction queues nothing, so host key repeat sends no extra codes.
		if (pad == nArrowPad) return;
		// The old code is broken before the new one is made, so at most one ten-key code is held
		// for the cursor keys.
		if (nArrowPad != PAD_NONE) PushKeyCode(nArrowPad | 0x80);
		if (pad != PAD_NONE) PushKeyCode(pad);
		nArrowPad = pad;
	}

	/** The ten-key code for the cursor keys in bits (up, down, left, right). */
	private static int pad_code(int arrows) {
		// v = down - up, h = right - left. Up gives 0x3F - 4 = 0x3B (8); up and left give 0x3A
		// (7); down and right give 0x44 (3); opposite keys cancel to 0x3F.
		int v = (arrows >> 1 & 1) - (arrows & 1);
		int h = (arrows >> 3 & 1) - (arrows >> 2 & 1);
		return PAD_NONE + 4 * v + h;
	}

	/*-[ mouse ]-----------------------------------------------------------*/

	void SetMouseCapture(boolean flag) {
		bMouseCapture = flag;
		// With mosPos null, the first poll after a change reports no movement.
		mosPos = null;
		mosButton = 0;
	}

	/**
	 * Hands the movement since the last poll to the machine's mouse; called each VSYNC. The
	 * pointer is read here rather than from motion events, which may still wait on the event
	 * thread when it is moved back, so each move is counted once.
	 */
	void PollMos() {
		// The capture ends when the window loses focus.
		if (bMouseCapture && !bActivate) SetMouseCapture(false);
		PointerInfo info = bMouseCapture && sysmain.crtview.isShowing() ? MouseInfo.getPointerInfo() : null;
		if (info == null) return;
		Point p = info.getLocation();
		// The first reading after capture starts counts as no movement.
		if (mosPos == null) mosPos = p;
		vm.mouse.mos_move(p.x - mosPos.x, p.y - mosPos.y, mosButton);
		mosPos = p;
		// Near the view's edge the pointer goes back to its centre, where a Robot can move it.
		int w = sysmain.crtview.getWidth(), h = sysmain.crtview.getHeight();
		Point c = sysmain.crtview.getLocationOnScreen();
		c.translate(w / 2, h / 2);
		// The pointer is recentred once it is more than a quarter of the view's width or height
		// from the centre. Without CursorCtrl it never is.
		if (Sys_util.CursorCtrl != null && (Math.abs(p.x - c.x) > w / 4 || Math.abs(p.y - c.y) > h / 4)) {
			Sys_util.CursorCtrl.mouseMove(c.x, c.y);
			// The recentring jump is not reported as movement.
			mosPos = c;
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Bit 0 is the left button and bit 1 the right; other buttons are ignored.
		if (e.getButton() == MouseEvent.BUTTON1) mosButton |= 0x01;
		if (e.getButton() == MouseEvent.BUTTON3) mosButton |= 0x02;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) mosButton &= ~0x01;
		if (e.getButton() == MouseEvent.BUTTON3) mosButton &= ~0x02;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
}
