package emu.xm7.vm;

/**
 * A YM2203 sound chip at FD51-FD53: the Opn chip at its own address, IRQ flag and enable.
 */
public class Thg extends Opn {
	public boolean thg_enable;

	Thg() {
		// Events 14 and 15 serve its two timers, apart from the main chip's 10 and 11.
		super(0xFD51, 14);
	}

	public boolean enabled() {
		return thg_enable;
	}

	void set_irq(boolean flag) {
		mainetc.thg_irq_flag = flag;
	}
}
