package emu.xm7.vm;

/**
 * The sub system's display: screen mode, CRT, VRAM as the sub CPU sees it, and the VSYNC.
 */
public class Display extends Base implements EventHandler {
	static final int EVENT_VSYNC = 3;

	public int screen_mode;
	public boolean crt_flag;
	public int vram_dptr_p;
	public int vram_bdptr_p;
	public int window_dx1;
	public int window_dx2;
	public int window_dy1;
	public int window_dy2;

	boolean init() {
		return true;
	}

	void reset() {
		screen_mode = 0;
		crt_flag = false;
		vram_dptr_p = 0;
		vram_bdptr_p = 0;
		schedule.setevent(EVENT_VSYNC, 16683, this, EVENT_VSYNC);
		sysmain.sys_dsp.display_notify();
	}

	public void window_clip(int mode) {
	}

	/** The vram_c index of a sub CPU address below C000. */
	private int vram_index(int addr) {
		return (addr >> 14) * 0x8000 + (addr & 0x3FFF);
	}

	int vram_readb(int addr) {
		return submem.vram_c[vram_index(addr)] & 0xFF;
	}

	void vram_writeb(int addr, int dat) {
		int idx = vram_index(addr);
		if ((submem.vram_c[idx] & 0xFF) == dat) return;
		submem.vram_c[idx] = (byte) dat;
		sysmain.sys_dsp.vram_notify(idx, dat);
	}

	public boolean event(int callbackid) {
		sysmain.sys_sch.vsync_notify();
		return true;
	}

	boolean readb(int addr, IntHolder dat) {
		if (addr == 0xD408) {
			crt_flag = true;
			sysmain.sys_dsp.display_notify();
			dat.value = 0xFF;
			return true;
		}
		return false;
	}

	boolean writeb(int addr, int dat) {
		if (addr == 0xD408) {
			crt_flag = false;
			sysmain.sys_dsp.display_notify();
			return true;
		}
		return false;
	}
}
