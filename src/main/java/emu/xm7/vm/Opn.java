package emu.xm7.vm;

import java.io.IOException;

/**
 * A YM2203 sound chip at FD15-FD17; Whg and Thg are the same chip at their own addresses.
 * FD15 takes a command (0 idle, 1 read register, 2 write register, 3 latch address, 4 read
 * status, 9 read the joystick port), FD16 carries the data, FD17 bit3 reads the chip's IRQ
 * (0 = active).
 * The SSG (tone, noise, envelope) is rendered here. The FM part is a stand-in: key on/off and
 * each channel's note are kept for the display, but its channels render silence.
 */
public class Opn extends Base implements EventHandler {
	/** Master clock in Hz, with the default prescaler (FM /6, SSG /4). */
	static final int CLOCK = 1228800;
	/**
	 * Level 0 stays silent; every two steps down from 15 halve the level, so 15 is 2400, 13 is
	 * 1200 and 14 is 1697.
	 */
	private static final int[] VOL = new int[16];
	static {
		for (int i = 1; i < 16; i++) VOL[i] = (int) (2400 / Math.pow(2, (15 - i) / 2.0));
	}

	public boolean opn_enable;

	private final int base;
	private final int event_id;
	final int[] reg = new int[256];
	private int cmd;
	private int data;
	private int sel;
	private boolean flag_a, flag_b;
	private final boolean[] keyon = new boolean[3];
	// SSG state: tone counters and outputs, noise, envelope
	private final long[] tone_cnt = new long[3];
	private final boolean[] tone_out = new boolean[3];
	private long noise_cnt;
	private int noise_lfsr = 1;
	private long env_cnt;
	private int env_step;
	private boolean env_att;
	private boolean env_hold;

	Opn() {
		// The main chip at FD15, whose two timers use events 10 and 11.
		this(0xFD15, 10);
	}

	Opn(int base, int event_id) {
		this.base = base;
		this.event_id = event_id;
	}

	public boolean enabled() {
		return opn_enable;
	}

	void set_irq(boolean flag) {
		mainetc.opn_irq_flag = flag;
	}

	boolean init() {
		return true;
	}

	void reset() {
		java.util.Arrays.fill(reg, 0);
		java.util.Arrays.fill(keyon, false);
		cmd = data = sel = 0;
		flag_a = flag_b = false;
		set_irq(false);
		schedule.delevent(event_id);
		schedule.delevent(event_id + 1);
		// reg 13 is 0 by now, so the envelope starts on a decay.
		env_start();
	}

	boolean readb(int addr, IntHolder dat) {
		if (!enabled()) return false;
		if (addr == base + 1) {
			// Any command but these reads back 0xFF.
			dat.value = cmd == 1 ? read_reg(sel) : cmd == 4 ? status() : cmd == 9 ? port_a() : 0xFF;
			return true;
		}
		if (addr == base + 2) {
			// Bit 3 is low while either timer flag is set; the other bits always read 1.
			dat.value = (flag_a || flag_b) ? 0xF7 : 0xFF;
			return true;
		}
		return false;
	}

	boolean writeb(int addr, int dat) {
		if (!enabled() || addr < base || addr > base + 2) return false;
		if (addr == base) {
			cmd = dat & 0x0F;
			// Both commands use the value latched at FD16 earlier, so the data must be written
			// before the command.
			if (cmd == 3) sel = data;
			if (cmd == 2) write_reg(sel, data);
		} else if (addr == base + 1) {
			data = dat;
		}
		return true;
	}

	int status() {
		return (flag_a ? 1 : 0) | (flag_b ? 2 : 0);
	}

	int read_reg(int r) {
		// With the port's bit in reg 7 clear, register 14 reads the joystick and register 15 reads
		// 0xFF; with it set, both read back what was written.
		if (r == 14 && (reg[7] & 0x40) == 0) return port_a();
		if (r == 15 && (reg[7] & 0x80) == 0) return 0xFF;
		return reg[r];
	}

	/** Port A as input: the joystick, or the mouse on its port. Port B bit6 selects port 2. */
	private int port_a() {
		// Only the main chip has the joystick wired; the others read 0xFF.
		if (this != opn) return 0xFF;
		int port = (reg[15] >> 6) & 1;
		if (mouse.mos_capture && port == mouse.mos_port - 1) return mouse.mos_readport();
		// The low 6 bits are the inverted joystick request; bits 6-7 always read 1.
		return ~sysmain.sys_kbd.joy_request(port) & 0x3F | 0xC0;
	}

	void write_reg(int r, int dat) {
		int old = reg[r];
		reg[r] = dat;
		switch (r) {
		case 13:
			env_start();
			break;
		case 15:
			if (this == opn && mouse.mos_capture) mouse.mos_strobe(dat);
			break;
		case 0x27:
			// Bits 4 and 5 reset the flags of timers A and B; the IRQ follows whatever flag is
			// left.
			if ((dat & 0x10) != 0) flag_a = false;
			if ((dat & 0x20) != 0) flag_b = false;
			set_irq(flag_a || flag_b);
			// The old value is passed so that only a load bit going from 0 to 1 starts a timer.
			timer_load(0, old, dat);
			timer_load(1, old, dat);
			break;
		case 0x28:
			// Bits 0-1 pick the channel, and 3 is ignored; any of bits 4-7 set counts as key on.
			if ((dat & 3) < 3) keyon[dat & 3] = (dat & 0xF0) != 0;
			break;
		}
	}

	/** Starts timer t when its load bit goes on, stops it when it goes off. */
	private void timer_load(int t, int old, int dat) {
		int bit = 1 << t;
		// Rewriting a load bit that is already set leaves the running count alone.
		if ((dat & bit) == 0) schedule.delevent(event_id + t);
		else if ((old & bit) == 0) schedule.setevent(event_id + t, timer_period(t), this, t);
	}

	/** Timer A: 72 x (1024 - TA) clocks; timer B: 1152 x (256 - TB) clocks; in microseconds. */
	private int timer_period(int t) {
		// TA is 10 bits, reg 0x24 the high 8 and reg 0x25 the low 2. TA 0 gives 72 x 1024 = 73728
		// clocks = 60000 us; TB 0 gives 294912 clocks = 240000 us.
		long clocks = t == 0 ? 72L * (1024 - ((reg[0x24] << 2) | (reg[0x25] & 3)))
				: 1152L * (256 - reg[0x26]);
		// The result truncates. The shortest, TA 1023, is 72 clocks = 58 us, so it is never 0,
		// which setevent refuses.
		return (int) (clocks * 1000000 / CLOCK);
	}

	public boolean event(int t) {
		// Bits 2 and 3 of reg 0x27 enable the flags of timers A and B; the timer runs on either
		// way.
		if ((reg[0x27] & (4 << t)) != 0) {
			if (t == 0) flag_a = true;
			else flag_b = true;
			set_irq(true);
		}
		// The timer is re-armed with the current registers, so a new TA or TB takes effect from
		// the next overflow.
		schedule.setevent(event_id + t, timer_period(t), this, t);
		return true;
	}

	/*-[ for the sound and the display ]----------------------------------*/

	/** Channel 0-2 FM, 3-5 SSG: sounding (FM key on; SSG tone or noise with a volume). */
	public boolean ch_keyon(int ch) {
		if (ch < 3) return keyon[ch];
		ch -= 3;
		// A set bit in reg 7 disables a source: bit ch is tone and bit ch+3 is noise. The channel
		// is silent when both are off or when its level byte is 0.
		return (reg[7] & (9 << ch)) != (9 << ch) && (reg[8 + ch] & 0x1F) != 0;
	}

	/** The channel's frequency in Hz. */
	public double ch_freq(int ch) {
		if (ch < 3) {
			int fnum = ((reg[0xA4 + ch] & 7) << 8) | reg[0xA0 + ch];
			int block = (reg[0xA4 + ch] >> 3) & 7;
			return (double) fnum * CLOCK * (1 << block) / (144.0 * (1 << 21));
		}
		// TP 0 counts as 1, as in render. For example, TP 256 gives 1228800 / (64 x 256) = 75 Hz.
		return CLOCK / (64.0 * Math.max(1, tone_period(ch - 3)));
	}

	private int tone_period(int ch) {
		return ((reg[ch * 2 + 1] & 0x0F) << 8) | reg[ch * 2];
	}

	private void env_start() {
		env_cnt = 0;
		env_step = 0;
		env_att = (reg[13] & 4) != 0;
		env_hold = false;
	}

	/**
	 * Adds n samples of the SSG at rate Hz to buf. A tick is 32 master clocks (half a tone period
	 * of TP 1); each sample advances CLOCK / 32 / rate ticks, counted here times 32 x rate.
	 */
	public void render(int[] buf, int n, int rate) {
		// At 44100 Hz each sample adds 1228800 to every counter, and a tick costs 32 x 44100 =
		// 1411200, so TP 1 toggles about every 1.15 samples.
		long unit = 32L * rate;
		for (int i = 0; i < n; i++) {
			for (int ch = 0; ch < 3; ch++) {
				tone_cnt[ch] += CLOCK;
				long per = Math.max(1, tone_period(ch)) * unit;
				while (tone_cnt[ch] >= per) {
					tone_cnt[ch] -= per;
					tone_out[ch] = !tone_out[ch];
				}
			}
			noise_cnt += CLOCK;
			// Noise and envelope periods count in pairs of ticks; a period of 0 counts as 1.
			long nper = Math.max(1, reg[6] & 0x1F) * 2 * unit;
			while (noise_cnt >= nper) {
				noise_cnt -= nper;
				// This is a 17-bit shift register with bit 0 XOR bit 3 fed into bit 16. Each step
				// can be undone, so starting from 1 it never reaches 0.
				noise_lfsr = (noise_lfsr >> 1) | (((noise_lfsr ^ (noise_lfsr >> 3)) & 1) << 16);
			}
			env_cnt += CLOCK;
			long eper = Math.max(1, (reg[12] << 8) | reg[11]) * 2 * unit;
			while (env_cnt >= eper) {
				env_cnt -= eper;
				env_next();
			}
			int out = 0;
			for (int ch = 0; ch < 3; ch++) {
				// A disabled source counts as high; the channel sounds only while both its inputs
				// are high.
				boolean tone = tone_out[ch] || (reg[7] & (1 << ch)) != 0;
				boolean noise = (noise_lfsr & 1) != 0 || (reg[7] & (8 << ch)) != 0;
				if (!(tone && noise)) continue;
				int v = reg[8 + ch];
				// Level bit 4 switches to the envelope: an attack runs from 0 up to 15, a decay
				// from 15 down to 0.
				out += VOL[(v & 0x10) != 0 ? (env_att ? env_step : 15 - env_step) : v & 0x0F];
			}
			// The output is added, not stored, so the caller must clear buf.
			buf[i] += out;
		}
	}

	/** One envelope step; at the end of a ramp: stop at 0, hold, alternate or repeat (reg 13). */
	private void env_next() {
		if (env_hold) return;
		if (++env_step < 16) return;
		int shape = reg[13];
		env_step = 15;
		// With the continue bit clear, one ramp ends at level 0 and stays there.
		if ((shape & 8) == 0) {
			env_att = false;
			env_hold = true;
		} else if ((shape & 1) != 0) {
			// With the hold bit set, the envelope stays at the end level, or at the opposite end
			// once when alternate is set.
			if ((shape & 2) != 0) env_att = !env_att;
			env_hold = true;
		} else {
			// Otherwise a new ramp starts, reversed when alternate is set.
			if ((shape & 2) != 0) env_att = !env_att;
			env_step = 0;
		}
	}

	/** The registers, the interface, the timer flags, the SSG's counters; the timers' events. */
	void state(State st) throws IOException {
		st.ints(reg);
		cmd = st.i(cmd);
		data = st.i(data);
		sel = st.i(sel);
		flag_a = st.b(flag_a);
		flag_b = st.b(flag_b);
		st.bools(keyon);
		for (int ch = 0; ch < 3; ch++) tone_cnt[ch] = st.l(tone_cnt[ch]);
		st.bools(tone_out);
		noise_cnt = st.l(noise_cnt);
		noise_lfsr = st.i(noise_lfsr);
		env_cnt = st.l(env_cnt);
		env_step = st.i(env_step);
		env_att = st.b(env_att);
		env_hold = st.b(env_hold);
		// Schedule keeps no handlers in the file, so the timers that were running are re-attached
		// here.
		if (st.loading) {
			schedule.handle(event_id, this, 0);
			schedule.handle(event_id + 1, this, 1);
		}
	}
}
