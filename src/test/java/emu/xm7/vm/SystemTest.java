package emu.xm7.vm;

import static org.junit.jupiter.api.Assertions.*;

import emu.xm7.sys.Sys_main;
import emu.xm7.sys.TestMachine;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SystemTest {
	/** Places code in main RAM and starts the main CPU there. */
	static void run_main(System vm, int addr, int... code) {
		for (int i = 0; i < code.length; i++) vm.mainmem.mainram[addr + i] = (byte) code[i];
		vm.maincpu.setPc(addr);
	}

	/** With the motor on, records a mark, a low level of c1 counts and a high level of c2. */
	static void record(System vm, int c1, int c2) {
		vm.tapelp.writeb(0xFD00, 0x02);
		vm.tapelp.tape_count = c1;
		vm.tapelp.writeb(0xFD00, 0x03);
		vm.tapelp.tape_count = c2;
		vm.tapelp.writeb(0xFD00, 0x02);
		vm.tapelp.writeb(0xFD00, 0x00);
	}

	/** The tape's data after its 16-byte header, in hex. */
	static String tape(Path file) throws Exception {
		StringBuilder s = new StringBuilder();
		byte[] b = Files.readAllBytes(file);
		for (int i = 16; i < b.length; i++) s.append(String.format("%02X", b[i] & 0xFF));
		return s.toString();
	}

	@Test
	void recordingStartsWherePlaybackStopped() throws Exception {
		System vm = TestMachine.start().vm;
		Path file = Files.createTempFile("tape", ".t77");
		Files.write(file, "XM7 TAPE IMAGE 0\u0080\u0010\u0000\u0010\u0080\u0010".getBytes("ISO-8859-1"));
		vm.tapelp.tape_monitor = true;
		vm.tapelp.tape_setfile(file.toString());
		vm.tapelp.writeb(0xFD00, 0x02);           // motor on: play
		vm.tapelp.readb(0xFD02, new IntHolder());  // reads the first word
		vm.tapelp.tape_count = 0x20;
		vm.tapelp.event(17);                       // the monitor looks at the second
		vm.tapelp.writeb(0xFD00, 0x00);
		vm.tapelp.tape_setrec(true);
		record(vm, 0x100, 0x200);
		vm.tapelp.tape_setfile(null);
		assertEquals("8010" + "0000" + "0100" + "8200", tape(file));
	}

	@Test
	void printerPortReachesSpoolFile() throws Exception {
		Sys_main sysmain = TestMachine.start();
		System vm = sysmain.vm;
		run_main(vm, 0x1000,
				0x86, 0x41, 0xB7, 0xFD, 0x01,   // LDA #'A'; STA $FD01
				0x86, 0x40, 0xB7, 0xFD, 0x00,   // LDA #$40; STA $FD00  strobe high, online
				0x4F, 0xB7, 0xFD, 0x00,         // CLRA; STA $FD00      strobe low: print
				0x86, 0x42, 0xB7, 0xFD, 0x01,   // LDA #'B'; STA $FD01
				0x86, 0x40, 0xB7, 0xFD, 0x00,
				0x4F, 0xB7, 0xFD, 0x00,
				0x20, 0xFE);                    // BRA *
		vm.schedule.exec(1000);
		assertEquals("AB", Files.readString(Path.of("lpr.tmp")));
	}

	@Test
	void mainHandsSubCodeThatWritesVram() {
		Sys_main sysmain = TestMachine.start();
		System vm = sysmain.vm;
		run_main(vm, 0x1000,
				0xB6, 0xFD, 0x05, 0x2B, 0xFB,   // wait: LDA $FD05; BMI wait   sub busy
				0x86, 0x80, 0xB7, 0xFD, 0x05,   // LDA #$80; STA $FD05         halt the sub CPU
				0xCC, 0x86, 0x5A, 0xFD, 0xFC, 0x81, // LDD #$865A; STD $FC81  sub: LDA #$5A
				0xCC, 0xB7, 0x01, 0xFD, 0xFC, 0x83, // LDD #$B701; STD $FC83  sub: STA $0123
				0xCC, 0x23, 0x39, 0xFD, 0xFC, 0x85, // LDD #$2339; STD $FC85  sub: RTS
				0x86, 0x01, 0xB7, 0xFC, 0x80,   // LDA #1; STA $FC80           a call waits
				0x4F, 0xB7, 0xFD, 0x05,         // CLRA; STA $FD05             release
				0x20, 0xFE);                    // BRA *
		for (int i = 0; i < 1000 && vm.submem.vram_c[0x123] == 0; i++) vm.schedule.exec(1000);
		assertEquals(0x5A, vm.submem.vram_c[0x123] & 0xFF);
		assertEquals(0, vm.submem.shared[0], "the sub system clears the call flag");
	}

	@Test
	void cpuFlagsAfterWrapsAndCwaiEndedByFirq() {
		System vm = TestMachine.start().vm;
		vm.mainmem.mainram[0xFFF6] = 0x11;                 // FIRQ vector $1100
		vm.mainmem.mainram[0xFFF7] = 0x00;
		run_main(vm, 0x1100, 0xB6, 0xFD, 0x04, 0x3B);       // LDA $FD04 (clears ATTN); RTI
		run_main(vm, 0x1000,
				0x10, 0xCE, 0x0F, 0x00,         // LDS #$0F00
				0x86, 0x99, 0x8B, 0x01, 0x19,   // LDA #$99; ADDA #$01; DAA   0x9A + 0x66 = 0x100
				0x1F, 0xA9, 0xF7, 0x20, 0x01,   // TFR CC,B; STB $2001
				0x8E, 0xFF, 0xFF, 0xA6, 0x80,   // LDX #$FFFF; LDA ,X+         X wraps to 0
				0x8C, 0x80, 0x00,               // CMPX #$8000
				0x1F, 0xA9, 0xF7, 0x20, 0x02,   // TFR CC,B; STB $2002
				0x3C, 0xBF,                     // CWAI #$BF                  FIRQ unmasked
				0x7C, 0x20, 0x00,               // INC $2000
				0x20, 0xFE);                    // BRA *
		vm.schedule.exec(200);
		assertEquals(0x05, vm.mainmem.mainram[0x2001] & 0x05, "DAA to 0x00 sets Z and C");
		assertEquals(0x0B, vm.mainmem.mainram[0x2002] & 0x0F, "0 - $8000 sets N, V and C");
		vm.mainetc.attn_flag = true;
		vm.schedule.exec(200);
		assertEquals(1, vm.mainmem.mainram[0x2000], "CWAI goes on after the FIRQ handler");
	}

	@Test
	void missingRomFailsInit() throws Exception {
		Path rom = Path.of("SUBSYS_C.ROM");
		Path hidden = Path.of("SUBSYS_C.ROM.hidden");
		TestMachine.start();
		Files.move(rom, hidden);
		try {
			assertFalse(new System().init());
		} finally {
			Files.move(hidden, rom);
		}
	}
}
