package emu.xm7.vm;

import java.io.IOException;

/**
 * The intelligent mouse on an OPN joystick port. Each change of the strobe (port B bit4 for
 * port 1, bit5 for port 2) gives the next nibble on port A bits 0-3: X high (the movement is
 * latched here), X low, Y high, Y low; bits 4/5 are the left/right buttons (0 = pressed).
 * 2 ms without a strobe starts the sequence anew.
 */
public class Mouse extends Base implements EventHandler {
	static final int EVENT_MOUSE = 16;

	public boolean mos_capture;
	public int mos_port = 1;

	private int mos_dx, mos_dy, mos_button;
	private int mos_x, mos_y;
	private int mos_phase;
	private boolean mos_strb;

	boolean init() {
		return true;
	}

	void reset() {
		mos_dx = mos_dy = mos_button = mos_x = mos_y = mos_phase = 0;
		mos_strb = false;
		schedule.delevent(EVENT_MOUSE);
	}

	/** The host's movement since the last call, and its buttons (bit0 left, bit1 right). */
	public void mos_move(int dx, int dy, int button) {
		mos_dx += dx;
		mos_dy += dy;
		mos_button = button;
	}

	/** Port B written. */
	void mos_strobe(int portb) {
		// Both rising and falling edges advance the sequence.
		boolean s = (portb & (mos_port == 1 ? 0x10 : 0x20)) != 0;
		if (s == mos_strb) return;
		mos_strb = s;
		// Phases run 1 X high, 2 X low, 3 Y high, then wrap to 0 for Y low.
		mos_phase = (mos_phase + 1) & 3;
		if (mos_phase == 1) {
			// Clamped to a signed byte; the rest carries over. E.g. dx 300 sends 127 and keeps
			// 173.
			mos_x = Math.max(-128, Math.min(127, mos_dx));
			mos_y = Math.max(-128, Math.min(127, mos_dy));
			mos_dx -= mos_x;
			mos_dy -= mos_y;
		}
		// Every edge restarts the 2 ms timeout.
		schedule.setevent(EVENT_MOUSE, 2000, this, 0);
	}

	/** Port A read. */
	int mos_readport() {
		int v = mos_phase == 1 ? mos_x >> 4 : mos_phase == 2 ? mos_x : mos_phase == 3 ? mos_y >> 4 : mos_y;
		// Buttons are inverted so 0 means pressed; bits 6-7 always read 1.
		return (v & 0x0F) | ((~mos_button & 3) << 4) | 0xC0;
	}

	public boolean event(int callbackid) {
		// The timeout returns to phase 0, so the next edge latches a new X.
		mos_phase = 0;
		return false;
	}

	void state(State st) throws IOException {
		mos_dx = st.i(mos_dx);
		mos_dy = st.i(mos_dy);
		mos_button = st.i(mos_button);
		mos_x = st.i(mos_x);
		mos_y = st.i(mos_y);
		mos_phase = st.i(mos_phase);
		mos_strb = st.b(mos_strb);
		if (st.loading) schedule.handle(EVENT_MOUSE, this, 0);
	}
}
