package emu.xm7.vm;

/**
 * A CPU's view of its 64 KB address space.
 */
public interface Memory {
	/**
	 * Returns 0-255; Mainmem masks addr to 16 bits first.
	 */
	int readb(int addr);
	void writeb(int addr, int dat);
}
