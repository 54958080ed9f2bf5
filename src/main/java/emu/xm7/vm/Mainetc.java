/*
 * Holds the main CPU's interrupt sources with their FD02 enable bits and the sub CPU's sources,
 * and folds them into each CPU's intr bits. Devices such as the keyboard and printer set flags
 * directly; intr_update and subintr_update then clear IRQ and FIRQ and set them again from the
 * flags, leaving NMI as it is. Reading FD03 reports the flags active-low and clears the timer and
 * printer flags. Scheduled events raise the timer flag, the sub CPU's NMI and the end of a single
 * beep; reset arms the first two, and state rebinds all three handlers on loading.
 */
package emu.xm7.vm;

import java.io.IOException;

/**
 * The main CPU's interrupt control (FD02 mask, FD03 flags), its 2.03 ms timer and the beep, and
 * the interrupt lines of both CPUs. Devices set the flags; intr_update and subintr_update turn
 * them into the CPUs' lines before each instruction.
 */
public class Mainetc extends Base implements EventHandler {
	/**
	 * Each event id is also passed to setevent as its callback id, so event() switches on the same
	 * values.
	 */
	static final int EVENT_TIMER = 0;
	static final int EVENT_SUBNMI = 1;
	static final int EVENT_BEEP = 2;
	/**
	 * Bits of a CPU's intr field.
	 */
	private static final int CPU_NMI = 0x01;
	private static final int CPU_FIRQ = 0x02;
	private static final int CPU_IRQ = 0x04;

	// Main IRQ sources and their enable bits (FD02)
	boolean key_irq_flag;
	boolean key_irq_mask;
	boolean lp_irq_flag;
	boolean lp_irq_mask;
	boolean timer_irq_flag;
	boolean timer_irq_mask;
	boolean mfd_irq_flag;
	boolean mfd_irq_mask;
	boolean opn_irq_flag;
	boolean whg_irq_flag;
	boolean thg_irq_flag;
	// Main FIRQ sources
	boolean break_flag;
	boolean attn_flag;
	// Sub CPU interrupt sources
	boolean subcancel_flag;
	boolean subkey_firq_flag;
	boolean subnmi_mask;

	/** Beep: speaker bit, single beep running, repeat. beep_flag is the tone sounding now. */
	boolean speaker_flag;
	boolean beep_single;
	boolean beep_repeat;
	public boolean beep_flag;

	boolean init() {
		return true;
	}

	void reset() {
		key_irq_flag = key_irq_mask = false;
		lp_irq_flag = lp_irq_mask = false;
		timer_irq_flag = timer_irq_mask = false;
		mfd_irq_flag = mfd_irq_mask = false;
		opn_irq_flag = whg_irq_flag = thg_irq_flag = false;
		break_flag = attn_flag = false;
		subcancel_flag = subkey_firq_flag = subnmi_mask = false;
		speaker_flag = beep_single = beep_repeat = beep_flag = false;
		schedule.setevent(EVENT_TIMER, 2034, this, EVENT_TIMER);
		schedule.setevent(EVENT_SUBNMI, 20000, this, EVENT_SUBNMI);
		schedule.delevent(EVENT_BEEP);
	}

	/**
	 * The IRQ needs both a source's flag and its enable bit; the sound chips have no enable bit
	 * here and are gated only by whether the chip is on.
	 */
	boolean main_irq() {
		return (key_irq_flag && key_irq_mask) || (lp_irq_flag && lp_irq_mask)
				|| (timer_irq_flag && timer_irq_mask) || (mfd_irq_flag && mfd_irq_mask)
				|| opn_irq();
	}

	/** The sound chips' IRQs; a chip that is off raises none. */
	private boolean opn_irq() {
		return (opn_irq_flag && opn.enabled()) || (whg_irq_flag && whg.enabled()) || (thg_irq_flag && thg.enabled());
	}

	void intr_update() {
		// Only IRQ and FIRQ are rebuilt, so an NMI already set by the sub-NMI event survives this
		// update.
		int intr = maincpu.intr & ~(CPU_IRQ | CPU_FIRQ);
		if (main_irq()) intr |= CPU_IRQ;
		// FIRQ has no mask: BREAK or the sub CPU's attention always raises it.
		if (break_flag || attn_flag) intr |= CPU_FIRQ;
		maincpu.intr = intr;
	}

	void subintr_update() {
		int intr = subcpu.intr & ~(CPU_IRQ | CPU_FIRQ);
		if (subcancel_flag) intr |= CPU_IRQ;
		if (subkey_firq_flag) intr |= CPU_FIRQ;
		subcpu.intr = intr;
	}

	/** The printer's acknowledge. */
	void lp() {
		lp_irq_flag = true;
	}

	private void beep_update() {
		// For example, writing 0x41 to FD03 sets the speaker and single bits, so the tone sounds
		// until EVENT_BEEP clears beep_single.
		beep_flag = speaker_flag && (beep_single || beep_repeat);
	}

	public boolean event(int callbackid) {
		switch (callbackid) {
		case EVENT_TIMER:
			timer_irq_flag = true;
			return true;
		case EVENT_SUBNMI:
			// The NMI bit is only set here, and only while unmasked; subintr_update keeps it as it
			// is.
			if (!subnmi_mask) subcpu.intr |= CPU_NMI;
			return true;
		case EVENT_BEEP:
			beep_single = false;
			beep_update();
			return false;
		}
		return false;
	}

	boolean readb(int addr, IntHolder dat) {
		if (addr != 0xFD03) return false;
		// The top nibble always reads 1, and a low bit reads 1 while its source is idle; with only
		// the timer pending the result is 0xFB.
		int ret = 0xF0;
		if (!key_irq_flag) ret |= 0x01;
		if (!lp_irq_flag) ret |= 0x02;
		if (!timer_irq_flag) ret |= 0x04;
		// Bit 3 merges the FDC and sound chips, and this read leaves both flags set.
		if (!(mfd_irq_flag || opn_irq())) ret |= 0x08;
		timer_irq_flag = false;
		lp_irq_flag = false;
		dat.value = ret;
		return true;
	}

	boolean writeb(int addr, int dat) {
		switch (addr) {
		case 0xFD02:
			key_irq_mask = (dat & 0x01) != 0;
			lp_irq_mask = (dat & 0x02) != 0;
			timer_irq_mask = (dat & 0x04) != 0;
			// Bit 3 is skipped; bit 4 enables the FDC source.
			mfd_irq_mask = (dat & 0x10) != 0;
			return true;
		case 0xFD03:
			speaker_flag = (dat & 0x01) != 0;
			beep_repeat = (dat & 0x80) != 0;
			if ((dat & 0x40) != 0) {
				beep_single = true;
				// Each write with bit 6 set restarts the single-beep event from now.
				schedule.setevent(EVENT_BEEP, 205000, this, EVENT_BEEP);
			}
			beep_update();
			return true;
		}
		return false;
	}

	void state(State st) throws IOException {
		key_irq_flag = st.b(key_irq_flag);
		key_irq_mask = st.b(key_irq_mask);
		lp_irq_flag = st.b(lp_irq_flag);
		lp_irq_mask = st.b(lp_irq_mask);
		timer_irq_flag = st.b(timer_irq_flag);
		timer_irq_mask = st.b(timer_irq_mask);
		mfd_irq_flag = st.b(mfd_irq_flag);
		mfd_irq_mask = st.b(mfd_irq_mask);
		opn_irq_flag = st.b(opn_irq_flag);
		whg_irq_flag = st.b(whg_irq_flag);
		thg_irq_flag = st.b(thg_irq_flag);
		break_flag = st.b(break_flag);
		attn_flag = st.b(attn_flag);
		subcancel_flag = st.b(subcancel_flag);
		subkey_firq_flag = st.b(subkey_firq_flag);
		subnmi_mask = st.b(subnmi_mask);
		speaker_flag = st.b(speaker_flag);
		beep_single = st.b(beep_single);
		beep_repeat = st.b(beep_repeat);
		beep_flag = st.b(beep_flag);
		// On loading, this object is bound again as handler of its three events.
		if (st.loading) {
			schedule.handle(EVENT_TIMER, this, EVENT_TIMER);
			schedule.handle(EVENT_SUBNMI, this, EVENT_SUBNMI);
			schedule.handle(EVENT_BEEP, this, EVENT_BEEP);
		}
	}
}
