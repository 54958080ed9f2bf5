package emu.xm7.vm;

import emu.xm7.sys.Sys_main;

/**
 * Common base of the machine's parts. The static references let every device reach the window
 * (sysmain, set by Sys_main) and the other parts of the one machine that System builds.
 */
public abstract class Base {
	public static Sys_main sysmain;
	/**
	 * These are static and shared by every part, so only one machine can be live at a time.
	 */
	static System vm;
	static Schedule schedule;
	static Mainetc mainetc;
	static Cpu maincpu;
	static Cpu subcpu;
	static Mainmem mainmem;
	static Submem submem;
	static Tapelp tapelp;
	static Display display;
	static Ttlpalet ttlpalet;
	static Apalet apalet;
	static Multipag multipag;
	static Keyboard keyboard;
	static Rtc rtc;
	static Fdc fdc;
	static Opn opn;
	static Whg whg;
	static Thg thg;
	static Mouse mouse;
	static Mmr mmr;
}
