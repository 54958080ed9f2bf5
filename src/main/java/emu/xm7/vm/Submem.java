package emu.xm7.vm;

import emu.xm7.sys.File;

import java.io.IOException;

/**
 * The sub CPU's memory: VRAM (through Display, which keeps vram_c in display order), work RAM,
 * the shared RAM that the main CPU reaches at FC80 while this CPU is halted, the I/O page and
 * the sub system ROM, whose first 2048 bytes are the font.
 */
public class Submem extends Base implements Memory {
	public byte[] vram_c = new byte[0x30000];
	byte[] subram = new byte[0x1380];
	byte[] shared = new byte[0x80];
	byte[] subrom = new byte[0x2800];
	/** FD05 bit 7 from the main CPU. */
	boolean halt_request;
	/** The sub CPU's own busy flag (D40A). */
	boolean busy;
	private final IntHolder iodat = new IntHolder();

	boolean init() {
		return File.load("SUBSYS_C.ROM", subrom, subrom.length);
	}

	void reset() {
		halt_request = false;
		// The CPU is busy after a reset until it reads D40A.
		busy = true;
	}

	boolean sub_halted() {
		return halt_request;
	}

	boolean busy_flag() {
		// The main CPU sees busy while its halt request is up, whatever this CPU has set.
		return halt_request || busy;
	}

	int shared_read(int offset) {
		// The main CPU reaches shared RAM only while this CPU is halted; otherwise reads give 0xFF
		// and writes are dropped.
		return halt_request ? shared[offset] & 0xFF : 0xFF;
	}

	void shared_write(int offset, int dat) {
		if (halt_request) shared[offset] = (byte) dat;
	}

	public int readb(int addr) {
		addr &= 0xFFFF;
		// The map is 0000-BFFF VRAM, C000-D37F work RAM, D380-D3FF shared RAM, D400-D7FF I/O and
		// D800-FFFF ROM.
		if (addr < 0xC000) return display.vram_readb(addr);
		if (addr < 0xD380) return subram[addr - 0xC000] & 0xFF;
		if (addr < 0xD400) return shared[addr - 0xD380] & 0xFF;
		if (addr < 0xD800) return io_read(addr);
		return subrom[addr - 0xD800] & 0xFF;
	}

	public void writeb(int addr, int dat) {
		addr &= 0xFFFF;
		dat &= 0xFF;
		if (addr < 0xC000) {
			display.vram_writeb(addr, dat);
		} else if (addr < 0xD380) {
			subram[addr - 0xC000] = (byte) dat;
		} else if (addr < 0xD400) {
			// This CPU reaches shared RAM at any time; only the main CPU's access depends on halt.
			shared[addr - 0xD380] = (byte) dat;
		} else if (addr < 0xD800) {
			io_write(addr, dat);
		}
	}

	private int io_read(int addr) {
		iodat.value = 0xFF;
		switch (addr) {
		case 0xD402:
			// Reads here act for their side effect alone: D402 clears subcancel_flag, D404 sets
			// attn_flag, and D40A clears busy.
			mainetc.subcancel_flag = false;
			return 0xFF;
		case 0xD404:
			mainetc.attn_flag = true;
			return 0xFF;
		case 0xD40A:
			busy = false;
			return 0xFF;
		}
		// Keyboard is asked before Display, so it wins an address that both claim.
		if (keyboard.readb(addr, iodat) || display.readb(addr, iodat)) return iodat.value & 0xFF;
		return 0xFF;
	}

	private boolean io_write(int addr, int dat) {
		// A write of any value sets busy; a read clears it.
		if (addr == 0xD40A) {
			busy = true;
			return true;
		}
		// An unclaimed write is dropped.
		return keyboard.writeb(addr, dat) || display.writeb(addr, dat);
	}

	void state(State st) throws IOException {
		st.bytes(vram_c);
		st.bytes(subram);
		st.bytes(shared);
		halt_request = st.b(halt_request);
		busy = st.b(busy);
	}
}
