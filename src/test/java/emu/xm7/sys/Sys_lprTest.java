package emu.xm7.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class Sys_lprTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh machine.
	 */
	private final Sys_main sysmain = TestMachine.start();
	private final Sys_lpr lpr = new Sys_lpr(sysmain, sysmain.vm);

	/** Spools the bytes and returns the renderer that printfile hands to the print job. */
	private Printable spool(byte[] data) throws Exception {
		RandomAccessFile f = lpr.openfile(Files.createTempDirectory("lpr").resolve("lpr").toString());
		for (byte b : data) lpr.writefile(b);
		// Rewinds the spool so the renderer reads it from the first byte.
		f.seek(0);
		Constructor<?> c = Class.forName("emu.xm7.sys.Sys_lpr$lprRenderer")
				.getDeclaredConstructor(Sys_lpr.class, Sys_main.class, RandomAccessFile.class);
		c.setAccessible(true);
		return (Printable) c.newInstance(lpr, sysmain, f);
	}

	/**
	 * Prints one page of a default (letter, 1 inch margins) page and counts its dark pixels. As in
	 * a print job, only the page's imageable area is drawn.
	 */
	private static int ink(Printable renderer, int page) throws Exception {
		// Letter size in points at 72 per inch: 8.5 x 72 = 612, 11 x 72 = 792.
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 612, 792);
		g.setColor(Color.BLACK);
		// One inch margins: 612 - 144 = 468 wide, 792 - 144 = 648 high.
		g.clipRect(72, 72, 468, 648);
		assertEquals(Printable.PAGE_EXISTS, renderer.print(g, new PageFormat(), page));
		int n = 0;
		for (int y = 0; y < 792; y++) {
			for (int x = 0; x < 612; x++) {
				// The low byte is blue. Below half counts as ink.
				if ((img.getRGB(x, y) & 0xFF) < 0x80) n++;
			}
		}
		return n;
	}

	@Test
	void textStartsInsideThePagesMargins() throws Exception {
		Printable renderer = spool("HELLO\r\n".getBytes());
		// Set before ink, so the first print call sees it.
		lpr.use_os_font = true;
		assertTrue(ink(renderer, 0) > 0);
	}

	@Test
	void lineCutByThePageEndGoesOnTheNextPage() throws Exception {
		// 53 line feeds leave one line on the 9 inch page; 80 characters wrap after 65.
		Printable renderer = spool(("\n".repeat(53) + "A".repeat(80) + "\r\n").getBytes());
		lpr.use_os_font = true;
		assertTrue(ink(renderer, 0) > 0);
		assertTrue(ink(renderer, 1) > 0, "the last 15 characters");
	}

	@Test
	void lineSpacingGoesOnOnTheNextPage() throws Exception {
		// ESC 0 sets 1/8 inch lines, 72 to the 9 inch page, so 200 lines take three pages.
		Printable renderer = spool(("\u001b0" + "L\r\n".repeat(200)).getBytes());
		lpr.use_os_font = true;
		// Pages are drawn in order first, as a print job does, before page 3 is asked for.
		for (int page = 0; page < 3; page++) ink(renderer, page);
		Graphics2D g = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).createGraphics();
		// 200 lines at 72 a page fill 72 + 72 + 56, so index 3 does not exist.
		assertEquals(Printable.NO_SUCH_PAGE, renderer.print(g, new PageFormat(), 3));
	}

	@Test
	void resetCodeLeavesThePaperWhereItIs() throws Exception {
		Printable plain = spool("HELLO\r\nWORLD\r\n".getBytes());
		lpr.use_os_font = true;
		int ink = ink(plain, 0);
		Printable reset = spool("HELLO\r\n\u001b@WORLD\r\n".getBytes());
		lpr.use_os_font = true;
		// Overprinting would share pixels and lower the count, so equal ink means separate rows.
		assertEquals(ink, ink(reset, 0), "WORLD goes under HELLO, not over it");
	}

	@Test
	void kanjiLeadByteThatFillsTheBufferWaitsForItsPair() throws Exception {
		// 'A' and 79 kanji bytes fill the 80-column buffer with the 40th lead byte last.
		Printable renderer = spool(("A\u001c&" + "0!".repeat(40) + "\u001c.\r\n").getBytes());
		lpr.use_os_font = true;
		lpr.output_kanji = true;
		assertTrue(ink(renderer, 0) > 0);
	}
}
