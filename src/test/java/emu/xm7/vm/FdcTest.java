package emu.xm7.vm;

import static org.junit.jupiter.api.Assertions.*;

import emu.xm7.sys.TestMachine;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FdcTest {
	@TempDir
	Path dir;

	/** Main code at $0100: hands the sub CPU code that fills VRAM $0000-$0C7F with $FF. */
	static final int[] BOOT = {
			0xB6, 0xFD, 0x05, 0x2B, 0xFB,       // LDA $FD05; BMI *-3      sub busy
			0x86, 0x80, 0xB7, 0xFD, 0x05,       // halt the sub CPU
			0x8E, 0x01, 0x24, 0xCE, 0xFC, 0x81, // LDX #$0124; LDU #$FC81
			0xA6, 0x80, 0xA7, 0xC0,             // LDA ,X+; STA ,U+
			0x8C, 0x01, 0x31, 0x26, 0xF7,       // CMPX #$0131; BNE
			0x86, 0x01, 0xB7, 0xFC, 0x80,       // a call waits
			0x4F, 0xB7, 0xFD, 0x05, 0x20, 0xFE, // release; BRA *
			0x8E, 0x00, 0x00, 0x86, 0xFF,       // sub: LDX #0; LDA #$FF
			0xA7, 0x80, 0x8C, 0x0C, 0x80,       // STA ,X+; CMPX #$0C80
			0x26, 0xF9, 0x39};                  // BNE; RTS

	/** A D77 media: track 0 side 0 holds sectors 1-16 of 256 bytes filled with R; 3 has a CRC error, 4 is deleted. */
	static byte[] media(String name, int wp) {
		ByteBuffer b = ByteBuffer.allocate(0x2B0 + 16 * 272).order(ByteOrder.LITTLE_ENDIAN);
		b.put(name.getBytes()).put(0x1A, (byte) wp).putInt(0x1C, b.capacity()).putInt(0x20, 0x2B0);
		for (int r = 1; r <= 16; r++) {
			int o = 0x2B0 + (r - 1) * 272;
			b.put(o + 2, (byte) r).put(o + 3, (byte) 1).putShort(o + 4, (short) 16).putShort(o + 14, (short) 256);
			Arrays.fill(b.array(), o + 16, o + 272, (byte) r);
		}
		b.put(0x2B0 + 2 * 272 + 8, (byte) 0xB0).put(0x2B0 + 3 * 272 + 7, (byte) 0x10);
		for (int i = 0; i < BOOT.length; i++) b.put(0x2C0 + i, (byte) BOOT[i]);
		return b.array();
	}

	Path file(String name, byte[]... parts) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.write(p);
		return Files.write(dir.resolve(name), o.toByteArray());
	}

	static System machine() {
		return TestMachine.start().vm;
	}

	static int in(System vm, int addr) {
		return vm.mainmem.readb(addr);
	}

	/** Issues a command and moves its data (out given: written) until the IRQ; returns what was read. */
	static byte[] xfer(System vm, int cmd, byte[] out) {
		vm.mainmem.writeb(0xFD18, cmd);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int n = 0, i = 0; i < 100000 && (in(vm, 0xFD1F) & 0x40) == 0; i++) {
			if ((in(vm, 0xFD1F) & 0x80) == 0) continue;
			if (out == null) o.write(in(vm, 0xFD1B));
			else vm.mainmem.writeb(0xFD1B, n < out.length ? out[n++] : 0x4E);
		}
		return o.toByteArray();
	}

	/** Seeks drive 0 side s to track t, sector r; runs cmd and returns status then data. */
	static byte[] sector(System vm, int t, int s, int r, int cmd, byte[] out) {
		vm.mainmem.writeb(0xFD1C, s);
		vm.mainmem.writeb(0xFD1B, t);
		xfer(vm, 0x10, null);
		vm.mainmem.writeb(0xFD1A, r);
		byte[] d = xfer(vm, cmd, out);
		byte[] ret = new byte[d.length + 1];
		ret[0] = (byte) in(vm, 0xFD18);
		java.lang.System.arraycopy(d, 0, ret, 1, d.length);
		return ret;
	}

	@Test
	void dosBootDrawsFromDisk() throws Exception {
		System vm = machine();
		vm.boot_mode = 1;
		vm.reset();
		vm.schedule.exec(500000);
		assertEquals(0, vm.submem.vram_c[0], "no disk: the boot ROM waits");
		vm.fdc.fdc_setdisk(0, file("boot.d77", media("BOOT", 0)).toString());
		for (int i = 0; i < 2000 && vm.submem.vram_c[0x0C7F] == 0; i++) vm.schedule.exec(1000);
		assertEquals(0xFF, vm.submem.vram_c[0x0C7F] & 0xFF);
	}

	@Test
	void imagesLoadByType() throws Exception {
		System vm = machine();
		Fdc fdc = vm.fdc;
		byte[] raw = new byte[327680];
		raw[(3 * 16 + 1) * 256] = 0x2D;                      // track 1 side 1 sector 2
		assertTrue(fdc.fdc_setdisk(0, file("a.2d", raw).toString()));
		assertEquals(1, fdc.fdc_ready[0]);
		assertEquals(0x2D, sector(vm, 1, 1, 2, 0x80, null)[1]);
		byte[] vfd = new byte[960 + 4 * 512];
		ByteBuffer.wrap(vfd).order(ByteOrder.LITTLE_ENDIAN).putInt(6, 960).put(10, (byte) 2).put(11, (byte) 4);
		vfd[960 + 512 * 2] = 0x3D;                           // track 0 side 1 sector 3
		assertTrue(fdc.fdc_setdisk(0, file("a.vfd", vfd).toString()));
		assertEquals(3, fdc.fdc_ready[0]);
		byte[] r = sector(vm, 0, 1, 3, 0x80, null);
		assertEquals(512 + 1, r.length);
		assertEquals(0x3D, r[1]);
		assertTrue(fdc.fdc_setdisk(0, file("a.d77", media("ONE", 0), media("TWO", 0x10)).toString()));
		assertEquals(2, fdc.fdc_ready[0]);
		assertEquals(2, fdc.fdc_medias[0]);
		assertEquals("TWO", fdc.fdc_name[0][1]);
		assertFalse(fdc.fdc_writep[0]);
		assertTrue(fdc.fdc_setmedia(0, 1));
		assertTrue(fdc.fdc_writep[0]);
		assertEquals(7, sector(vm, 0, 0, 7, 0x80, null)[1], "the second media's sectors");
		assertFalse(fdc.fdc_setmedia(0, 2));
		assertFalse(fdc.fdc_setdisk(0, file("bad.2d", new byte[1000]).toString()));
		assertEquals(0, fdc.fdc_ready[0]);
		assertFalse(fdc.fdc_setdisk(0, file("bad.d77", new byte[0x100]).toString()));
		assertEquals(0, fdc.fdc_ready[0]);
	}

	@Test
	void commandsAndStatus() throws Exception {
		System vm = machine();
		vm.fdc.fdc_setdisk(0, file("c.d77", media("C", 0)).toString());
		xfer(vm, 0x00, null);
		assertEquals(0x04, in(vm, 0xFD18) & 0x85, "restore: track 0, ready, not busy");
		vm.mainmem.writeb(0xFD1B, 5);
		xfer(vm, 0x14, null);
		assertEquals(0x10, in(vm, 0xFD18) & 0x10, "seek with verify to a missing track");
		xfer(vm, 0x70, null);
		assertEquals(4, in(vm, 0xFD19), "step out updates the track register");
		vm.mainmem.writeb(0xFD02, 0x10);
		byte[] r = sector(vm, 0, 0, 2, 0x80, null);
		assertEquals(257, r.length);
		assertEquals(0, r[0]);
		assertEquals(2, r[256]);
		vm.mainmem.writeb(0xFD18, 0xD0);
		assertEquals(0, in(vm, 0xFD1F) & 0x40, "D0 raises no IRQ");
		vm.mainmem.writeb(0xFD18, 0xD8);
		assertTrue(vm.mainetc.main_irq(), "D8 raises the IRQ, enabled by FD02 bit4");
		assertEquals(0x08, sector(vm, 0, 0, 3, 0x80, null)[0]);
		assertEquals(0x20, sector(vm, 0, 0, 4, 0x80, null)[0]);
		assertEquals(0x10, sector(vm, 0, 0, 99, 0x80, null)[0]);
		r = sector(vm, 0, 0, 15, 0x90, null);
		assertEquals(0x10, r[0], "multiple sectors end on the missing one");
		assertEquals(513, r.length);
		byte[] id = xfer(vm, 0xC0, null);
		assertArrayEquals(new byte[] {0, 0, 1, 1}, Arrays.copyOf(id, 4));
		assertEquals(0, in(vm, 0xFD1A), "read address puts C in the sector register");
		byte[] trk = xfer(vm, 0xE0, null);
		assertEquals(6250, trk.length);
		assertTrue(new String(trk, "ISO-8859-1").contains("\u00A1\u00FE\0\0\u0003\u0001"));
		vm.fdc.fdc_teject[0] = true;
		assertEquals(0x80, sector(vm, 0, 0, 1, 0x80, null)[0] & 0x80);
	}

	@Test
	void writesGoToFileUnlessProtected() throws Exception {
		System vm = machine();
		Path p = file("w.d77", media("W", 0));
		Fdc fdc = vm.fdc;
		fdc.fdc_setdisk(0, p.toString());
		byte[] d = new byte[256];
		Arrays.fill(d, (byte) 0x55);
		assertEquals(0, sector(vm, 0, 0, 2, 0xA0, d)[0]);
		assertEquals(0x55, Files.readAllBytes(p)[0x2B0 + 272 + 16]);
		// write track: two 128-byte sectors on track 1, which the image lacks
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		for (int r = 1; r <= 2; r++) {
			t.write(new byte[] {(byte) 0xF5, (byte) 0xF5, (byte) 0xF5, (byte) 0xFE, 1, 0, (byte) r, 0, (byte) 0xF7, 0x4E});
			t.write(new byte[] {(byte) 0xF5, (byte) 0xFB});
			byte[] data = new byte[128];
			Arrays.fill(data, (byte) (0x60 + r));
			t.write(data);
			t.write(0xF7);
		}
		assertEquals(0, sector(vm, 1, 0, 1, 0xF0, t.toByteArray())[0]);
		fdc.fdc_setdisk(0, p.toString());
		assertEquals(media("W", 0).length + 2 * 144, Files.size(p));
		assertEquals(0x62, sector(vm, 1, 0, 2, 0x80, null)[128]);
		fdc.fdc_setwritep(0, true);
		d[0] = 0x11;
		assertEquals(0x40, sector(vm, 0, 0, 2, 0xA0, d)[0]);
		assertEquals(0x55, Files.readAllBytes(p)[0x2B0 + 272 + 16]);
	}

	@Test
	void waitModeTimesTheDrive() throws Exception {
		System vm = machine();
		SystemTest.run_main(vm, 0x1000, 0x20, 0xFE);
		vm.fdc.fdc_setdisk(0, file("t.d77", media("T", 0)).toString());
		vm.fdc.fdc_waitmode = true;
		vm.mainmem.writeb(0xFD1A, 1);
		vm.mainmem.writeb(0xFD18, 0x80);
		assertEquals(1, vm.fdc.fdc_access[0], "lamp on while the command runs");
		vm.schedule.exec(300000);
		assertEquals(0x04, in(vm, 0xFD18) & 0x05, "bytes not taken: lost data, done");
		assertEquals(0, vm.fdc.fdc_access[0]);
		vm.mainmem.writeb(0xFD1B, 10);
		vm.mainmem.writeb(0xFD18, 0x10);
		vm.schedule.exec(50000);
		assertEquals(1, in(vm, 0xFD18) & 0x01, "ten steps of 6 ms");
		vm.schedule.exec(20000);
		assertEquals(0, in(vm, 0xFD18) & 0x01);
	}

	@Test
	void waitModeWriteKeepsEveryByteAndEjectEndsNotReady() throws Exception {
		System vm = machine();
		SystemTest.run_main(vm, 0x1000,
				0x8E, 0x20, 0x00, 0x86, 0xA0, 0xB7, 0xFD, 0x18, // LDX #$2000; write sector
				0xF6, 0xFD, 0x1F, 0x2A, 0x07,                   // LDB $FD1F; BPL no DRQ
				0xA6, 0x80, 0xB7, 0xFD, 0x1B, 0x20, 0xF4,       // LDA ,X+; STA $FD1B; BRA
				0xC5, 0x40, 0x27, 0xF0, 0x20, 0xFE);            // BITB #$40; BEQ; BRA *
		for (int i = 0; i < 256; i++) vm.mainmem.mainram[0x2000 + i] = (byte) (i + 1);
		Path p = file("w.d77", media("W", 0));
		vm.fdc.fdc_setdisk(0, p.toString());
		vm.fdc.fdc_waitmode = true;
		vm.mainmem.writeb(0xFD1A, 1);
		vm.schedule.exec(300000);
		assertEquals(0, in(vm, 0xFD18) & 0x05, "no lost data, done");
		byte[] f = Files.readAllBytes(p);
		for (int i = 0; i < 256; i++) assertEquals((byte) (i + 1), f[0x2B0 + 16 + i]);
		vm.mainmem.writeb(0xFD18, 0xA0);
		vm.schedule.exec(1000);
		vm.fdc.fdc_setdisk(0, null);
		vm.schedule.exec(300000);
		assertEquals(0x80, in(vm, 0xFD18) & 0x81, "taken out: not ready, done");
	}
}
