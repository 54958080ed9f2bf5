/*
 * Static helpers for emulator file I/O. The load and save methods read or write whole buffers of
 * files in the Sys_util.ROM directory, one byte at a time through streams. The open methods return
 * a RandomAccessFile that the read, write and sized-value helpers then use sequentially, so a
 * caller opens, optionally seeks, reads or writes values in a fixed order, and closes. Multi-byte
 * helpers come in big-endian forms and little-endian _le forms. Many helpers report failure by
 * returning false, null or 0; readByte, writeByte and the value readers that return their result
 * propagate IOException instead.
 */
package emu.xm7.sys;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class File {
	
	public static final boolean load(String fname, int buf[], int size) {
		return load(fname, buf, 0, size);
	}

	public static final boolean load(String fname, byte buf[], int size) {
		return load(fname, buf, 0, size);
	}

	/**
	 * Loads up to size bytes into buf starting at offset, each stored as 0..255. If the exact name
	 * is not found, the lowercase name is tried, and false is returned when neither exists. A
	 * shorter file still returns true with the remaining entries untouched: a 100-byte file with
	 * size 256 fills only buf[offset] through buf[offset+99].
	 */
	public static final boolean load(String fname, int buf[], int offset, int size) {
		boolean ret = true;
		java.io.File infile = null;
		FileInputStream in = null;
		
		try {
			infile = new java.io.File(Sys_util.ROM + Sys_util.SEP + fname);
			if (!infile.exists()) {
				infile = new java.io.File(Sys_util.ROM + Sys_util.SEP + fname.toLowerCase());
				if (!infile.exists()) { return false; }
			}
			in = new FileInputStream(infile);
			boolean flag = true;
			int i = 0;
			while(flag && i < size) {
				int b = in.read();
				if (b != -1) { 
					buf[offset+i] = b;
					i++;
				} else {
					flag = false;
				}
				
			}

		} catch (FileNotFoundException e) {
			ret = false;
		} catch (IOException e) {
			ret = false;
		} finally {
			try {
				if (in != null) { in.close(); }
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Uses the same lookup and short-file behaviour as the int version, but stores each byte as a
	 * signed Java byte.
	 */
	public static final boolean load(String fname, byte buf[], int offset, int size) {
		boolean ret = true;
		java.io.File infile = null;
		FileInputStream in = null;
		
		try {
			infile = new java.io.File(Sys_util.ROM + Sys_util.SEP + fname);
			if (!infile.exists()) {
				infile = new java.io.File(Sys_util.ROM + Sys_util.SEP + fname.toLowerCase());
				if (!infile.exists()) { return false; }
			}
			in = new FileInputStream(infile);
			boolean flag = true;
			int i = 0;
			while(flag && i < size) {
				int b = in.read();
				if (b != -1) { 
					buf[offset+i] = (byte)b;
					i++;
				} else {
					flag = false;
				}
			}

		} catch (FileNotFoundException e) {
			ret = false;
		} catch (IOException e) {
			ret = false;
		} finally {
			try {
				if (in != null) { in.close(); }
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public static final boolean save(String fname, int buf[], int size) {
		boolean ret = true;
		FileOutputStream out = null;
		try {
			// Writes to the exact name only, creating or replacing the file; there is no lowercase
			// fallback here.
			out = new FileOutputStream(Sys_util.ROM + Sys_util.SEP + fname);
			for(int i=0; i < size; i++) {
				// FileOutputStream.write(int) keeps only the low 8 bits, so 0x1FF is written as
				// 0xFF.
				out.write(buf[i]);
			}
		} catch (FileNotFoundException e) {
			ret = false;
		} catch (IOException e) {
			ret = false;
		} finally {
			try {
				if (out != null) { out.close(); }
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public static final boolean save(String fname, byte buf[], int size) {
		boolean ret = true;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(Sys_util.ROM + Sys_util.SEP + fname);
			for(int i=0; i < size; i++) {
				out.write(buf[i]&0xff);
			}
		} catch (FileNotFoundException e) {
			ret = false;
		} catch (IOException e) {
			ret = false;
		} finally {
			try {
				if (out != null) { out.close(); }
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public static final RandomAccessFile open(String fname, int mode) {
		return open(fname, mode, false);
	}

	/**
	 * Mode 1 opens read-only. Modes 2 and 3 open read-write, creating the file if needed, and
	 * newflag truncates it to zero length. Any other mode, or a failure to open, yields null.
	 */
	public static final RandomAccessFile open(String fname, int mode, boolean newflag) {
		RandomAccessFile rf = null;
		try {
			switch (mode) {
				case 1:
					return new RandomAccessFile(fname, "r");
				case 2:
				case 3:
					rf = new RandomAccessFile(fname, "rw");
					if (newflag) { setsize(rf, 0); }
					break;
				default:
					return null ;
			}
		} catch (Exception e) {
			return null;
		}
		return rf;
	}

	public static final void close(RandomAccessFile handle) {
		try { 
			handle.close(); 
		} catch (Exception e) {
		}
	}
	
	public static final int getsize(RandomAccessFile handle) {
		try {
			// Lengths beyond int range are truncated by the cast, and an I/O error reports 0.
			return (int) handle.length();
		} catch (Exception e) {
			return 0;
		}
	}
	
	public static final void setsize(RandomAccessFile handle, long size) {
		try {
			handle.setLength(size);
		} catch (Exception e) {
		}
	}
	
	public static final boolean seek(RandomAccessFile handle, int offset) {
		try {
			// An offset equal to the length also returns false and leaves the pointer unmoved, so
			// an empty file accepts no offset at all.
			if (offset < 0 || offset >= handle.length()) {
				return false;
			}
			handle.seek(offset);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static final byte readByte(RandomAccessFile handle) throws IOException {
		return handle.readByte();
	}
	
	public static final void writeByte(RandomAccessFile handle, byte dat) throws IOException {
		handle.writeByte(dat);
	}
	
	public static final boolean read(RandomAccessFile handle, byte dat[], int size) {
		return read(handle, dat, 0, size);
	}
	
	public static final boolean read(RandomAccessFile handle, byte dat[], int offset, int size) {
		byte tmp = 0;
		try {
			// Stops at the first byte that fails and returns false; bytes read before that stay in
			// dat, and the file pointer has moved past them.
			for(int i=0; i<size; i++) {
				tmp = readByte(handle);
				dat[i+offset] = tmp;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public static final boolean read(RandomAccessFile handle, int dat[], int size) {
		return read(handle, dat, 0, size);
	}
	
	public static final boolean read(RandomAccessFile handle, int dat[], int offset, int size) {
		byte tmp = 0;
		try {
			for(int i=0; i<size; i++) {
				tmp = readByte(handle);
				// Masking turns the signed byte into 0..255, so a file byte 0xF0 is stored as 240
				// rather than -16.
				dat[i+offset] = tmp&0xff;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public static final boolean write(RandomAccessFile handle, byte dat[], int size) {
		return write(handle, dat, 0, size);
	}
	
	public static final boolean write(RandomAccessFile handle, byte dat[], int offset, int size) {
		try {
			for(int i=0; i < size; i++) {
				writeByte(handle, dat[i+offset]);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public static final boolean write(RandomAccessFile handle, int dat) {
		return byte_write(handle, dat);
	}
	
	public static final boolean write(RandomAccessFile handle, int dat[], int size) {
		return write(handle, dat, 0, size);
	}
	
	public static final boolean write(RandomAccessFile handle, int dat[], int offset, int size) {
		try {
			for(int i=0; i < size; i++) {
				// Each int is cast to byte, keeping only its low 8 bits.
				writeByte(handle, (byte)dat[i+offset]);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public static final boolean byte_read(RandomAccessFile fileh, int dat[]) {
		try {
			// The byte is sign-extended, so file byte 0x80 gives dat[0] = -128.
			dat[0] = readByte(fileh);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the sign-extended byte, so 0xFF reads as -1 rather than 255.
	 */
	public static final int byte_read(RandomAccessFile fileh) throws IOException {
		return readByte(fileh);
	}

	/**
	 * Reads 16 bits big-endian: bytes 0x12 then 0x34 give 0x1234, and masking keeps the result in
	 * 0..0xFFFF.
	 */
	public static final int word_read(RandomAccessFile fileh) throws IOException {
		byte msb = readByte(fileh);
		byte lsb = readByte(fileh);
		
		return (msb<<8)&0xff00 | (lsb&0xff);
	}

	/**
	 * Little-endian counterpart of word_read: bytes 0x34 then 0x12 give 0x1234.
	 */
	public static final int word_read_le(RandomAccessFile fileh) throws IOException {
		byte lsb = readByte(fileh);
		byte msb = readByte(fileh);
		
		return (msb<<8)&0xff00 | (lsb&0xff);
	}

	/**
	 * Reads 32 bits big-endian, shifting the running value left one byte per step: 0x12, 0x34,
	 * 0x56, 0x78 give 0x12345678. A first byte of 0x80 or more makes the result negative.
	 */
	public static final int dword_read(RandomAccessFile fileh) throws IOException {
		int dat;
		byte tmp;

		tmp = readByte(fileh); dat  = tmp&0xff;
		tmp = readByte(fileh); dat  = (dat<<8)&0xff00; 	dat |= tmp&0xff;
		tmp = readByte(fileh); dat  = (dat<<8)&0xffff00; 	dat |= tmp&0xff;
		tmp = readByte(fileh); dat  = (dat<<8)&0xffffff00; 	dat |= tmp&0xff;

		return dat;
	}

	/**
	 * Reads 32 bits little-endian, masking each byte after it is shifted into place: 0x78, 0x56,
	 * 0x34, 0x12 give 0x12345678.
	 */
	public static final int dword_read_le(RandomAccessFile fileh) throws IOException {
		int dat;
		byte tmp;

		tmp = readByte(fileh); dat  = tmp&0xff;
		tmp = readByte(fileh); dat |= (tmp<<8)&0xff00; 	
		tmp = readByte(fileh); dat |= (tmp<<16)&0xff0000; 	
		tmp = readByte(fileh); dat |= (tmp<<24)&0xff000000; 	

		return dat;
	}
	
	public static final boolean bool_read(RandomAccessFile fileh) throws IOException {
		byte tmp = readByte(fileh);

		// Only 0xFF reads as true; 0x00 and every other value read as false.
		switch(tmp&0xff) {
		case 0x00:
			return false;
		case 0xff:
			return true;
		default:
			break;
		}
		return false;
	}

	public static final boolean byte_write(RandomAccessFile fileh, int dat) {
		try {
			writeByte(fileh, (byte)(dat & 0xff));
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static final boolean word_write(RandomAccessFile fileh, int dat) {
		try {
			// Writes the high byte, then the low byte; bits above 16 are dropped, so 0x12345 is
			// written as 0x23, 0x45.
			writeByte(fileh, (byte)(dat>>8));
			writeByte(fileh, (byte)(dat & 0xff));
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static final boolean word_write_le(RandomAccessFile fileh, int dat) {
		try {
			writeByte(fileh, (byte)(dat & 0xff));
			writeByte(fileh, (byte)(dat>>8));
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static final boolean dword_write(RandomAccessFile fileh, int dat) {
		try {
			// Writes the most significant byte first: 0x12345678 is written as 0x12, 0x34, 0x56,
			// 0x78.
			writeByte(fileh, (byte)(dat>>24)); 
			writeByte(fileh, (byte)(dat>>16)); 
			writeByte(fileh, (byte)(dat>>8)); 
			writeByte(fileh, (byte)(dat & 0xff)); 
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static final boolean dword_write_le(RandomAccessFile fileh, int dat) {
		try {
			// Writes the least significant byte first, the inverse of dword_read_le.
			writeByte(fileh, (byte)(dat & 0xff));
			writeByte(fileh, (byte)(dat>>8));
			writeByte(fileh, (byte)(dat>>16)); 
			writeByte(fileh, (byte)(dat>>24)); 
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static final boolean bool_write(RandomAccessFile fileh, boolean dat) {
		try {
			if (dat == true) {
				// True is stored as 0xFF and false as 0x00, matching what bool_read treats as true
				// and false.
				writeByte(fileh, (byte)0xff);
			} else {
				writeByte(fileh, (byte)0x00);
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

}
