/*
 * Holds the emulator's user settings in fields, reads and writes them through an IniFile with
 * load() and save(), and pushes them into the virtual machine and the host-side scheduler, sound,
 * keyboard, display and printer objects with apply(). Six modal dialogs built on BaseDialog edit
 * these fields: open() calls make() to lay out the widgets and reset() to copy the fields into
 * them. OK calls submit() to copy the widgets back, then save() and apply(), with the VM suspended
 * and sound stopped around that sequence. Cancel or closing the window leaves the fields
 * untouched, since only submit() writes them. load() must run before apply() or any dialog,
 * because KeyMap is created there.
 */
package emu.xm7.sys;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/*
 *  Sys_cfg.java configuration file
 */
public class Sys_cfg {
	/**
	 * Settings store for the file XM7.INI; the constructor creates and initialises it, load()
	 * reads it and save() writes it back.
	 */
	private IniFile xm7ini;
	/**
	 * The five directory fields default to the working directory when the INI lacks them; apply()
	 * does not use them.
	 */
	String DiskImageDir;
	String TapeImageDir;
	String StateFileDir;
	String BMPFileDir;
	String WAVFileDir;
	/**
	 * Machine type 1 to 3, matching the three radio buttons of the general dialog; apply() resets
	 * the VM when it differs from the running type.
	 */
	int Version;
	private boolean CycleSteal;
	/**
	 * The four speeds are kept as typed in the dialog; apply() multiplies each by 10 before
	 * handing it to the scheduler.
	 */
	private int MainSpeed;
	private int MMRSpeed;
	private int FastMMRSpeed;
	private int SubSpeed;
	private boolean TapeFullSpeed;
	private boolean TapeFullSpeedMode;
	private boolean FDDWait;
	private boolean FullSpeed;
	private boolean AutoSpeedAdjust;
	private int SampleRate;
	private int SoundBuffer;
	private int StereoOut;
	private int BeepFreq;
	private boolean TapeMon;
	private boolean FDDSound;
	private boolean UseArrowFor10Key;
	private boolean Arrow8Dir;
	private boolean RealTimeKeyScan;
	/**
	 * Key code per emulated key, indexed like the rows of the keyboard dialog; a code may carry
	 * location bits 0x10000, 0x20000 or 0x40000 above the 16-bit key code.
	 */
	private int[] KeyMap;
	private boolean FullScan;
	private boolean PrinterEnable;
	private boolean UseOsFont;
	private boolean OutputKanji;
	private boolean OPNEnable;
	private boolean WHGEnable;
	private boolean THGEnable;
	private boolean MouseEmulation;
	private int MousePort;
	private boolean DigitizeEnable;
	private boolean ExtRAMEnable;

	/**
	 * Host-side subsystems (scheduler, sound, keyboard, display, printer) that apply() configures.
	 */
	private Sys_main sysmain;
	/**
	 * The emulated machine whose fields apply() writes directly.
	 */
	private emu.xm7.vm.System vm;

	// Constructor

	Sys_cfg(Sys_main sysmain, emu.xm7.vm.System vm) {
		this.sysmain = sysmain;
		this.vm = vm;
		xm7ini = new IniFile("XM7.INI");

		xm7ini.init();
	}

	// Methods
	void load() {
		// The parent of the absolute "." is the working directory itself, e.g. "/home/x/." becomes
		// "/home/x", which serves as the default for every directory entry.
		String CurrentDirectory = new java.io.File(".").getAbsoluteFile().getParentFile().toString();

		xm7ini.load();
		DiskImageDir = xm7ini.getString("General", "DiskImageDir", CurrentDirectory);
		TapeImageDir = xm7ini.getString("General", "TapeImageDir", CurrentDirectory);
		StateFileDir = xm7ini.getString("General", "StateFileDir", CurrentDirectory);
		BMPFileDir = xm7ini.getString("General", "BMPFileDir", CurrentDirectory);
		WAVFileDir = xm7ini.getString("General", "WAVFileDir", CurrentDirectory);
		Version = xm7ini.getInt("General", "Version", 3); // 1-fm7, 2-av, 3-ext.
		CycleSteal = xm7ini.getBool("General", "CycleSteal", true);
		MainSpeed = xm7ini.getInt("General", "MainSpeed", 1799);
		MMRSpeed = xm7ini.getInt("General", "MMRSpeed", 1565);
		FastMMRSpeed = xm7ini.getInt("General", "FastMMRSpeed", 2016);
		SubSpeed = xm7ini.getInt("General", "SubSpeed", 1998);
		TapeFullSpeed = xm7ini.getBool("General", "TapeFullSpeed", true);
		TapeFullSpeedMode = xm7ini.getBool("General", "TapeFullSpeedMode", false);
		FDDWait = xm7ini.getBool("General", "FDDWait", false);
		FullSpeed = xm7ini.getBool("General", "FullSpeed", false);
		AutoSpeedAdjust = xm7ini.getBool("General", "AutoSpeedAdjust", false);
		SampleRate = xm7ini.getInt("Sound", "SampleRate", 44100);
		SoundBuffer = xm7ini.getInt("Sound", "SoundBuffer", 100);
		StereoOut = xm7ini.getInt("Sound", "StereoOut", 0);
		BeepFreq = xm7ini.getInt("Sound", "BeepFreq", 1200);
		TapeMon = xm7ini.getBool("Sound", "TapeMon", false);
		FDDSound = xm7ini.getBool("Sound", "FDDSound", false);
		UseArrowFor10Key = xm7ini.getBool("Keyboard", "UseArrowFor10Key", false);
		Arrow8Dir = xm7ini.getBool("Keyboard", "Arrow8Dir", true);
		RealTimeKeyScan = xm7ini.getBool("Keyboard", "RealTimeKeyScan", false);

		// The array is as long as KbdPageFM77AV, which holds two labels per key, while the
		// dialog's table covers only its first half.
		KeyMap = new int[Sys_kbd.KbdPageFM77AV.length];
		// Entries are stored as JavaKey01, JavaKey02 and onward: i=7 gives "JavaKey07", i=12 gives
		// "JavaKey12". Index 0 is skipped, so KeyMap[0] stays 0. A missing entry falls back to the
		// keyboard subsystem's current code.
		for (int i = 1; i < KeyMap.length; i++) {
			String IniKey = "JavaKey" + ((i < 10) ? "0" + i : Integer.toString(i));
			KeyMap[i] = xm7ini.getInt("Keyboard", IniKey, sysmain.sys_kbd.KeyMap[i]);
		}

		FullScan = xm7ini.getBool("Screen", "FullScan", false);
		PrinterEnable = xm7ini.getBool("Printer", "PrinterEnable", true);
		UseOsFont = xm7ini.getBool("Printer", "UseOsFont", false);
		OutputKanji = xm7ini.getBool("Printer", "OutputKanji", false);
		OPNEnable = xm7ini.getBool("Option", "OPNEnable", true);
		WHGEnable = xm7ini.getBool("Option", "WHGEnable", true);
		THGEnable = xm7ini.getBool("Option", "THGEnable", true);
		MouseEmulation = xm7ini.getBool("Option", "MouseEmulation", false);
		MousePort = xm7ini.getInt("Option", "MousePort", 1);
		DigitizeEnable = xm7ini.getBool("Option", "DigitizeEnable", true);
		ExtRAMEnable = xm7ini.getBool("Option", "ExtRAMEnable", false);
	}

	/**
	 * Writes every field back under the same section and key names that load() reads, so a save
	 * followed by a load returns the same values; the file is written only by the final
	 * xm7ini.save().
	 */
	void save() {
		xm7ini.setString("General", "DiskImageDir", DiskImageDir);
		xm7ini.setString("General", "TapeImageDir", TapeImageDir);
		xm7ini.setString("General", "StateFileDir", StateFileDir);
		xm7ini.setString("General", "BMPFileDir", BMPFileDir);
		xm7ini.setString("General", "WAVFileDir", WAVFileDir);
		xm7ini.setInt("General", "Version", Version);
		xm7ini.setBool("General", "CycleSteal", CycleSteal);
		xm7ini.setInt("General", "MainSpeed", MainSpeed);
		xm7ini.setInt("General", "MMRSpeed", MMRSpeed);
		xm7ini.setInt("General", "FastMMRSpeed", FastMMRSpeed);
		xm7ini.setInt("General", "SubSpeed", SubSpeed);
		xm7ini.setBool("General", "TapeFullSpeed", TapeFullSpeed);
		xm7ini.setBool("General", "TapeFullSpeedMode", TapeFullSpeedMode);
		xm7ini.setBool("General", "FDDWait", FDDWait);
		xm7ini.setBool("General", "FullSpeed", FullSpeed);
		xm7ini.setBool("General", "AutoSpeedAdjust", AutoSpeedAdjust);
		xm7ini.setInt("Sound", "SampleRate", SampleRate);
		xm7ini.setInt("Sound", "SoundBuffer", SoundBuffer);
		xm7ini.setInt("Sound", "StereoOut", StereoOut);
		xm7ini.setInt("Sound", "BeepFreq", BeepFreq);
		xm7ini.setBool("Sound", "TapeMon", TapeMon);
		xm7ini.setBool("Sound", "FDDSound", FDDSound);
		xm7ini.setBool("Keyboard", "UseArrowFor10Key", UseArrowFor10Key);
		xm7ini.setBool("Keyboard", "Arrow8Dir", Arrow8Dir);
		xm7ini.setBool("Keyboard", "RealTimeKeyScan", RealTimeKeyScan);

		for (int i = 1; i < KeyMap.length; i++) {
			String IniKey = "JavaKey" + ((i < 10) ? "0" + i : Integer.toString(i));
			xm7ini.setInt("Keyboard", IniKey, KeyMap[i]);
		}

		xm7ini.setBool("Screen", "FullScan", FullScan);
		xm7ini.setBool("Printer", "PrinterEnable", PrinterEnable);
		xm7ini.setBool("Printer", "UseOsFont", UseOsFont);
		xm7ini.setBool("Printer", "OutputKanji", OutputKanji);
		xm7ini.setBool("Option", "OPNEnable", OPNEnable);
		xm7ini.setBool("Option", "WHGEnable", WHGEnable);
		xm7ini.setBool("Option", "THGEnable", THGEnable);
		xm7ini.setBool("Option", "MouseEmulation", MouseEmulation);
		xm7ini.setInt("Option", "MousePort", MousePort);
		xm7ini.setBool("Option", "DigitizeEnable", DigitizeEnable);
		xm7ini.setBool("Option", "ExtRAMEnable", ExtRAMEnable);

		xm7ini.save();
	}

	/**
	 * Pushes the stored settings into the VM and host subsystems, then sets the window icon for
	 * the machine type and resets the VM if the type changed.
	 */
	void apply() {
		int ver;

		// vm setting
		ver = vm.fm7_ver;
		vm.fm7_ver = Version;
		vm.schedule.cycle_steal = CycleSteal;
		// E.g. the default main speed 1799 becomes 17990 in the scheduler.
		vm.schedule.main_speed = MainSpeed * 10;
		vm.schedule.mmr_speed = MMRSpeed * 10;
		vm.schedule.fmmr_speed = FastMMRSpeed * 10;
		vm.schedule.sub_speed = SubSpeed * 10;
		sysmain.sys_sch.bTapeFullSpeed = TapeFullSpeed;
		sysmain.sys_sch.bFullSpeed = FullSpeed;
		sysmain.sys_sch.bAutoSpeedAdjust = AutoSpeedAdjust;
		vm.fdc.fdc_waitmode = FDDWait;
		sysmain.sys_sch.bTapeModeType = TapeFullSpeedMode;
		sysmain.sys_snd.nSampleRate = SampleRate;
		sysmain.sys_snd.nSoundBuffer = SoundBuffer;
		sysmain.sys_snd.nBeepFreq = BeepFreq;
		sysmain.sys_snd.nStereoOut = StereoOut;
		sysmain.sys_snd.bTapeMon = TapeMon;
		// The tape monitor flag goes to both the sound subsystem and the tape/printer unit.
		vm.tapelp.tape_monitor = TapeMon;
		// One setting switches both the drive sounds and the tape relay sound.
		vm.fdc.fdc_sound = FDDSound;
		vm.tapelp.tape_sound = FDDSound;
		// Called after every sound field is set, so the sound subsystem sees the new rate, buffer,
		// beep and stereo values together.
		sysmain.sys_snd.ApplySnd();
		sysmain.sys_kbd.bKbdReal = RealTimeKeyScan;
		sysmain.sys_kbd.bTenCursor = UseArrowFor10Key;
		sysmain.sys_kbd.bArrow8Dir = Arrow8Dir;

		// The whole map is copied into the keyboard subsystem before setCvtKeyMap() runs, so that
		// call works on the new codes.
		System.arraycopy(KeyMap, 0, sysmain.sys_kbd.KeyMap, 0, KeyMap.length);
		sysmain.sys_kbd.setCvtKeyMap();

		sysmain.sys_dsp.setFullScan(FullScan);
		// Called after setFullScan() so the display picks up the new scan mode.
		sysmain.sys_dsp.display_notify();
		vm.tapelp.lp_use = PrinterEnable;
		sysmain.sys_lpr.use_os_font = UseOsFont;
		sysmain.sys_lpr.output_kanji = OutputKanji;
		vm.opn.opn_enable = OPNEnable;
		vm.whg.whg_enable = WHGEnable;
		vm.thg.thg_enable = THGEnable;
		vm.keyboard.digitize_enable = DigitizeEnable;
		vm.mmr.mmr_extram = ExtRAMEnable;
		vm.mouse.mos_capture = MouseEmulation;
		vm.mouse.mos_port = MousePort;

		// Any type other than 1 to 3 leaves the current icon.
		switch (vm.fm7_ver) {
		// FM-7
		case 1:
			sysmain.setWindowIcon("emu/xm7/sys/Tamori.gif");
			break;

		// FM77AV
		case 2:
			sysmain.setWindowIcon("emu/xm7/sys/APP_AV.gif");
			break;

		// FM77AV40EX
		case 3:
			sysmain.setWindowIcon("emu/xm7/sys/APP_EX.gif");
			break;

		default:
			break;
		}

		// a changed machine type needs a reset
		if (ver != Version) {
			vm.reset();
		}

		return;
	}

	// Dialog base

	private class RaisedButton extends JButton {
		private static final long serialVersionUID = 1L;

		/**
		 * Plain button with a raised bevel border, used for OK and Cancel.
		 */
		RaisedButton() {
			super();
			setBorder(new BevelBorder(BevelBorder.RAISED));
		}

		RaisedButton(String title) {
			super(title);
			setBorder(new BevelBorder(BevelBorder.RAISED));
		}
	}

	/**
	 * Common frame of every settings dialog: a GridBag body panel that subclasses fill through
	 * addComponent(), and a footer holding the OK and Cancel buttons. Subclasses supply make(),
	 * reset() and submit().
	 */
	private abstract class BaseDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		JPanel pnlBody = new JPanel();
		JPanel pnlFoot = new JPanel();
		final GridBagLayout layout = new GridBagLayout();
		final GridBagConstraints cons = new GridBagConstraints();
		final RaisedButton btnOk = new RaisedButton("\u3000 ＯＫ\u3000 ");
		final RaisedButton btnCancel = new RaisedButton("キャンセル");

		/**
		 * The dialog is modal, so setVisible(true) in open() blocks until it is disposed.
		 */
		BaseDialog(Frame frame, String Message) {
			super(frame, Message, true);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(pnlBody, BorderLayout.NORTH);
			getContentPane().add(pnlFoot, BorderLayout.SOUTH);

			pnlBody.setLayout(layout);
			pnlFoot.setLayout(new FlowLayout());
			pnlFoot.add(btnOk);
			pnlFoot.add(btnCancel);

			// OK copies the widgets into the fields, writes the INI, applies the settings and
			// closes. The VM is suspended and sound stopped first so apply() does not change
			// running state mid-step; both are resumed afterwards.
			btnOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sysmain.sys_sch.SuspendVM();
					sysmain.sys_snd.StopSnd();

					submit();
					save();
					apply();
					dispose();

					sysmain.sys_snd.PlaySnd();
					sysmain.sys_sch.ReleaseVM();
				}
			});

			// Cancel only closes, so the fields keep their values from before the dialog opened.
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});

			// Closing the window acts like Cancel.
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			});

		}

		/**
		 * Order matters: make() adds the widgets, reset() fills them from the fields, and pack()
		 * sizes the dialog to the filled content before it is centred and shown.
		 */
		void open() {
			make();
			reset();
			setResizable(false);
			pack();
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres on the screen, e.g. a 1920x1080 screen and a 400x300 dialog give the
			// location (760, 390).
			setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
			setVisible(true);
		}

		/**
		 * Places the item at grid cell (gx, gy) spanning gw columns and gh rows, anchored left
		 * with a 10-pixel left inset; the shared constraints object is overwritten on each call.
		 */
		void addComponent(Component item, int gx, int gy, int gw, int gh) {
			cons.anchor = GridBagConstraints.WEST;
			cons.insets = new Insets(0, 10, 0, 0);
			cons.gridx = gx;
			cons.gridy = gy;
			cons.gridwidth = gw;
			cons.gridheight = gh;
			layout.setConstraints(item, cons);
			pnlBody.add(item);
		}

		/**
		 * Creates the layout; open() calls it once, before reset().
		 */
		abstract void make();

		/**
		 * Copies the outer fields into the widgets.
		 */
		abstract void reset();

		/**
		 * Copies the widgets back into the outer fields; only OK calls it.
		 */
		abstract void submit();
	};

	// General Dialog

	void openGeneralDialog(Frame frame) {
		// A fresh dialog is built on each call, so its widgets always start from the current
		// fields.
		GeneralDialog dlg = new GeneralDialog(frame);
		dlg.open();
	}

	private class GeneralDialog extends BaseDialog implements ActionListener, ItemListener {
		private static final long serialVersionUID = 1L;
		JLabel lblModel;
		ButtonGroup grpModel;
		JRadioButton[] chkVersion = new JRadioButton[3];
		JLabel lblMode;
		ButtonGroup grpMode;
		JRadioButton[] chkCycleSteal = new JRadioButton[2];
		JLabel lblSpeed;
		JComboBox choSpeed;
		JTextField txtSpeed;
		JLabel lblCycle;
		JButton btnDefault;
		JCheckBox chkTapeFullSpeed;
		JCheckBox chkTapeFullSpeedMode;
		JCheckBox chkFDDWait;
		JCheckBox chkFullSpeed;
		JCheckBox chkAutoSpeedAdjust;
		/**
		 * Which of the four speeds the single text field currently shows: 0 main CPU, 1 MMR, 2
		 * fast MMR, 3 sub CPU, the same order as the combo entries.
		 */
		int curSpeed;
		/** The four speeds as edited here: OK stores them, Cancel drops them. */
		int MainSpeed, MMRSpeed, FastMMRSpeed, SubSpeed;

		GeneralDialog(Frame frame) {
			super(frame, "動作設定（全般）");

			lblModel = new JLabel("動作機種", JLabel.CENTER);
			grpModel = new ButtonGroup();
			chkVersion[0] = new JRadioButton("FM-7", false);
			chkVersion[1] = new JRadioButton("FM77AV", false);
			chkVersion[2] = new JRadioButton("FM77AV40EX", false);

			grpModel.add(chkVersion[0]);
			grpModel.add(chkVersion[1]);
			grpModel.add(chkVersion[2]);

			lblMode = new JLabel("動作モード", JLabel.CENTER);
			grpMode = new ButtonGroup();
			chkCycleSteal[0] = new JRadioButton("高速", false);
			chkCycleSteal[1] = new JRadioButton("低速", false);
			grpMode.add(chkCycleSteal[0]);
			grpMode.add(chkCycleSteal[1]);

			lblSpeed = new JLabel("動作速度", JLabel.CENTER);
			choSpeed = new JComboBox();
			txtSpeed = new JTextField();
			lblCycle = new JLabel("サイクル/ms", JLabel.CENTER);
			btnDefault = new JButton("Default");

			chkTapeFullSpeed = new JCheckBox("テープモータオン時はフルスピード動作", false);
			chkTapeFullSpeedMode = new JCheckBox("テープモータオン時の動作を速度調整省略にする", false);
			chkFDDWait = new JCheckBox("フロッピーアクセス時にウェイトを挿入する", false);
			chkFullSpeed = new JCheckBox("全力駆動", false);
			chkAutoSpeedAdjust = new JCheckBox("自動速度調整", false);

			curSpeed = 0;

			// Entry order must match the curSpeed numbering used by submit() and
			// itemStateChanged().
			choSpeed.addItem("メインＣＰＵ");
			choSpeed.addItem("ＭＭＲ使用時");
			choSpeed.addItem("ＭＭＲ高速モード時");
			choSpeed.addItem("サブＣＰＵ");

		}

		void make() {
			addComponent(lblModel, 0, 0, 1, 1);
			addComponent(chkVersion[0], 0, 1, 2, 1);
			addComponent(chkVersion[1], 0, 2, 2, 1);
			addComponent(chkVersion[2], 0, 3, 2, 1);
			addComponent(lblMode, 2, 0, 1, 1);
			addComponent(chkCycleSteal[0], 2, 1, 2, 1);
			addComponent(chkCycleSteal[1], 2, 2, 2, 1);
			addComponent(lblSpeed, 0, 4, 1, 1);
			addComponent(choSpeed, 0, 5, 1, 1);
			addComponent(txtSpeed, 1, 5, 1, 1);
			addComponent(lblCycle, 2, 5, 1, 1);
			addComponent(btnDefault, 3, 5, 1, 1);
			addComponent(chkTapeFullSpeed, 0, 6, 4, 1);
			addComponent(chkTapeFullSpeedMode, 0, 7, 4, 1);
			addComponent(chkFDDWait, 0, 8, 4, 1);
			addComponent(chkFullSpeed, 0, 9, 2, 1);
			addComponent(chkAutoSpeedAdjust, 2, 9, 2, 1);

			chkTapeFullSpeed.addItemListener(this);
			choSpeed.addItemListener(this);
			btnDefault.addActionListener(this);
		}

		/**
		 * Speeds are copied into the dialog's own fields so switching the combo can hold edits
		 * without touching the outer settings. If Version is outside 1 to 3, no model button is
		 * selected and submit() keeps the old Version.
		 */
		void reset() {
			MainSpeed = Sys_cfg.this.MainSpeed;
			MMRSpeed = Sys_cfg.this.MMRSpeed;
			FastMMRSpeed = Sys_cfg.this.FastMMRSpeed;
			SubSpeed = Sys_cfg.this.SubSpeed;
			for (int i = 0; i < chkVersion.length; i++) {
				if (Version == (i + 1))
					chkVersion[i].setSelected(Version == (i + 1));
			}

			chkCycleSteal[0].setSelected(CycleSteal);
			chkCycleSteal[1].setSelected(!CycleSteal);
			// The field starts on the main CPU speed, so curSpeed is set to 0 to match.
			txtSpeed.setText(Integer.toString(MainSpeed));
			curSpeed = 0;
			chkTapeFullSpeed.setSelected(TapeFullSpeed);
			chkTapeFullSpeedMode.setSelected(TapeFullSpeedMode);
			chkFDDWait.setSelected(FDDWait);
			chkFullSpeed.setSelected(FullSpeed);
			chkAutoSpeedAdjust.setSelected(AutoSpeedAdjust);

			// The mode checkbox only matters when tape full speed is on, so it is enabled only
			// then; itemStateChanged() keeps this in sync later.
			chkTapeFullSpeedMode.setEnabled(chkTapeFullSpeed.isSelected());
		}

		/**
		 * Copies the widgets into the outer fields. If no model button is selected, Version keeps
		 * its previous value.
		 */
		void submit() {
			for (int i = 0; i < chkVersion.length; i++) {
				if (chkVersion[i].isSelected())
					Version = i + 1;
			}

			CycleSteal = false;
			if (chkCycleSteal[0].isSelected())
				CycleSteal = true;

			// The text field's value is committed to the speed it shows, since itemStateChanged()
			// commits only when the combo changes and the last value shown would otherwise be
			// lost. Text that is not a number leaves that speed unchanged.
			try {
				int tmp = Integer.parseInt(txtSpeed.getText());
				switch (curSpeed) {
				case 0:
					MainSpeed = tmp;
					break;
				case 1:
					MMRSpeed = tmp;
					break;
				case 2:
					FastMMRSpeed = tmp;
					break;
				case 3:
					SubSpeed = tmp;
					break;
				default:
					break;
				}
			} catch (Exception ex) {
			}
			// All four speeds are copied out, including those edited earlier under other combo
			// entries.
			Sys_cfg.this.MainSpeed = MainSpeed;
			Sys_cfg.this.MMRSpeed = MMRSpeed;
			Sys_cfg.this.FastMMRSpeed = FastMMRSpeed;
			Sys_cfg.this.SubSpeed = SubSpeed;

			TapeFullSpeed = chkTapeFullSpeed.isSelected();
			TapeFullSpeedMode = chkTapeFullSpeedMode.isSelected();
			FDDWait = chkFDDWait.isSelected();
			FullSpeed = chkFullSpeed.isSelected();
			AutoSpeedAdjust = chkAutoSpeedAdjust.isSelected();
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == btnDefault) { // Default ボタンが押された
				// These defaults equal those in load(). The main CPU's is shown, and OK stores them.
				choSpeed.setSelectedIndex(0);
				// Changing the combo above may fire itemStateChanged(), which stores the field's
				// text into the previously shown slot; these assignments come after it and
				// overwrite every slot.
				MainSpeed = 1799;
				MMRSpeed = 1565;
				FastMMRSpeed = 2016;
				SubSpeed = 1998;
				txtSpeed.setText(Integer.toString(MainSpeed));
				curSpeed = 0;
				return;
			}
			return;
		}

		/**
		 * Lets one text field edit four speeds. On a combo change the field's text is stored into
		 * the slot named by curSpeed, then the newly selected speed is shown and curSpeed moves to
		 * it. E.g. with the main speed shown and "1800" typed, choosing the MMR entry sets
		 * MainSpeed to 1800 and shows MMRSpeed.
		 */
		public void itemStateChanged(ItemEvent e) {
			int tmp = 0;
			if (e.getSource() == choSpeed) { // 速度設定のコンボボックスが変更された
				JComboBox jcomb = (JComboBox) e.getItemSelectable();
				try {
					// A change fires both a deselect and a select event; on the second, curSpeed
					// already names the new slot, and its own value is stored back, so nothing
					// changes.
					tmp = Integer.parseInt(txtSpeed.getText());
					switch (curSpeed) {
					case 0:
						MainSpeed = tmp;
						break;
					case 1:
						MMRSpeed = tmp;
						break;
					case 2:
						FastMMRSpeed = tmp;
						break;
					case 3:
						SubSpeed = tmp;
						break;
					default:
						break;
					}
				} catch (Exception ex) {
				}
				switch (jcomb.getSelectedIndex()) {
				case 0:
					txtSpeed.setText(Integer.toString(MainSpeed));
					break;
				case 1:
					txtSpeed.setText(Integer.toString(MMRSpeed));
					break;
				case 2:
					txtSpeed.setText(Integer.toString(FastMMRSpeed));
					break;
				case 3:
					txtSpeed.setText(Integer.toString(SubSpeed));
					break;
				default:
					break;
				}
				// Updated last, so the commit above still went to the previously shown speed.
				curSpeed = jcomb.getSelectedIndex();
			} else if (e.getSource() == chkTapeFullSpeed) // テープモータオン時はフルスピード動作
				chkTapeFullSpeedMode.setEnabled(chkTapeFullSpeed.isSelected());
		}
	};

	// Sound Dialog

	void openSoundDialog(Frame frame) {
		SoundDialog dlg = new SoundDialog(frame);
		dlg.open();
	}

	private class SoundDialog extends BaseDialog {
		private static final long serialVersionUID = 1L;
		JLabel lblRate;
		ButtonGroup grpRate;
		JRadioButton[] chkSampleRate = new JRadioButton[4];
		JLabel lblBuffer;
		JLabel lblSize;
		JTextField txtSoundBuffer;
		JLabel lblMs;
		JLabel lblMode;
		JComboBox choMode;
		JLabel lblOther;
		JLabel lblBeep;
		JTextField txtBeepFreq;
		JLabel lblHz;
		JCheckBox chkTapeMon;
		JCheckBox chkFDDSound;

		SoundDialog(Frame frame) {
			super(frame, "動作設定（サウンド）");

			lblRate = new JLabel("サンプリングレート", JLabel.LEFT);
			grpRate = new ButtonGroup();
			// Index order 0 to 3 maps to the rates 48000, 44100, 22050 and 0 in reset() and
			// submit(); 0 means no synthesis.
			chkSampleRate[0] = new JRadioButton("48.000kHz", false);
			chkSampleRate[1] = new JRadioButton("44.100kHz", false);
			chkSampleRate[2] = new JRadioButton("22.050kHz", false);
			chkSampleRate[3] = new JRadioButton("合成しない", false);
			grpRate.add(chkSampleRate[0]);
			grpRate.add(chkSampleRate[1]);
			grpRate.add(chkSampleRate[2]);
			grpRate.add(chkSampleRate[3]);

			lblBuffer = new JLabel("サウンドバッファ", JLabel.LEFT);
			lblSize = new JLabel("バッファサイズ", JLabel.LEFT);
			txtSoundBuffer = new JTextField("100");
			lblMs = new JLabel("ms", JLabel.LEFT);
			lblMode = new JLabel("出力モード", JLabel.LEFT);
			choMode = new JComboBox();
			lblOther = new JLabel("その他のオプション", JLabel.LEFT);
			lblBeep = new JLabel("BEEP発信周波数", JLabel.LEFT);
			txtBeepFreq = new JTextField("1200");
			lblHz = new JLabel("Hz", JLabel.LEFT);
			chkTapeMon = new JCheckBox("テープ音モニタ", false);
			chkFDDSound = new JCheckBox("FDDシーク音/CMTリレー音", false);

			choMode.addItem("モノラル");
			choMode.addItem("ステレオ(WHG)");
			choMode.addItem("ステレオ(反転)");
			choMode.addItem("ステレオ(THG)");
		}

		void make() {
			addComponent(lblRate, 0, 0, 1, 1);
			addComponent(chkSampleRate[0], 0, 1, 1, 1);
			addComponent(chkSampleRate[1], 0, 2, 1, 1);
			addComponent(chkSampleRate[2], 0, 3, 1, 1);
			addComponent(chkSampleRate[3], 0, 4, 1, 1);
			addComponent(lblBuffer, 1, 0, 3, 1);
			addComponent(lblSize, 2, 1, 1, 1);
			addComponent(txtSoundBuffer, 3, 1, 1, 1);
			addComponent(lblMs, 4, 1, 1, 1);
			addComponent(lblMode, 2, 2, 1, 1);
			addComponent(choMode, 3, 2, 2, 1);
			addComponent(lblOther, 1, 3, 3, 1);
			addComponent(lblBeep, 2, 4, 1, 1);
			addComponent(txtBeepFreq, 3, 4, 1, 1);
			addComponent(lblHz, 4, 4, 1, 1);
			addComponent(chkTapeMon, 2, 5, 3, 1);
			addComponent(chkFDDSound, 2, 6, 3, 1);
		}

		void reset() {
			// All four are cleared first; a stored rate other than the four listed then leaves
			// none selected.
			chkSampleRate[0].setSelected(false);
			chkSampleRate[1].setSelected(false);
			chkSampleRate[2].setSelected(false);
			chkSampleRate[3].setSelected(false);

			if (SampleRate == 48000)
				chkSampleRate[0].setSelected(true);
			if (SampleRate == 44100)
				chkSampleRate[1].setSelected(true);
			if (SampleRate == 22050)
				chkSampleRate[2].setSelected(true);
			if (SampleRate == 0)
				chkSampleRate[3].setSelected(true);

			// StereoOut is used directly as the combo index, so it must lie between 0 and 3.
			choMode.setSelectedIndex(StereoOut);
			txtSoundBuffer.setText(Integer.toString(SoundBuffer));
			txtBeepFreq.setText(Integer.toString(BeepFreq));
			chkTapeMon.setSelected(TapeMon);
			chkFDDSound.setSelected(FDDSound);
		}

		/**
		 * If no rate button is selected, SampleRate keeps its previous value.
		 */
		void submit() {
			if (chkSampleRate[0].isSelected())
				SampleRate = 48000;
			if (chkSampleRate[1].isSelected())
				SampleRate = 44100;
			if (chkSampleRate[2].isSelected())
				SampleRate = 22050;
			if (chkSampleRate[3].isSelected())
				SampleRate = 0;

			StereoOut = choMode.getSelectedIndex();

			// Text that is not a number keeps the previous buffer size or beep frequency.
			try {
				SoundBuffer = Integer.parseInt(txtSoundBuffer.getText());
			} catch (Exception ex) {
			}
			try {
				BeepFreq = Integer.parseInt(txtBeepFreq.getText());
			} catch (Exception ex) {
			}
			TapeMon = chkTapeMon.isSelected();
			FDDSound = chkFDDSound.isSelected();
		}
	}

	// Keyboard Dialog

	void openKeyboardDialog(Frame frame) {
		KeyboardDialog dlg = new KeyboardDialog(frame);
		dlg.open();
	}

	private class KeyboardDialog extends BaseDialog implements ActionListener {
		private static final long serialVersionUID = 1L;
		/**
		 * Columns: row number, alphanumeric label, kana label, and the assigned key shown by name.
		 */
		String[] columnNames = { "No.", "英　数", "か　な", "キーコード" };
		int[] columnSize = { 20, 50, 50, 200 };
		/**
		 * Maps each KeyEvent VK_ value to its constant name, filled in the constructor for display
		 * by cnvKeyCode().
		 */
		Hashtable<Integer, String> vkCvtTbl = new Hashtable<Integer, String>();
		JTable keyTable;
		KeyMapTableModel model;
		JScrollPane keyTablePane;
		/**
		 * One row per emulated key, two labels per key in KbdPageFM77AV; column 3 holds the
		 * assigned code as decimal text and is the working copy that OK stores into KeyMap.
		 */
		String[][] rowData = new String[Sys_kbd.KbdPageFM77AV.length / 2][4];
		JButton btnDefault;
		JCheckBox chkUseArrowFor10Key;
		JCheckBox chkArrow8Dir;
		JCheckBox chkRealTimeKeyScan;

		KeyboardDialog(Frame frame) {
			super(frame, "動作設定（キーボード）");

			model = new KeyMapTableModel();
			keyTable = new JTable(model);

			for (int i = 0; i < columnSize.length; i++) {
				keyTable.getColumnModel().getColumn(i).setPreferredWidth(columnSize[i]);
			}

			// Every column reports String, so this editor serves the only editable column, the row
			// number.
			keyTable.setDefaultEditor(String.class, new KeymapEditor(this));
			keyTablePane = new JScrollPane();
			keyTablePane.getViewport().setView(keyTable);
			keyTablePane.setPreferredSize(new Dimension(450, 100));

			btnDefault = new JButton("デフォルトのキーマップを読み込む");
			btnDefault.addActionListener(this);

			chkUseArrowFor10Key = new JCheckBox("カーソルキーをテンキーに対応させる", false);
			chkArrow8Dir = new JCheckBox("カーソルキーの２つ同時押しを斜め方向に対応させる", false);
			chkRealTimeKeyScan = new JCheckBox("疑似リアルタイムキースキャン", false);

			// key code -> VK_ name table for display
			Field[] kevntflds = KeyEvent.class.getFields();
			// getInt(null) reads each static constant; a field that cannot be read this way is
			// skipped by the catch.
			for (int i = 0; i < kevntflds.length; i++) {
				try {
					if (kevntflds[i].getName().startsWith("VK_"))
						vkCvtTbl.put(new Integer(kevntflds[i].getInt(null)), kevntflds[i].getName());
				} catch (Exception ex) {
				}
			}
		}

		void make() {
			addComponent(new JLabel("キーボードマップ"), 0, 0, 2, 1);
			addComponent(keyTablePane, 0, 1, 2, 1);
			addComponent(btnDefault, 0, 2, 2, 1);
			addComponent(chkUseArrowFor10Key, 0, 3, 2, 1);
			addComponent(chkArrow8Dir, 0, 4, 2, 1);
			addComponent(chkRealTimeKeyScan, 0, 5, 2, 1);
		}

		/**
		 * Rebuilds rowData from KeyMap, so edits left by an earlier cancelled dialog do not carry
		 * over.
		 */
		void reset() {
			model.loadKeyMap();
			chkUseArrowFor10Key.setSelected(UseArrowFor10Key);
			chkArrow8Dir.setSelected(Arrow8Dir);
			chkRealTimeKeyScan.setSelected(RealTimeKeyScan);
		}

		/**
		 * Parses column 3 of every row, including row 0, back into KeyMap.
		 */
		void submit() {
			UseArrowFor10Key = chkUseArrowFor10Key.isSelected();
			Arrow8Dir = chkArrow8Dir.isSelected();
			RealTimeKeyScan = chkRealTimeKeyScan.isSelected();

			for (int i = 0; i < (Sys_kbd.KbdPageFM77AV.length / 2); i++) {
				KeyMap[i] = Integer.parseInt(rowData[i][3]);
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == btnDefault) { // Default ボタンが押された
				int[] defmap = null;

				// The default table is chosen by host OS; an unknown or unlisted OS uses the Java
				// table.
				switch (Sys_util.OsType) {
				case Sys_util.UNKNOWN_OS:
					defmap = Sys_kbd.kbd_table_java;
					break;
				case Sys_util.WINDOWS_OS:
					defmap = Sys_kbd.kbd_table_windows;
					break;
				case Sys_util.LINUX_OS:
					defmap = Sys_kbd.kbd_table_linux;
					break;
				case Sys_util.MAC_OS:
					defmap = Sys_kbd.kbd_table_mac;
					break;
				default:
					defmap = Sys_kbd.kbd_table_java;
					break;
				}

				// Default tables are flat (key code, row index) pairs: defmap[2i] is shown in row
				// defmap[2i+1], and OK stores it. Rows not named in the table keep their code.
				for (int i = 0; i < defmap.length / 2; i++) {
					rowData[defmap[i * 2 + 1]][3] = String.valueOf(defmap[i * 2]);
				}
				// rowData changed behind the model, so the table is repainted to show the new
				// codes.
				keyTable.repaint();
				return;
			}
		}

		/**
		 * Names a stored key code: the low 16 bits are looked up in vkCvtTbl and the location bits
		 * add a suffix. E.g. VK_SHIFT with 0x10000 gives "VK_SHIFT(LEFT)", and code 0 gives
		 * "VK_UNDEFINED" since that constant is 0.
		 */
		public String cnvKeyCode(int KeyCode) {
			String KeyStr = vkCvtTbl.get(new Integer(KeyCode & 0xffff));
			String KeyPos;
			switch (KeyCode & 0xf0000) {
			case 0x10000:
				KeyPos = "(LEFT)";
				break;
			case 0x20000:
				KeyPos = "(RIGHT)";
				break;
			case 0x40000:
				KeyPos = "(NUMPAD)";
				break;
			default:
				KeyPos = "";
				break;
			}

			return KeyStr + KeyPos;
		}

		class KeyMapTableModel extends AbstractTableModel {
			private static final long serialVersionUID = 1L;

			public KeyMapTableModel() {
				loadKeyMap();
			}

			/**
			 * Fills the fixed columns from KbdPageFM77AV and column 3 from KeyMap; the constructor
			 * and reset() both call it.
			 */
			public void loadKeyMap() {
				for (int i = 0; i < (Sys_kbd.KbdPageFM77AV.length / 2); i++) {
					rowData[i][0] = Integer.toString(i);
					rowData[i][1] = Sys_kbd.KbdPageFM77AV[(i * 2)];
					rowData[i][2] = Sys_kbd.KbdPageFM77AV[(i * 2) + 1];
					rowData[i][3] = Integer.toString(KeyMap[i]);
				}
			}

			public int getColumnCount() {
				return columnNames.length;
			}

			/**
			 * rowData[0] is not shown: the table has one row fewer and getValueAt() adds 1, so
			 * table row 0 displays rowData[1].
			 */
			public int getRowCount() {
				return rowData.length - 1;
			}

			public String getColumnName(int col) {
				return columnNames[col];
			}

			public Object getValueAt(int row, int col) {
				row++;
				if (col == 3)
					return cnvKeyCode(Integer.parseInt(rowData[row][col]));
				else
					return rowData[row][col];
			}

			public Class<String> getColumnClass(int c) {
				return String.class;
			}

			/**
			 * Only the row-number column can be edited; its editor is a button that opens the key
			 * capture dialog.
			 */
			public boolean isCellEditable(int rowIndex, int colIndex) {
				if (colIndex == 0)
					return true;
				else
					return false;
			}
		};

		class KeymapEditor extends AbstractCellEditor implements TableCellEditor, ActionListener, KeyListener {
			private static final long serialVersionUID = 1L;
			/**
			 * Action commands that tell the editor button, OK and Cancel apart in
			 * actionPerformed().
			 */
			final String EDIT = "edit";
			final String OK = "ok";
			final String CANCEL = "cancel";
			/**
			 * The row number text of the cell being edited, which is also the rowData index of
			 * that key.
			 */
			String currentKey;
			JButton button = new JButton();
			/**
			 * Code being assigned: the row's current code when editing starts, replaced by each
			 * captured key.
			 */
			int KeyCode;
			JDialog dialog;
			JLabel msgLabel;
			JLabel keyLabel;
			JButton ok;
			JButton cancel;
			/**
			 * Last pressed key, so a release counts only when it matches the key pressed before
			 * it.
			 */
			int pressedKeyCode;

			/**
			 * Builds the editor button and a modal capture dialog that is reused for every edit.
			 */
			public KeymapEditor(Dialog parent) {
				button.setActionCommand(EDIT);
				button.addActionListener(this);
				button.setBorderPainted(false);

				dialog = new JDialog(parent, true);
				msgLabel = new JLabel("", JLabel.CENTER);
				keyLabel = new JLabel("", JLabel.CENTER);
				dialog.getContentPane().setLayout(new BorderLayout());
				dialog.getContentPane().add(msgLabel, BorderLayout.NORTH);
				dialog.getContentPane().add(keyLabel, BorderLayout.CENTER);

				ok = new JButton("\u3000 ＯＫ \u3000");
				cancel = new JButton("キャンセル");
				JPanel sbar = new JPanel();
				dialog.getContentPane().add(sbar, BorderLayout.SOUTH);
				sbar.setLayout(new FlowLayout(FlowLayout.CENTER, 1, 1));
				sbar.add(ok);
				sbar.add(cancel);

				// OK and Cancel cannot take focus and traversal keys are disabled, so every key,
				// Tab included, reaches the dialog's key listener.
				ok.setFocusable(false);
				cancel.setFocusable(false);
				dialog.setFocusTraversalKeysEnabled(false);
				ok.setActionCommand(OK);
				ok.addActionListener(this);
				cancel.setActionCommand(CANCEL);
				cancel.addActionListener(this);
				dialog.addKeyListener(this);
			}

			/**
			 * The edit button shows the capture dialog and blocks until it is closed; then editing
			 * is stopped either way. OK writes the captured code into rowData, Cancel drops it.
			 */
			public void actionPerformed(ActionEvent e) {
				if (EDIT.equals(e.getActionCommand())) { // 編集ボタンが押された
					msgLabel.setText("割り当てるキーをキーボードより入力してください");
					keyLabel.setText("現在のキー " + cnvKeyCode(KeyCode));
					dialog.setSize(400, 100);
					Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
					dialog.setLocation((d.width - dialog.getWidth()) / 2, (d.height - dialog.getHeight()) / 2);
					dialog.setVisible(true);
					fireEditingStopped();
				} else if (OK.equals(e.getActionCommand())) { // キーを割り当てるボタンが押された
					// a key code may be bound to one row only
					for (int i = 0; i < rowData.length; i++) {
						if (Integer.parseInt(rowData[i][3]) == KeyCode)
							rowData[i][3] = String.valueOf(0);
					}
					// After any other row holding this code is cleared to 0, the edited row takes
					// it, so each code maps to at most one row.
					rowData[Integer.parseInt(currentKey)][3] = String.valueOf(KeyCode);
					dialog.dispose();
					keyTable.repaint();
				} else if (CANCEL.equals(e.getActionCommand())) { // キャンセルボタンが押された
					dialog.dispose();
				}

			}

			public void keyTyped(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				pressedKeyCode = e.getKeyCode();
			}

			/**
			 * Adds the key's location bits so left and right variants are stored apart, e.g. the
			 * right Ctrl key gives VK_CONTROL with 0x20000.
			 */
			public void keyReleased(KeyEvent e) {
				if (pressedKeyCode == e.getKeyCode()) {
					KeyCode = e.getKeyCode();
					switch (e.getKeyLocation()) {
					case KeyEvent.KEY_LOCATION_LEFT:
						KeyCode |= 0x10000;
						break;
					case KeyEvent.KEY_LOCATION_RIGHT:
						KeyCode |= 0x20000;
						break;
					case KeyEvent.KEY_LOCATION_NUMPAD:
						KeyCode |= 0x40000;
						break;
					default:
						// Ctrl, Shift and Alt reported with a standard location are stored as the
						// left-hand key.
						if ((KeyCode == KeyEvent.VK_CONTROL) || (KeyCode == KeyEvent.VK_SHIFT)
								|| (KeyCode == KeyEvent.VK_ALT))
							KeyCode |= 0x10000;
						break;
					}
					keyLabel.setText("現在のキー " + cnvKeyCode(KeyCode));
				}
			}

			/**
			 * Returns the row number unchanged; AbstractTableModel's default setValueAt() does
			 * nothing, so no cell changes here and the assignment reaches rowData only in the OK
			 * branch.
			 */
			public Object getCellEditorValue() {
				return currentKey;
			}

			/**
			 * The cell value is the row number text; it indexes rowData to load that row's current
			 * code for the capture dialog.
			 */
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
					int column) {
				currentKey = (String) value;
				KeyCode = Integer.parseInt(rowData[Integer.parseInt(currentKey)][3]);
				button.setText(currentKey);
				return button;
			}
		}

	};

	// Screen Dialog

	void openScreenDialog(Frame frame) {
		// A fresh dialog is built on each call and filled from FullScan by reset().
		ScreenDialog dlg = new ScreenDialog(frame);
		dlg.open();
	}

	private class ScreenDialog extends BaseDialog {
		private static final long serialVersionUID = 1L;
		JCheckBox chkFullScan = new JCheckBox("24KHz表示エミュレート（FM77AV40SX）", false);

		ScreenDialog(Frame frame) {
			super(frame, "動作設定（画面）");
		}

		void make() {
			addComponent(chkFullScan, 0, 0, 2, 1);
		}

		void reset() {
			// The single checkbox maps directly onto FullScan in both directions.
			chkFullScan.setSelected(FullScan);
		}

		void submit() {
			FullScan = chkFullScan.isSelected();
		}

	}

	// Printer Dialog

	void openPrinterDialog(Frame frame) {
		PrinterDialog dlg = new PrinterDialog(frame);
		dlg.open();
	}

	private class PrinterDialog extends BaseDialog {
		private static final long serialVersionUID = 1L;
		/**
		 * The initial checked state is overwritten by reset() from PrinterEnable before the dialog
		 * is shown.
		 */
		JCheckBox chkPrinterEnable = new JCheckBox("プリンタ有効", true);
		JCheckBox chkUseOsFont = new JCheckBox("OSのフォントを利用する", false);
		JCheckBox chkOutputKanji = new JCheckBox("漢字を出力する", false);

		PrinterDialog(Frame frame) {
			super(frame, "動作設定（プリンタ）");
		}

		void make() {
			addComponent(chkPrinterEnable, 0, 0, 2, 1);
			addComponent(chkUseOsFont, 0, 1, 2, 1);
			addComponent(chkOutputKanji, 2, 1, 2, 1);
		}

		void reset() {
			chkPrinterEnable.setSelected(PrinterEnable);
			chkUseOsFont.setSelected(UseOsFont);
			chkOutputKanji.setSelected(OutputKanji);
		}

		void submit() {
			// The three checkboxes map one-to-one onto the printer settings.
			PrinterEnable = chkPrinterEnable.isSelected();
			UseOsFont = chkUseOsFont.isSelected();
			OutputKanji = chkOutputKanji.isSelected();
		}
	}

	// Option Dialog

	void openOptionDialog(Frame frame) {
		OptionDialog dlg = new OptionDialog(frame);
		dlg.open();
	}

	private class OptionDialog extends BaseDialog {
		private static final long serialVersionUID = 1L;
		JLabel lblOpn;
		JCheckBox chkOPNEnable;
		JCheckBox chkWHGEnable;
		JCheckBox chkTHGEnable;
		JLabel lblMouse;
		JCheckBox chkMouseEmulation;
		ButtonGroup grpMouse;
		JRadioButton[] chkMousePort = new JRadioButton[2];
		JLabel lblVideoDigitize;
		JCheckBox chkDigitizeEnable;
		JLabel lblExtendRam;
		JCheckBox chkExtRAMEnable;

		OptionDialog(Frame frame) {
			super(frame, "動作設定（オプション）");

			lblOpn = new JLabel("FM音源", JLabel.LEFT);
			chkOPNEnable = new JCheckBox("標準FM音源有効", false);
			chkWHGEnable = new JCheckBox("WHG音源有効", false);
			chkTHGEnable = new JCheckBox("THG音源有効", false);
			lblMouse = new JLabel("インテリジェントマウス", JLabel.LEFT);
			chkMouseEmulation = new JCheckBox("マウスを使用する", false);
			grpMouse = new ButtonGroup();
			chkMousePort[0] = new JRadioButton("ポート1にマウスを接続", false);
			chkMousePort[1] = new JRadioButton("ポート2にマウスを接続", false);
			grpMouse.add(chkMousePort[0]);
			grpMouse.add(chkMousePort[1]);
			lblVideoDigitize = new JLabel("ビデオデジタイズカード", JLabel.LEFT);
			chkDigitizeEnable = new JCheckBox("有効", false);
			lblExtendRam = new JLabel("拡張RAMカード(768KB)", JLabel.LEFT);
			chkExtRAMEnable = new JCheckBox("有効", false);
		}

		void make() {
			addComponent(lblOpn, 0, 0, 1, 1);
			addComponent(chkOPNEnable, 0, 1, 1, 1);
			addComponent(chkWHGEnable, 0, 2, 1, 1);
			addComponent(chkTHGEnable, 0, 3, 1, 1);
			// Mouse widgets sit in grid column 3, to the right of the sound chip checkboxes.
			addComponent(lblMouse, 3, 0, 2, 1);
			addComponent(chkMouseEmulation, 3, 1, 2, 1);
			addComponent(chkMousePort[0], 3, 2, 2, 1);
			addComponent(chkMousePort[1], 3, 3, 2, 1);
			addComponent(lblVideoDigitize, 0, 4, 3, 1);
			addComponent(chkDigitizeEnable, 0, 5, 3, 1);
			addComponent(lblExtendRam, 0, 6, 3, 1);
			addComponent(chkExtRAMEnable, 0, 7, 3, 1);
		}

		void reset() {
			chkOPNEnable.setSelected(OPNEnable);
			chkWHGEnable.setSelected(WHGEnable);
			chkTHGEnable.setSelected(THGEnable);
			chkMouseEmulation.setSelected(MouseEmulation);
			chkMousePort[0].setSelected(false);
			chkMousePort[1].setSelected(false);
			// Expects MousePort to be 1 or 2: port n selects button n-1 of the two-element array.
			chkMousePort[MousePort - 1].setSelected(true);
			chkDigitizeEnable.setSelected(DigitizeEnable);
			chkExtRAMEnable.setSelected(ExtRAMEnable);
		}

		void submit() {
			OPNEnable = chkOPNEnable.isSelected();
			WHGEnable = chkWHGEnable.isSelected();
			THGEnable = chkTHGEnable.isSelected();
			MouseEmulation = chkMouseEmulation.isSelected();
			// If neither port button is selected, MousePort keeps its previous value.
			if (chkMousePort[0].isSelected())
				MousePort = 1;
			if (chkMousePort[1].isSelected())
				MousePort = 2;
			DigitizeEnable = chkDigitizeEnable.isSelected();
			ExtRAMEnable = chkExtRAMEnable.isSelected();
		}

	}

};
