package emu.xm7.vm;

import emu.xm7.sys.File;

import java.io.IOException;

/**
 * The main CPU's memory: RAM, the F-BASIC ROM switched at FD0F, the shared RAM of the sub
 * system at FC80 (reachable while the sub CPU is halted), the I/O page and the boot ROM.
 */
public class Mainmem extends Base implements Memory {
	byte[] mainram = new byte[0x10000];
	byte[] basic_rom = new byte[0x7C00];
	byte[] boot_bas = new byte[0x200];
	byte[] boot_dos = new byte[0x200];
	/**
	 * Always one of the two boot arrays; state saves which one by identity.
	 */
	private byte[] boot_rom = boot_bas;
	boolean basicrom_en;
	private final IntHolder iodat = new IntHolder();

	boolean init() {
		return File.load("FBASIC30.ROM", basic_rom, basic_rom.length)
				&& File.load("BOOT_BAS.ROM", boot_bas, boot_bas.length)
				&& File.load("BOOT_DOS.ROM", boot_dos, boot_dos.length);
	}

	void reset() {
		boot_rom = (vm.boot_mode == 0) ? boot_bas : boot_dos;
		basicrom_en = true;
	}

	public int readb(int addr) {
		addr &= 0xFFFF;
		// The I/O page is never translated, so the MMR registers stay reachable.
		if (mmr.mmr_flag && (addr >> 8) != 0xFD) {
			// Through the MMR; pages $30-$3F come back to the map below.
			addr = mmr.trans(addr);
			// Physical pages $30-$3F give 0x3xxxx, e.g. page $3F is 0x3F000.
			if ((addr >> 16) != 3) return mmr.ext_read(addr);
			addr &= 0xFFFF;
		}
		if (addr < 0x8000) return mainram[addr] & 0xFF;
		// The ROM covers 8000-FBFF; 0xFBFF - 0x8000 = 0x7BFF is its last index.
		if (addr < 0xFC00) return (basicrom_en ? basic_rom[addr - 0x8000] : mainram[addr]) & 0xFF;
		if (addr < 0xFC80) return mainram[addr] & 0xFF;
		if (addr < 0xFD00) return submem.shared_read(addr - 0xFC80);
		if (addr < 0xFE00) return io_read(addr);
		// FFF0-FFFD is RAM; FFFE-FFFF still comes from the boot ROM.
		if (addr >= 0xFFF0 && addr < 0xFFFE) return mainram[addr] & 0xFF;
		return boot_rom[addr - 0xFE00] & 0xFF;
	}

	public void writeb(int addr, int dat) {
		addr &= 0xFFFF;
		dat &= 0xFF;
		if (mmr.mmr_flag && (addr >> 8) != 0xFD) {
			addr = mmr.trans(addr);
			if ((addr >> 16) != 3) {
				mmr.ext_write(addr, dat);
				return;
			}
			addr &= 0xFFFF;
		}
		// Writes under the BASIC ROM go to RAM even while the ROM is on.
		if (addr < 0xFC80) {
			mainram[addr] = (byte) dat;
		} else if (addr < 0xFD00) {
			submem.shared_write(addr - 0xFC80, dat);
		} else if (addr < 0xFE00) {
			io_write(addr, dat);
		} else if (addr >= 0xFFF0 && addr < 0xFFFE) {
			mainram[addr] = (byte) dat;
		}
	}

	private int io_read(int addr) {
		// An unclaimed read returns 0xFF.
		iodat.value = 0xFF;
		switch (addr) {
		case 0xFD04:
			// Attention from the sub CPU (bit0) and BREAK (bit1), 0 = active; reading clears attention.
			int ret = 0xFC;
			if (!mainetc.attn_flag) ret |= 0x01;
			if (!mainetc.break_flag) ret |= 0x02;
			mainetc.attn_flag = false;
			return ret;
		case 0xFD05:
			return submem.busy_flag() ? 0xFE : 0x7E;
		case 0xFD0F:
			// Reading FD0F turns the ROM on; writing it turns the ROM off.
			basicrom_en = true;
			return 0xFF;
		}
		// The first device that claims the address answers; the order matters.
		if (mainetc.readb(addr, iodat) || keyboard.readb(addr, iodat) || tapelp.readb(addr, iodat)
				|| display.readb(addr, iodat) || fdc.readb(addr, iodat) || opn.readb(addr, iodat)
				|| whg.readb(addr, iodat) || thg.readb(addr, iodat) || mmr.readb(addr, iodat)) {
			return iodat.value & 0xFF;
		}
		return 0xFF;
	}

	private boolean io_write(int addr, int dat) {
		switch (addr) {
		case 0xFD05:
			// bit7 halts the sub CPU, bit6 sends it the cancel IRQ
			submem.halt_request = (dat & 0x80) != 0;
			mainetc.subcancel_flag = (dat & 0x40) != 0;
			return true;
		case 0xFD0F:
			basicrom_en = false;
			return true;
		}
		// An unclaimed write is dropped.
		return mainetc.writeb(addr, dat) || tapelp.writeb(addr, dat) || display.writeb(addr, dat)
				|| ttlpalet.writeb(addr, dat) || apalet.writeb(addr, dat) || multipag.writeb(addr, dat)
				|| fdc.writeb(addr, dat) || opn.writeb(addr, dat) || whg.writeb(addr, dat)
				|| thg.writeb(addr, dat) || mmr.writeb(addr, dat);
	}

	void state(State st) throws IOException {
		st.bytes(mainram);
		basicrom_en = st.b(basicrom_en);
		boot_rom = st.b(boot_rom == boot_dos) ? boot_dos : boot_bas;
	}
}
