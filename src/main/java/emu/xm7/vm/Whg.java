package emu.xm7.vm;

/**
 * A YM2203 sound chip at FD45-FD47: the Opn chip at its own address, IRQ flag and enable.
 */
public class Whg extends Opn {
	public boolean whg_enable;

	Whg() {
		super(0xFD45, 12);
	}

	public boolean enabled() {
		return whg_enable;
	}

	/**
	 * The flag is held in mainetc rather than in this chip.
	 */
	void set_irq(boolean flag) {
		mainetc.whg_irq_flag = flag;
	}
}
