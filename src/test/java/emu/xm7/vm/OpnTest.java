package emu.xm7.vm;

import static org.junit.jupiter.api.Assertions.*;

import emu.xm7.sys.TestMachine;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OpnTest {
	/** 6809 code writing register r of the chip at base: address, then data. */
	static void wr(List<Integer> c, int base, int r, int v) {
		// Pairs are (value, address): r then command 3 pick the register, then v and command 2
		// store it, so keep the four stores in this order.
		for (int[] p : new int[][] { { r, base + 1 }, { 3, base }, { v, base + 1 }, { 2, base } })
			c.addAll(List.of(0x86, p[0], 0xB7, p[1] >> 8, p[1] & 0xFF)); // LDA #p0; STA p1
	}

	/** Reads register r into addr. */
	static void rd(List<Integer> c, int base, int r, int addr) {
		wr(c, base, r, 0);
		// size - 4 is the operand of the final LDA #2, which turns that command into 1.
		c.set(c.size() - 4, 1);                                          // command 1: read
		// base + 1 keeps base's high byte, so base must not end in 0xFF.
		c.addAll(List.of(0xB6, base >> 8, (base + 1) & 0xFF, 0xB7, addr >> 8, addr & 0xFF));
	}

	static System run(List<Integer> c) {
		System vm = TestMachine.start().vm;
		// BRA * parks the CPU after the last write instead of letting it run on through RAM.
		c.addAll(List.of(0x20, 0xFE));
		SystemTest.run_main(vm, 0x1000, c.stream().mapToInt(i -> i).toArray());
		return vm;
	}

	@Test
	void ssgToneAtItsPitch() {
		List<Integer> c = new ArrayList<>();
		wr(c, 0xFD15, 0, 64);       // TP 64: 1228800 / 64 / 64 = 300 Hz
		wr(c, 0xFD15, 7, 0x3E);     // tone A only
		wr(c, 0xFD15, 8, 15);
		System vm = run(c);
		vm.opn.opn_enable = true;
		vm.schedule.exec(1000);
		int[] buf = new int[48000];
		vm.opn.render(buf, buf.length, 48000);
		int rises = 0;
		// 48000 samples are one second, and a square wave rises once per cycle, so about 300
		// rises.
		for (int i = 1; i < buf.length; i++) if (buf[i] > buf[i - 1]) rises++;
		assertEquals(300, rises, 1);
	}

	@Test
	void timerRaisesItsChipsIrqOnlyWhileEnabled() {
		List<Integer> c = new ArrayList<>();
		wr(c, 0xFD45, 0x24, 0xE7);  // TA 924: 7200 clocks, 5859 us
		wr(c, 0xFD45, 0x25, 0);
		wr(c, 0xFD45, 0x27, 0x05);  // load and flag timer A
		System vm = run(c);
		vm.whg.whg_enable = true;
		vm.opn.opn_enable = true;
		// The overflow falls at 5859 us: not yet after 5000, but done by 6000.
		vm.schedule.exec(5000);
		assertFalse(vm.mainetc.whg_irq_flag);
		vm.schedule.exec(1000);
		assertTrue(vm.mainetc.whg_irq_flag);
		assertFalse(vm.mainetc.opn_irq_flag);
		IntHolder d = new IntHolder();
		vm.whg.writeb(0xFD45, 4);
		assertTrue(vm.whg.readb(0xFD46, d));
		assertEquals(1, d.value);
		vm.whg.readb(0xFD47, d);
		assertEquals(0xF7, d.value);
		vm.whg.writeb(0xFD46, 0x15);  // reset flag A
		vm.whg.writeb(0xFD45, 2);
		assertFalse(vm.mainetc.whg_irq_flag);
		vm.whg.whg_enable = false;
		assertFalse(vm.whg.readb(0xFD46, d));
		vm.schedule.exec(12000);    // the timer runs on, but a chip that is off raises no IRQ
		vm.mainetc.readb(0xFD03, d);
		assertEquals(0x08, d.value & 0x08);
		assertFalse(vm.mainetc.main_irq());
	}

	@Test
	void mouseGivesNibblesOnStrobes() {
		List<Integer> c = new ArrayList<>();
		wr(c, 0xFD15, 7, 0x80);     // port B output, port A input
		for (int i = 0; i < 4; i++) {
			wr(c, 0xFD15, 15, (i & 1) == 0 ? 0x10 : 0);  // port 1, strobe toggles
			rd(c, 0xFD15, 14, 0x2000 + i);
		}
		System vm = run(c);
		vm.opn.opn_enable = true;
		vm.mouse.mos_capture = true;
		vm.mouse.mos_port = 1;
		// The four nibbles read back are 0x25's high and low, then -3 (0xFD) as F and D.
		vm.mouse.mos_move(0x25, -3, 1);
		vm.schedule.exec(1000);
		int[] want = { 0xE2, 0xE5, 0xEF, 0xED };    // left button pressed (bit4 0)
		for (int i = 0; i < 4; i++) assertEquals(want[i], vm.mainmem.mainram[0x2000 + i] & 0xFF);
	}
}
