package emu.xm7.vm;

/**
 * A YM2203 sound chip at FD51-FD53.
 */
public class Thg extends Base {
	public boolean thg_enable;

	boolean init() {
		return true;
	}

	void reset() {
	}

	boolean readb(int addr, IntHolder dat) {
		return false;
	}

	boolean writeb(int addr, int dat) {
		return false;
	}
}
