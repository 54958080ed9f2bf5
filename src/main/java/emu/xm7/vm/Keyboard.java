package emu.xm7.vm;

/**
 * The keyboard: make and break codes in, FM-7 character codes out at FD00/FD01 and D400/D401.
 */
public class Keyboard extends Base {
	public boolean caps_flag;
	public boolean kana_flag;
	public boolean ins_flag;
	public boolean digitize_enable;

	boolean init() {
		return true;
	}

	void reset() {
	}

	boolean readb(int addr, IntHolder dat) {
		if (addr == 0xFD00) {
			// bit0: 1 = 2 MHz (cycle steal), always 1 on the AV
			dat.value = (vm.fm7_ver >= 2 || schedule.cycle_steal) ? 0x7F : 0x7E;
			return true;
		}
		return false;
	}

	boolean writeb(int addr, int dat) {
		return false;
	}
}
