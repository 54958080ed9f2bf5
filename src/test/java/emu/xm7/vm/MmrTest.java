package emu.xm7.vm;

import static org.junit.jupiter.api.Assertions.*;

import emu.xm7.sys.TestMachine;

import org.junit.jupiter.api.Test;

class MmrTest {
	@Test
	void programMapsExtraRamThroughMmr() {
		System vm = TestMachine.start().vm;
		vm.fm7_ver = 2;
		// Page $05 in the $2xxx window puts $2020 at extram 0x5020.
		vm.mmr.extram[0x5020] = 0x77;
		SystemTest.run_main(vm, 0x1000,
				0x86, 0x05, 0xB7, 0xFD, 0x82,   // LDA #$05; STA $FD82   $2xxx -> page $05
				0x86, 0x80, 0xB7, 0xFD, 0x93,   // LDA #$80; STA $FD93   MMR on
				0x86, 0x5A, 0xB7, 0x20, 0x10,   // LDA #$5A; STA $2010
				0xB6, 0x20, 0x20, 0xB7, 0x01, 0x00, // LDA $2020; STA $0100
				0x7F, 0xFD, 0x93,               // CLR $FD93             the I/O page stays
				0x20, 0xFE);                    // BRA *
		vm.schedule.exec(1000);
		// The store goes to the extra RAM, and main RAM at $2010 stays 0.
		assertEquals(0x5A, vm.mmr.extram[0x5010]);
		assertEquals(0, vm.mainmem.mainram[0x2010]);
		assertEquals(0x77, vm.mainmem.mainram[0x0100]);
		assertFalse(vm.mmr.mmr_flag);
	}

	@Test
	void extensionNeedsExtramAndVersion() {
		System vm = TestMachine.start().vm;
		Mainmem m = vm.mainmem;
		vm.fm7_ver = 3;
		for (boolean on : new boolean[] { false, true }) {
			vm.mmr.mmr_extram = on;
			// FD94 bit 7 is the extended mode. Without mmr_extram the page reads 0xFF.
			m.writeb(0xFD94, 0x80);
			m.writeb(0xFD82, 0x45);
			m.writeb(0xFD93, 0x80);
			m.writeb(0x2000, 0x5A);
			assertEquals(on ? 0x5A : 0xFF, m.readb(0x2000));
		}
		// Without the extended mode page numbers keep 6 bits: $45 is the extra RAM's $05.
		m.writeb(0xFD94, 0);
		m.writeb(0xFD82, 0x45);
		// 0x45 & 0x3F = 0x05.
		assertEquals(0x05, m.readb(0xFD82));
		vm.fm7_ver = 1;
		m.writeb(0xFD93, 0);
		assertTrue(vm.mmr.mmr_flag, "the FM-7 has no MMR: FD93 does not answer");
	}

	/** Loop iterations (14 cycles each) in 14 ms with the given FD93/FD94. */
	private static int loops(System vm, int fd93, int fd94) {
		vm.mainmem.writeb(0xFD94, fd94);
		vm.mainmem.writeb(0xFD93, fd93);
		SystemTest.run_main(vm, 0x1000,
				0x8E, 0x00, 0x00,               // LDX #0
				0x30, 0x01,                     // loop: LEAX 1,X
				0xBF, 0x01, 0x00,               // STX $0100
				0x20, 0xF9);                    // BRA loop
		vm.schedule.exec(14000);
		// STX stores the high byte first.
		return (vm.mainmem.mainram[0x100] & 0xFF) << 8 | (vm.mainmem.mainram[0x101] & 0xFF);
	}

	@Test
	void speedFollowsMmrAndFastMode() {
		System vm = TestMachine.start().vm;
		vm.fm7_ver = 3;
		vm.schedule.cycle_steal = true;
		vm.schedule.speed_ratio = 10000;
		vm.schedule.main_speed = 10000;
		vm.schedule.mmr_speed = 20000;
		vm.schedule.fmmr_speed = 40000;
		// 14000 cycles / 14 = 1000 loops at speed 10000. The MMR doubles that and fast mode
		// doubles it again.
		assertEquals(1000, loops(vm, 0, 1), 2);
		assertEquals(2000, loops(vm, 0x80, 0), 2);
		assertEquals(4000, loops(vm, 0x80, 1), 2);
	}
}
