package emu.xm7.vm;

/**
 * Carries the byte that an I/O read returns.
 */
public class IntHolder {
	/**
	 * Meaningful only when the readb that was handed it returns true.
	 */
	public int value;
}
