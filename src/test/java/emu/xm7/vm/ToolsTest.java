/*
 * Exercises the Tools helpers that write screen captures, blank and converted D77 disks and T77
 * tapes, parsing each result through a little-endian ByteBuffer over a per-test temporary
 * directory. sector() and pixel() turn D77 and BMP layouts into offsets, and some tests load the
 * output back into Fdc or Tapelp to show it is accepted.
 */
package emu.xm7.vm;

import static org.junit.jupiter.api.Assertions.*;

import emu.xm7.sys.Sys_main;
import emu.xm7.sys.TestMachine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {
	@TempDir Path dir;

	String f(String name) { return dir.resolve(name).toString(); }

	ByteBuffer read(String name) throws Exception {
		return ByteBuffer.wrap(Files.readAllBytes(Path.of(f(name)))).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Offset of the header of sector r on track-side idx of a D77. */
	static int sector(ByteBuffer d, int idx, int r) {
		// The track table at 0x20 holds one 32-bit offset per track-side; each sector is a 16-byte
		// header, record number at +2, then data whose length is the short at +14, so 256-byte
		// sectors lie 272 apart.
		int p = d.getInt(0x20 + idx * 4);
		while (d.get(p + 2) != r) p += 16 + d.getShort(p + 14);
		return p;
	}

	/** The 24-bit pixel (x, y) of a bottom-up BMP. */
	static int pixel(ByteBuffer b, int x, int y) {
		// Rows run bottom first, width times 3 bytes with no padding, which fits widths 640 and
		// 320; (6, 10) at 640x400 is 54 + 389 * 1920 + 18.
		int p = 54 + (b.getInt(22) - 1 - y) * b.getInt(18) * 3 + x * 3;
		return b.getInt(p) & 0xFFFFFF;
	}

	@Test
	void capturesShowTheRenderedFrame() throws Exception {
		Sys_main sysmain = TestMachine.start();
		sysmain.vm.display.screen_mode = 0;
		sysmain.vm.display.crt_flag = true;
		int[] frame = sysmain.sys_dsp.frame();
		// Frame rows are 1280 apart; capture_to_bmp shows each 640x200 line twice and
		// capture_to_bmp2 halves both axes, so this pixel lands at (6, 10), (6, 11) and (3, 5).
		frame[5 * 1280 + 6] = 0xABCDEF;   // 640x200: line 5, x 6
		assertTrue(Tools.capture_to_bmp(f("a.bmp"), true));
		ByteBuffer b = read("a.bmp");
		assertEquals(54 + 640 * 400 * 3, b.capacity());
		assertEquals(0xABCDEF, pixel(b, 6, 10));
		assertEquals(0xABCDEF, pixel(b, 6, 11), "each line shown twice");
		assertEquals(0, pixel(b, 7, 10));
		assertTrue(Tools.capture_to_bmp2(f("b.bmp")));
		b = read("b.bmp");
		assertEquals(320, b.getInt(18));
		assertEquals(200, b.getInt(22));
		assertEquals(0xABCDEF, pixel(b, 3, 5));
	}

	@Test
	void newDisksHoldTitleAndFormattedTracks() throws Exception {
		for (boolean is2dd : new boolean[] { false, true }) {
			assertTrue(Tools.make_new_d77(f("n.d77"), "ABCDEFGHIJKLMNOPQRS", is2dd));
			ByteBuffer d = read("n.d77");
			int tracks = is2dd ? 160 : 80;
			assertEquals("ABCDEFGHIJKLMNOPQ", new String(d.array(), 0, 17));
			assertEquals(0, d.get(17));
			assertEquals(is2dd ? 0x10 : 0, d.get(0x1B));
			// A 0x2B0-byte header plus 16 sectors of 16 + 256 bytes per track-side: 688 + 80 *
			// 4352 = 348848 for 2D.
			assertEquals(0x2B0 + tracks * 16 * (16 + 256), d.getInt(0x1C));
			assertEquals(d.capacity(), d.getInt(0x1C));
			int p = sector(d, tracks - 1, 16);
			// Cylinder, head, record, size code, sector count and density; the last of 80
			// track-sides is cylinder 39, head 1.
			assertArrayEquals(new byte[] { (byte) (tracks / 2 - 1), 1, 16, 1, 16, 0 }, Arrays.copyOfRange(d.array(), p, p + 6));
			assertEquals(0, d.getInt(0x20 + tracks * 4));
		}
	}

	@Test
	void japaneseTitleIsShiftJisCutAtAWholeCharacter() throws Exception {
		assertTrue(Tools.make_new_d77(f("j.d77"), "日本語ディスク名です", false));
		// Each of the eight characters takes two Shift_JIS bytes, filling 16, so the two-byte で is
		// dropped rather than split and byte 16 ends the name.
		assertEquals(0, read("j.d77").get(16), "で does not fit in the last byte");
		Fdc fdc = TestMachine.start().vm.fdc;
		assertTrue(fdc.fdc_setdisk(0, f("j.d77")));
		assertEquals("日本語ディスク名", fdc.fdc_name[0][0]);
	}

	@Test
	void userDiskHasIdFatAndEmptyDirectory() throws Exception {
		assertTrue(Tools.make_new_userdisk(f("u.d77"), "USER", false));
		ByteBuffer d = read("u.d77");
		assertEquals('S', d.get(sector(d, 0, 3) + 16));
		// The FAT is sector 1 of track-side 2; -1 is 0xFF read as a signed byte.
		int fat = sector(d, 2, 1) + 16;
		assertEquals(0, d.get(fat + 4));
		assertEquals(-1, d.get(fat + 5));
		assertEquals(-1, d.get(fat + 5 + 151));
		assertEquals(0, d.get(fat + 5 + 152), "152 clusters on a 2D disk");
		assertEquals(-1, d.get(sector(d, 2, 4) + 16));
		assertEquals(-1, d.get(sector(d, 3, 16) + 16));
	}

	@Test
	void convertedDisksHoldTheSourceSectors() throws Exception {
		// 327680 bytes are 80 track-sides of 16 sectors of 256 bytes; the i / 256 term keeps
		// sectors from repeating each other.
		byte[] raw = new byte[327680];
		for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i * 7 + i / 256);
		Files.write(Path.of(f("s.2d")), raw);
		assertTrue(Tools.conv_2d_to_d77(f("s.2d"), f("s.d77"), "2D"));
		ByteBuffer d = read("s.d77");
		int p = sector(d, 41, 5) + 16;
		assertArrayEquals(Arrays.copyOfRange(raw, (41 * 16 + 4) * 256, (41 * 16 + 5) * 256), Arrays.copyOfRange(d.array(), p, p + 256));

		// VFD: track 0 side 0 two 128-byte sectors, track 1 side 1 one 512-byte sector.
		ByteBuffer v = ByteBuffer.allocate(960 + 768).order(ByteOrder.LITTLE_ENDIAN);
		// Each 6-byte VFD entry holds a data offset, a size code and a sector count; entry 3 at
		// byte 18 is track 1 side 1, and size codes 0 and 2 mean 128 and 512 bytes.
		v.putInt(0, 960).put(4, (byte) 0).put(5, (byte) 2);
		v.putInt(18, 1216).put(22, (byte) 2).put(23, (byte) 1);
		for (int i = 960; i < v.capacity(); i++) v.put(i, (byte) i);
		Files.write(Path.of(f("s.vfd")), v.array());
		assertTrue(Tools.conv_vfd_to_d77(f("s.vfd"), f("v.d77"), "VFD"));
		d = read("v.d77");
		assertEquals(0, d.get(0x1B));
		assertEquals(0, d.getInt(0x20 + 4));
		assertEquals(128, d.getShort(sector(d, 0, 2) + 14));
		assertEquals((byte) (960 + 128), d.get(sector(d, 0, 2) + 16));
		p = sector(d, 3, 1);
		assertArrayEquals(new byte[] { 1, 1, 1, 2, 1 }, Arrays.copyOfRange(d.array(), p, p + 5));
		assertArrayEquals(Arrays.copyOfRange(v.array(), 1216, 1728), Arrays.copyOfRange(d.array(), p + 16, p + 528));
	}

	@Test
	void newTapeIsAcceptedByTapelp() throws Exception {
		Sys_main sysmain = TestMachine.start();
		assertTrue(Tools.make_new_t77(f("n.t77")));
		assertEquals(16, Files.size(Path.of(f("n.t77"))));
		sysmain.vm.tapelp.tape_setfile(f("n.t77"));
		assertNotNull(sysmain.vm.tapelp.tape_fileh);
	}

	@Test
	void convertedTapePlaysItsBytesBack() throws Exception {
		Sys_main sysmain = TestMachine.start();
		Tapelp tape = sysmain.vm.tapelp;
		byte[] vtp = { 0x00, (byte) 0xFF, (byte) 0xA5, 0x3C };
		Files.write(Path.of(f("s.vtp")), vtp);
		assertTrue(Tools.conv_vtp_to_t77(f("s.vtp"), f("s.t77")));
		tape.tape_setfile(f("s.t77"));
		tape.writeb(0xFD00, 0x02);   // motor on
		// Sample the level once per T77 unit; each level run is a half-cycle, long = 1200 Hz.
		IntHolder h = new IntHolder();
		StringBuilder halves = new StringBuilder();
		int level = -1, run = 0;
		for (int i = 0; i < 6000; i++, tape.tape_count++) {
			tape.readb(0xFD02, h);
			if ((h.value >> 7) != level && run > 0) {
				halves.append(run > 34 ? 'L' : 'S');
				run = 0;
			}
			level = h.value >> 7;
			run++;
		}
		// Two long half-cycles make a 0 and four short ones a 1; each byte spans 11 bits: a 0
		// start bit, 8 data bits low first, and a 1 at index 9.
		String bits = halves.toString().replace("LL", "0").replace("SSSS", "1");
		byte[] got = new byte[vtp.length];
		for (int k = 0; k < got.length; k++) {
			assertEquals('0', bits.charAt(k * 11), "start bit");
			assertEquals('1', bits.charAt(k * 11 + 9), "stop bit");
			for (int i = 0; i < 8; i++) got[k] |= (bits.charAt(k * 11 + 1 + i) - '0') << i;
		}
		assertArrayEquals(vtp, got);
	}

	@Test
	void unreadableInputWritesNothing() {
		assertFalse(Tools.conv_2d_to_d77(f("none.2d"), f("x.d77"), "X"));
		// A failed conversion leaves no output file behind.
		assertEquals(0, dir.toFile().list().length);
	}
}
