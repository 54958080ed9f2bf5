/*
 * Spools raw printer bytes from the emulator into a temporary file, then renders that file to a
 * Java print job, one page per print call. Bytes are written through writefile after openfile, and
 * printfile rewinds the file, runs the job and empties the file once the job succeeds. During
 * printing the renderer reads the file byte by byte, keeps printable bytes in a line buffer, and
 * obeys CR, LF, FF, VT, HT, BS, DEL, ESC and FS control codes. Characters are drawn either as 8x8
 * dot glyphs loaded from a ROM file or through a system font. All drawing uses twips, 1/1440 inch.
 */
package emu.xm7.sys;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Holds one open spool file at a time in hFile. The renderer built in printfile shares that handle
 * and moves its file pointer while pages are drawn.
 */
public class Sys_lpr {
	public boolean use_os_font;
	public boolean output_kanji;

	private static final int TABSTOP          = 8;
	private static final int N_CHAR_FONTS     = 256;
	private static final int TWIPS_PER_INCH   = 1440;
	private static final double MM_PER_INCH   = 25.4;
	private static final int PT_PER_INCH      = 72;
	private static final int DEF_LP_UNIT      = PT_PER_INCH;
	private static final int DEF_IPLPU        = 12;
	private static final int DEF_CPI          = 10;
	private static final int DEF_LPI          = 6;
	private static final int DEF_AREA_WIDTH   = 8; // inches.
	private static final int DEF_AREA_HEIGHT  = 11; // inches.
	private static final double DEF_MARGIN_LEFT_MM   = 3.4;
	private static final double DEF_MARGIN_TOP_MM    = 11.7;
	private static final double DEF_MARGIN_BOTTOM_MM = 5.9;
	private static final int DEF_NUM_COLUMNS         = 80;
	/**
	 * One 8-byte row bitmap per byte value, filled by load_font_image; byte i is glyph row i and
	 * bit 7 is the leftmost dot.
	 */
	private byte[][] CharFontImg; // [N_CHAR_FONTS][8];

	private Sys_main sysmain;
	private emu.xm7.vm.System vm;

	private String szFullPathName;
	/**
	 * Spool file opened by openfile; null before openfile and after closefile.
	 */
	private RandomAccessFile hFile;

	/**
	 * Rounds by adding 0.5 and truncating toward zero, so ROUND(192.75) is 193 and ROUND(2.5) is
	 * 3, while a negative input such as -1.7 gives -1.
	 */
	public static int ROUND(double val) {
		return (int)(val + 0.5);
	}
	public static int TRUNC(double val) {
		return (int)val;
	}

	/**
	 * Every overload writes only to standard error and ignores the frame argument.
	 */
	public static void PRINT_ERROR(String funcname) {
		System.err.println (funcname);
	}
	public static void PRINT_ERROR(Frame frame, String funcname) {
		System.err.println (funcname);
	}
	public static void PRINT_ERROR(Frame frame, String funcname, String msg) {
		System.err.println (funcname + ": " + msg);
	}

	/**
	 * Shows a modal dialog with two message lines and a close button; setVisible(true) blocks
	 * until the dialog is hidden by the button or the window's close box.
	 */
	private static void errorDialog(Frame frame, String msg1, String msg2) {
		final JDialog dlg = new JDialog (frame, "XM7LP ERROR", true);
		JLabel mes1 = new JLabel(msg1);
		JLabel mes2 = new JLabel(msg2);
		Button close = new Button ("CLOSE");

		dlg.getContentPane().setLayout (new BorderLayout());
		dlg.getContentPane().add (mes1, BorderLayout.NORTH);
		dlg.getContentPane().add (mes2, BorderLayout.CENTER);
		dlg.getContentPane().add (close, BorderLayout.SOUTH);
		close.addActionListener (new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				dlg.setVisible(false);
			}
		});
		dlg.addWindowListener (new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dlg.setVisible(false);
			}
		});
		dlg.pack();
		Dimension d = frame.getSize();
		// The dialog is placed using the frame's size only, not its screen position, so it is
		// centred in a frame-sized rectangle at the screen origin.
		dlg.setLocation ((d.width - dlg.getWidth())/2, (d.height - dlg.getHeight())/2);
		dlg.setVisible(true);
	}

	/**
	 * Converts numer/denom inches to twips, e.g. (1, 10) gives 144 and (1, 6) gives 240.
	 */
	private int INCHES2TWIPS(int numer, int denom) {
		return ROUND (1.0 * TWIPS_PER_INCH * numer / denom);
	}

	/**
	 * Points to twips at 20 twips per point, e.g. 9.0 pt gives 180.
	 */
	private int POINTS2TWIPS(double pt) {
		return ROUND (1.0 * TWIPS_PER_INCH * pt / PT_PER_INCH);
	}

	// ***********************************************************
	// Inner class for print buffer
	// ***********************************************************
	private class PrtBuffChar {
		/**
		 * Printable byte value, 0x20 to 0x7e or 0x80 to 0xff, as checked by Add.
		 */
		int code;
		int attr;
		long pos; // where the byte stands in the spool file
		PrtBuffChar() {
		}
	};

	/**
	 * Holds one line of buffered characters with a separate read cursor, so a line can be filled
	 * by the parser and then drained by PrintLine one character at a time.
	 */
	private class LprPrintBuffer {
		static final int N_MAX_PRT_BUF_LEN = 256;
		/**
		 * The 256 slots are allocated once and reused; Add writes into existing slots rather than
		 * storing new objects.
		 */
		private PrtBuffChar[] prtBuff = new PrtBuffChar[N_MAX_PRT_BUF_LEN];
		/**
		 * Line length at which IsFull reports true; reset_params sets it to 80, which stays below
		 * the 256 slots that Add's assert allows.
		 */
		private int numColumns;
		private int numCurrentChars;
		private int idxNextRead;

		LprPrintBuffer() {
			for(int i = 0; i < N_MAX_PRT_BUF_LEN; i++) {
				prtBuff[i] = new PrtBuffChar();
			}
		}

		/**
		 * Resets code and attr only; pos keeps its old value until the slot is overwritten.
		 */
		public void Clear(int i) {
			prtBuff[i].code = 0;
			prtBuff[i].attr = 0;
		}

		/**
		 * Empties the line and rewinds the read cursor; PrintLine calls this after every line it
		 * finishes.
		 */
		void ClearAll() {
			for (int i = 0; i < N_MAX_PRT_BUF_LEN; i++) {
				Clear(i);
			}
			numCurrentChars = 0;
			idxNextRead = 0;
		}

		boolean IsEmpty() {
			if (0 == numCurrentChars) {
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * Full means numColumns or more characters have been added, not that all 256 slots are
		 * used.
		 */
		boolean IsFull() {
			if (numCurrentChars >= numColumns) {
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * True while characters remain between the read cursor and the end of the added
		 * characters.
		 */
		boolean IsReadable() {
			if (idxNextRead < numCurrentChars) {
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * Appends at numCurrentChars; pos is the spool-file offset PrintLine seeks back to if a
		 * page ends inside the line.
		 */
		void Add(int code, int attr, long pos) {
			assert (numCurrentChars >= 0 && numCurrentChars < N_MAX_PRT_BUF_LEN);
			assert ((code >= 0x20 && code <= 0x7e) // ANK
							|| (code >= 0x80 && code <= 0xff)); // KANA
			prtBuff[numCurrentChars].code = code;
			prtBuff[numCurrentChars].attr = attr;
			prtBuff[numCurrentChars].pos = pos;
			numCurrentChars++;
		}

		/**
		 * Removes the most recently added character; the read cursor is not moved, so calling this
		 * after reading past that character leaves idxNextRead beyond numCurrentChars.
		 */
		boolean DeleteLastChar() {
			assert (numCurrentChars >= 0 && numCurrentChars <= N_MAX_PRT_BUF_LEN);
			if (numCurrentChars > 0) {
				numCurrentChars--;
				Clear(numCurrentChars);
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * Returns null once every added character has been read; otherwise returns the next
		 * character and advances the cursor.
		 */
		PrtBuffChar Get() {
			if (idxNextRead >= numCurrentChars) {
				return null;
			}
			// A new object is returned, so a later Clear or Add on the slot does not change what
			// the caller holds.
			PrtBuffChar buffChar = new PrtBuffChar();
			buffChar.code = prtBuff[idxNextRead].code;
			buffChar.attr = prtBuff[idxNextRead].attr;
			buffChar.pos = prtBuff[idxNextRead].pos;
			idxNextRead++;
			return buffChar;
		}

		void setNumColumns(int num) {
			numColumns = num;
		}

		int getNumColumns() {
			return numColumns;
		}

		int getNumCurrentChars() {
			return numCurrentChars;
		}
	};

	// ***********************************************************
	// Inner class to manage fonts
	// ***********************************************************
	private class LprFonts {
		/**
		 * Font size in points; create converts it to twips because the print surface is scaled so
		 * one unit is one twip.
		 */
		static final double PT_FONT = 9.0;
		static final double PT_FONT_KANJI = PT_FONT;
		static final int FONT_ANK_NORMAL = 0;
		static final int N_NUM_ANKFONT = FONT_ANK_NORMAL + 1;
		/**
		 * Extra slot past the normal fonts that keeps the font the graphics context had before
		 * create.
		 */
		static final int FONT_ANK_PREV = N_NUM_ANKFONT;
		static final int FONT_KANJI_NORMAL = 0;
		static final int N_NUM_KANJIFONT = FONT_KANJI_NORMAL + 1;
		static final int ATTR_WIDE_CHAR = 0x01;
		/**
		 * Uses the int sign bit; callers test it with a non-zero mask check, never with a
		 * comparison against zero.
		 */
		static final int ATTR_KANJI = 0x80000000;
		private Font[] hFontAnk = new Font[N_NUM_ANKFONT + 1];
		private Font[] hFontKanji = new Font[N_NUM_KANJIFONT];
		private double currentAlpha;
		LprFonts() {};

		/**
		 * Builds the normal ANK and kanji fonts at 180 twips and fills sizeChar with the character
		 * cell used for dot glyphs.
		 */
		boolean create(Graphics2D g2d, Dimension sizeChar) {
			Font hf;

			hFontAnk [FONT_ANK_PREV] = g2d.getFont();
			hf = new Font (
				"Monospaced",
				Font.PLAIN,
				POINTS2TWIPS (PT_FONT));
			hFontAnk [FONT_ANK_NORMAL] = hf;

			// Cell is 144 twips wide (1/10 inch, matching 10 characters per inch) and 180 twips
			// high.
			sizeChar.setSize(INCHES2TWIPS (1, 10), POINTS2TWIPS (PT_FONT));

			hf = new Font (
				"Monospaced",
				Font.PLAIN,
				POINTS2TWIPS (PT_FONT_KANJI));
			hFontKanji[FONT_KANJI_NORMAL] = hf;

			return true;
		}

		boolean select_ank(Graphics2D g2d, int index) {
			g2d.setFont(hFontAnk[index]);
			return true;
		}

		boolean select_kanji(Graphics2D g2d, int index) {
			g2d.setFont(hFontKanji[index]);
			return true;
		}

		boolean delete_f(Graphics2D g2d) {
			// TODO: 既定値に戻す
			return true;
		}
	}

	// **********************************************************
	// Inner class to draw a page
	// **********************************************************
	private class lprRenderer implements Printable {

		/**
		 * Used only as the frame argument of PRINT_ERROR calls.
		 */
		private Sys_main sysmain;

		private static final double FONT_PT    = 10;
		private static final double PPI        = PT_PER_INCH;
		private static final double DEF_VPLI72  = 12.0; // vertical paper length

		private RandomAccessFile hFile;
		private boolean bEofDetected;
		/**
		 * File offset where the page in lastPageIndex began, so render can replay that page when
		 * it is asked for again.
		 */
		private long lastFilePointer;
		private int lastPageIndex;
		private int x, y;
		private Dimension sizeArea;
		private Dimension sizePrintable;
		private Dimension sizeChar;
		private Dimension sizeSpacing;
		private int nMarginTop, nMarginBottom;
		private int lp_unit;
		private int cpi, lpi;
		/**
		 * Counts kanji-on commands minus kanji-off commands, never dropping below zero; any value
		 * above zero means kanji mode.
		 */
		private int fKanji;
		private boolean bWideChar; // Wide character mode
		private boolean gotoNextPage; // True if go to next page.
		private PrtBuffChar leadChar; // a kanji first byte whose second is not buffered yet
		private int pageKanji, pageSpacing; // kanji mode and line spacing that the page starts with
		private LprPrintBuffer prtBuff;
		private LprFonts fonts;

		/**
		 * The renderer reads from the same RandomAccessFile as the outer class, so its seeks and
		 * reads move that shared file pointer.
		 */
		public lprRenderer (Sys_main sysmain, RandomAccessFile hf) {
			this.sysmain = sysmain;

			this.hFile = hf;
			sizeArea = new Dimension();
			sizePrintable = new Dimension();
			sizeChar = new Dimension();
			sizeSpacing = new Dimension();

			bEofDetected = false;
			lastFilePointer = -1;
			lastPageIndex = -1;

			prtBuff = new LprPrintBuffer();
			fonts = new LprFonts();
		}

		// Scale the rendering surface so that coordinates are given in twips.
		private boolean convert_to_twips_coordinates(Graphics2D g2d) {
			// Printing graphics start in points, so after this scale a coordinate of 1440 lands
			// one inch from the origin.
			AffineTransform aft = new AffineTransform();
			aft.scale (1.0/20, 1.0/20); // 1point = 1/72 inches = 20twips
			g2d.transform (aft);
			return true;
		}

		/**
		 * Works out where text may go on this page format, moves the origin to the top-left of
		 * that area and sets nMarginTop and nMarginBottom.
		 */
		private boolean set_printable_area(Graphics2D g2d, PageFormat pf) {
			Dimension sz_d = new Dimension();
			Dimension sz_dm = new Dimension();
			Dimension sz_dp = new Dimension();
			Dimension sz_lm = new Dimension();

			// Retrieve physical paper size. (in twips)
			sz_d.setSize (POINTS2TWIPS (pf.getWidth()), POINTS2TWIPS (pf.getHeight()));

			// Retrieve printable area margin (from physical upper-left
			// paper corner to printable area). (in twips)
			sz_dm.setSize (POINTS2TWIPS (pf.getImageableX()), POINTS2TWIPS (pf.getImageableY()));

			// Retrieve printable area size. (in twips)
			sz_dp.setSize (POINTS2TWIPS (pf.getImageableWidth()), POINTS2TWIPS (pf.getImageableHeight()));

			// Get printable area size (twips).
			sizeArea.setSize (
				DEF_AREA_WIDTH * TWIPS_PER_INCH,
				DEF_AREA_HEIGHT * TWIPS_PER_INCH);

			// Margin (between physical upper-left corner and printable area upper-left corner) (in twips),
			// at least the page's own margin, so nothing is drawn where the page can't print.
			sz_lm.setSize (
				TRUNC(DEF_MARGIN_LEFT_MM * TWIPS_PER_INCH / MM_PER_INCH),
				TRUNC(DEF_MARGIN_TOP_MM * TWIPS_PER_INCH / MM_PER_INCH));
			// With the default left margin, 3.4 mm gives TRUNC(192.76) = 192 twips; if the page's
			// imageable x is 72 pt (1440 twips), the larger 1440 is used.
			sz_lm.setSize (Math.max(sz_lm.width, sz_dm.width), Math.max(sz_lm.height, sz_dm.height));

			// Get physical upper margin.
			nMarginTop = sz_lm.height;

			// Translate rendering surface to the upper-left corner of printable area.
			g2d.translate (sz_lm.width, sz_lm.height);

			// Adjust printable area size to paper size.
			if (sizeArea.width > sz_dm.width + sz_dp.width - sz_lm.width) {
				// Example: imageable x 1440 and width 9360 twips with a left margin of 1440 give
				// 1440 + 9360 - 1440 = 9360, below the default 8 inches (11520), so the width is
				// cut to 9360.
				sizeArea.width = sz_dm.width + sz_dp.width - sz_lm.width;
			}
			if (sizeArea.height > sz_dm.height + sz_dp.height - sz_lm.height) {
				sizeArea.height = sz_dm.height + sz_dp.height - sz_lm.height;
			}

			// Get physical bottom margin.
			nMarginBottom = sz_d.height - sizeArea.height - nMarginTop;

			return true;
		}

		/**
		 * Returns pen, line buffer, kanji counter, pitch and spacing to their defaults and selects
		 * the normal ANK font; print and ESC @ both use it.
		 */
		private boolean reset_params(Graphics2D g2d) {
			Kanji_Clear();

			x = 0;
			y = 0;
			// Shares the sizeArea object rather than copying it, so any change to one is seen
			// through the other.
			sizePrintable = sizeArea;

			lp_unit = DEF_LP_UNIT;
			cpi = DEF_CPI;
			lpi = DEF_LPI;
			// Defaults give 144 twips per column (10 cpi) and 240 twips per line (6 lpi).
			sizeSpacing.setSize (INCHES2TWIPS (1, cpi), INCHES2TWIPS (1, lpi));

			gotoNextPage = false;

			prtBuff.setNumColumns(DEF_NUM_COLUMNS);
			prtBuff.ClearAll();

			if (!fonts.select_ank (g2d, LprFonts.FONT_ANK_NORMAL)) {
				PRINT_ERROR (sysmain, "lprRenderer.reset_params.select_ank() FAILED!!");
				return false;
			}

			return true;
		}

		/**
		 * Each dot is a filled oval 24 twips wide (1/60 inch) and 20 twips high (1/72 inch) at the
		 * given top-left corner.
		 */
		private boolean draw_one_dot(Graphics2D g2d, int left, int top) {
			g2d.fillOval (
				left,
				top,
				INCHES2TWIPS (1, 60),
				INCHES2TWIPS (1, 72));
			return true;
		}

		/**
		 * Draws an 8x8 glyph from CharFontImg at the pen position without moving the pen.
		 */
		private boolean draw_one_char_image(Graphics2D g2d, int code) {
			int index = code;
			assert (index < N_CHAR_FONTS);
			int i = 0, j = 0;
			for (i = 0; i < 8; i++) {
				for (j = 0; j < 8; j++) {
					if ((CharFontImg[index][i] & (1 << (7 - j))) != 0) {
						// Scales the column index to the cell width: with a 144-twip cell, column
						// 3 lands at x + 54; with a 180-twip cell, row 1 lands at y + 22.
						int left = x + ((j * sizeChar.width) >> 3);
						int top = y + ((i * sizeChar.height) >> 3);
						if (!draw_one_dot (g2d, left, top)) {
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Draws one character with the current font and leaves x unchanged; the caller advances
		 * the pen.
		 */
		private boolean draw_one_char_text(Graphics2D g2d, int data) {
			char tch = (char)data;
			LineMetrics lm = g2d.getFont().getLineMetrics(Character.toString(tch), g2d.getFontRenderContext());
			// The baseline is placed half a line height below y, so the text sits within the
			// current line slot.
			int bl = ROUND(lm.getHeight() / 2.0f);
			try {
				g2d.drawString(Character.toString(tch), x, y + bl);
			}
			catch(Exception e) {
				PRINT_ERROR (sysmain, "lprRenderer.draw_one_char_text.drawString()", e.getMessage());
				return false;
			}
			return true;
		}

		/**
		 * Like draw_one_char_text, but the byte is first turned into a character by the Shift_JIS
		 * charset.
		 */
		private boolean draw_one_char_katakana_text(Graphics2D g2d, int data) {
			String csName = "SJIS"; // EUCJP, JISAutoDetect, UTF-8?
			boolean supported = Charset.isSupported(csName);
			if (!supported) {
				System.err.println("Charset " + csName + " is not supported.");
				return false;
			}
			Charset cs = Charset.forName(csName);
			ByteBuffer bb = null;
			CharBuffer cb = null;
			byte[] b2 = new byte[2];
			b2[0] = (byte)data;
			b2[1] = 0;
			// Only the first byte is decoded; the second array element is outside the wrapped
			// range.
			bb = ByteBuffer.wrap(b2, 0, 1);
			cb = cs.decode(bb);
			char tch = cb.get();

			LineMetrics lm = g2d.getFont().getLineMetrics(Character.toString(tch), g2d.getFontRenderContext());
			int bl = ROUND(lm.getHeight() / 2.0f);
			try {
				g2d.drawString(Character.toString(tch), x, y + bl);
			}
			catch(Exception e) {
				PRINT_ERROR (sysmain, "lprRenderer.draw_one_char_text.drawString()", e.getMessage());
				return false;
			}
			return true;
		}

		private boolean erase_one_char(Graphics2D g2d) {
			return true;
		}

		/**
		 * Chooses the system font or the ROM dot glyph according to use_os_font, then advances one
		 * column.
		 */
		private boolean draw_printable_char(Graphics2D g2d, int data) {
			if (use_os_font) {
				if (!draw_one_char_text (g2d, data)) {
					return false;
				}
			}
			else {
				if (!draw_one_char_image (g2d, data)) {
					return false;
				}
			}
			x += sizeSpacing.width;
			return true;
		}

		/**
		 * Same choice as draw_printable_char, with the system-font path decoding the byte through
		 * Shift_JIS.
		 */
		private boolean draw_katakana_char(Graphics2D g2d, int data) {
			if (use_os_font) {
				if (!draw_one_char_katakana_text (g2d, data)) {
					return false;
				}
			}
			else {
				if (!draw_one_char_image (g2d, data)) {
					return false;
				}
			}
			x += sizeSpacing.width;
			return true;
		}

		/**
		 * Graphic characters always use the ROM dot glyphs, whatever use_os_font says.
		 */
		private boolean draw_graph_char(Graphics2D g2d, int data) {
			if (!draw_one_char_image (g2d, data)) {
				return false;
			}
			x += sizeSpacing.width;
			return true;
		}

		/**
		 * Converts a JIS row/cell pair to a Shift_JIS pair in place. Example: {0x30, 0x21}: even
		 * row, so the cell becomes 0x9e; the lead becomes ((0x30 - 0x21) >> 1) + 0x81 = 0x88; the
		 * cell is at least 0x7f, so it becomes 0x9f, giving {0x88, 0x9f}.
		 */
		private void jis2sjis(int[] jis) {
			int[] sjis = new int[2];
			sjis[0] = jis[0]; sjis[1] = jis[1];
			if ((sjis[0] & 1) != 0) {
				sjis[1] += 0x1f; // odd row
			}
			else {
				sjis[1] += 0x7d; // even row
			}

			// Two JIS rows share one Shift_JIS lead byte; the odd/even choice above picks the half
			// of the cell range.
			sjis[0] = ((sjis[0] - 0x21) >> 1) + 0x81;
			if (sjis[0] >= 0xa0) {
				sjis[0] += 0x40;
			}

			// Skips 0x7f in the second byte.
			if (sjis[1] >= 0x7f) sjis[1]++;

			jis[0] = sjis[0]; jis[1] = sjis[1];
		}

		/**
		 * Draws one two-byte character from a JIS pair; d2 is modified in place by jis2sjis before
		 * decoding.
		 */
		private boolean draw_kanji(Graphics2D g2d, int[] d2) {
			String csName = "SJIS"; // EUCJP, JISAutoDetect, UTF-8?
			boolean supported = Charset.isSupported(csName);
			if(!supported) {
				System.err.println("Charset " + csName + " is not supported.");
				return false;
			}
			Charset cs = Charset.forName(csName);
			ByteBuffer bb = null;
			CharBuffer cb = null;
			byte[] b2 = new byte[4];
			// The decoder expects Shift_JIS, so the JIS bytes taken from the buffer must be
			// converted first.
			jis2sjis (d2);
			b2[0] = (byte)d2[0];
			b2[1] = (byte)d2[1];
			b2[2] = 0;
			b2[3] = 0;
			bb = ByteBuffer.wrap(b2);
			cb = cs.decode(bb);
			char tch = cb.get();

			LineMetrics lm = g2d.getFont().getLineMetrics(Character.toString(tch), g2d.getFontRenderContext());
			int bl = ROUND(lm.getHeight() / 2.0f);
			try {
				g2d.drawString(Character.toString(tch), x, y + bl);
			}
			catch(Exception e) {
				PRINT_ERROR (sysmain, "lprRenderer.draw_one_char_text.drawString()", e.getMessage());
				return false;
			}

			// A kanji takes two columns: 288 twips at the default 10 cpi.
			x += (sizeSpacing.width << 1);

			return true;
		}

		/**
		 * True when at least one kanji-on command is still in force.
		 */
		private boolean Kanji_Is_ON() {
			if (fKanji > 0) {
				return true;
			}
			else {
				return false;
			}
		}

		private void Kanji_Clear() {
			fKanji = 0;
		}

		/**
		 * Builds the attribute stored with each buffered byte from the wide-character flag and the
		 * kanji mode at the moment the byte is read.
		 */
		private int attribute() {
			int attr = 0;
			if (bWideChar) {
				 attr |= LprFonts.ATTR_WIDE_CHAR;
			}
			if (Kanji_Is_ON()) {
				attr |= LprFonts.ATTR_KANJI;
			}
			return attr;
		}

		private boolean Space(Graphics2D hdc) {
			if (!draw_printable_char (hdc, 0x20)) {
				return false;
			}
			return true;
		}

		/**
		 * Moves to the start of the next line and starts a new page when less than one full line
		 * height is left below y.
		 */
		private boolean NewLine(Graphics2D hdc) {
			x = 0;

			y += sizeSpacing.height;

			// Example: with a printable height of 14400 twips and 240-twip lines, y reaching 14280
			// leaves 120 < 240, so the page ends.
			if (sizePrintable.height - y < sizeSpacing.height) {
				if (!NewPage (hdc)) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Only sets the flag and resets the pen; render's loop and PrintLine see gotoNextPage and
		 * stop reading for this page.
		 */
		private boolean NewPage(Graphics2D hdc) {
			gotoNextPage = true;
			x = 0;
			y = 0;
			return true;
		}

		/**
		 * Draws the next buffered character, choosing by its byte range, then wraps to a new line
		 * when less than one column of width remains. Precondition: the buffer is readable, since
		 * the value from Get is used without a null check.
		 */
		private boolean PrintChar(Graphics2D hdc) {
			PrtBuffChar buffChar = new PrtBuffChar();
			int[] d2 = new int[2];
			// A kanji pair takes two buffer slots. When the lead byte is the last one in the
			// buffer, PrintLine keeps it for the next line.
			buffChar = prtBuff.Get();
			int data = buffChar.code;
			int attr = buffChar.attr;
			// With output_kanji set and the kanji attribute present, this byte and the next
			// buffered byte form one JIS pair; otherwise the byte is drawn as a single ANK
			// character.
			if (data >= 0x21 && data <= 0x7e) { // ANK
				if (output_kanji && (attr & LprFonts.ATTR_KANJI) != 0) {
					d2[0] = data;
					PrtBuffChar lead = buffChar;
					buffChar = prtBuff.Get();
					if (buffChar == null) {
						leadChar = lead;
						return true;
					}
					d2[1] = buffChar.code;
					if (!draw_kanji (hdc, d2)) {
						return false;
					}
				}
				else {
					if (!draw_printable_char (hdc, data)) {
						return false;
					}
				}
			}
			else if (data >= 0xa1 && data <= 0xdf) { // KATAKANA
				if (!draw_katakana_char (hdc, data)) {
					return false;
				}
			}
			else if ((data >= 0x80 && data <= 0xa0) || (data >= 0xe0 && data <= 0xfe)) { // graph chars
				if (!draw_graph_char (hdc, data)) {
					return false;
				}
			}
			else if (data == 0x20 || data == 0xa0 || data == 0xff) { // SPACE or REAL-SPACE
				// Reached for 0x20 and 0xff; 0xa0 is already caught by the graph-character branch
				// above.
				if (!Space (hdc)) {
					return false;
				}
			}
			// Example: with a 9360-twip width and 144-twip columns, 65 characters bring x to 9360,
			// leaving 0 < 144, so the line wraps before the 80-column buffer is full.
			if (sizePrintable.width - x < sizeSpacing.width) {
				if (!NewLine (hdc)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Draws every unread buffered character, then empties the buffer and puts back any kanji
		 * lead byte held by PrintChar so it pairs with the next byte added.
		 */
		private boolean PrintLine(Graphics2D hdc) {
			while (prtBuff.IsReadable()) {
				if (!PrintChar (hdc)) {
					return false;
				}
				if (gotoNextPage) {
					if (prtBuff.IsReadable()) {
						// The page ended inside the line: the next page reads the file again
						// from the first character not printed, and the buffer stays filled.
						try {
							hFile.seek(prtBuff.Get().pos);
						}
						catch(IOException e) {
							PRINT_ERROR (sysmain, "lprRenderer.PrintLine.seek()", e.getMessage());
							return false;
						}
						return true;
					}
					break;
				}
			}
			// Reached once the whole line is drawn, or when the page ended exactly at the last
			// buffered character.
			prtBuff.ClearAll();
			if (leadChar != null) {
				prtBuff.Add (leadChar.code, leadChar.attr, leadChar.pos);
				leadChar = null;
			}
			return true;
		}

		/**
		 * Buffers one printable byte that render has just read and prints the line once the buffer
		 * reaches numColumns.
		 */
		private boolean AddCharToPrtBuff(Graphics2D hdc, int code, int attr) {
			try {
				// The byte was already read, so its own offset is one before the current file
				// pointer.
				prtBuff.Add (code, attr, hFile.getFilePointer() - 1);
			}
			catch(IOException e) {
				PRINT_ERROR (sysmain, "lprRenderer.AddCharToPrtBuff.getFilePointer()", e.getMessage());
				return false;
			}
			if (prtBuff.IsFull()) {
				if (!PrintLine (hdc)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Sets the line height to inch_per_base/base inches; Esc_0 gives 180 twips (1/8 inch) and
		 * Esc_2 gives 240 (1/6 inch).
		 */
		private void set_line_spacing(int inch_per_base, int base) {
			sizeSpacing.height = INCHES2TWIPS (inch_per_base, base);
		}

		/**
		 * Draws nBitImgLen image bytes read straight from the file, each byte one column of 8 dots
		 * with bit 7 at the top, then moves the pen past the image.
		 */
		private boolean draw_bit_image(Graphics2D hdc, int nBitImgLen, int dpi) {
			Dimension sz_sp = new Dimension();
			// The column pitch is held in eighths so that the >> 3 below divides it back: at 60
			// dpi this is 24 << 3 = 192, so column j sits at x + 24*j; at 120 dpi it is 12*j.
			sz_sp.width = INCHES2TWIPS (1, dpi) << 3;
			sz_sp.height = INCHES2TWIPS (1, PT_PER_INCH) << 3;
			int i, j;
			for (j = 0; j < nBitImgLen; j++) {
				byte data;
				int dwRead;
				try {
					dwRead = hFile.read();
					data = (byte)dwRead;
				}
				catch(Exception e) {
					PRINT_ERROR (sysmain, "draw_bit_image.read()", e.getMessage());
					return false;
				}
				// Dots in a column are 20 twips (1/72 inch) apart vertically.
				for (i = 0; i < 8; i++) {
					if ((data & (1 << (7 - i))) != 0) {
						int left = x + ((j * sz_sp.width) >> 3);
						int top = y + ((i * sz_sp.height) >> 3);
						if (!draw_one_dot (hdc, left, top)) {
							return false;
						}
					}
				}
			}
			// Example: 272 columns at 60 dpi move x by (192 * 272) >> 3 = 6528 twips.
			x += ((sz_sp.width * nBitImgLen) >> 3);
			return true;
		}

		/**
		 * Prints the pending line and returns the pen to the left edge without advancing a line.
		 */
		private boolean CarriageReturn(Graphics2D hdc) {
			if (!PrintLine (hdc)) {
				return false;
			}
			x = 0;
			return true;
		}

		/**
		 * Prints the pending line, then moves down one line spacing, which may end the page.
		 */
		private boolean LineFeed(Graphics2D hdc) {
			if (!PrintLine (hdc)) {
				return false;
			}

			if (!NewLine (hdc)) return false;

			return true;
		}

		/**
		 * Prints the pending line, then ends the page; render returns right after this call.
		 */
		private boolean FormFeed(Graphics2D hdc) {
			if (!PrintLine (hdc)) {
				return false;
			}

			if (!NewPage (hdc)) return false;

			return true;
		}

		private boolean VertTab(Graphics2D hdc) {
			return LineFeed (hdc);
		}

		/**
		 * Prints the pending text first so x is current, then moves to the next multiple of 8
		 * columns.
		 */
		private boolean HorzTab(Graphics2D hdc) {
			if (!PrintLine (hdc)) {
				return false;
			}
			// Example: x = 432 with 144-twip columns is column 3, so the tab is 8 - 3 = 5 columns
			// and x becomes 1152; at column 8 a full 8 columns are skipped.
			int col = x / sizeSpacing.width;
			int tab = TABSTOP - (col % TABSTOP);
			x += (sizeSpacing.width * tab);

			return true;
		}

		/**
		 * Prints the pending line, then steps the pen back one column, never past the left edge;
		 * nothing already drawn is removed.
		 */
		private boolean Delete(Graphics2D hdc) {
			if (!PrintLine (hdc)) {
				return false;
			}

			x -= sizeSpacing.width;
			if (x < 0) x = 0;

			if (!erase_one_char (hdc)) {
				return false;
			}

			return true;
		}

		private boolean BackSpace(Graphics2D hdc) {
			return Delete (hdc);
		}

		/**
		 * Keeps y so a reset does not move to the top of the page; everything else returns to
		 * defaults.
		 */
		private boolean Esc_AtMark(Graphics2D hdc) {
			int top = y; // the paper does not move
			if (!reset_params (hdc)) {
				return false;
			}
			y = top;
			return true;
		}

		/**
		 * Fixed 1/8-inch line spacing.
		 */
		private boolean Esc_0(Graphics2D hdc) {
			set_line_spacing (1, 8);
			return true;
		}

		/**
		 * 7/72-inch line spacing: 140 twips with lp_unit at 72.
		 */
		private boolean Esc_1(Graphics2D hdc) {
			set_line_spacing (7, lp_unit);
			return true;
		}

		private boolean Esc_2(Graphics2D hdc) {
			set_line_spacing (1, 6);
			return true;
		}

		/**
		 * Reads one parameter byte n and sets n/216 inch spacing; n = 36 gives 240 twips.
		 */
		private boolean Esc_3(Graphics2D hdc) {
			int n;
			byte data;
			try {
				int dwRead = hFile.read();
				data = (byte)dwRead;
			}
			catch(Exception e) {
				PRINT_ERROR (sysmain, "Esc_3.read()", e.getMessage());
				return false;
			}
			n = data & 0xff;
			// The & 0xff keeps n in 0 to 255 instead of the negative value a signed byte would
			// give.
			set_line_spacing (n, lp_unit * 3);
			return true;
		}

		private boolean Esc_A(Graphics2D hdc) {
			int n;
			byte data;
			try {
				int dwRead = hFile.read();
				data = (byte)dwRead;
			}
			catch(Exception e) {
				PRINT_ERROR (sysmain, "Esc_A.read()", e.getMessage());
				return false;
			}
			n = data & 0xff;
			// n/72 inch, so n = 12 gives 240 twips, the default spacing.
			set_line_spacing (n, lp_unit);
			return true;
		}

		/**
		 * ESC K: prints the pending line, reads a two-byte little-endian column count and draws
		 * that many image columns at 60 dpi.
		 */
		private boolean Esc_K(Graphics2D hdc) {
			byte[] data2 = new byte[2];
			int nBitImgLen;
			if (!PrintLine (hdc)) {
				return false;
			}
			// PrintLine has already sought back into the line, so the file will return to this ESC
			// before its count bytes are read.
			if (gotoNextPage && !prtBuff.IsEmpty()) {
				return true; // read again on the next page, after the rest of the line
			}
			try {
				hFile.read(data2, 0, 2);
			}
			catch(Exception e) {
				PRINT_ERROR (sysmain, "Esc_K.read()", e.getMessage());
				return false;
			}
			// Low byte first: bytes 0x10 then 0x01 give 0x0110 = 272 columns.
			nBitImgLen = ((data2[1] & 0xff) << 8) | (data2[0] & 0xff);
			if (!draw_bit_image (hdc, nBitImgLen, 60)) {
				return false;
			}
			return true;
		}

		/**
		 * Same as Esc_K but at 120 dpi, so each column is 12 twips wide.
		 */
		private boolean Esc_L(Graphics2D hdc) {
			byte[] data2 = new byte[2];
			int nBitImgLen;
			if (!PrintLine (hdc)) {
				return false;
			}
			if (gotoNextPage && !prtBuff.IsEmpty()) {
				return true; // read again on the next page, after the rest of the line
			}
			try {
				hFile.read(data2, 0, 2);
			}
			catch(Exception e) {
				PRINT_ERROR (sysmain, "Esc_L.read()", e.getMessage());
				return false;
			}
			nBitImgLen = ((data2[1] & 0xff) << 8) | (data2[0] & 0xff);
			if (!draw_bit_image (hdc, nBitImgLen, 120)) {
				return false;
			}
			return true;
		}

		/**
		 * Switches to the kanji font only on the first nested kanji-on; later ones just raise the
		 * count.
		 */
		private boolean Kanji_ON(Graphics2D hdc) {
			if (!Kanji_Is_ON() && !fonts.select_kanji (hdc, LprFonts.FONT_KANJI_NORMAL)) {
				return false;
			}
			fKanji++;
			return true;
		}

		/**
		 * Returns to the ANK font only once the count reaches zero; two ONs followed by one OFF
		 * stay in kanji mode.
		 */
		private boolean Kanji_OFF(Graphics2D hdc) {
			if (Kanji_Is_ON()) {
				fKanji--;
			}
			if (!Kanji_Is_ON() && !fonts.select_ank (hdc, LprFonts.FONT_ANK_NORMAL)) {
				return false;
			}
			return true;
		}

		/**
		 * Reads the spool file from the current page's start and draws until the page ends or the
		 * file ends. Returns false when there is no page to print.
		 */
		private boolean render(Graphics2D hdc, int pageIndex) {
			// The print system may ask for the same page more than once, so a repeated index
			// rewinds to where that page began and clears the end-of-file flag.
			if (pageIndex == lastPageIndex) {
				bEofDetected = false;
				try {
					hFile.seek(lastFilePointer);
				}
				catch(IOException e) {
					PRINT_ERROR (sysmain, "LprRenderer.render.seek()", e.getMessage());
					return false;
				}
			}
			else {
				// The previous page already consumed the file, so this index has no page.
				if (bEofDetected) {
					return false;
				}
				lastPageIndex = pageIndex;
				try {
					lastFilePointer = hFile.getFilePointer();
				}
				catch(IOException e) {
					PRINT_ERROR (sysmain, "LprRenderer.render.getFilePointer()", e.getMessage());
					return false;
				}
			}

			// Stays true until at least one byte is read for this page.
			boolean empty = true;
			do {
				int dwRead, data;
				try {
					dwRead = hFile.read();
					data = dwRead;
				}
				catch(Exception e) {
					PRINT_ERROR (sysmain, "LprRenderer.render.read()", e.getMessage());
					return false;
				}

				if (dwRead == -1) { // EOF detected.
					// A page that starts at the end, as after a closing FF, is not printed. Text
					// after the last CR, LF or FF is printed, and goes on if the page ends in it.
					if (empty && pageIndex > 0) {
						return false;
					}
					if (!PrintLine (hdc)) {
						return false;
					}
					// A page that overflowed at the end of the file leaves bEofDetected false, so
					// one more page is rendered for the carried text.
					bEofDetected = !gotoNextPage;
					return true;
				}
				empty = false;
				// Printable bytes are only buffered here; they are drawn when a control code, a
				// full buffer or the end of the file flushes the line.
				if ((data >= 0x20 && data <= 0x7e) ||
					(data >= 0x80 && data <= 0xff)) {
					int attr = attribute();
					if (!AddCharToPrtBuff (hdc, data, attr)) {
						return false;
					}
				}
				else if (data == 0x0d) { // CR
					if (!CarriageReturn (hdc)) {
						return false;
					}
				}
				else if (data == 0x0a) { // LF
					if (!LineFeed (hdc)) {
						return false;
					}
				}
				else if (data == 0x0c) { // FF
					if (!FormFeed (hdc)) {
						return false;
					}
					// The page ends at an FF, and the next page continues with the byte after it.
					return true;
				}
				else if (data == 0x0b) { // VT
					if (!VertTab (hdc)) {
						return false;
					}
				}
				else if (data == 0x09) { // HT
					if (!HorzTab (hdc)) {
						return false;
					}
				}
				else if (data == 0x08) { // BS
					if (!BackSpace (hdc)) {
						return false;
					}
				}
				else if (data == 0x7f) { // DEL
					if (!Delete (hdc)) {
						return false;
					}
				}
				else if (data == 0x1b) { // ESC
					// The byte after ESC picks the command; any other value is read and ignored.
					try {
						dwRead = hFile.read();
						data = dwRead;
					}
					catch(Exception e) {
						PRINT_ERROR (sysmain, "render.read()", e.getMessage());
						return(false);
					}
					if (data == 0x40) { // @
						if (!Esc_AtMark (hdc)) {
							return false;
						}
					}
					else if (data == 0x30) { // 0
						if (!Esc_0 (hdc)) {
							return false;
						}
					}
					else if (data == 0x31) { // 1
						if (!Esc_1 (hdc)) {
							return false;
						}
					}
					else if (data == 0x32) { // 2
						if (!Esc_2 (hdc)) {
							return false;
						}
					}
					else if (data == 0x33) { // 3
						if (!Esc_3 (hdc)) {
							return false;
						}
					}
					else if (data == 0x41) { // A
						if (!Esc_A (hdc)) {
							return false;
						}
					}
					else if (data == 0x4b) { // K
						if (!Esc_K (hdc)) {
							return false;
						}
					}
					else if (data == 0x4c) { // L
						if (!Esc_L (hdc)) {
							return false;
						}
					}
				}
				else if (data == 0x1c) { // FS
					// FS followed by 0x26 turns kanji mode on and 0x2e turns it off; other bytes
					// are read and ignored.
					try {
						dwRead = hFile.read();
						data = dwRead;
					}
					catch(Exception e) {
						PRINT_ERROR (sysmain, "render.read()", e.getMessage());
						return(false);
					}
					if (data == 0x26) {
						if (!Kanji_ON (hdc)) {
							return false;
						}
					}
					else if (data == 0x2e) {
						if (!Kanji_OFF (hdc)) {
							return false;
						}
					}
				}
			} while (!gotoNextPage);

			// Reached when a line feed or wrap filled the page; the file pointer is left at the
			// next byte to read.
			return true;
		}

		/**
		 * Fonts, printable area and parameters are rebuilt on every call; line spacing and kanji
		 * mode then go on from the page before, and a repeated page starts as it did before.
		 */
		@Override
		public int print(Graphics g, PageFormat pf, int pageIndex)
									throws PrinterException {
			System.out.println ("pageIndex=" + pageIndex);
			Graphics2D g2d = (Graphics2D)g;
			// Cleared here because the previous call left it true when its page ended.
			gotoNextPage = false;

			// Must come before the fonts are built, since font sizes and the printable area are in
			// twips.
			if (!convert_to_twips_coordinates (g2d)) {
				return NO_SUCH_PAGE;
			}

			// A new font holder is built each call because each page gets a new Graphics object.
			fonts = new LprFonts();
			if (!fonts.create (g2d, sizeChar)) {
				return NO_SUCH_PAGE;
			}

			if (!set_printable_area (g2d, pf)) {
				fonts.delete_f (g2d);
				return NO_SUCH_PAGE;
			}

			// Saved before reset_params clears the kanji count and spacing; on a repeated index
			// the values from the first call are kept, so the page replays from the same state.
			if (pageIndex != lastPageIndex) {
				pageKanji = fKanji;
				pageSpacing = sizeSpacing.height;
			}
			if (!reset_params (g2d)) {
				fonts.delete_f (g2d);
				return NO_SUCH_PAGE;
			}
			// Page 0 always starts from defaults; later pages carry on the kanji mode and line
			// spacing of the previous page's end.
			if (pageIndex > 0) {
				fKanji = pageKanji;
				sizeSpacing.height = pageSpacing;
				if (Kanji_Is_ON()) fonts.select_kanji (g2d, LprFonts.FONT_KANJI_NORMAL);
			}

			// NO_SUCH_PAGE from here also ends the job once the file is used up.
			if (!render (g2d, pageIndex)) {
				return NO_SUCH_PAGE;
			}

			System.out.println ("lprRenderer.print() exiting.");

			return PAGE_EXISTS;
		}
	}

	// *****************************************************************
	// Public methods
	// ****************************************************************
	Sys_lpr(Sys_main sysmain, emu.xm7.vm.System vm) {
		// The object starts with no file; openfile must run before writefile or printfile.
		this.sysmain = sysmain;
		this.vm = vm;

		szFullPathName = null;
		hFile = null;
	}

	/**
	 * Moves the shared spool file pointer to offset 0 so the renderer reads from the first byte.
	 */
	private boolean rewind_file() {
		try {
			hFile.seek(0);
		}
		catch(Exception e) {
			PRINT_ERROR (sysmain, "Sys_lpr.rewind_file()", e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Empties the spool file after a finished job so printed data is not printed again.
	 */
	private boolean trunc_file() {
		try {
			hFile.setLength(0);
		}
		catch(Exception e) {
			PRINT_ERROR (sysmain, "Sys_lpr.trunc_file()", e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Reads up to 256 glyphs of 8 bytes each from the ROM folder; a short file leaves the rest
	 * zero and still returns true.
	 */
	private boolean load_font_image() {
		RandomAccessFile fp;
		try {
			String fname = "SUBSYS_C.ROM";
			// The path is built from Sys_util.ROM and Sys_util.SEP; a missing file makes init, and
			// so openfile, fail.
			fp = new RandomAccessFile(Sys_util.ROM + Sys_util.SEP + fname, "r");
		}
		catch(Exception e) {
			PRINT_ERROR (sysmain, "load_font_image.new File()", e.getMessage());
			return false;
		}
		for (int i = 0; i < N_CHAR_FONTS; i++) {
			int nRead;
			try {
				nRead = fp.read(CharFontImg[i], 0, 8);
			}
			catch(Exception e) {
				PRINT_ERROR (sysmain, "load_font_image.read()", e.getMessage());
				try {
					fp.close();
				}
				catch(Exception ex) {
					PRINT_ERROR (sysmain, "load_font_image.close()", ex.getMessage());
				}
				fp = null;
				return false;
			}
			// A -1 result ends loading early; glyphs not reached keep the zeros from their
			// allocation.
			if (nRead == -1) {
				break;
			}
		}
		try {
			fp.close();
		}
		catch(Exception e) {
			PRINT_ERROR (sysmain, "load_font_image.close()", e.getMessage());
		}
		fp = null;
		return true;
	}

	/**
	 * Called from each openfile, so use_os_font and output_kanji go back to false there and must
	 * be set after opening.
	 */
	private boolean init() {
		use_os_font = false;
		output_kanji = false;

		CharFontImg = new byte[N_CHAR_FONTS][8];

		return load_font_image();
	}

	/**
	 * Prints the whole spool file through a system print dialog. Returns false if the dialog is
	 * cancelled or any step fails.
	 */
	public boolean printfile() {
		System.out.println ("Sys_lpr.printfile() --- begin");

		PrinterJob pj = PrinterJob.getPrinterJob(); // get a printer job
		lprRenderer renderer = new lprRenderer (sysmain, hFile);
		pj.setPrintable(renderer); // set the rendering object

		// Cancelling the dialog leaves the spool file and its file pointer untouched.
		if (!pj.printDialog()) return false;

		// The file is rewound only after the dialog, so bytes written while it was open stay in
		// the file and are printed.
		if(!rewind_file()) {
			PRINT_ERROR (sysmain, "Sys_lpr.rewind_file() aborted.");
			return false;
		}

		try {
			pj.print();
		}
		catch(Exception e) {
			PRINT_ERROR (sysmain, "PrinterJob.print()", e.getMessage());
			try {
				hFile.seek(hFile.length()); // later output goes after the kept data
			}
			catch(IOException ex) {
			}
			return false;
		}

		// Reached only when the print job succeeded; the file pointer is then at the end of the
		// shrunk file, so new writes start at offset 0.
		if (!trunc_file()) {
			PRINT_ERROR (sysmain, "Sys_lpr.trunc_file() aborted.");
			return false;
		}

		System.out.println ("Sys_lpr.printfile() --- end");
		return true;
	}

	/**
	 * Opens or creates fname plus ".tmp" for read and write, empties it and loads the glyph table.
	 * Returns the handle, or null on any failure.
	 */
	public RandomAccessFile openfile(String fname) {
		szFullPathName = fname + ".tmp";
		try {
			hFile = new RandomAccessFile(szFullPathName, "rw");
		}
		catch(Exception e) {
			PRINT_ERROR (sysmain, "Sys_lpr.openfile()", e.getMessage());
			return null;
		}

		try {
			// Earlier contents of an existing file with this name are discarded.
			hFile.setLength(0);
		}
		catch(Exception e) {
			PRINT_ERROR (sysmain, "Sys_lpr.openfile()", e.getMessage());
			try {
				hFile.close();
			}
			catch(Exception ex) {
			}
			return null;
		}

		// On a font-load failure the file is closed again, but the empty file stays on disk.
		if (!init()) {
			closefile();
			return null;
		}

		return hFile;
	}

	/**
	 * Close errors are only reported; hFile becomes null in every case.
	 */
	public void closefile() {
		try {
			hFile.close();
		}
		catch(Exception e) {
			PRINT_ERROR (sysmain, "Sys_lpr.closefile()", e.getMessage());
		}
		hFile = null;
	}


	/**
	 * Appends one byte at the current file pointer; RandomAccessFile.write(int) keeps only the low
	 * 8 bits of dat.
	 */
	public boolean writefile(int dat) {
		try {
			hFile.write(dat);
		}
		catch(Exception e) {
			PRINT_ERROR (sysmain, "Sys_lpr.writefile()", e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Deletes the spool file by the name openfile built and forgets the name; call it after
	 * closefile.
	 */
	public void removefile() {
		java.io.File file = new java.io.File(szFullPathName);
		file.delete();
		szFullPathName = null;
	}
}
