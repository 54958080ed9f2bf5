/*
 * Feeds scan codes straight into the emulated keyboard and checks the key data it yields for each
 * shift state and for the lock keys. It also checks delivery to a running main program by IRQ, the
 * BREAK key's flags, and the encoder's commands for scan-code mode, calendar and digitizer.
 */
package emu.xm7.vm;

import static org.junit.jupiter.api.Assertions.*;

import emu.xm7.sys.TestMachine;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class KeyboardTest {
	/** Makes and breaks a key; returns the key data. */
	static int press(Keyboard k, int key) {
		k.key_push(key);
		// A code with bit 7 set breaks the same key, so 0x9E releases 0x1E.
		k.key_push(key | 0x80);
		return k.key_data;
	}

	@Test
	void codesFollowShiftState() {
		Keyboard k = TestMachine.start().vm.keyboard;
		assertEquals('a', press(k, 0x1E));
		k.key_push(0x53);                       // SHIFT
		assertEquals('A', press(k, 0x1E));
		assertEquals('!', press(k, 0x02));
		assertEquals('7', press(k, 0x3A), "the ten-key ignores SHIFT");
		k.key_push(0x5A);                       // kana on
		assertEquals(0xA7, press(k, 0x04), "SHIFT+3 in kana: small a");
		k.key_push(0xD3);
		assertEquals(0xB1, press(k, 0x04));
		k.key_push(0xDA);
		k.key_push(0x52);                       // CTRL
		assertEquals(0x01, press(k, 0x1E));
		assertEquals(0x00, press(k, 0x1B));
		k.key_push(0xD2);
		k.key_push(0x56);                       // GRAPH
		assertEquals(0x80, press(k, 0x02));
		assertEquals(0xE0, press(k, 0x22));
		k.key_push(0xD6);
		// 0x101 needs nine bits, and the test expects bit 7 of both FD00 and D400 set with it.
		assertEquals(0x101, press(k, 0x5D), "PF1");
		assertEquals(0x80, k.vm.mainmem.readb(0xFD00) & 0x80);
		assertEquals(0x80, k.vm.submem.readb(0xD400) & 0x80);
	}

	@Test
	void lockKeysToggleOnMakeOnly() {
		Keyboard k = TestMachine.start().vm.keyboard;
		k.key_push(0x55);
		// A second make without a break is a held key and must not toggle CAPS back off.
		k.key_push(0x55);                       // held: no toggle
		assertTrue(k.caps_flag);
		assertEquals('A', press(k, 0x1E));
		k.key_push(0x53);
		assertEquals('a', press(k, 0x1E), "SHIFT inverts CAPS");
		k.key_push(0xD5);
		k.key_push(0x55);
		assertFalse(k.caps_flag);
		k.key_push(0x48);
		assertTrue(k.ins_flag);
		assertEquals(0x12, k.key_data, "INS also gives its code");
		k.real_scan = true;
		k.key_push(0xC8);
		assertEquals(0, k.key_data, "real-time scan clears the data on release");
	}

	@Test
	void programReadsKeysByIrqAndBreakByFirq() {
		System vm = TestMachine.start().vm;
		byte[] ram = vm.mainmem.mainram;
		SystemTest.run_main(vm, 0x1000,
				0x10, 0xCE, 0x30, 0x00,         // LDS #$3000
				0x86, 0x01, 0xB7, 0xFD, 0x02,   // LDA #1; STA $FD02   key IRQ on
				0x1C, 0xEF,                     // ANDCC #$EF
				0x20, 0xFE,                     // BRA *
				0xB6, 0xFD, 0x01, 0xBE, 0x20, 0xFE, // $100D: LDA $FD01; LDX $20FE
				0xA7, 0x80, 0xBF, 0x20, 0xFE,   // STA ,X+; STX $20FE
				0x3B);                          // RTI
		// The handler stores each key at the pointer in 20FE-20FF, so this sets that pointer to
		// 2000.
		ram[0x20FE] = 0x20;
		// The IRQ vector at FFF8 points at the handler at 100D.
		ram[0xFFF8] = 0x10;
		ram[0xFFF9] = 0x0D;
		// Only three bytes are stored (a, ! and 0x0D), one for each key with a character; the
		// 100-cycle run after each code lets the handler finish.
		for (int code : new int[] { 0x1E, 0x9E, 0x53, 0x02, 0x82, 0xD3, 0x1D, 0x9D }) {
			vm.keyboard.key_push(code);
			vm.schedule.exec(100);
		}
		assertArrayEquals(new byte[] { 'a', '!', 0x0D, 0 }, java.util.Arrays.copyOfRange(ram, 0x2000, 0x2004));
		assertTrue(vm.mainetc.subkey_firq_flag);
		// Reading D401 on the sub side takes the key and clears its FIRQ flag.
		assertEquals(0x0D, vm.submem.readb(0xD401));
		assertFalse(vm.mainetc.subkey_firq_flag);
		vm.keyboard.key_push(0x5C);
		assertTrue(vm.mainetc.break_flag);
		// FD04 bit 1 is low while BREAK is held and goes high again on its break, 0xDC.
		assertEquals(0, vm.mainmem.readb(0xFD04) & 0x02);
		vm.keyboard.key_push(0xDC);
		assertEquals(2, vm.mainmem.readb(0xFD04) & 0x02);
	}

	@Test
	void encoderCommands() {
		System vm = TestMachine.start().vm;
		Submem s = vm.submem;
		s.writeb(0xD431, 0x00);
		// Command 0 with parameter 2 switches the encoder to scan-code output.
		s.writeb(0xD431, 0x02);                 // scan codes
		vm.keyboard.key_push(0x1E);
		assertEquals(0x1E, s.readb(0xD401));
		vm.keyboard.key_push(0x9E);
		assertEquals(0x9E, s.readb(0xD401));
		assertEquals(0, s.readb(0xD432) & 0x80);
		// Command 1 queries the mode; the answer is ready in D431, and D432 bit 7 stays set until
		// it is read.
		s.writeb(0xD431, 0x01);
		assertEquals(0x80, s.readb(0xD432) & 0x80);
		assertEquals(2, s.readb(0xD431));
		assertEquals(0, s.readb(0xD432) & 0x80);

		s.writeb(0xD431, 0x80);
		s.writeb(0xD431, 0x00);                 // calendar read
		LocalDate d = LocalDate.now();
		// Calendar bytes are BCD, so reading 0x12 as hex digits gives month 12.
		assertEquals(d.getYear() % 100, Integer.parseInt(Integer.toHexString(s.readb(0xD431))));
		assertEquals(d.getMonthValue(), Integer.parseInt(Integer.toHexString(s.readb(0xD431))));
		for (int i = 0; i < 5; i++) s.readb(0xD431);
		assertEquals(0, s.readb(0xD432) & 0x80, "seven bytes");

		s.vram_c[5] = 1;
		vm.keyboard.digitize_enable = false;
		s.writeb(0xD431, 0x81);                 // ignored
		s.writeb(0xD431, 0x01);
		assertEquals(2, s.readb(0xD431));
		assertEquals(1, s.vram_c[5]);
		vm.keyboard.digitize_enable = true;
		s.writeb(0xD431, 0x81);
		assertEquals(0, s.vram_c[5], "captures black");

		vm.fm7_ver = 1;
		assertEquals(0xFF, s.readb(0xD432), "no encoder on the FM-7");
	}
}
