package emu.xm7.vm;

/**
 * The FM77AV's memory manager.
 */
public class Mmr extends Base {
	public boolean mmr_extram;
	boolean mmr_flag;
	boolean mmr_fast;

	boolean init() {
		return true;
	}

	void reset() {
		mmr_flag = false;
		mmr_fast = false;
	}

	boolean readb(int addr, IntHolder dat) {
		return false;
	}

	boolean writeb(int addr, int dat) {
		return false;
	}
}
