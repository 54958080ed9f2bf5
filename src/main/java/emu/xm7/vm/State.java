package emu.xm7.vm;

import emu.xm7.sys.File;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One pass over the machine's state for a state file. Each device hands its fields through it in
 * one fixed order: while saving a value is written and handed back unchanged, while loading the
 * value read is handed back, so one method per device serves both ways.
 */
class State {
	final RandomAccessFile fileh;
	final boolean loading;

	State(RandomAccessFile fileh, boolean loading) {
		this.fileh = fileh;
		this.loading = loading;
	}

	private static void check(boolean ok) throws IOException {
		// A failed write ends the whole pass with an exception, which save turns into false.
		if (!ok) throw new IOException("state file write");
	}

	int i(int v) throws IOException {
		if (loading) return File.dword_read(fileh);
		check(File.dword_write(fileh, v));
		return v;
	}

	long l(long v) throws IOException {
		// The high dword comes first. The low half is masked so that its sign does not spill into
		// the high bits.
		return ((long) i((int) (v >> 32)) << 32) | (i((int) v) & 0xFFFFFFFFL);
	}

	boolean b(boolean v) throws IOException {
		if (loading) return File.bool_read(fileh);
		check(File.bool_write(fileh, v));
		return v;
	}

	void bytes(byte[] a) throws IOException {
		// A file that is too short throws EOFException here.
		if (loading) fileh.readFully(a);
		else fileh.write(a);
	}

	void ints(int[] a) throws IOException {
		for (int n = 0; n < a.length; n++) a[n] = i(a[n]);
	}

	void bools(boolean[] a) throws IOException {
		for (int n = 0; n < a.length; n++) a[n] = b(a[n]);
	}

	/** An array of any length, or null, as its length (-1 for null) and its bytes. */
	byte[] var(byte[] a) throws IOException {
		// The length goes first so that a load knows how much to read; -1 marks null.
		int len = i(a == null ? -1 : a.length);
		if (len < 0) return null;
		if (loading) a = new byte[len];
		bytes(a);
		return a;
	}

	/** A string or null, in UTF-8. */
	String s(String v) throws IOException {
		byte[] a = var(v == null ? null : Util.str2byt(v));
		return a == null ? null : Util.byt2str(a);
	}
}
