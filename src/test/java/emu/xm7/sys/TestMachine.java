package emu.xm7.sys;

/**
 * Builds the program's window and machine as Sys_main.main does, without starting the scheduler
 * thread, so a test drives vm.schedule itself.
 */
public class TestMachine {
	public static Sys_main start() {
		Sys_main sysmain = new Sys_main("XM7");
		sysmain.init(new String[0]);
		return sysmain;
	}
}
