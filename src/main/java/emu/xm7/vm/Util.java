package emu.xm7.vm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The C-style helpers the devices use.
 */
class Util {
	/** The Shift_JIS of D77 media names. */
	static final Charset MS932 = Charset.forName("MS932");

	/**
	 * Fills only the first size bytes. Arrays.fill throws if size is past buf.length.
	 */
	static void memset(byte[] buf, byte dat, int size) {
		java.util.Arrays.fill(buf, 0, size, dat);
	}

	/** The bytes up to the first 0 byte, as a string. */
	static String byt2str(byte[] buf) {
		return byt2str(buf, StandardCharsets.UTF_8);
	}

	static String byt2str(byte[] buf, Charset cs) {
		// With no 0 byte the whole buffer becomes the string.
		int len = 0;
		while (len < buf.length && buf[len] != 0) len++;
		return new String(buf, 0, len, cs);
	}

	static byte[] str2byt(String str) {
		// No terminating 0 byte is appended.
		return str.getBytes(StandardCharsets.UTF_8);
	}

	/** Memory is garbage collected in Java, so there is nothing to free. */
	static void free(Object buf) {
	}
}
