/*
 * Emulates the FM77AV's 4096-entry palette. FD30 and FD31 pick the entry, then FD32-FD34 store its
 * blue, red and green level, masked to 4 bits. A colour write or a reset tells the display.
 */
package emu.xm7.vm;

import java.io.IOException;

/**
 * The FM77AV's 4096-colour palette (FD30-FD34), 4-bit levels.
 */
public class Apalet extends Base {
	public int[] apalet_r = new int[4096];
	public int[] apalet_g = new int[4096];
	public int[] apalet_b = new int[4096];
	/** The entry FD32-FD34 write, from FD30 (high 4 bits) and FD31 (low 8 bits). */
	int apalet_no;

	boolean init() {
		return true;
	}

	void reset() {
		apalet_no = 0;
		java.util.Arrays.fill(apalet_r, 0);
		java.util.Arrays.fill(apalet_g, 0);
		java.util.Arrays.fill(apalet_b, 0);
		sysmain.sys_dsp.apalet_notify();
	}

	boolean writeb(int addr, int dat) {
		// Before version 2, every address is refused here.
		if (vm.fm7_ver < 2) return false;
		switch (addr) {
		case 0xFD30:
			// FD30 keeps the low byte. For example, entry 0x0AB with dat 0x35 becomes 0x5AB.
			apalet_no = ((dat & 0x0F) << 8) | (apalet_no & 0xFF);
			return true;
		case 0xFD31:
			apalet_no = (apalet_no & 0xF00) | dat;
			return true;
		case 0xFD32:
			apalet_b[apalet_no] = dat & 0x0F;
			break;
		case 0xFD33:
			apalet_r[apalet_no] = dat & 0x0F;
			break;
		case 0xFD34:
			apalet_g[apalet_no] = dat & 0x0F;
			break;
		default:
			return false;
		}
		sysmain.sys_dsp.apalet_notify();
		return true;
	}

	void state(State st) throws IOException {
		apalet_no = st.i(apalet_no);
		st.ints(apalet_r);
		st.ints(apalet_g);
		st.ints(apalet_b);
	}
}
