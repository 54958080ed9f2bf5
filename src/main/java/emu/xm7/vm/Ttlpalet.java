/*
 * Keeps eight 3-bit palette entries written at FD38-FD3F and tells the display on every change.
 */
package emu.xm7.vm;

import java.io.IOException;

/**
 * The 8-colour palette (FD38-FD3F): bit0 blue, bit1 red, bit2 green.
 */
public class Ttlpalet extends Base {
	public int[] ttl_palet = new int[8];

	boolean init() {
		return true;
	}

	void reset() {
		// Entry i starts as colour i.
		for (int i = 0; i < 8; i++) ttl_palet[i] = i;
		sysmain.sys_dsp.ttlpalet_notify();
	}

	boolean writeb(int addr, int dat) {
		if (addr < 0xFD38 || addr > 0xFD3F) return false;
		// Only the low three bits are kept, so writing 0x0C stores 4.
		ttl_palet[addr - 0xFD38] = dat & 0x07;
		sysmain.sys_dsp.ttlpalet_notify();
		return true;
	}

	void state(State st) throws IOException {
		st.ints(ttl_palet);
	}
}
