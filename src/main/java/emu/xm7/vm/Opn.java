package emu.xm7.vm;

/**
 * A YM2203 sound chip at FD15-FD17.
 */
public class Opn extends Base {
	public boolean opn_enable;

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
