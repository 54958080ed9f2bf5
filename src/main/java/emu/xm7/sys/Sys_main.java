/*
 * Builds the emulator's main window, creates the virtual machine and the host-side modules that
 * wrap it, and runs it. main constructs the frame and calls init, then pack, setVisible and start,
 * in that order. init creates the VM before the modules, because every module constructor takes
 * it, and builds the CRT view in the centre with a two-part status bar below. start runs the
 * scheduler on its own thread. Closing the window stops the scheduler, saves the configuration,
 * cleans up the VM and exits the process.
 */
package emu.xm7.sys;

import emu.xm7.vm.Base;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Sys_main extends JFrame {
	private static final long serialVersionUID = 1L;
	
	
/*-[ プロパティ ]-----------------------------------------------------------*/
	
	public emu.xm7.vm.System vm;		// 仮想マシン
	
	public CrtView crtview;				// ウインドウ
	private JPanel statusbar;			// ステータスバー(2分割JPanel)
	private JLabel statusmsg;			// ステータスバー左側
	public KeyInd keyind;				// インジケータ
	public TapeInd tapeind;
	public FlpInd[] flpind = new FlpInd[2];
	public Sys_cmd sys_cmd;				// メニュー操作など
	public Sys_dsp sys_dsp;				// 画像
	public Sys_kbd sys_kbd;				// キーボード
	public Sys_snd sys_snd;				// サウンド
	public Sys_lpr sys_lpr;				// プリンタ
	public Sys_sch sys_sch;				// Sys系スケジューラ
	public Sys_cfg sys_cfg;				// 環境設定
	
	public OpnDisp opd = null;
	
	
/*-[ 初期化 ]--------------------------------------------------------------*/

	public Sys_main(String Title) {
		
		super(Title);
		
		// インスタンス登録
		Base.sysmain = this;
		
		// イベント登録
		this.addWindowListener(new WindowAdapter(){
			// Keyboard handling reads this flag to know whether the window has focus.
			public void windowActivated(WindowEvent e) {
				sys_kbd.bActivate = true;
			}
			public void windowDeactivated(WindowEvent e) {
				sys_kbd.bActivate = false;
			}
			// The close request is set before CleanSch so the scheduler can stop its thread; the
			// assertion checks that CleanSch cleared the request. Config is saved and the VM
			// cleaned up only after that.
			public void windowClosing(WindowEvent e) { // ウインドウが閉じられる時
				
				// スケジューラを安全に停止
				sys_sch.bCloseReq = true;
				sys_sch.CleanSch();
				assert(!sys_sch.bCloseReq);
				// コンフィグ保存
				sys_cfg.save();
				// 終了
				vm.cleanup();
				System.exit(0);
			}
		});
		addComponentListener(new ResizeAdapter());		// リサイズ
	}
	
	void init(String[] args) {
		// The VM has to exist first, because every module below is handed it, and the CRT view
		// later needs sys_dsp.
		vm = new emu.xm7.vm.System();
		sys_dsp = new Sys_dsp(this, vm);
		sys_kbd = new Sys_kbd(this, vm);
		sys_snd = new Sys_snd(this, vm);
		sys_lpr = new Sys_lpr(this, vm);
		sys_sch = new Sys_sch(this, vm);
		sys_cfg = new Sys_cfg(this, vm);
		sys_cmd = new Sys_cmd(this, vm);
		
		// VM初期化
		if (!vm.init()) Sys_util.alertDialog(this, "XM7初期化エラー", "XM7を正しく初期化できませんでした");
		
		// モジュール初期化
		sys_snd.InitSnd();
		sys_sch.InitSch();
		sys_kbd.InitKbd();
		// 環境設定適用
		sys_cfg.load(); sys_cfg.apply();
		
		// ウインドウ
		Container pane = this.getContentPane();
		pane.setLayout(new BorderLayout(0,0));
		
		// CRT表示部
		crtview = new CrtView(this, sys_dsp);
		crtview.setFocusable(false);
		pane.add(crtview, BorderLayout.CENTER);
		
		// ステータスバー(2分割)
		statusbar = new JPanel();
		statusbar.setBackground(Color.lightGray);
		pane.add(statusbar, BorderLayout.SOUTH);
		statusbar.setLayout(new BorderLayout(0,0));
		JPanel sbar_l = new JPanel();
		statusbar.add(sbar_l, BorderLayout.WEST);
		sbar_l.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
		JPanel sbar_r = new JPanel();
		statusbar.add(sbar_r, BorderLayout.CENTER);
		sbar_r.setLayout(new FlowLayout(FlowLayout.RIGHT,1,1));
		
		// ステータス左
		statusmsg = new JLabel("V1.1L01");
		sbar_l.add(statusmsg);
		
		// ステータス右
		flpind[1] = new FlpInd(this, 1);
		sbar_r.add(flpind[1]);
		flpind[0] = new FlpInd(this, 0);
		sbar_r.add(flpind[0]);
		tapeind = new TapeInd(this);
		sbar_r.add(tapeind);
		keyind = new KeyInd(this);
		sbar_r.add(keyind.capsred);
		sbar_r.add(keyind.kanared);
		sbar_r.add(keyind.insred);
		if (Sys_util.OsType==Sys_util.MAC_OS)sbar_r.add(new JLabel("　　"));
		
		// キーイベント登録とか
		this.setFocusTraversalKeysEnabled(false);
		this.addKeyListener(sys_kbd);
		crtview.addMouseListener(sys_kbd);
		crtview.addMouseMotionListener(sys_kbd);
		this.requestFocus();
		vm.reset();
		// A first argument is opened like a dropped file, after the reset so that a state file
		// stays as it was saved.
		if (args.length>0) setFlpDragFile(args[0]);
		
		// ドライブ設定
		sys_cmd.resetDriveMenu(0);
		sys_cmd.resetDriveMenu(1);
	}
	
	void start() {
		// The stop request is cleared and the run flag set before the thread starts, so the
		// scheduler sees a running state from its first pass; the thread is kept in VMthread.
		vm.schedule.stopreq_flag = false;
		vm.schedule.run_flag = true;
		Thread thread = new Thread(sys_sch);
		sys_sch.VMthread = thread;
		thread.start();
	}
	
	
/*-[ 外部処理 ]------------------------------------------------------------*/
	
	void setStatusMsg(String msg) {		// ステータスバーに文字列表示
		statusmsg.setText(msg);
		this.validate();
	}
	
	/**
	 * Chooses the action by file extension, ignoring case. A state file is loaded without a reset,
	 * while disk images reset the VM. Other extensions change nothing but still refresh both drive
	 * menus.
	 */
	void setFlpDragFile(String path) {
		String lowerPath = path.toLowerCase();
		if (lowerPath.endsWith(".xm7")) {
			vm.load(path);
			sys_cmd.resetStateMenu();
		} else if (lowerPath.endsWith(".t77")) {
			vm.tapelp.tape_setfile(path);
			sys_cmd.resetTapeMenu();
		} else if (lowerPath.endsWith(".d77")) {
			vm.fdc.fdc_setdisk(0, path);
			vm.fdc.fdc_setdisk(1, null);
			// If drive 0 is ready and its file holds two or more media, drive 1 gets the same file
			// with media 1 selected; otherwise drive 1 stays empty.
			if (vm.fdc.fdc_ready[0]!=0 && vm.fdc.fdc_medias[0]>=2) {
				vm.fdc.fdc_setdisk(1, path);
				vm.fdc.fdc_setmedia(1, 1);
			}
			vm.reset();
		} else if (lowerPath.endsWith(".2d") || lowerPath.endsWith(".vfd")) {
			vm.fdc.fdc_setdisk(0, path);
			vm.reset();
		}
		sys_cmd.resetDriveMenu(0);
		sys_cmd.resetDriveMenu(1);
	}
	
	void setWindowIcon(String iconname) {
		// A missing resource leaves the default frame icon.
		URL url = ClassLoader.getSystemClassLoader().getResource(iconname);
		if (url!=null) {
			Image image = Toolkit.getDefaultToolkit().getImage(url);
			if (image!=null) this.setIconImage(image);
		}
	}
	
	
/*-[ メイン ]--------------------------------------------------------------*/
	
	public static void main(String[] args) {
		// フォントサイズ指定
		System.setProperty("swing.plaf.metal.controlFont", "Dialog-12");   // Swing(部品)
		
		Sys_main sys_main = new Sys_main("XM7");
		sys_main.init(args);
		sys_main.pack();
		sys_main.setVisible(true);
		sys_main.start();
	}
	
	private class ResizeAdapter extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			// The view's preferred size is the frame's inner area minus the status bar and menu
			// bar heights.
			crtview.setPreferredSize(new Dimension(
					getWidth() - getInsets().left - getInsets().right,
					getHeight() - getInsets().top - getInsets().bottom - statusbar.getHeight() - sys_cmd.mb.getHeight()));
		}
	}
}
