package emu.xm7.vm;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * The keyboard: make and break codes in, FM-7 character codes out at FD00/FD01 and D400/D401.
 * On the AV the encoder at D431/D432 also takes commands: code mode, calendar, digitize.
 */
public class Keyboard extends Base {
	/** FM-7 codes of the unshifted keys, index = key code; 0 = no character. */
	static final String PLAIN = "\0\0331234567890-^\\\b\tqwertyuiop@[\rasdfghjkl;:]zxcvbnm,./_ "
			+ "*/+-789=456,123\r0.\022\021\f\177\025\036\013\035\037\034\0\0\0\0\0  ";
	/** The kana of the character keys 0x02-0x34 (half-width, so the code is char - 0xFEC0). */
	public static final String KANA = "  ﾇﾌｱｳｴｵﾔﾕﾖﾜﾎﾍｰ  ﾀﾃｲｽｶﾝﾅﾆﾗｾﾞﾟ ﾁﾄｼﾊｷｸﾏﾉﾘﾚｹﾑﾂｻｿﾋｺﾐﾓﾈﾙﾒﾛ";
	/** Pairs of (unshifted, shifted) characters; any other character is unchanged by SHIFT. */
	static final String SHIFT_PAIRS = "1!2\"3#4$5%6&7'8(9)-=^~\\|@`[{;+:*]},<.>/?";
	static final String KANA_PAIRS = "ｱｧｲｨｳｩｴｪｵｫﾔｬﾕｭﾖｮﾜｦﾂｯﾟ｢ﾑ｣ﾈ､ﾙ｡ﾒ･";
	static final int CTRL = 0x52, LSHIFT = 0x53, RSHIFT = 0x54, CAP = 0x55, GRAPH = 0x56;
	static final int INS = 0x48, KANA_KEY = 0x5A, BREAK = 0x5C, PF1 = 0x5D, PF10 = 0x66;
	/** Parameter bytes of each encoder command 0x00-0x05 and 0x80-0x84; -1 = unknown. */
	private static final int[] PARAMS = { 1, 0, 1, 0, 1, 2 };
	private static final int[] PARAMS_80 = { 1, 0, 1, 0, 1 };

	public boolean caps_flag;
	public boolean kana_flag;
	public boolean ins_flag;
	public boolean digitize_enable;
	/** Pseudo real-time scan: releasing a character key clears the key data to 0. */
	public boolean real_scan;

	private final boolean[] held = new boolean[0x80];
	/** The 9-bit key data. */
	int key_data;
	/** Encoder code mode: 0 FM-7 codes, 1 FM16beta (as FM-7 here), 2 scan codes. */
	int key_mode;
	private final int[] cmd = new int[4];
	private int cmd_len;
	private int cmd_need;
	private final int[] result = new int[7];
	private int res_pos;
	private int res_len;

	boolean init() {
		return true;
	}

	void reset() {
		Arrays.fill(held, false);
		caps_flag = kana_flag = ins_flag = false;
		key_data = 0;
		key_mode = 0;
		cmd_len = res_pos = res_len = 0;
	}

	/** A make code, or a break code (code | 0x80), from the host keyboard. */
	public void key_push(int code) {
		int key = code & 0x7F;
		boolean make = code < 0x80;
		// A repeated make of a held key must not flip the CAP, kana or INS toggles again.
		boolean again = make && held[key];
		held[key] = make;
		if (key == BREAK) mainetc.break_flag = make;
		if (make && !again) {
			if (key == CAP) caps_flag = !caps_flag;
			if (key == KANA_KEY) kana_flag = !kana_flag;
			if (key == INS) ins_flag = !ins_flag;
		}
		// Scan code mode latches the raw code, break codes (code | 0x80) included.
		if (key_mode == 2) {
			key_latch(code);
		} else if (make) {
			int c = fm7_code(key);
			if (c >= 0) key_latch(c);
		} else if (real_scan && fm7_code(key) >= 0) {
			key_data = 0;
		}
	}

	private void key_latch(int dat) {
		key_data = dat;
		mainetc.key_irq_flag = true;
		mainetc.subkey_firq_flag = true;
	}

	/** The FM-7 code of a key in the current shift state; -1 for none. */
	int fm7_code(int key) {
		// PF keys set bit 8 of the 9-bit data: PF1 gives 0x101, PF10 gives 0x10A.
		if (key >= PF1 && key <= PF10) return 0x101 + key - PF1;
		if (key >= PLAIN.length() || PLAIN.charAt(key) == 0) return -1;
		int c = PLAIN.charAt(key);
		// Keys with a blank in KANA, or past its end, ignore CTRL, GRAPH, kana and SHIFT.
		if (key >= KANA.length() || KANA.charAt(key) == ' ') return c;
		// character keys
		boolean shift = held[LSHIFT] || held[RSHIFT];
		// CTRL applies only to codes 0x40 and up, e.g. 'a' (0x61) gives 0x01.
		if (held[CTRL] && c >= 0x40) return c & 0x1F;
		// Key 0x02 gives 0x80 and key 0x22 gives 0xE0, counting up from each.
		if (held[GRAPH]) return (key < 0x22) ? 0x80 + key - 2 : 0xE0 + key - 0x22;
		// E.g. ｱ (U+FF71) minus 0xFEC0 gives 0xB1.
		if (kana_flag) return shifted(KANA_PAIRS, KANA.charAt(key), shift) - 0xFEC0;
		c = shifted(SHIFT_PAIRS, c, shift);
		// CAPS inverts SHIFT for letters only.
		if (c >= 'a' && c <= 'z' && shift != caps_flag) c -= 0x20;
		return c;
	}

	private static int shifted(String pairs, int c, boolean shift) {
		int i = pairs.indexOf(c);
		// An even index is the unshifted member. A character not in the list (index -1, odd) or
		// already shifted is returned unchanged.
		return (shift && (i & 1) == 0) ? pairs.charAt(i + 1) : c;
	}

	/** A byte written to the encoder: a command, then its parameters. */
	private void encoder_write(int dat) {
		if (cmd_len == 0) {
			int n = (dat < PARAMS.length) ? PARAMS[dat]
					: (dat >= 0x80 && dat < 0x80 + PARAMS_80.length) ? PARAMS_80[dat - 0x80] : -1;
			// Unknown command bytes are dropped rather than buffered. Digitize (0x81) is ignored
			// unless enabled.
			if (n < 0 || (dat == 0x81 && !digitize_enable)) return;
			// Counts the command byte itself, so at most 3 bytes, within cmd's 4.
			cmd_need = n + 1;
		}
		cmd[cmd_len++] = dat;
		if (cmd_len < cmd_need) return;
		// Cleared before executing, so the next byte starts a new command.
		cmd_len = 0;
		// Commands not listed take their parameters and do nothing.
		switch (cmd[0]) {
		case 0x00:
			key_mode = cmd[1];
			break;
		case 0x01:
			encoder_result(key_mode);
			break;
		case 0x03:
			encoder_result((caps_flag ? 1 : 0) | (kana_flag ? 2 : 0) | (ins_flag ? 4 : 0));
			break;
		case 0x80:
			// Only sub-command 0 reads the clock; others give no result.
			if (cmd[1] != 0) break;
			LocalDateTime t = rtc.now();
			// Seven bytes, each BCD except weekday, where Sunday is 0 (7 % 7).
			encoder_result(bcd(t.getYear() % 100), bcd(t.getMonthValue()), bcd(t.getDayOfMonth()),
					t.getDayOfWeek().getValue() % 7, bcd(t.getHour()), bcd(t.getMinute()), bcd(t.getSecond()));
			break;
		case 0x81:
			// Stand-in: there is no video source, so the frame captured is black.
			Arrays.fill(submem.vram_c, 0, 0x18000, (byte) 0);
			// Every block is marked, since the display redraws only marked blocks.
			for (int a = 0; a < 0x8000; a++) sysmain.sys_dsp.vram_notify(a, 0);
			sysmain.sys_dsp.digitize_notify();
			break;
		case 0x83:
			encoder_result(0);
			break;
		}
	}

	private void encoder_result(int... dat) {
		// Replaces any unread result; the clock reply's 7 bytes fill the buffer.
		java.lang.System.arraycopy(dat, 0, result, 0, dat.length);
		res_pos = 0;
		res_len = dat.length;
	}

	private static int bcd(int n) {
		// Valid for 0-99: 59 gives 0x59.
		return (n / 10) << 4 | (n % 10);
	}

	boolean readb(int addr, IntHolder dat) {
		switch (addr) {
		case 0xFD00:
			// bit7: key data bit 8; bit0: 1 = 2 MHz (cycle steal), always 1 on the AV
			dat.value = (key_data >> 1 & 0x80) | ((vm.fm7_ver >= 2 || schedule.cycle_steal) ? 0x7F : 0x7E);
			return true;
		case 0xFD01:
			// Reading the data acknowledges the main IRQ; D401 does the same for the sub FIRQ.
			mainetc.key_irq_flag = false;
			dat.value = key_data & 0xFF;
			return true;
		case 0xD400:
			dat.value = (key_data >> 1 & 0x80) | 0x7F;
			return true;
		case 0xD401:
			mainetc.subkey_firq_flag = false;
			dat.value = key_data & 0xFF;
			return true;
		}
		// The encoder ports exist only on the AV.
		if (vm.fm7_ver < 2) return false;
		if (addr == 0xD431) {
			// 0xFF when no result byte is left.
			dat.value = (res_pos < res_len) ? result[res_pos++] : 0xFF;
			return true;
		}
		if (addr == 0xD432) {
			// bit7: a result byte waits at D431; bit0: 0 = ready for a command byte
			dat.value = (res_pos < res_len) ? 0xFE : 0x7E;
			return true;
		}
		return false;
	}

	boolean writeb(int addr, int dat) {
		if (vm.fm7_ver < 2 || addr != 0xD431) return false;
		encoder_write(dat);
		return true;
	}

	/**
	 * The order of fields must be identical for saving and loading.
	 */
	void state(State st) throws IOException {
		caps_flag = st.b(caps_flag);
		kana_flag = st.b(kana_flag);
		ins_flag = st.b(ins_flag);
		st.bools(held);
		key_data = st.i(key_data);
		key_mode = st.i(key_mode);
		st.ints(cmd);
		cmd_len = st.i(cmd_len);
		cmd_need = st.i(cmd_need);
		st.ints(result);
		res_pos = st.i(res_pos);
		res_len = st.i(res_len);
	}
}
