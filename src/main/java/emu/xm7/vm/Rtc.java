package emu.xm7.vm;

/**
 * The calendar clock that the AV keyboard encoder reads.
 */
public class Rtc extends Base {
	boolean init() {
		return true;
	}

	public void reset() {
	}

	public void time_adjust() {
	}
}
