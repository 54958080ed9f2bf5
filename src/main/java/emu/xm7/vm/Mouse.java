package emu.xm7.vm;

/**
 * The intelligent mouse on an OPN joystick port.
 */
public class Mouse extends Base {
	public boolean mos_capture;
	public int mos_port = 1;

	boolean init() {
		return true;
	}

	void reset() {
	}

	/** The host's movement since the last call, and its buttons (bit0 left, bit1 right). */
	public void mos_move(int dx, int dy, int button) {
	}
}
