package emu.xm7.sys;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Keyboard and mouse input: Java key events become FM77AV key codes for vm.keyboard, and the
 * host mouse feeds vm.mouse while captured.
 */
public class Sys_kbd implements KeyListener, MouseListener, MouseMotionListener {
	/** Two labels (alphanumeric, kana) for each FM77AV key code; index = code, row 0 unused. */
	static String[] KbdPageFM77AV = { "", "" };
	static int[] kbd_table_java = {};
	static int[] kbd_table_windows = kbd_table_java;
	static int[] kbd_table_linux = kbd_table_java;
	static int[] kbd_table_mac = kbd_table_java;

	/** Key code → Java key code, with the location bits that Sys_cfg's editor adds. */
	int[] KeyMap = new int[KbdPageFM77AV.length];
	boolean bKbdReal;
	boolean bTenCursor;
	boolean bArrow8Dir;
	boolean bActivate;

	private Sys_main sysmain;
	private emu.xm7.vm.System vm;

	// mouse capture
	private boolean bMouseCapture;
	private Point mosPos;
	private int mosDX;
	private int mosDY;
	private int mosButton;

	Sys_kbd(Sys_main sysmain, emu.xm7.vm.System vm) {
		this.sysmain = sysmain;
		this.vm = vm;
	}

	void InitKbd() {
	}

	void setCvtKeyMap() {
	}

	/** Queues a make code, or a break code (code | 0x80). */
	void PushKeyCode(int code) {
	}

	/** Hands the queued codes to the machine; called each slice. */
	void PollKbd() {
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
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	/*-[ mouse ]-----------------------------------------------------------*/

	void SetMouseCapture(boolean flag) {
		bMouseCapture = flag;
		mosPos = null;
		mosDX = mosDY = 0;
		mosButton = 0;
	}

	/** Hands the movement since the last poll to the machine's mouse; called each VSYNC. */
	void PollMos() {
		// The capture ends when the window loses focus.
		if (bMouseCapture && !bActivate) SetMouseCapture(false);
		if (!bMouseCapture) return;
		vm.mouse.mos_move(mosDX, mosDY, mosButton);
		mosDX = mosDY = 0;
		// The cursor is held at the view's centre where a Robot can move it.
		if (Sys_util.CursorCtrl != null && sysmain.crtview.isShowing()) {
			Point p = sysmain.crtview.getLocationOnScreen();
			mosPos = new Point(sysmain.crtview.getWidth() / 2, sysmain.crtview.getHeight() / 2);
			Sys_util.CursorCtrl.mouseMove(p.x + mosPos.x, p.y + mosPos.y);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (!bMouseCapture) return;
		if (mosPos != null) {
			mosDX += e.getX() - mosPos.x;
			mosDY += e.getY() - mosPos.y;
		}
		mosPos = e.getPoint();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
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
