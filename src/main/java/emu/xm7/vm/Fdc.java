package emu.xm7.vm;

/**
 * The floppy disk controller (MB8877) and its drives.
 */
public class Fdc extends Base {
	static final int FDC_DRIVES = 4;
	static final int FDC_MEDIAS = 16;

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

	boolean init() {
		return true;
	}

	void reset() {
	}

	void cleanup() {
	}

	public boolean fdc_setdisk(int drive, String fname) {
		return false;
	}

	public boolean fdc_setmedia(int drive, int media) {
		return false;
	}

	public boolean fdc_setwritep(int drive, boolean writep) {
		return false;
	}

	boolean readb(int addr, IntHolder dat) {
		return false;
	}

	boolean writeb(int addr, int dat) {
		return false;
	}
}
