package emu.xm7.vm;

/**
 * The FM77AV's multipage register (FD37).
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
		return false;
	}
}
