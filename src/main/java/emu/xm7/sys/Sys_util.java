/*
 * Holds platform data worked out once when the class loads: an OS kind taken from os.name, a ROM
 * directory taken from the "rom" system property or else the current directory, and an AWT Robot
 * for cursor control, which is null where none can be created. alertDialog shows a centered modal
 * message, and both ways of closing it end the program.
 */
package emu.xm7.sys;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class Sys_util {
	/**************************************************************
	 * OSの種類
	 **************************************************************/
	final static String OSName = System.getProperty("os.name").toLowerCase();
	final static int UNKNOWN_OS = 0;
	final static int WINDOWS_OS = 1;
	final static int LINUX_OS   = 2;
	final static int MAC_OS     = 3;
	final static String SEP = System.getProperty("file.separator");
	final static String DIR = System.getProperty("rom");
	/**
	 * Without a "rom" property this becomes "." plus the separator, for example "./"; a property
	 * that is given is used exactly as it is, with no separator added.
	 */
	final static String ROM = ((DIR != null) ? DIR : "."+SEP);
	static int OsType = UNKNOWN_OS;
	// カーソル制御用(生成できない環境ではnull)
	final static Robot CursorCtrl;
	static {
		// The name is lower-cased first, so "Mac OS X" matches; any name that matches no prefix
		// stays UNKNOWN_OS.
		if (OSName.startsWith("mac")) {
			OsType = MAC_OS;
		} else if (OSName.startsWith("windows")) {
			OsType = WINDOWS_OS;
		} else if (OSName.startsWith("linux")) {
			OsType = LINUX_OS;
		} else {
			OsType = UNKNOWN_OS;
		}
		Robot rb = null;
		// Creating a Robot can throw, for example in a headless environment; the exception is
		// swallowed so that class loading still succeeds.
		try {
			rb = new Robot();
		} catch (Exception e) {}
		CursorCtrl = rb;
	}
	/**************************************************************
	 * アラート表示
	 **************************************************************/
	public static void alertDialog(Frame frame,String title,String message) {
		// ダイアログ
		final JDialog alert = new JDialog(frame, title, true);
		// メッセージ
		JLabel mes = new JLabel(message);
		// 「閉じる」ボタン
		Button close = new Button("閉じる");

		alert.getContentPane().setLayout(new BorderLayout());
		alert.getContentPane().add(mes, BorderLayout.NORTH);
		alert.getContentPane().add(close,BorderLayout.CENTER);

		close.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});

		// ×を処理する
		alert.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}});
		alert.pack();
		// ダイアログの表示位置
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// pack runs first so that the size is known when centering on the screen.
		alert.setLocation((d.width - alert.getWidth()) / 2,
				(d.height - alert.getHeight()) / 2);
		alert.setVisible(true);

	}
}
