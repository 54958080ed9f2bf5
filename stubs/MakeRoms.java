/*
 * Writes the stand-in ROM images that this project uses in place of the real machine's firmware,
 * which can't be had. They are small programs written for this project, not the real firmware:
 *   FBASIC30.ROM  31744 bytes at main $8000: an idle loop in place of F-BASIC.
 *   BOOT_BAS.ROM    512 bytes at main $FE00: jumps to the F-BASIC stand-in.
 *   BOOT_DOS.ROM    512 bytes at main $FE00: restores drive 0, reads track 0 side 0 sector 1 to
 *                 $0100 and jumps there; with no disk (or an error) it waits and tries again.
 *   SUBSYS_C.ROM  10240 bytes at sub $D800: a blank 8x8 font (2048 bytes), then code that turns
 *                 the CRT on, clears VRAM, reports ready, and then loops: when the main CPU has
 *                 left a nonzero byte at shared RAM $D380 (its $FC80) and released the sub CPU, it
 *                 calls the code at $D381 and clears $D380.
 * Run: java stubs/MakeRoms.java stubs/rom
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class MakeRoms {
	static void put(byte[] rom, int offset, int... code) {
		for (int i = 0; i < code.length; i++) rom[offset + i] = (byte) code[i];
	}

	public static void main(String[] args) throws IOException {
		Path dir = Path.of(args.length > 0 ? args[0] : ".");
		Files.createDirectories(dir);

		byte[] basic = new byte[31744];
		put(basic, 0x0000,
				0x20, 0xFE);                // $8000 BRA *
		Files.write(dir.resolve("FBASIC30.ROM"), basic);

		byte[] bootBas = new byte[512];
		put(bootBas, 0x000,
				0x7E, 0x80, 0x00);          // $FE00 JMP $8000
		put(bootBas, 0x1FE, 0xFE, 0x00);    // reset vector
		Files.write(dir.resolve("BOOT_BAS.ROM"), bootBas);

		byte[] bootDos = new byte[512];
		put(bootDos, 0x000,
				0x10, 0xCE, 0xFC, 0x80,     // $FE00 LDS #$FC80
				0x86, 0x80,                 // $FE04 LDA #$80
				0xB7, 0xFD, 0x1D,           // $FE06 STA $FD1D      drive 0, motor on
				0x7F, 0xFD, 0x1C,           // $FE09 CLR $FD1C      side 0
				0x4F,                       // $FE0C CLRA           retry:
				0xB7, 0xFD, 0x18,           // $FE0D STA $FD18      restore
				0xB6, 0xFD, 0x18,           // $FE10 LDA $FD18
				0x46,                       // $FE13 RORA
				0x25, 0xFA,                 // $FE14 BCS $FE10      busy
				0x86, 0x01,                 // $FE16 LDA #1
				0xB7, 0xFD, 0x1A,           // $FE18 STA $FD1A      sector 1
				0x8E, 0x01, 0x00,           // $FE1B LDX #$0100
				0x86, 0x80,                 // $FE1E LDA #$80
				0xB7, 0xFD, 0x18,           // $FE20 STA $FD18      read sector
				0xB6, 0xFD, 0x1F,           // $FE23 LDA $FD1F      poll:
				0x2B, 0x0E,                 // $FE26 BMI $FE36      DRQ: a byte
				0x85, 0x40,                 // $FE28 BITA #$40
				0x27, 0xF7,                 // $FE2A BEQ $FE23      no IRQ yet
				0xB6, 0xFD, 0x18,           // $FE2C LDA $FD18
				0x85, 0x9C,                 // $FE2F BITA #$9C      not ready, not found, CRC, lost
				0x26, 0x0A,                 // $FE31 BNE $FE3D
				0x7E, 0x01, 0x00,           // $FE33 JMP $0100      boot
				0xB6, 0xFD, 0x1B,           // $FE36 LDA $FD1B
				0xA7, 0x80,                 // $FE39 STA ,X+
				0x20, 0xE6,                 // $FE3B BRA $FE23
				0x8E, 0x00, 0x00,           // $FE3D LDX #0         failed: wait about 0.3 s
				0x30, 0x1F,                 // $FE40 LEAX -1,X
				0x26, 0xFC,                 // $FE42 BNE $FE40
				0x20, 0xC6);                // $FE44 BRA $FE0C      retry
		put(bootDos, 0x1FE, 0xFE, 0x00);    // reset vector
		Files.write(dir.resolve("BOOT_DOS.ROM"), bootDos);

		byte[] sub = new byte[10240];       // $D800-$FFFF; $D800-$DFFF is the blank font
		put(sub, 0x0800,
				0x10, 0xCE, 0xD3, 0x80,     // $E000 LDS #$D380
				0xB6, 0xD4, 0x08,           // $E004 LDA $D408      CRT on
				0x8E, 0x00, 0x00,           // $E007 LDX #$0000
				0x6F, 0x80,                 // $E00A CLR ,X+        clear VRAM
				0x8C, 0xC0, 0x00,           // $E00C CMPX #$C000
				0x26, 0xF9,                 // $E00F BNE $E00A
				0xB6, 0xD4, 0x0A,           // $E011 LDA $D40A      ready
				0xB6, 0xD3, 0x80,           // $E014 LDA $D380      loop: a call waiting?
				0x27, 0xFB,                 // $E017 BEQ $E014
				0xB7, 0xD4, 0x0A,           // $E019 STA $D40A      busy
				0xBD, 0xD3, 0x81,           // $E01C JSR $D381
				0x7F, 0xD3, 0x80,           // $E01F CLR $D380
				0xB6, 0xD4, 0x0A,           // $E022 LDA $D40A      ready
				0x20, 0xED,                 // $E025 BRA $E014
				0x3B);                      // $E027 RTI            interrupt handlers
		for (int v = 0x27F2; v < 0x27FE; v += 2) put(sub, v, 0xE0, 0x27);
		put(sub, 0x27FE, 0xE0, 0x00);       // reset vector
		Files.write(dir.resolve("SUBSYS_C.ROM"), sub);
	}
}
