package emu.xm7.vm;

/**
 * The Tool menu's image tools: screen captures, new disk and tape images, and conversions.
 */
public class Tools {
	public static boolean capture_to_bmp(String fname, boolean fullscan) {
		return false;
	}

	public static boolean capture_to_bmp2(String fname) {
		return false;
	}

	public static boolean make_new_d77(String fname, String title, boolean is2dd) {
		return false;
	}

	public static boolean make_new_userdisk(String fname, String title, boolean is2dd) {
		return false;
	}

	public static boolean make_new_t77(String fname) {
		return false;
	}

	public static boolean conv_vfd_to_d77(String src, String dst, String title) {
		return false;
	}

	public static boolean conv_2d_to_d77(String src, String dst, String title) {
		return false;
	}

	public static boolean conv_vtp_to_t77(String src, String dst) {
		return false;
	}
}
