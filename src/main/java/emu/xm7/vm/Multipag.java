package emu.xm7.vm;

import java.io.IOException;

/**
 * The FM77AV's multipage register (FD37): bits 4-6 hide blue, red, green on screen (Sys_dsp
 * reads them); bits 0-2 block the sub CPU's writes to those planes (Display honours them).
 */
public class Multipag extends Base {
	public int multi_page;

	boolean init() {
		return true;
	}

	void reset() {
		multi_page = 0;
	}

	boolean writeb(int addr, int dat) {
		// Only fm7_ver 2 and later have this register; on an FM-7 the write goes unclaimed.
		if (addr != 0xFD37 || vm.fm7_ver < 2) return false;
		multi_page = dat;
		// Any write redraws the screen, since the hidden planes change what is shown.
		sysmain.sys_dsp.display_notify();
		return true;
	}

	void state(State st) throws IOException {
		multi_page = st.i(multi_page);
	}
}
