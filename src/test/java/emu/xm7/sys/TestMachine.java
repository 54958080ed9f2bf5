package emu.xm7.sys;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the program's window and machine as Sys_main.main does, without starting the scheduler
 * thread, so a test drives vm.schedule itself.
 */
public class TestMachine {
	/**
	 * Earlier machines are kept reachable: a collected Tapelp's finalizer would close the printer
	 * file of the machine that Base.sysmain now points to.
	 */
	private static final List<Sys_main> machines = new ArrayList<>();

	public static Sys_main start() {
		Sys_main sysmain = new Sys_main("XM7");
		sysmain.init(new String[0]);
		// Never removed, so every machine stays reachable for the whole run.
		machines.add(sysmain);
		return sysmain;
	}
}
