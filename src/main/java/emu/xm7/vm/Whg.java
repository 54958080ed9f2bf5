package emu.xm7.vm;

/**
 * A YM2203 sound chip at FD45-FD47.
 */
public class Whg extends Base {
	public boolean whg_enable;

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
