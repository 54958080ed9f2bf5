package emu.xm7.sys;

import emu.xm7.vm.Opn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * View → FM sound display: a line per enabled chip, its channels FM1-3 and SSG1-3 each with
 * the note of its frequency, lit while keyed on (SSG: tone or noise with a volume).
 */
public class OpnDisp {
	private static final String[] CHIP = { "OPN", "WHG", "THG" };
	private static final String[] NOTE = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	JFrame window;
	private emu.xm7.vm.System vm;
	private JPanel panel;
	private int lines = -1;

	static OpnDisp createWindow(Sys_main sysmain, emu.xm7.vm.System vm) {
		OpnDisp opd = new OpnDisp();
		opd.vm = vm;
		opd.window = new JFrame("FM音源ディスプレイ");
		opd.panel = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				opd.paint(g);
			}
		};
		opd.window.add(opd.panel);
		opd.resize();
		opd.window.setVisible(true);
		return opd;
	}

	boolean isVisible() {
		return window.isVisible();
	}

	/** Fits the window to the number of enabled chips. */
	void resize() {
		Opn[] chips = { vm.opn, vm.whg, vm.thg };
		int n = 0;
		for (Opn c : chips) if (c.enabled()) n++;
		// lines starts at -1, so the first call always sizes the window; later calls repack only
		// when the count of enabled chips changes.
		if (n == lines) return;
		lines = n;
		// This is 24 px per chip row plus a 4 px margin above and below, matching paint's start at
		// y = 4 and its 24 px step.
		panel.setPreferredSize(new Dimension(480, 8 + 24 * n));
		// pack runs later, on the event dispatch thread.
		SwingUtilities.invokeLater(window::pack);
	}

	void repaint() {
		panel.repaint();
	}

	private void paint(Graphics g) {
		Opn[] chips = { vm.opn, vm.whg, vm.thg };
		int y = 4;
		for (int i = 0; i < 3; i++) {
			if (!chips[i].enabled()) continue;
			g.setColor(Color.BLACK);
			g.drawString(CHIP[i], 6, y + 15);
			for (int ch = 0; ch < 6; ch++) {
				// Boxes are 68 px wide at a 72 px pitch; the sixth ends at 44 + 5 * 72 + 68 = 472,
				// inside the 480 px width.
				int x = 44 + ch * 72;
				g.setColor(chips[i].ch_keyon(ch) ? Color.GREEN : Color.LIGHT_GRAY);
				g.fillRect(x, y, 68, 20);
				g.setColor(Color.BLACK);
				g.drawString((ch < 3 ? "FM" : "SSG") + (ch % 3 + 1) + " " + note(chips[i].ch_freq(ch)), x + 4, y + 15);
			}
			y += 24;
		}
	}

	/** The nearest note name and octave (A4 = 440 Hz). */
	static String note(double f) {
		// Below 16 Hz no note is shown; this also keeps n from going negative and indexing NOTE
		// below 0. 16 Hz itself gives n = 0, "C0".
		if (f < 16) return "--";
		// n counts semitones from C0. 440 Hz gives 0 + 57 = 57, NOTE[57 % 12] = "A" and 57 / 12 =
		// 4, so "A4".
		int n = (int) Math.round(12 * Math.log(f / 440) / Math.log(2)) + 57;
		return NOTE[n % 12] + n / 12;
	}
}
