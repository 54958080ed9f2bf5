package emu.xm7.vm;

import java.io.IOException;

/**
 * The FM77AV's memory manager. Segment registers FD80-FD8F give each 4 KB page of the main
 * CPU a physical page: $00-$0F the AV's extra RAM, $30-$3F the standard 64 KB map, $40-$FF the
 * 768 KB extension (ver 3 with mmr_extram). FD90 selects the segment (both for the registers
 * and for the translation), FD93 bit7 turns translation on, FD94 (ver 3) bit7 widens page
 * numbers to 8 bits, bit0 the fast mode.
 */
public class Mmr extends Base {
	public boolean mmr_extram;
	boolean mmr_flag;
	boolean mmr_fast;
	private boolean mmr_ext;
	private int mmr_seg;
	/**
	 * 8 segments of 16 pages; before ver 3 only segments 0-3 are selectable.
	 */
	private final int[][] mmr_reg = new int[8][16];
	/** Indexed by physical address; pages $30-$3F are not used. */
	byte[] extram = new byte[0x100000];

	boolean init() {
		return true;
	}

	void reset() {
		mmr_flag = false;
		mmr_fast = false;
		mmr_ext = false;
		mmr_seg = 0;
		// Every segment starts out mapping the standard space one to one.
		for (int[] seg : mmr_reg) for (int i = 0; i < 16; i++) seg[i] = 0x30 | i;
	}

	/** Physical address of a main CPU address (not in the I/O page) while the MMR is on. */
	int trans(int addr) {
		// E.g. register 0x35 for addr 0x2ABC gives 0x35ABC. Page $FF still fits in the 1 MB
		// extram.
		return mmr_reg[mmr_seg][addr >> 12] << 12 | (addr & 0xFFF);
	}

	/** Whether a physical address outside the standard space has RAM. */
	private boolean present(int phys) {
		// Pages $10-$2F never have RAM; $40-$FF only with mmr_extram.
		return phys < 0x10000 || (phys >= 0x40000 && mmr_extram);
	}

	int ext_read(int phys) {
		return present(phys) ? extram[phys] & 0xFF : 0xFF;
	}

	void ext_write(int phys, int dat) {
		if (present(phys)) extram[phys] = (byte) dat;
	}

	boolean readb(int addr, IntHolder dat) {
		if (vm.fm7_ver < 2 || addr < 0xFD80 || addr > 0xFD8F) return false;
		dat.value = mmr_reg[mmr_seg][addr & 0x0F];
		return true;
	}

	boolean writeb(int addr, int dat) {
		if (vm.fm7_ver < 2) return false;
		if (addr >= 0xFD80 && addr <= 0xFD8F) {
			// Without the ext bit, page numbers stop at $3F.
			mmr_reg[mmr_seg][addr & 0x0F] = dat & (mmr_ext ? 0xFF : 0x3F);
		} else if (addr == 0xFD90) {
			mmr_seg = dat & (vm.fm7_ver >= 3 ? 7 : 3);
		} else if (addr == 0xFD93) {
			mmr_flag = (dat & 0x80) != 0;
		} else if (addr == 0xFD94 && vm.fm7_ver >= 3) {
			mmr_ext = (dat & 0x80) != 0;
			mmr_fast = (dat & 0x01) != 0;
		} else {
			return false;
		}
		return true;
	}

	void state(State st) throws IOException {
		mmr_flag = st.b(mmr_flag);
		mmr_fast = st.b(mmr_fast);
		mmr_ext = st.b(mmr_ext);
		mmr_seg = st.i(mmr_seg);
		for (int[] seg : mmr_reg) st.ints(seg);
		// The whole 1 MB is saved whether or not the extension is present.
		st.bytes(extram);
	}
}
