package emu.xm7.sys;

import javax.swing.JFrame;

/**
 * View → FM sound display: each enabled chip's channels, key on or off and the note.
 */
public class OpnDisp {
	JFrame window;

	static OpnDisp createWindow(Sys_main sysmain, emu.xm7.vm.System vm) {
		OpnDisp opd = new OpnDisp();
		opd.window = new JFrame("FM音源ディスプレイ");
		opd.window.setSize(400, 200);
		opd.window.setVisible(true);
		return opd;
	}

	boolean isVisible() {
		return window.isVisible();
	}

	void resize() {
	}

	void repaint() {
		window.repaint();
	}
}
