package emu.xm7.vm;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The Tool menu's image tools: screen captures, new disk and tape images, and conversions.
 * Each builds the whole file in memory, writes it to a temporary file and renames that, so a
 * failure leaves no file behind.
 */
public class Tools extends Base {
	static final int SECTORS = 16;
	/** T77 half-cycle durations in 9 us units: 1200 Hz (bit 0) and 2400 Hz (bit 1). */
	static final int HALF_0 = 46, HALF_1 = 23;

	public static boolean capture_to_bmp(String fname, boolean fullscan) {
		return bmp(fname, 640, fullscan);
	}

	public static boolean capture_to_bmp2(String fname) {
		return bmp(fname, 320, true);
	}

	public static boolean make_new_d77(String fname, String title, boolean is2dd) {
		return save(fname, () -> disk(title, is2dd, new byte[tracks(is2dd) * SECTORS * 256]));
	}

	/**
	 * An F-BASIC user disk: every sector 0xFF (so the directory, track 1 side 0 sectors 4-16 and
	 * side 1 sectors 1-16, holds only unused entries), the ID sector at track 0 side 0 sector 3,
	 * and the FAT at track 1 side 0 sector 1: bytes 0-4 zero, then one byte per 8-sector cluster
	 * from track 2 on, 0xFF = free (as many as fit in the sector), the rest zero.
	 */
	public static boolean make_new_userdisk(String fname, String title, boolean is2dd) {
		return save(fname, () -> {
			byte[] raw = new byte[tracks(is2dd) * SECTORS * 256];
			Arrays.fill(raw, (byte) 0xFF);
			// Track-side 0, sector 3 starts at 2 x 256. Track 1, side 0 is track-side 2, at 2 x 16
			// x 256 = 8192.
			int id = 2 * 256, fat = 2 * SECTORS * 256;
			Arrays.fill(raw, id, id + 256, (byte) 0);
			raw[id] = 'S';
			Arrays.fill(raw, fat, fat + 256, (byte) 0);
			// A cluster of 8 sectors gives 4 per two-sided track, counted from track 2. A 2D disk
			// has (40 - 2) x 4 = 152; a 2DD disk has 312, cut to the 251 bytes left in the sector.
			Arrays.fill(raw, fat + 5, fat + 5 + Math.min((tracks(is2dd) / 2 - 2) * 4, 251), (byte) 0xFF);
			return disk(title, is2dd, raw);
		});
	}

	public static boolean make_new_t77(String fname) {
		return save(fname, () -> t77(new byte[0]));
	}

	/** VFD: 160 entries of 6 bytes (offset dword LE, N, sector count), then the data. */
	public static boolean conv_vfd_to_d77(String src, String dst, String title) {
		return save(dst, () -> {
			ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Path.of(src))).order(ByteOrder.LITTLE_ENDIAN);
			int[] n = new int[160], cnt = new int[160];
			ByteBuffer data = ByteBuffer.allocate(in.capacity());
			int last = 0;
			for (int i = 0; i < 160; i++) {
				// An offset of 0 marks a track-side with no data.
				int ofs = in.getInt(i * 6);
				if (ofs == 0) continue;
				n[i] = in.get(i * 6 + 4) & 0xFF;
				cnt[i] = in.get(i * 6 + 5) & 0xFF;
				// For example, N 1 with 16 sectors copies 16 x 256 = 4096 bytes.
				data.put(in.array(), ofs, cnt[i] * (128 << n[i]));
				last = i;
			}
			// Tracks past 41 make it a 2DD media.
			return d77(title, last >= 84, n, cnt, Arrays.copyOf(data.array(), data.position()));
		});
	}

	/** A 2D image shorter than 40 tracks fails while its sectors are copied. */
	public static boolean conv_2d_to_d77(String src, String dst, String title) {
		return save(dst, () -> disk(title, false, Files.readAllBytes(Path.of(src))));
	}

	/**
	 * Each byte as the cassette routine writes it: a start bit 0, 8 data bits LSB first, 2 stop
	 * bits 1. Bit 0 is one cycle of 1200 Hz, bit 1 two cycles of 2400 Hz; each half-cycle is one
	 * word, high level first.
	 */
	public static boolean conv_vtp_to_t77(String src, String dst) {
		return save(dst, () -> {
			byte[] vtp = Files.readAllBytes(Path.of(src));
			// The buffer is sized for the longest case: 11 bits per byte, up to 4 words per bit, 2
			// bytes per word.
			ByteBuffer w = ByteBuffer.allocate(vtp.length * 11 * 4 * 2);
			for (byte b : vtp) {
				// The start bit 0 goes in at bit 0 and the stop bits at 9 and 10, so 0x41 becomes
				// 0x682.
				int bits = ((b & 0xFF) << 1) | 0x600;
				for (int i = 0; i < 11; i++, bits >>= 1) {
					int half = (bits & 1) != 0 ? HALF_1 : HALF_0;
					// Bit 0 writes one pair of 46 and bit 1 two pairs of 23, so both last 92 units
					// (828 us).
					for (int j = (bits & 1) != 0 ? 4 : 2; j > 0; j -= 2) {
						// Bit 15 set marks the high level; the low 15 bits hold the duration.
						w.putShort((short) (0x8000 | half));
						w.putShort((short) half);
					}
				}
			}
			return t77(Arrays.copyOf(w.array(), w.position()));
		});
	}

	/** Writes the built bytes to fname through a temporary file; false when anything fails. */
	private static boolean save(String fname, Callable<byte[]> build) {
		Path tmp = Path.of(fname + ".tmp");
		try {
			// build runs inside the try, so a failure while building also removes the temporary
			// file and returns false.
			Files.write(tmp, build.call());
			// An existing file of that name is replaced.
			Files.move(tmp, Path.of(fname), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			try { Files.deleteIfExists(tmp); } catch (IOException ignored) { }
			return false;
		}
	}

	/** Track-sides of a 2D (40 tracks) or 2DD (80 tracks) disk. */
	private static int tracks(boolean is2dd) {
		return (is2dd ? 80 : 40) * 2;
	}

	/** A D77 of the raw image (track, side, sector order) laid out with 16 sectors of 256 bytes. */
	private static byte[] disk(String title, boolean is2dd, byte[] raw) {
		int[] n = new int[tracks(is2dd)], cnt = new int[n.length];
		Arrays.fill(n, 1);
		Arrays.fill(cnt, SECTORS);
		return d77(title, is2dd, n, cnt, raw);
	}

	/**
	 * One D77 media: track i (track*2+side) has cnt[i] sectors (0 = none) of 128<<n[i] bytes,
	 * taken one after another from data.
	 */
	private static byte[] d77(String title, boolean is2dd, int[] n, int[] cnt, byte[] data) {
		int size = 0x2B0;
		// Each sector adds a 16-byte header. A 2D disk is 80 x 16 x 272 = 348160 bytes, plus 0x2B0
		// = 348848.
		for (int i = 0; i < n.length; i++) size += cnt[i] * (16 + (128 << n[i]));
		ByteBuffer d = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// The name is MS932, cut at the last whole character that fits in its 17 bytes.
		Util.MS932.newEncoder().encode(CharBuffer.wrap(title), d.slice(0, 17), true);
		// 0x10 marks 2DD and 0x00 marks 2D.
		d.put(0x1B, (byte) (is2dd ? 0x10 : 0x00));
		// The size goes at 0x1C, then one dword per track-side from 0x20; 0x2B0 leaves room for
		// 164 entries.
		d.putInt(0x1C, size);
		d.position(0x2B0);
		int src = 0;
		for (int i = 0; i < n.length; i++) {
			if (cnt[i] == 0) continue;
			// This is the absolute offset of the track's first sector; a track with no sectors
			// keeps 0.
			d.putInt(0x20 + i * 4, d.position());
			int len = 128 << n[i];
			for (int r = 1; r <= cnt[i]; r++) {
				// Each sector header holds C, H, R counted from 1, and N, then the sector count, 8
				// zero bytes and the data length.
				d.put((byte) (i >> 1)).put((byte) (i & 1)).put((byte) r).put((byte) n[i]);
				d.putShort((short) cnt[i]).put(new byte[8]).putShort((short) len);
				d.put(data, src, len);
				src += len;
			}
		}
		return d.array();
	}

	/** A T77 image: the header Tapelp checks, then the words (big-endian). */
	private static byte[] t77(byte[] words) {
		// The copy pads with zeros after the 16-byte header to make room for the words.
		byte[] t = Arrays.copyOf("XM7 TAPE IMAGE 0".getBytes(), 16 + words.length);
		java.lang.System.arraycopy(words, 0, t, 16, words.length);
		return t;
	}

	/**
	 * A w x (w*5/8) 24-bit BMP of the shown screen. At 640 wide each 200-line mode line fills two
	 * rows (the second black unless fullscan); at 320 every other pixel of the 640x400 picture.
	 */
	private static boolean bmp(String fname, int w, boolean fullscan) {
		// s is the step through the 640x400 picture: 1 at 640 wide (400 rows), 2 at 320 wide (200
		// rows).
		int h = w * 5 / 8, s = 640 / w, len = w * h * 3;
		int[] f = sysmain.sys_dsp.frame();
		ByteBuffer b = ByteBuffer.allocate(54 + len).order(ByteOrder.LITTLE_ENDIAN);
		// The file header holds the size, a reserved dword and the pixel data offset 54. A 40-byte
		// info header follows, with one plane, 24 bits and no compression.
		b.put((byte) 'B').put((byte) 'M').putInt(54 + len).putInt(0).putInt(54);
		b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0).putInt(len);
		b.position(54);
		// BMP rows run bottom up. They need no padding, since 640 x 3 and 320 x 3 are multiples of
		// 4.
		for (int y = h - 1; y >= 0; y--) {
			for (int x = 0; x < w; x++) {
				int c = 0;
				// With the CRT off the picture is black. Odd rows are black only in 200-line modes
				// without fullscan; mode 2 has 400 lines of its own.
				if (display.crt_flag && (fullscan || display.screen_mode == 2 || (y & 1) == 0)) {
					c = pix(f, x * s, y * s);
				}
				// Pixels are stored blue, green, red, with red taken from bits 16-23.
				b.put((byte) c).put((byte) (c >> 8)).put((byte) (c >> 16));
			}
		}
		return save(fname, b::array);
	}

	/** Pixel (x, y) of the 640x400 picture from Sys_dsp's frame, as display() lays it out. */
	private static int pix(int[] f, int x, int y) {
		switch (display.screen_mode) {
		case 0:
			// Mode 0 is 640x200, so each frame row serves two picture rows; the default, 320x200,
			// doubles each frame pixel both ways.
			return f[(y >> 1) * 1280 + x];
		case 2:
			return f[y * 640 + x];
		default:
			return f[(y >> 1) * 320 + (x >> 1)];
		}
	}
}
