package emu.xm7.vm;

/**
 * The FM77AV's 4096-colour palette (FD30-FD34), 4-bit levels.
 */
public class Apalet extends Base {
	public int[] apalet_r = new int[4096];
	public int[] apalet_g = new int[4096];
	public int[] apalet_b = new int[4096];

	boolean init() {
		return true;
	}

	void reset() {
	}

	boolean writeb(int addr, int dat) {
		return false;
	}
}
