package emu.xm7.vm;

import emu.xm7.sys.File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The floppy disk controller (MB8877) and its drives. Each image is held whole in memory and
 * every write goes back to its file at once. The disk turns at 300 rpm (200 ms); with
 * fdc_waitmode a byte passes every 32 us and steps take the command's step rate, without it each
 * phase follows at once and a byte waits for the CPU.
 */
public class Fdc extends Base implements EventHandler {
	public static final int FDC_DRIVES = 4;
	public static final int FDC_MEDIAS = 16;
	/** Bytes in a track, as read track gives them and write track takes them. */
	private static final int TRACK_LEN = 6250;
	/**
	 * TURN is one turn in microseconds: 300 rpm is 200 ms.
	 */
	private static final int TURN = 200000;
	/**
	 * Indexed by the command's step-rate bits 1-0.
	 */
	private static final int[] STEP_US = {6000, 12000, 20000, 30000};

	public int[] fdc_ready = new int[FDC_DRIVES];
	public int[] fdc_medias = new int[FDC_DRIVES];
	public int[] fdc_media = new int[FDC_DRIVES];
	public String[][] fdc_name = new String[FDC_DRIVES][FDC_MEDIAS];
	public boolean[] fdc_writep = new boolean[FDC_DRIVES];
	public boolean[] fdc_fwritep = new boolean[FDC_DRIVES];
	public boolean[] fdc_teject = new boolean[FDC_DRIVES];
	public int[] fdc_access = new int[FDC_DRIVES];
	public boolean fdc_waitmode;
	public boolean fdc_sound;

	private final byte[][] img = new byte[FDC_DRIVES][];
	private final RandomAccessFile[] fileh = new RandomAccessFile[FDC_DRIVES];
	private final String[] fdc_fname = new String[FDC_DRIVES];
	/** Head position (physical track) of each drive. */
	private final int[] head = new int[FDC_DRIVES];

	// Registers: command, status, track, sector, data; side and drive select
	private int cmd, status, treg, sreg, dr, side, drv;
	private int dir = 1;
	private boolean busy, drq;
	/** The data field goes to the disk (write sector, write track). */
	private boolean wr;
	/** The data field and the position in it. */
	private byte[] buf;
	private int pos, len;
	/** The sectors under the head at the command's start, and the one worked on. */
	private List<int[]> secs = new ArrayList<>();
	private int cur;
	private int addrcnt;
	/** The phase that event 7 goes on with. */
	private int phase;

	boolean init() {
		return true;
	}

	void reset() {
		stop();
		cmd = status = treg = sreg = dr = side = drv = 0;
	}

	void cleanup() {
		for (RandomAccessFile f : fileh) {
			if (f != null) File.close(f);
		}
	}

	private static int word(byte[] b, int o) {
		return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
	}

	private static int dword(byte[] b, int o) {
		return word(b, o) | word(b, o + 2) << 16;
	}

	private static void put(byte[] b, int o, int v, int n) {
		for (int i = 0; i < n; i++) b[o + i] = (byte) (v >> (8 * i));
	}

	/** Opens an image (D77, 2D or VFD by its extension); null or a bad file leaves the drive empty. */
	public boolean fdc_setdisk(int drive, String fname) {
		if (fileh[drive] != null) File.close(fileh[drive]);
		fileh[drive] = null;
		img[drive] = null;
		fdc_fname[drive] = null;
		fdc_ready[drive] = fdc_medias[drive] = fdc_media[drive] = 0;
		fdc_writep[drive] = fdc_fwritep[drive] = fdc_teject[drive] = false;
		// A null name empties the drive and returns true; a name that is not a file returns false.
		if (fname == null || !new java.io.File(fname).isFile()) return fname == null;
		// If this open fails, the file is opened again with mode 1 and counted as write protected.
		RandomAccessFile f = File.open(fname, 3);
		boolean ro = f == null;
		if (ro) f = File.open(fname, 1);
		if (f == null) return false;
		byte[] im = new byte[File.getsize(f)];
		String ext = fname.toLowerCase();
		// The extension decides the type: 1 is 2D, 3 is VFD, anything else is 2, D77.
		int type = ext.endsWith(".2d") ? 1 : ext.endsWith(".vfd") ? 3 : 2;
		boolean ok;
		int n = 1;
		try {
			f.readFully(im);
		} catch (IOException e) {
			im = new byte[0];
		}
		if (type == 1) {
			// 40 tracks × 2 sides × 16 sectors × 256 bytes = 327680.
			ok = im.length == 327680;
		} else if (type == 3) {
			// every track in the table must lie inside the file
			ok = im.length >= 960;
			// The VFD table has 160 entries of 6 bytes: the data offset as a dword, byte 4 the
			// size code N, byte 5 the sector count. Offset 0 means no track.
			for (int i = 0; ok && i < 960; i += 6) {
				int o = dword(im, i);
				ok = o == 0 || o + (im[i + 5] & 0xFF) * (128 << (im[i + 4] & 7)) <= im.length;
			}
		} else {
			// each media's size field gives the start of the next one
			n = 0;
			// A D77 media has at least a 0x2B0-byte header: 0x20 bytes plus 164 track offsets of 4
			// bytes. Reading stops at a short or overlong size, keeping the media before it.
			for (int m = 0; n < FDC_MEDIAS && m + 0x2B0 <= im.length; n++) {
				int size = dword(im, m + 0x1C);
				if (size < 0x2B0 || m + size > im.length) break;
				// The media name is the first 17 bytes, in MS932.
				fdc_name[drive][n] = Util.byt2str(Arrays.copyOfRange(im, m, m + 17), Util.MS932);
				m += size;
			}
			ok = n > 0;
		}
		if (!ok) {
			File.close(f);
			return false;
		}
		if (type != 2) fdc_name[drive][0] = type == 1 ? "2D DISK" : "VFD DISK";
		img[drive] = im;
		fileh[drive] = f;
		fdc_fname[drive] = fname;
		fdc_fwritep[drive] = ro;
		fdc_ready[drive] = type;
		fdc_medias[drive] = n;
		return fdc_setmedia(drive, 0);
	}

	/** Selects a media of a D77 file; its header's write protect flag becomes fdc_writep. */
	public boolean fdc_setmedia(int drive, int media) {
		if (fdc_ready[drive] == 0 || media >= fdc_medias[drive]) return false;
		fdc_media[drive] = media;
		// Header byte 0x1A bit 4 is the media's write protect, and only D77 has it.
		fdc_writep[drive] = fdc_ready[drive] == 2 && (img[drive][mstart(drive) + 0x1A] & 0x10) != 0;
		return true;
	}

	/** The user's write protect; a file opened read-only stays protected. */
	public boolean fdc_setwritep(int drive, boolean writep) {
		if (fdc_ready[drive] == 0 || fdc_fwritep[drive]) return false;
		fdc_writep[drive] = writep;
		return true;
	}

	/** Offset of the drive's selected media in its D77 file. */
	private int mstart(int d) {
		int m = 0;
		// Earlier medias' size fields are added up to reach the selected one.
		for (int i = 0; i < fdc_media[d]; i++) m += dword(img[d], m + 0x1C);
		return m;
	}

	private boolean ready() {
		return fdc_ready[drv] != 0 && !fdc_teject[drv];
	}

	private boolean prot() {
		return fdc_writep[drv] || fdc_fwritep[drv];
	}

	/** The sectors under the selected drive's head: {C, H, R, N, data offset, size, deleted, status}. */
	private List<int[]> sectors() {
		List<int[]> l = new ArrayList<>();
		if (!ready()) return l;
		byte[] im = img[drv];
		// Tracks are numbered per side: physical track × 2 + side.
		int t = head[drv], idx = t * 2 + side;
		switch (fdc_ready[drv]) {
		case 1:
			// 2D has tracks 0-39 with sectors 1-16 of 256 bytes, in order. Track 1 side 0 sector 1
			// is idx 2, offset 0x2000.
			for (int r = 1; r <= 16 && t < 40; r++) l.add(new int[] {t, side, r, 1, (idx * 16 + r - 1) * 256, 256, 0, 0});
			break;
		case 2:
			int m = mstart(drv);
			// The D77 track table is at 0x20, with 164 dword offsets from the media start; 0 means
			// an empty track.
			int o = idx < 164 ? dword(im, m + 0x20 + idx * 4) : 0;
			// n comes from each sector header's count word at +4. Each sector is a 16-byte header
			// and its data, and a truncated sector ends the list.
			for (int i = 0, n = 1; o != 0 && i < n && m + o + 16 <= im.length; i++) {
				int s = m + o, size = word(im, s + 14);
				if (s + 16 + size > im.length) break;
				n = word(im, s + 4);
				// Header bytes 0-3 are C H R N, +7 the deleted mark and +8 the sector's status.
				l.add(new int[] {im[s] & 0xFF, im[s + 1] & 0xFF, im[s + 2] & 0xFF, im[s + 3] & 0xFF, s + 16, size, im[s + 7], im[s + 8]});
				o += 16 + size;
			}
			break;
		case 3:
			if (idx >= 160) break;
			int v = dword(im, idx * 6), sn = im[idx * 6 + 4] & 7;
			for (int r = 1; v != 0 && r <= (im[idx * 6 + 5] & 0xFF); r++) {
				// VFD sectors are numbered 1 up and lie back to back from the track's offset, each
				// 128 << N bytes.
				l.add(new int[] {t, side, r, sn, v + (r - 1) * (128 << sn), 128 << sn, 0, 0});
			}
			break;
		}
		return l;
	}

	/** Writes img[from..to) of the selected drive back to its file, which ends where the image does. */
	private void flush(int from, int to) {
		try {
			fileh[drv].seek(from);
			fileh[drv].write(img[drv], from, to - from);
			// The file's length follows the image, which write track may shrink or grow.
			fileh[drv].setLength(img[drv].length);
		} catch (IOException e) {
			// the image in memory keeps the data
		}
	}

	private void command(int dat) {
		mainetc.mfd_irq_flag = false;
		// Force interrupt is taken even while busy.
		if ((dat & 0xF0) == 0xD0) {
			// Force interrupt: ends the command; any of I0-I3 raises the IRQ at once.
			if (!busy) cmd = 0;
			stop();
			mainetc.mfd_irq_flag = (dat & 0x0F) != 0;
			return;
		}
		// Other commands are ignored while one is running.
		if (busy) return;
		cmd = dat;
		busy = true;
		status = 0;
		fdc_access[drv] = 1;
		if (dat < 0x80) {
			seek();
			return;
		}
		// Write sector (A0-BF) and write track (F0-FF) send their data field to the disk.
		wr = (dat & 0xE0) == 0xA0 || dat >= 0xF0;
		if (!ready() || (wr && prot())) {
			// 0x80 is not ready and 0x40 is write protected.
			status = ready() ? 0x40 : 0x80;
			end();
			return;
		}
		secs = sectors();
		// Below C0 is read or write sector; C0-CF read address; E0 and up read or write track.
		if (dat < 0xC0) {
			sector();
		} else if (dat < 0xE0) {
			// read address: the sectors' IDs in turn
			if (secs.isEmpty()) {
				// Record not found, reported after five turns (1 s).
				status = 0x10;
				later(5 * TURN, 0);
				return;
			}
			// addrcnt moves on at each read address, so repeated commands give the track's IDs in
			// turn.
			cur = addrcnt++ % secs.size();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			field(o, 0xFE, id(secs.get(cur)), 0, 4);
			// A field starts with 12 zeros, three A1s and the mark, 16 bytes. Bytes 16-21 are C H
			// R N and the two CRC bytes.
			start(Arrays.copyOfRange(o.toByteArray(), 16, 22), cur * TURN / secs.size());
		} else {
			// Write track gathers TRACK_LEN bytes from the CPU; format() reads the fields from
			// them.
			start(wr ? new byte[TRACK_LEN] : track(), 0);
		}
	}

	/** Type I: restore, seek, step, step in, step out; V verifies the track register. */
	private void seek() {
		int old = head[drv];
		if (cmd < 0x10) {
			// Restore puts both the head and the track register at 0.
			head[drv] = treg = 0;
		} else if (cmd < 0x20) {
			// Seek moves the head by the data register less the track register, so the head
			// follows the register's difference.
			head[drv] += dr - treg;
			treg = dr;
		} else {
			// Step in (40-5F) and step out (60-7F) set the direction; plain step (20-3F) keeps the
			// last one.
			if (cmd >= 0x40) dir = cmd < 0x60 ? 1 : -1;
			head[drv] += dir;
			// Bit 4 also steps the track register, wrapping within 0-255.
			if ((cmd & 0x10) != 0) treg = (treg + dir) & 0xFF;
		}
		// The head stays within tracks 0-81.
		head[drv] = Math.max(0, Math.min(81, head[drv]));
		int steps = Math.abs(head[drv] - old);
		if (steps != 0 && fdc_sound) sysmain.sys_snd.wav_notify(2);
		// Verify fails with a seek error (0x10) when no ID on the track carries the track
		// register's C.
		if ((cmd & 0x04) != 0 && sectors().stream().noneMatch(s -> s[0] == treg)) status = 0x10;
		// For example, a 10-track seek at rate 0 with verify takes 10 × 6000 + 15000 = 75000 us.
		later(steps * STEP_US[cmd & 3] + ((cmd & 0x04) != 0 ? 15000 : 0), 0);
	}

	/** Type II: finds the sector register's sector on the track and starts its data field. */
	private void sector() {
		for (cur = 0; cur < secs.size(); cur++) {
			int[] s = secs.get(cur);
			// With bit 1 set, the command's side bit (bit 3) must match the ID's H.
			if (s[0] == treg && s[2] == sreg && ((cmd & 0x02) == 0 || s[1] == (cmd >> 3 & 1))) {
				// Reading a sector with a deleted mark sets 0x20.
				if (s[6] != 0 && !wr) status |= 0x20;
				// Sectors are spread evenly over the turn, so the nth of k starts at n/k of TURN.
				start(Arrays.copyOfRange(img[drv], s[4], s[4] + s[5]), cur * TURN / secs.size());
				return;
			}
		}
		status |= 0x10;
		later(5 * TURN, 0);
	}

	/** The data field b starts when the disk has turned to angle at (in us from the index). */
	private void start(byte[] b, int at) {
		buf = b;
		pos = 0;
		len = b.length;
		// This waits until the disk reaches at. At vmtime % TURN = 150000 and at = 50000, the wait
		// is 100000 us.
		later((int) ((at - schedule.vmtime % TURN + TURN) % TURN), 1);
	}

	/** Goes on with phase cb after us of drive time, or at once without fdc_waitmode. */
	private void later(int us, int cb) {
		if (fdc_waitmode) {
			phase = cb;
			// phase is kept so a restored state can attach event 7 to the right phase. Waits are
			// at least one byte time.
			schedule.setevent(7, Math.max(us, 32), this, cb);
		} else {
			event(cb);
		}
	}

	/** Events 7 (phases: 0 end, 1 data field starts) and 8 (2: a byte time). */
	public boolean event(int cb) {
		switch (cb) {
		case 0:
			end();
			break;
		case 1:
			// A write raises DRQ at the field's start so the CPU gives the first byte.
			if (wr) drq = true;
			if (fdc_waitmode) {
				// Event 8 repeats every 32 us while transfer returns true.
				schedule.setevent(8, 32, this, 2);
			} else if (!wr) {
				transfer();
			}
			break;
		case 2:
			return transfer();
		}
		return false;
	}

	/** One byte time of the data field; false once the field is through. */
	private boolean transfer() {
		// A DRQ still pending at the next byte time is lost data (0x04).
		if (drq) status |= 0x04;
		// A write byte the CPU did not give is stored as 0.
		if (wr) buf[pos++] = (byte) (drq ? 0 : dr);
		// A write checks the end after storing a byte; a read checks it before fetching the next,
		// so both pass len bytes.
		if (pos == len) {
			drq = false;
			done();
			return false;
		}
		if (!wr) dr = buf[pos++] & 0xFF;
		drq = true;
		return true;
	}

	/** The data field is through: store what was written, then next sector or end. */
	private void done() {
		if (!ready()) {
			// the disk was taken out during the command
			status |= 0x80;
			end();
			return;
		}
		int[] s = secs.isEmpty() ? null : secs.get(cur);
		switch (cmd >> 5) {
		case 4:
			// A D77 sector with a nonzero status reads as a CRC error (0x08).
			if (s[7] != 0) status |= 0x08;
			break;
		case 5:
			int from = s[4];
			java.lang.System.arraycopy(buf, 0, img[drv], from, len);
			// s[4] - 9 is header byte 7, the deleted mark, which follows command bit 0. from moves
			// back so the flush covers it.
			if (fdc_ready[drv] == 2) img[drv][from -= 9] = (byte) ((cmd & 1) << 4);
			flush(from, s[4] + len);
			break;
		case 6:
			// Read address leaves the ID's C in the sector register.
			sreg = buf[0] & 0xFF;
			break;
		case 7:
			if (wr) format();
			break;
		}
		// Bit 4 of read or write sector is multiple: the next sector number follows until one is
		// not found.
		if ((cmd & 0xD0) == 0x90 && (status & 0x08) == 0) {
			// multiple sectors: on with the next one until none is found
			sreg = (sreg + 1) & 0xFF;
			sector();
			return;
		}
		end();
	}

	private void end() {
		stop();
		// Every command ends with the IRQ raised.
		mainetc.mfd_irq_flag = true;
	}

	private void stop() {
		busy = drq = false;
		Arrays.fill(fdc_access, 0);
		// Pending phase and byte events are dropped with the command.
		schedule.delevent(7);
		schedule.delevent(8);
	}

	private static byte[] id(int[] s) {
		return new byte[] {(byte) s[0], (byte) s[1], (byte) s[2], (byte) s[3]};
	}

	private static void fill(ByteArrayOutputStream o, int dat, int n) {
		for (int i = 0; i < n; i++) o.write(dat);
	}

	/** An address or data field: 12 zeros, three A1 syncs, the mark, the bytes, their CRC. */
	private static void field(ByteArrayOutputStream o, int mark, byte[] b, int off, int n) {
		fill(o, 0, 12);
		fill(o, 0xA1, 3);
		o.write(mark);
		o.write(b, off, n);
		int crc = 0xFFFF;
		// This is a CRC-CCITT (polynomial 0x1021, start FFFF) over the three A1s (i = -4 to -2),
		// the mark (-1) and the bytes.
		for (int i = -4; i < n; i++) {
			crc ^= (i < -1 ? 0xA1 : i < 0 ? mark : b[off + i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		o.write(crc >> 8 & 0xFF);
		o.write(crc & 0xFF);
	}

	/** The track as read track gives it. */
	private byte[] track() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int[] s : secs) {
			// Gaps are filled with 0x4E.
			fill(o, 0x4E, 22);
			field(o, 0xFE, id(s), 0, 4);
			fill(o, 0x4E, 22);
			field(o, s[6] != 0 ? 0xF8 : 0xFB, img[drv], s[4], s[5]);
			fill(o, 0x4E, 32);
		}
		// The track is padded with 0x4E to TRACK_LEN; a longer track gets no padding.
		fill(o, 0x4E, TRACK_LEN - o.size());
		return o.toByteArray();
	}

	/**
	 * Write track: the fields in the written bytes (FE then C H R N, FB or F8 then the data)
	 * become the track. A D77 track is laid anew; 2D and VFD keep their layout and take the data
	 * of the sectors they have.
	 */
	private void format() {
		List<int[]> ids = new ArrayList<>();
		for (int i = 0; i + 4 < len; i++) {
			if ((buf[i] & 0xFF) != 0xFE) continue;
			// {C, H, R, N, data offset in buf, size, deleted flag}.
			int[] f = {buf[i + 1] & 0xFF, buf[i + 2] & 0xFF, buf[i + 3] & 0xFF, buf[i + 4] & 0xFF, 0, 0, 0};
			// This scans forward to the data mark FB or F8; a missing mark ends the parse.
			for (i += 5; i < len && (buf[i] & 0xFF) != 0xFB && (buf[i] & 0xFF) != 0xF8; i++) ;
			if (i >= len) break;
			f[4] = i + 1;
			// The data size is 128 << (N & 3), as many bytes as follow the mark.
			f[5] = 128 << (f[3] & 3);
			f[6] = (buf[i] & 0xFF) == 0xF8 ? 0x10 : 0;
			// i is left on the last data byte; the loop's i++ then steps past it.
			i += f[5];
			ids.add(f);
		}
		byte[] im = img[drv];
		if (fdc_ready[drv] != 2) {
			for (int[] f : ids) {
				for (int[] s : secs) {
					// A 2D or VFD sector takes the data of a field with the same R and size; the
					// layout stays as it is.
					if (s[2] != f[2] || s[5] != f[5]) continue;
					// copyOfRange pads with zeros where the field runs past the written bytes.
					java.lang.System.arraycopy(Arrays.copyOfRange(buf, f[4], f[4] + s[5]), 0, im, s[4], s[5]);
					flush(s[4], s[4] + s[5]);
				}
			}
			return;
		}
		int idx = head[drv] * 2 + side;
		// A track outside the 164-entry table is left as it is.
		if (idx >= 164) return;
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		for (int[] f : ids) {
			byte[] h = new byte[16];
			java.lang.System.arraycopy(id(f), 0, h, 0, 4);
			// Every header carries the track's sector count at +4, the deleted mark at +7 and the
			// size at +14.
			put(h, 4, ids.size(), 2);
			h[7] = (byte) f[6];
			put(h, 14, f[5], 2);
			t.write(h, 0, 16);
			t.write(Arrays.copyOfRange(buf, f[4], f[4] + f[5]), 0, f[5]);
		}
		// the new track takes the old one's place (or goes at the media's end) and the rest moves
		int m = mstart(drv), tbl = m + 0x20 + idx * 4, old = dword(im, tbl), size = dword(im, m + 0x1C);
		int at = old != 0 ? m + old : m + size, oldlen = 0;
		// The old track's length comes from the sectors read at the command's start.
		for (int[] s : secs) oldlen += 16 + s[5];
		byte[] nt = t.toByteArray();
		int delta = nt.length - oldlen;
		byte[] ni = new byte[im.length + delta];
		java.lang.System.arraycopy(im, 0, ni, 0, at);
		java.lang.System.arraycopy(nt, 0, ni, at, nt.length);
		java.lang.System.arraycopy(im, at + oldlen, ni, at + nt.length, im.length - at - oldlen);
		for (int k = m + 0x20; k < m + 0x20 + 164 * 4; k += 4) {
			// Tracks stored after the replaced one move by delta; an entry equal to at - m is the
			// replaced track itself.
			if (dword(ni, k) > at - m) put(ni, k, dword(ni, k) + delta, 4);
		}
		// An empty track gets table entry 0.
		put(ni, tbl, nt.length == 0 ? 0 : at - m, 4);
		// The media grows by delta, and later medias follow, because mstart walks the size fields.
		put(ni, m + 0x1C, size + delta, 4);
		img[drv] = ni;
		// Everything from the media's start changed place, so it is all written back, and the file
		// takes the new length.
		flush(m, ni.length);
	}

	boolean readb(int addr, IntHolder dat) {
		switch (addr) {
		case 0xFD18:
			mainetc.mfd_irq_flag = false;
			// Bit 0 is busy.
			int st = status | (busy ? 0x01 : 0);
			if (cmd < 0x80) {
				// type I: not ready, write protect, track 0, index
				if (!ready()) st |= 0x80;
				else if (prot()) st |= 0x40;
				if (head[drv] == 0) st |= 0x04;
				// The index pulse is on during the first 4000 us of each turn.
				if (ready() && schedule.vmtime % TURN < 4000) st |= 0x02;
			} else if (drq) {
				st |= 0x02;
			}
			dat.value = st;
			return true;
		case 0xFD19:
			dat.value = treg;
			return true;
		case 0xFD1A:
			dat.value = sreg;
			return true;
		case 0xFD1B:
			dat.value = dr;
			// A read of the data register serves the DRQ during reads.
			if (!wr) serve();
			return true;
		case 0xFD1F:
			// Bit 7 is DRQ and bit 6 the IRQ; the other bits read as 1.
			dat.value = 0x3F | (drq ? 0x80 : 0) | (mainetc.mfd_irq_flag ? 0x40 : 0);
			return true;
		}
		return false;
	}

	/** The CPU took or gave the data byte; without fdc_waitmode the next byte time follows. */
	private void serve() {
		if (!drq) return;
		drq = false;
		if (!fdc_waitmode) transfer();
	}

	boolean writeb(int addr, int dat) {
		switch (addr) {
		case 0xFD18:
			command(dat);
			return true;
		case 0xFD19:
			treg = dat;
			return true;
		case 0xFD1A:
			sreg = dat;
			return true;
		case 0xFD1B:
			dr = dat;
			if (wr) serve();
			return true;
		case 0xFD1C:
			side = dat & 0x01;
			return true;
		case 0xFD1D:
			// bits 1-0 drive; bit 7 motor: the drives here always turn
			drv = dat & 0x03;
			return true;
		}
		return false;
	}

	/** The disks by file name, media and head position, then the controller as it stands. */
	void state(State st) throws IOException {
		for (int d = 0; d < FDC_DRIVES; d++) {
			String name = st.s(fdc_fname[d]);
			int media = st.i(fdc_media[d]);
			boolean teject = st.b(fdc_teject[d]);
			boolean writep = st.b(fdc_writep[d]);
			if (st.loading) {
				// Disks are reopened by name, so the drive gets the file as it is now.
				fdc_setdisk(d, name);
				fdc_setmedia(d, media);
				fdc_teject[d] = teject;
				fdc_setwritep(d, writep);
			}
			head[d] = st.i(head[d]);
		}
		st.ints(fdc_access);
		cmd = st.i(cmd);
		status = st.i(status);
		treg = st.i(treg);
		sreg = st.i(sreg);
		dr = st.i(dr);
		side = st.i(side);
		drv = st.i(drv);
		dir = st.i(dir);
		busy = st.b(busy);
		drq = st.b(drq);
		wr = st.b(wr);
		buf = st.var(buf);
		pos = st.i(pos);
		len = st.i(len);
		// The sector list is stored as its count and then 8 ints per sector.
		int n = st.i(secs.size());
		if (st.loading) secs = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			if (st.loading) secs.add(new int[8]);
			st.ints(secs.get(i));
		}
		cur = st.i(cur);
		addrcnt = st.i(addrcnt);
		phase = st.i(phase);
		if (st.loading) {
			// Pending events 7 and 8 are attached to this handler again, event 7 with the saved
			// phase.
			schedule.handle(7, this, phase);
			schedule.handle(8, this, 2);
		}
	}
}
