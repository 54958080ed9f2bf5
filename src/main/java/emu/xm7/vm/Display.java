package emu.xm7.vm;

import java.io.IOException;

/**
 * The sub system's display: screen mode, CRT, VRAM as the sub CPU sees it, and the VSYNC.
 * vram_c is kept in display order: every plane holds what the screen shows from its start, so
 * the VRAM offset (hardware scroll) rotates the planes and a CPU access goes through the offset.
 */
public class Display extends Base implements EventHandler {
	static final int EVENT_VSYNC = 3;
	static final int EVENT_BLANK = 4;

	public int screen_mode;
	public boolean crt_flag;
	public int vram_dptr_p;
	public int vram_bdptr_p;
	public int window_dx1;
	public int window_dx2;
	public int window_dy1;
	public int window_dy2;

	/** FD12 bit6; FD04 bit3 and bit4 (ver 3). */
	boolean mode320, mode400, mode256k;
	/** D430 bit6 and bit5; D42F bit0 (ver 3) reaches the extra VRAM at vram_c + 0x18000. */
	boolean display_page, active_page, extra_bank;
	/** D40E/D40F as written. */
	int vram_offset;
	/** The window registers D438-D43F (ver 3): x1, x2, y1, y2 in pixels, high byte first. */
	int[] window = new int[4];
	/** Vertical blank; FD12 and D430 show it as both VSYNC and blank. */
	boolean vblank;
	private final byte[] tmp = new byte[0x8000];

	boolean init() {
		return true;
	}

	void reset() {
		mode320 = mode400 = mode256k = false;
		display_page = active_page = extra_bank = false;
		screen_mode = 0;
		vram_offset = 0;
		java.util.Arrays.fill(window, 0);
		crt_flag = false;
		vblank = false;
		update();
		// VSYNC restarts its 16683 us period, and a pending BLANK is dropped.
		schedule.setevent(EVENT_VSYNC, 16683, this, EVENT_VSYNC);
		schedule.delevent(EVENT_BLANK);
	}

	/** Bytes of one plane in the mode, the span the VRAM offset wraps in. */
	private int plane_size() {
		return screen_mode == 2 ? 0x8000 : (screen_mode & 1) != 0 ? 0x2000 : 0x4000;
	}

	/** Moves every plane's contents d bytes towards its start (the offset grew by d). */
	private void rotate(int d) {
		int size = plane_size();
		// Plane sizes are powers of two, so the mask turns a negative d into the same rotation
		// forwards (size 0x4000, d = -0x10 gives 0x3FF0).
		d &= size - 1;
		if (d == 0) return;
		byte[] v = submem.vram_c;
		// Each plane-sized block rotates on its own; tmp holds the largest plane, 0x8000 bytes.
		for (int c = 0; c < v.length; c += size) {
			java.lang.System.arraycopy(v, c, tmp, 0, size);
			java.lang.System.arraycopy(tmp, d, v, c, size - d);
			java.lang.System.arraycopy(tmp, 0, v, c + size - d, d);
		}
	}

	/** Applies the mode and page registers; the offset is re-applied in the new plane size. */
	private void update() {
		int m = mode400 ? 2 : mode256k ? 3 : mode320 ? 1 : 0;
		if (m != screen_mode) {
			// The wrap span changes with the mode, so the offset is undone in the old plane size
			// and redone in the new one.
			rotate(-vram_offset);
			screen_mode = m;
			rotate(vram_offset);
		}
		// Page 1 is the second half of each plane in 640x200, else the extra VRAM.
		int p1 = (m == 0) ? 0x4000 : 0x18000;
		vram_dptr_p = display_page ? p1 : 0;
		// The window shows the other page.
		vram_bdptr_p = display_page ? 0 : p1;
		sysmain.sys_dsp.display_notify();
	}

	public void window_clip(int mode) {
		int w = (mode == 1) ? 320 : 640;
		int h = (screen_mode == 2) ? 399 : 199;
		window_dx1 = Math.min(window[0], w);
		window_dx2 = Math.min(window[1], w);
		window_dy1 = Math.min(window[2], h);
		window_dy2 = Math.min(window[3], h);
	}

	/**
	 * The vram_c index of a sub CPU address below C000: 16 KB per plane (blue, red, green at
	 * 0x8000 steps), the active page adds 0x4000, then the offset within the mode's plane.
	 */
	private int vram_index(int addr) {
		// addr >> 14 is the plane, 0-2, for addresses below C000.
		int r = (addr >> 14) * 0x8000 + (addr & 0x3FFF) + (active_page ? 0x4000 : 0)
				+ (extra_bank ? 0x18000 : 0);
		int m = plane_size() - 1;
		// The plane's base bits are kept and the offset is subtracted within the plane. At offset
		// 0x10, address 0x10 maps to index 0, where rotate moved that byte.
		return (r & ~m) | ((r - vram_offset) & m);
	}

	int vram_readb(int addr) {
		return submem.vram_c[vram_index(addr)] & 0xFF;
	}

	void vram_writeb(int addr, int dat) {
		// Multipage bits 0-2 block writes to blue, red, green.
		if ((multipag.multi_page >> (addr >> 14) & 1) != 0) return;
		int idx = vram_index(addr);
		// An unchanged byte sends no notify.
		if ((submem.vram_c[idx] & 0xFF) == dat) return;
		submem.vram_c[idx] = (byte) dat;
		sysmain.sys_dsp.vram_notify(idx, dat);
	}

	public boolean event(int callbackid) {
		// VSYNC sets vblank and returns true so it repeats. BLANK, set 3900 us after each VSYNC,
		// clears vblank and returns false, so it fires once per frame.
		vblank = callbackid == EVENT_VSYNC;
		if (vblank) {
			sysmain.sys_sch.vsync_notify();
			schedule.setevent(EVENT_BLANK, 3900, this, EVENT_BLANK);
		}
		return vblank;
	}

	boolean readb(int addr, IntHolder dat) {
		switch (addr) {
		case 0xD408:
			crt_flag = true;
			sysmain.sys_dsp.display_notify();
			dat.value = 0xFF;
			return true;
		case 0xD430:
			if (vm.fm7_ver < 2) return false;
			dat.value = vblank ? 0xFF : 0x7B;
			return true;
		case 0xFD12:
			if (vm.fm7_ver < 2) return false;
			dat.value = vblank ? 0xFF : 0xFC;
			return true;
		}
		return false;
	}

	boolean writeb(int addr, int dat) {
		switch (addr) {
		case 0xD408:
			crt_flag = false;
			sysmain.sys_dsp.display_notify();
			return true;
		case 0xD40E:
			// D40E is the high byte and D40F the low byte.
			return set_offset((dat << 8) | (vram_offset & 0xFF));
		case 0xD40F:
			return set_offset((vram_offset & 0xFF00) | dat);
		case 0xD430:
			if (vm.fm7_ver < 2) return false;
			mainetc.subnmi_mask = (dat & 0x80) != 0;
			display_page = (dat & 0x40) != 0;
			active_page = (dat & 0x20) != 0;
			update();
			return true;
		case 0xFD12:
			if (vm.fm7_ver < 2) return false;
			mode320 = (dat & 0x40) != 0;
			update();
			return true;
		}
		// The registers below exist only on version 3.
		if (vm.fm7_ver != 3) return false;
		switch (addr) {
		case 0xFD04:
			mode400 = (dat & 0x08) != 0;
			mode256k = (dat & 0x10) != 0;
			update();
			return true;
		case 0xD42F:
			extra_bank = (dat & 0x01) != 0;
			return true;
		}
		if (addr < 0xD438 || addr > 0xD43F) return false;
		// D438/D439 form window[0] and so on; the even address takes the high byte.
		int i = (addr - 0xD438) >> 1;
		window[i] = ((addr & 1) == 0) ? (dat << 8) | (window[i] & 0xFF) : (window[i] & 0xFF00) | dat;
		sysmain.sys_dsp.window_notify();
		return true;
	}

	private boolean set_offset(int o) {
		// vram_c is rotated by the change before the new offset is stored, keeping it in display
		// order.
		rotate(o - vram_offset);
		vram_offset = o;
		sysmain.sys_dsp.display_notify();
		return true;
	}

	/** The registers and what they give, as they stand: vram_c is already in display order. */
	void state(State st) throws IOException {
		screen_mode = st.i(screen_mode);
		crt_flag = st.b(crt_flag);
		vram_dptr_p = st.i(vram_dptr_p);
		vram_bdptr_p = st.i(vram_bdptr_p);
		mode320 = st.b(mode320);
		mode400 = st.b(mode400);
		mode256k = st.b(mode256k);
		display_page = st.b(display_page);
		active_page = st.b(active_page);
		extra_bank = st.b(extra_bank);
		vram_offset = st.i(vram_offset);
		st.ints(window);
		vblank = st.b(vblank);
		// Pending events are attached to this handler again after a load.
		if (st.loading) {
			schedule.handle(EVENT_VSYNC, this, EVENT_VSYNC);
			schedule.handle(EVENT_BLANK, this, EVENT_BLANK);
		}
	}
}
