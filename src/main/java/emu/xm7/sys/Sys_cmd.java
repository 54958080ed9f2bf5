/*
 * Builds the emulator window's Swing menu bar and turns menu clicks into operations on the virtual
 * machine, its floppy controller, its tape and printer unit, the scheduler, sound and the
 * configuration. The constructor creates every menu and registers this object as action, item and
 * menu listener. actionPerformed and itemStateChanged then route each event by comparing its
 * source with the stored menu items. Handlers that change machine state call resetDriveMenu,
 * resetTapeMenu or resetDebugMenu to rebuild that menu from the machine's fields, detaching this
 * listener while they set check marks so those updates do not return as new events. Paths come
 * from FileDialogEx, which records the last directory in the configuration, and the modal dialogs
 * collect a disk title and format before images are created or converted.
 */
package emu.xm7.sys;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;

import emu.xm7.vm.Fdc;

/**
 * One instance serves as action, item and menu listener for every item it creates, so handlers
 * tell the items apart by object identity, not by command strings.
 */
public class Sys_cmd implements ActionListener, ItemListener, MenuListener
{
    /**
     * initMenu has to run first because it creates the JMenu objects that each later init method
     * fills; without it those calls would meet null menus. statefile starts null, meaning no state
     * file has been chosen yet, so the first Save shows a chooser.
     */
    Sys_cmd(Sys_main sysmain, emu.xm7.vm.System vm)
    {
        this.sysmain = sysmain;
        this.vm  = vm;
        statefile = null;
        initMenu();
        initFileMenu();
        initDriveMenu(1);
        initDriveMenu(0);
        initTapeMenu();
        initViewMenu();
        initDebugMenu();
        initToolMenu();
        initVersionMenu();
    }

    /**
     * Menus go onto the bar left to right in the order added, so the drive 1 menu sits before the
     * drive 0 menu; the finished bar is then installed on the main window.
     */
    void initMenu()
    {
        mb = new JMenuBar();
        mb.add(mFile = new JMenu("ファイル"));
        mb.add(mDrive[1] = new JMenu("ドライブ1"));
        mb.add(mDrive[0] = new JMenu("ドライブ0"));
        mb.add(mTape = new JMenu("テープ"));
        mb.add(mView = new JMenu("表示"));
        mb.add(mDebug = new JMenu("デバッグ"));
        mb.add(mTool = new JMenu("ツール"));
        mb.add(mHelp = new JMenu("ヘルプ"));
        sysmain.setJMenuBar(mb);
    }

    /**
     * The two boot-mode check items start with BASIC on and DOS off. From then on onBasic and
     * onDos keep them acting as a pair.
     */
    private void initFileMenu()
    {
        mFile.add(miLoad = new JMenuItem("開く"));
        mFile.add(miSave = new JMenuItem("上書き保存"));
        mFile.add(miSaveAs = new JMenuItem("名前を付けて保存"));
        mFile.addSeparator();
        mFile.add(miPrint = new JMenuItem("印刷"));
        mFile.addSeparator();
        mFile.add(miReset = new JMenuItem("リセット"));
        mFile.add(miHotReset = new JMenuItem("ホットリセット"));
        mFile.addSeparator();
        mFile.add(miBasicMode = new JCheckBoxMenuItem("BASICモード"));
        miBasicMode.setState(true);
        mFile.add(miDosMode = new JCheckBoxMenuItem("DOSモード"));
        miDosMode.setState(false);
        mFile.add(miExit = new JMenuItem("終了"));
        // Lets menuSelected refresh whether printing is offered each time this menu opens.
        mFile.addMenuListener(this);
        miLoad.addActionListener(this);
        miSave.addActionListener(this);
        miSaveAs.addActionListener(this);
        miPrint.addActionListener(this);
        miReset.addActionListener(this);
        miHotReset.addActionListener(this);
        miBasicMode.addItemListener(this);
        miDosMode.addItemListener(this);
        miExit.addActionListener(this);
    }

    /**
     * Creates each drive menu item once and keeps it in a per-drive array. Only Open and Open-both
     * are attached now; resetDriveMenu attaches the rest when a disk is present. All FDC_MEDIAS
     * media items are made in advance, so a rebuild only relabels and attaches them and never
     * creates new ones.
     */
    private void initDriveMenu(int drive)
    {
        mDrive[drive].addActionListener(this);
        miOpen[drive] = new JMenuItem("開く");
        miOpenBoth[drive] = new JMenuItem("両ドライブで開く");
        miEject[drive] = new JMenuItem("取り外す");
        miEjecttmp[drive] = new JCheckBoxMenuItem("一時取り出し");
        miWriteProtect[drive] = new JCheckBoxMenuItem("書き込み禁止");
        miOpen[drive].addActionListener(this);
        miOpenBoth[drive].addActionListener(this);
        miEject[drive].addActionListener(this);
        miEjecttmp[drive].addItemListener(this);
        miWriteProtect[drive].addItemListener(this);
        mDrive[drive].add(miOpen[drive]);
        mDrive[drive].add(miOpenBoth[drive]);
        for (int i = 0; i < Fdc.FDC_MEDIAS; i++)
        {
            miMedia[drive][i] = new JCheckBoxMenuItem();
            miMedia[drive][i].addItemListener(this);
        }
    }

    /**
     * Rebuilds one drive menu from the controller's fields after each disk change. An empty drive
     * (fdc_ready 0) gets only the two open items. A ready drive also gets eject, temporary eject,
     * write protect and one check item per media in the image.
     */
    public void resetDriveMenu(int drive)
    {
        // The drive indicator is refreshed before the rebuild, so it changes even when the drive
        // turns out empty and the method returns early.
        sysmain.flpind[drive].setFlp();
        // removeAll drops every item, including media items from the previous image, so nothing
        // from the earlier disk stays listed.
        mDrive[drive].removeAll();
        mDrive[drive].add(miOpen[drive]);
        mDrive[drive].add(miOpenBoth[drive]);
        if (vm.fdc.fdc_ready[drive] == 0)
        {
            return;
        }
        // Listeners come off before setState. A JCheckBoxMenuItem whose state changes fires an
        // item event, which would otherwise reach onDiskEjectTmp or onDiskWriteProtect and toggle
        // the very value being shown.
        miEjecttmp[drive].removeItemListener(this);
        miWriteProtect[drive].removeItemListener(this);
        mDrive[drive].add(miEject[drive]);
        mDrive[drive].addSeparator();
        mDrive[drive].add(miEjecttmp[drive]);
        mDrive[drive].add(miWriteProtect[drive]);
        miEjecttmp[drive].setState(vm.fdc.fdc_teject[drive]);
        // A forced write protect (fdc_fwritep) always shows the mark checked; otherwise the mark
        // follows the user-settable fdc_writep.
        if (vm.fdc.fdc_fwritep[drive])
        {
            miWriteProtect[drive].setState(true);
        }
        else
        {
            miWriteProtect[drive].setState(true);

            miWriteProtect[drive].setState(vm.fdc.fdc_writep[drive]);
        }
        mDrive[drive].addSeparator();
        // Only the first fdc_medias[drive] items are shown, each labelled with its name from the
        // image. Exactly one is checked, the one whose index equals fdc_media: with three media
        // and media 1 selected, items 0 and 2 are cleared and item 1 is checked.
        for (int i = 0; i < vm.fdc.fdc_medias[drive]; i++)
        {
            JCheckBoxMenuItem Media = miMedia[drive][i];
            Media.removeItemListener(this);
            if (vm.fdc.fdc_media[drive] == i)
            {
                Media.setState(true);
            }
            else
            {
                Media.setState(false);
            }
            Media.setText(vm.fdc.fdc_name[drive][i]);
            mDrive[drive].add(Media);
            Media.addItemListener(this);
        }
        // The listeners are restored only after every mark is set, so the user's own clicks are
        // handled again.
        miEjecttmp[drive].addItemListener(this);
        miWriteProtect[drive].addItemListener(this);
    }

    /**
     * As with the drive menus, only Open is on the menu at start; resetTapeMenu adds the other
     * items once a tape is loaded.
     */
    private void initTapeMenu()
    {
        miOpenTape = new JMenuItem("開く");
        miEjectTape = new JMenuItem("取り外す");
        miRewTape = new JMenuItem("巻き戻す");
        miFsfTape = new JMenuItem("早送り");
        miRecordTape = new JCheckBoxMenuItem("録音");
        miOpenTape.addActionListener(this);
        miEjectTape.addActionListener(this);
        miRewTape.addActionListener(this);
        miFsfTape.addActionListener(this);
        miRecordTape.addItemListener(this);
        mTape.add(miOpenTape);
    }

    /**
     * Rebuilds the tape menu from the tape unit after each tape change.
     */
    public void resetTapeMenu()
    {
        mTape.removeAll();

        mTape.add(miOpenTape);
        // A null tape_fileh means no tape is loaded, so the menu keeps only Open.
        if (vm.tapelp.tape_fileh == null)
        {
            return;
        }
        mTape.add(miEjectTape);
        mTape.addSeparator();
        mTape.add(miRewTape);
        mTape.add(miFsfTape);
        mTape.addSeparator();
        mTape.add(miRecordTape);
        // Detached for the same reason as in resetDriveMenu: setting the mark by code would
        // otherwise call onRecordTape and flip tape_rec.
        miRecordTape.removeItemListener(this);
        // While the tape is write-protected the record mark is always shown off, and can't be set.
        miRecordTape.setEnabled(!vm.tapelp.tape_writep);
        if (vm.tapelp.tape_writep)
        {
            miRecordTape.setState(false);
        }
        else
        {
            miRecordTape.setState(true);
            miRecordTape.setState(vm.tapelp.tape_rec);
        }
        miRecordTape.addItemListener(this);
    }

    /**
     * The single item here creates the sound display window or shows and hides it, through
     * onOpnDisp.
     */
    private void initViewMenu()
    {
        miOpnDisp = new JMenuItem("FM音源ディスプレイ");
        miOpnDisp.addActionListener(this);
        mView.add(miOpnDisp);
    }

    /**
     * Starts with Run disabled and Stop enabled, matching a running machine. resetDebugMenu keeps
     * this pairing afterwards.
     */
    private void initDebugMenu()
    {
        miRun = new JMenuItem("実行");
        miStop = new JMenuItem("停止");
        miRun.addActionListener(this);
        miStop.addActionListener(this);
        mDebug.add(miRun); miRun.setEnabled(false);
        mDebug.add(miStop); miStop.setEnabled(true);
    }

    /**
     * Exactly one of Run and Stop is enabled, chosen by stopreq_flag: a pending stop request
     * enables Run, otherwise Stop.
     */
    private void resetDebugMenu()
    {
        if (!vm.schedule.stopreq_flag)
        {
            miRun.setEnabled(false);
            miStop.setEnabled(true);
        }
        else
        {
            miRun.setEnabled(true);
            miStop.setEnabled(false);
        }
    }

    /**
     * The settings items open dialogs owned by the configuration object. The WAV capture item is a
     * check item, and menuSelected resyncs its mark with the actual capture each time this menu
     * opens.
     */
    private void initToolMenu()
    {
        mTool.add(mPropertie = new JMenu("設定"));
        mPropertie.add(miGeneral = new JMenuItem("全般"));
        mPropertie.add(miSound = new JMenuItem("サウンド"));
        mPropertie.add(miKeyboard = new JMenuItem("キーボード"));
        mPropertie.add(miScreen = new JMenuItem("画面"));
        mPropertie.add(miPrinter = new JMenuItem("プリンタ"));
        mPropertie.add(miOption = new JMenuItem("オプション"));
        mTool.addSeparator();
        mTool.add(miMosMode = new JMenuItem("マウスモード"));
        mTool.add(miTimeAdjust = new JMenuItem("時刻アジャスト"));
        mTool.addSeparator();
        mTool.add(miScrCapt = new JMenuItem("画面キャプチャ"));
        mTool.add(miScrCaptS = new JMenuItem("縮小画像キャプチャ"));
        mTool.add(miWavCapture = new JCheckBoxMenuItem("ＷＡＶキャプチャ"));
        miWavCapture.setState(false);
        mTool.addSeparator();
        mTool.add(miNewD77 = new JMenuItem("新規ディスク作成"));
        mTool.add(miNewT77 = new JMenuItem("新規テープ作成"));
        mTool.add(miVFD2D77 = new JMenuItem("VFD→D77変換"));
        mTool.add(mi2D2D77 = new JMenuItem("2D→D77変換"));
        mTool.add(miVTP2T77 = new JMenuItem("VTP→T77変換"));
        miGeneral.addActionListener(this);
        miSound.addActionListener(this);
        miKeyboard.addActionListener(this);
        miScreen.addActionListener(this);
        miPrinter.addActionListener(this);
        miOption.addActionListener(this);
        miMosMode.addActionListener(this);
        miTimeAdjust.addActionListener(this);
        miScrCapt.addActionListener(this);
        miScrCaptS.addActionListener(this);
        miWavCapture.addItemListener(this);
        // Needed so that menuSelected runs when the tool menu opens.
        mTool.addMenuListener(this);
        miNewD77.addActionListener(this);
        miNewT77.addActionListener(this);
        miVFD2D77.addActionListener(this);
        mi2D2D77.addActionListener(this);
        miVTP2T77.addActionListener(this);
    }

    private void initVersionMenu()
    {
        mHelp.add(miVersion = new JMenuItem("バージョン情報"));
        miVersion.addActionListener(this);
    }

    /**
     * Asks for a state file, records its directory and loads it. The load runs between
     * SuspendVM/StopSnd and the matching PlaySnd/ReleaseVM in reverse order, so sound and
     * scheduling resume even when the load fails. resetStateMenu runs in both cases to show
     * whatever machine state now exists.
     */
    private void onLoad()
    {
        FileDialogEx fd = new FileDialogEx("ステートファイルを開く", sysmain.sys_cfg.StateFileDir);
        fd.addExtension("XM7", "XM7ステートファイル");
        // A cancelled chooser leaves no selection (see showDialog), so the null test below is the
        // cancel test.
        fd.showOpenDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.StateFileDir = fd.getCurrentDirectory().toString();
            statefile = fd.getSelectedFilePath();
            sysmain.sys_sch.SuspendVM();
            sysmain.sys_snd.StopSnd();
            // A refused file is not kept, so Save can not overwrite it.
            if (!vm.load(statefile))
            {
                statefile = null;
                JOptionPane.showMessageDialog(sysmain, "ステートファイルを読み込めませんでした");
            }
            sysmain.sys_snd.PlaySnd();
            sysmain.sys_sch.ReleaseVM();
            resetStateMenu();
        }
    }
    
    /** Brings the menus, icon and version in step with a machine loaded from a state file. */
    void resetStateMenu()
    {
        // Both drive menus and the tape menu are rebuilt because the loaded state may hold
        // different disks and a different tape.
        resetDriveMenu(0);
        resetDriveMenu(1);
        resetTapeMenu();
        // The window icon is chosen from fm7_ver. Values 1, 2 and 3 each have their own image, and
        // any other value leaves the current icon in place.
        switch(vm.fm7_ver)
        {
            case 1:
            {
                sysmain.setWindowIcon("emu/xm7/sys/Tamori.gif");
                break;
            }
            case 2:
            {
                sysmain.setWindowIcon("emu/xm7/sys/APP_AV.gif");
                break;
            }
            case 3:
            {
                sysmain.setWindowIcon("emu/xm7/sys/APP_EX.gif");
                break;
            }
        }
        // boot_mode 0 checks BASIC and any other value checks DOS. The listeners are off so
        // onBasic and onDos do not run and write boot_mode back.
        boolean boot_basic = (vm.boot_mode == 0);
        miBasicMode.removeItemListener(this);
        miDosMode.removeItemListener(this);
        miBasicMode.setState(boot_basic);
        miDosMode.setState(!boot_basic);
        miBasicMode.addItemListener(this);
        miDosMode.addItemListener(this);
        // Copies the loaded machine's version into the configuration so the two agree.
        sysmain.sys_cfg.Version = vm.fm7_ver;
    }
    
    /**
     * Saves to statefile and shows a chooser only when no path is known. A path chosen here is
     * kept for later Saves. A failed save clears it, so the next Save asks again. If the chooser
     * is cancelled, statefile stays null and nothing is written.
     */
    private void onSave()
    {
        if (statefile == null)
        {
            FileDialogEx fd = new FileDialogEx("ステートファイルを開く", sysmain.sys_cfg.StateFileDir);
            fd.addExtension("XM7", "XM7ステートファイル");
            fd.showSaveDialog(null);
            if (fd.getSelectedFilePath() != null)
            {
                sysmain.sys_cfg.StateFileDir = fd.getCurrentDirectory().toString();
                statefile = fd.getSelectedFilePath();
            }
        }
        if (statefile != null)
        {
            sysmain.sys_sch.SuspendVM();
            sysmain.sys_snd.StopSnd();
            // As in onLoad, the save sits between suspending and resuming, so sound and scheduling
            // restart whether or not it succeeds.
            if (vm.save(statefile) != true)
            {
                statefile = null;
                JOptionPane.showMessageDialog(sysmain, "ステートファイルを保存できませんでした");
            }
            sysmain.sys_snd.PlaySnd();
            sysmain.sys_sch.ReleaseVM();
        }
    }
    
    /**
     * Clearing statefile forces onSave to show the chooser; the newly chosen path then becomes the
     * one later Saves use.
     */
    private void onSaveAs()
    {
        statefile = null;
        onSave();
    }
    
    /**
     * Reachable only while menuSelected has enabled the item, that is while lp_use is set.
     */
    private void onPrint()
    {
        vm.tapelp.lp_print();
    }
    
    private void onReset()
    {
        vm.reset();
    }

    private void onHotReset()
    {
        vm.hotreset();
    }
    
    /**
     * Acts only when BASIC becomes checked. It sets boot mode 0 and unchecks DOS with that item's
     * listener detached, so onDos is not triggered. Unchecking BASIC directly leaves boot_mode as
     * it was.
     */
    private void onBasic()
    {
        if (miBasicMode.getState() == true)
        {
            vm.boot_mode = 0;
            miDosMode.removeItemListener(this);
            miDosMode.setState(false);
            miDosMode.addItemListener(this);
        }
    }

    /**
     * Mirror of onBasic for boot mode 1, clearing the BASIC mark instead.
     */
    private void onDos()
    {
        if (miDosMode.getState() == true)
        {
            vm.boot_mode = 1;
            miBasicMode.removeItemListener(this);
            miBasicMode.setState(false);
            miBasicMode.addItemListener(this);
        }
    }
    
    /**
     * Checking the item asks for a WAV file and opens capture to it. Cancelling the chooser clears
     * the mark again with the listener detached, so that uncheck never reaches CloseCaptureSnd.
     * Unchecking the item closes the capture.
     */
    private void onWavCapture()
    {
        if (miWavCapture.getState() == true)
        {
            FileDialogEx fd = new FileDialogEx("WAVファイルを開く", sysmain.sys_cfg.WAVFileDir);
            fd.addExtension("WAV", "WAVファイル");
            fd.showSaveDialog(null);
            if (fd.getSelectedFilePath() != null)
            {
                sysmain.sys_cfg.WAVFileDir = fd.getCurrentDirectory().toString();
                sysmain.sys_snd.OpenCaptureSnd(fd.getSelectedFilePath());
            }
            else
            {
                miWavCapture.removeItemListener(this);
                miWavCapture.setState(false);
                miWavCapture.addItemListener(this);
            }
        }
        else
        {
            sysmain.sys_snd.CloseCaptureSnd();
        }
    }
    
    /**
     * Sets bCloseReq and polls every 10 ms until the flag reads false again. The configuration is
     * saved and the machine cleaned up only after that wait ends. Exceptions from the sleep are
     * swallowed and polling continues.
     */
    private void onExit()
    {
        sysmain.sys_sch.bCloseReq = true;
        while (sysmain.sys_sch.bCloseReq)
        {
            try
            {
                Thread.sleep(10);
            }
            catch(Exception e) {}
        }
        // Configuration and cleanup come before exit, because System.exit ends the process and
        // nothing after it runs.
        sysmain.sys_cfg.save();
        vm.cleanup();
        java.lang.System.exit(0);//ちょっと乱暴な終了方法
    }
    
    /**
     * Offers three per-format filters and then a combined filter built from the extensions
     * gathered so far. After the image is set, the drive menu is rebuilt from the controller's
     * state, whatever fdc_setdisk accepted.
     */
    public void onDisk(int drive)
    {
        FileDialogEx fd = new FileDialogEx("ディスクイメージファイルを開く", sysmain.sys_cfg.DiskImageDir);
        fd.addExtension("VFD", "EM-7ディスクイメージ");
        fd.addExtension("2D", "320KBディスクイメージ");
        fd.addExtension("D77", "FM-7/77ディスクイメージ");
        fd.addAllExtension("対応しているすべてのディスクイメージ");
        fd.showOpenDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.DiskImageDir = fd.getCurrentDirectory().toString();
            vm.fdc.fdc_setdisk(drive, fd.getSelectedFilePath());
            resetDriveMenu(drive);
        }
    }
    
    /**
     * Loads one image into drive 0 and empties drive 1. If drive 0 became ready and the image
     * holds two or more media, the same file also goes into drive 1 with media 1 selected. A
     * two-media image thus leaves drive 1 on its second media, while a single-media image leaves
     * drive 1 empty. Both menus are then rebuilt.
     */
    private void onDiskBoth()
    {
        FileDialogEx fd = new FileDialogEx("ディスクイメージファイルを開く", sysmain.sys_cfg.DiskImageDir);
        fd.addExtension("VFD", "EM-7ディスクイメージ");
        fd.addExtension("2D", "320KBディスクイメージ");
        fd.addExtension("D77", "FM-7/77ディスクイメージ");
        fd.addAllExtension("対応しているすべてのディスクイメージ");
        fd.showOpenDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.DiskImageDir = fd.getCurrentDirectory().toString();
            String path = fd.getSelectedFilePath();
            vm.fdc.fdc_setdisk(0, path);
            // Drive 1 is emptied first, so it never keeps an older disk beside the new image.
            vm.fdc.fdc_setdisk(1, null);
            if (vm.fdc.fdc_ready[0] != 0)
            {
                if (vm.fdc.fdc_medias[0] >= 2)
                {
                    vm.fdc.fdc_setdisk(1, path);
                    vm.fdc.fdc_setmedia(1, 1);
                }
            }
            resetDriveMenu(0);
            resetDriveMenu(1);
        }
    }
    
    /**
     * A null path empties the drive, and the rebuild then shows only the two open items.
     */
    private void onDiskEject(int drive)
    {
        vm.fdc.fdc_setdisk(drive, null);
        resetDriveMenu(drive);
    }
    
    /**
     * Flips the temporary-eject flag directly in the controller; the rebuild then makes the mark
     * match the new value.
     */
    private void onDiskEjectTmp(int drive)
    {
        if (vm.fdc.fdc_teject[drive])
        {
            vm.fdc.fdc_teject[drive] =false;
        }
        else
        {
            vm.fdc.fdc_teject[drive] = true;
        }
        resetDriveMenu(drive);
    }

    /**
     * Toggles through fdc_setwritep, taking the current fdc_writep as the value to invert.
     */
    private void onDiskWriteProtect(int drive)
    {
        if (vm.fdc.fdc_writep[drive])
        {
            vm.fdc.fdc_setwritep(drive, false);
        }
        else
        {
            vm.fdc.fdc_setwritep(drive, true);
        }
        resetDriveMenu(drive);
    }
    
    /**
     * Called for any click on a media item, including one that unchecks the current media. The
     * rebuild then restores the single check on whichever media the controller holds.
     */
    private void onMediaChange(int drive, int media)
    {
        vm.fdc.fdc_setmedia(drive, media);
        resetDriveMenu(drive);
    }
    
    /**
     * Loads a tape image and rebuilds the tape menu, which grows to the full set once tape_fileh
     * is non-null.
     */
    public void onOpenTape()
    {
        FileDialogEx fd = new FileDialogEx("テープイメージファイルを開く", sysmain.sys_cfg.TapeImageDir);
        fd.addExtension("T77", "FM-7/77テープイメージ");
        fd.showOpenDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.TapeImageDir = fd.getCurrentDirectory().toString();
            // The directory is recorded before the tape is set, so it is kept even if the tape
            // unit does not accept the file.
            vm.tapelp.tape_setfile(fd.getSelectedFilePath());
            resetTapeMenu();
        }
    }
    
    private void onEjectTape()
    {
        vm.tapelp.tape_setfile(null);
        resetTapeMenu();
    }
    
    private void onRewTape()
    {
        vm.tapelp.tape_rew();
    }
    
    private void onFsfTape()
    {
        vm.tapelp.tape_ff();
    }
    
    /**
     * Inverts tape_rec through tape_setrec and rebuilds, so the mark shows what the tape unit
     * holds afterwards.
     */
    private void onRecordTape()
    {
        if (vm.tapelp.tape_rec)
        {
            vm.tapelp.tape_setrec(false);
        }
        else
        {
            vm.tapelp.tape_setrec(true);
        }
        resetTapeMenu();
    }
    
    /**
     * The first call creates the window and stores it in sysmain.opd. Each later call only shows
     * or hides that same window.
     */
    private void onOpnDisp()
    {
        if (sysmain.opd == null)
        {
            sysmain.opd = OpnDisp.createWindow(sysmain, vm);
        }
        else
        {
            sysmain.opd.window.setVisible(!sysmain.opd.window.isVisible());
        }
    }
    
    /**
     * Clears the stop request and sets run_flag; the rebuilt debug menu then enables only Stop.
     */
    private void onRun()
    {
        vm.schedule.stopreq_flag = false;
        vm.schedule.run_flag = true;
        resetDebugMenu();
    }
    
    /**
     * Sets the stop request; after the rebuild, Run is the only enabled debug item.
     */
    private void onBreak()
    {
        vm.schedule.stopreq_flag = true;
        resetDebugMenu();
    }
    
    private void onGeneral()
    {
        sysmain.sys_cfg.openGeneralDialog(sysmain);
    }
    
    private void onSound()
    {
        sysmain.sys_cfg.openSoundDialog(sysmain);
    }
    
    private void onKeyboard()
    {
        sysmain.sys_cfg.openKeyboardDialog(sysmain);
    }
    
    private void onScreen()
    {
        sysmain.sys_cfg.openScreenDialog(sysmain);
    }
    
    private void onPrinter()
    {
        sysmain.sys_cfg.openPrinterDialog(sysmain);
    }
    
    private void onOption()
    {
        sysmain.sys_cfg.openOptionDialog(sysmain);
    }
    
    /**
     * SetMouseCapture(true) is called only while the emulated mouse has mos_capture set; otherwise
     * the item has no effect.
     */
    private void onMosMode()
    {
        if (vm.mouse.mos_capture)
        {
            sysmain.sys_kbd.SetMouseCapture(true);
        }
    }
    
    /**
     * The clock adjustment is applied first and the clock is reset after it.
     */
    private void onTimeAdjust()
    {
        vm.rtc.time_adjust();
        vm.rtc.reset();
    }
    
    //画面キャプチャ
    private void onScrCapture()
    {
        // Writes the screen to a BMP file while the VM is suspended and sound stopped, then
        // resumes both. The chosen directory is kept in BMPFileDir.
        FileDialogEx fd = new FileDialogEx("BMPファイルを開く", sysmain.sys_cfg.BMPFileDir);
        fd.addExtension("BMP", "BMPテープイメージ");
        fd.showSaveDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.BMPFileDir = fd.getCurrentDirectory().toString();
            sysmain.sys_sch.SuspendVM();
            sysmain.sys_snd.StopSnd();
            emu.xm7.vm.Tools.capture_to_bmp(fd.getSelectedFilePath(), true);
            sysmain.sys_snd.PlaySnd();
            sysmain.sys_sch.ReleaseVM();
        }
    }

    //縮小画像キャプチャ
    private void onScrCaptureS()
    {
        // Same sequence as onScrCapture, but the image is written through capture_to_bmp2.
        FileDialogEx fd = new FileDialogEx("BMPファイルを開く", sysmain.sys_cfg.BMPFileDir);
        fd.addExtension("BMP", "BMPテープイメージ");
        fd.showSaveDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.BMPFileDir = fd.getCurrentDirectory().toString();
            sysmain.sys_sch.SuspendVM();
            sysmain.sys_snd.StopSnd();
            emu.xm7.vm.Tools.capture_to_bmp2(fd.getSelectedFilePath());
            sysmain.sys_snd.PlaySnd();
            sysmain.sys_sch.ReleaseVM();
        }
    }

    //新規D77作成
    private void onNewD77()
    {
        // The title and format dialog comes first. It is modal, so setVisible blocks until it is
        // disposed. A null disktitle, from Cancel or from closing the window, ends here before any
        // file is asked for.
        NewD77Dialog dd = new NewD77Dialog(sysmain);
        dd.setVisible(true);
        if (dd.disktitle == null)
        {
            return;
        }
        FileDialogEx fd = new FileDialogEx("ディスクイメージファイルを開く", sysmain.sys_cfg.DiskImageDir);
        fd.addExtension("D77", "FM-7/77ディスクイメージ");
        fd.showSaveDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.DiskImageDir = fd.getCurrentDirectory().toString();
            // userdisk picks make_new_userdisk over make_new_d77; both receive the path, the title
            // and the 2DD flag.
            if (dd.userdisk)
            {
                emu.xm7.vm.Tools.make_new_userdisk(fd.getSelectedFilePath(), dd.disktitle, dd.mediatype2dd);
            }
            else
            {
                emu.xm7.vm.Tools.make_new_d77(fd.getSelectedFilePath(), dd.disktitle, dd.mediatype2dd);
            }
        }
    }

    //新規T77作成
    private void onNewT77()
    {
        // Creates an empty tape image at the chosen path; a cancelled chooser does nothing.
        FileDialogEx fd = new FileDialogEx("テープイメージファイルを開く", sysmain.sys_cfg.TapeImageDir);
        fd.addExtension("T77", "FM-7/77テープイメージ");
        fd.showSaveDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.TapeImageDir = fd.getCurrentDirectory().toString();
            emu.xm7.vm.Tools.make_new_t77(fd.getSelectedFilePath());
        }
    }
    
    //VFD→D77変換
    private void onVFD2D77()
    {
        // Three steps, each of which can be cancelled: source file, disk title, target file.
        // Conversion runs only when both paths were chosen and a title was given.
        FileDialogEx fd = null;
        String VFD = null;
        String D77 = null;
        fd = new FileDialogEx("VFDファイルを開く", sysmain.sys_cfg.DiskImageDir);
        fd.addExtension("VFD", "EM-7ディスクイメージ");
        fd.showOpenDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.DiskImageDir = fd.getCurrentDirectory().toString();
            VFD = new String(fd.getSelectedFilePath());
            D77NameDialog dd = new D77NameDialog(sysmain);
            dd.setVisible(true);
            if (dd.disktitle == null)
            {
                return;
            }
            // Cancelling this chooser leaves D77 null, so the check below skips the conversion.
            fd = new FileDialogEx("D77ファイルを開く", sysmain.sys_cfg.DiskImageDir);
            fd.addExtension("D77", "FM-7/77ディスクイメージ");
            fd.showSaveDialog(null);
            if (fd.getSelectedFilePath() != null)
            {
                sysmain.sys_cfg.DiskImageDir = fd.getCurrentDirectory().toString();
                D77 = new String(fd.getSelectedFilePath());
            }
            if ((VFD != null) && (D77 != null))
            {
                emu.xm7.vm.Tools.conv_vfd_to_d77(VFD, D77, dd.disktitle);
            }
        }
    }
    
    //2D→D77変換
    private void on2D2D77()
    {
        // Same three steps as onVFD2D77, reading a 2D image instead.
        FileDialogEx fd = null;
        String D2D = null;
        String D77 = null;
        fd = new FileDialogEx("2Dファイルを開く", sysmain.sys_cfg.DiskImageDir);
        fd.addExtension("2D", "320KBディスクイメージ");
        fd.showOpenDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.DiskImageDir = fd.getCurrentDirectory().toString();
            D2D = new String(fd.getSelectedFilePath());
            D77NameDialog dd = new D77NameDialog(sysmain);
            dd.setVisible(true);
            if (dd.disktitle == null)
            {
                return;
            }
            fd = new FileDialogEx("D77ファイルを開く", sysmain.sys_cfg.DiskImageDir);
            fd.addExtension("D77", "FM-7/77ディスクイメージ");
            fd.showSaveDialog(null);
            if (fd.getSelectedFilePath() != null)
            {
                sysmain.sys_cfg.DiskImageDir = fd.getCurrentDirectory().toString();
                D77 = new String(fd.getSelectedFilePath());
            }
            if ((D2D != null) && (D77 != null))
            {
                emu.xm7.vm.Tools.conv_2d_to_d77(D2D, D77, dd.disktitle);
            }
        }
    }
    
    //VTP->T77変換
    private void onVTP2T77()
    {
        // Two chooser steps with no title dialog. The tape directory is updated after each
        // accepted choice, so the target chooser opens where the source was found.
        FileDialogEx fd = null;
        String VTP = null;
        String T77 = null;
        fd = new FileDialogEx("VTPファイルを開く", sysmain.sys_cfg.TapeImageDir);
        fd.addExtension("VTP", "EM-7テープイメージ");
        fd.showOpenDialog(null);
        if (fd.getSelectedFilePath() != null)
        {
            sysmain.sys_cfg.TapeImageDir = fd.getCurrentDirectory().toString();
            VTP = new String(fd.getSelectedFilePath());
            fd = new FileDialogEx("T77ファイルを開く", sysmain.sys_cfg.TapeImageDir);
            fd.addExtension("T77", "FM-7/77テープイメージ");
            fd.showSaveDialog(null);
            if (fd.getSelectedFilePath() != null)
            {
                sysmain.sys_cfg.TapeImageDir = fd.getCurrentDirectory().toString();
                T77 = new String(fd.getSelectedFilePath());
            }
            if ((VTP != null) && (T77 != null))
            {
                emu.xm7.vm.Tools.conv_vtp_to_t77(VTP, T77);
            }
        }
    }
    
    //バージョン情報
    private void onVersion()
    {
        // The dialog is modal, so this returns only after OK or after the window is closed.
        VersionDialog dd = new VersionDialog(sysmain);
        dd.setVisible(true);
    }
    
    /**
     * JFileChooser preset with a title and a starting directory. It gathers extension filters and
     * reports the chosen file as an absolute path, or null when nothing was approved.
     */
    private class FileDialogEx extends JFileChooser
    {
        private static final long serialVersionUID = 1L;
        /**
         * Bare extensions without the dot, collected by addExtension for the combined filter.
         */
        Vector<String> exts = new Vector<String>();

        FileDialogEx(String Title, String Dir)
        {
            setDialogTitle(Title);
            setCurrentDirectory(new java.io.File(Dir));
        }

        /**
         * Adds a filter for one extension and records it for addAllExtension. For example, ("D77",
         * msg) makes a filter that matches names ending in .D77 or .d77, described as msg followed
         * by (*.D77).
         */
        void addExtension(String ext, String msg)
        {
            this.addChoosableFileFilter(new FileFilterEx("."+ext, msg+"(*."+ext+")"));
            exts.add(ext);
        }

        /**
         * Passes the exts vector itself, so the combined filter covers every extension in it,
         * including any added after this call.
         */
        void addAllExtension(String msg)
        {
            this.addChoosableFileFilter(new FileFilterEx(exts, msg));
        }

        /** A file clicked before Cancel stays selected; it is dropped, so callers see a cancel. */
        @Override
        public int showDialog(java.awt.Component parent, String approveButtonText)
        {
            int ret = super.showDialog(parent, approveButtonText);
            if (ret != APPROVE_OPTION) setSelectedFile(null);
            return ret;
        }

        /**
         * Returns null when nothing is selected, which after showDialog means the dialog was not
         * approved.
         */
        String getSelectedFilePath()
        {
            return (getSelectedFile()!=null) ? getSelectedFile().getAbsolutePath():null;
        }

        /**
         * Matches by file-name suffix, either one dotted extension or a list of bare extensions.
         * Directories always pass, so the user can browse into them.
         */
        class FileFilterEx extends FileFilter
        {
            Vector<String> extensions = null;
            String extension;
            String msg;

            FileFilterEx(String extension, String msg)
            {
                this.extension = extension;
                this.msg = msg;
            }

            FileFilterEx(Vector<String> extensions, String msg)
            {
                this.extensions = extensions;
                this.msg = msg;
            }

            /**
             * A name matches when it ends with the extension in all upper or all lower case.
             * GAME.D77 and game.d77 pass, game.Vfd fails against VFD, and any directory passes.
             * With a non-empty list, the first matching extension ends the search.
             */
            public boolean accept(java.io.File f) {
                if ((extensions != null) && !extensions.isEmpty()) {
                    boolean t = false;
                    for (int i = 0; i < extensions.size(); i++) {
                        extension = extensions.elementAt(i);
                        t = (f.getName().endsWith(extension.toUpperCase()) |
                             f.getName().endsWith(extension.toLowerCase()) |
                             f.isDirectory());
                        if (t) {
                            break;
                        }
                    }
                    return t;
                } else {
                    return (f.getName().endsWith(extension.toUpperCase()) |
                            f.getName().endsWith(extension.toLowerCase()) |
                            f.isDirectory());
                }
            }

            /**
             * Text shown in the chooser's file-type list, such as the msg(*.EXT) form built by
             * addExtension.
             */
            public String getDescription()
            {
                return msg;
            }
        }
    }

    /**
     * Modal AWT dialog that gathers a disk title, a 2D or 2DD format and the user-disk option.
     * onNewD77 reads its three result fields after it closes; disktitle stays null unless OK was
     * pressed.
     */
    private class NewD77Dialog extends Dialog implements ActionListener
    {
        private static final long serialVersionUID = 1L;
        String disktitle = null;
        boolean mediatype2dd = false;
        boolean userdisk = false;

        NewD77Dialog(Frame fw)
        {
            // タイトル、モーダル
            super(fw, "新規ディスクイメージ作成", true);

            // Layout: the title label and field span columns 0 and 1 in rows 0 and 1, the format
            // boxes share row 3, the user-disk box spans row 4, and OK and Cancel stack in column
            // 2 at rows 0 and 1.
            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints cons = new GridBagConstraints();
            // レイアウトマネージャの設定
            setLayout(layout);

            // 左寄せ
            cons.anchor = GridBagConstraints.WEST;
            // 基準格子(GridBagLayout)の空き(補助空間)
            cons.insets = new Insets(2, 2, 2, 2);

            // ディスクタイトル
            cons.gridx = 0; // 配置する格子のX座標(横座標)
            cons.gridy = 0; // 配置する格子のY座標(縦座標)
            cons.gridwidth = 2; // 占める幅
            cons.gridheight = 1; // 占める高さ
            // ○GridBagConstraintsで設定後、layoutに設定＝setConstraints()メソッド
            layout.setConstraints(LabelTitle, cons);
            // ○レイアウトを適用＝add()メソッド
            add(LabelTitle);
            cons.gridx = 0; 
            cons.gridy = 1; 
            cons.gridwidth = 2; 
            cons.gridheight = 1; 
            layout.setConstraints(TextTitle, cons);
            add(TextTitle);
            cons.gridx = 0; 
            cons.gridy = 2; 
            cons.gridwidth = 2; 
            cons.gridheight = 1; 
            layout.setConstraints(LabelMedia, cons);
            add(LabelMedia);
            cons.gridx = 0; 
            cons.gridy = 3; 
            cons.gridwidth = 1; 
            cons.gridheight = 1; 
            layout.setConstraints(CheckBox2D, cons);
            add(CheckBox2D);
            cons.gridx = 1; 
            cons.gridy = 3; 
            cons.gridwidth = 1; 
            cons.gridheight = 1; 
            layout.setConstraints(CheckBox2DD, cons);
            add(CheckBox2DD);
            cons.gridx = 0; 
            cons.gridy = 4; 
            cons.gridwidth = 3; 
            cons.gridheight = 1; 
            layout.setConstraints(CheckBoxUser, cons);
            add(CheckBoxUser);
            cons.gridx = 2; 
            cons.gridy = 0; 
            cons.gridwidth = 1; 
            cons.gridheight = 1; 
            // The same constraints object is reused, so fill stays BOTH for Cancel too and both
            // buttons stretch to their cells.
            cons.fill = GridBagConstraints.BOTH;        //セルをコンポーネントより大きくする時に塗りつぶす
            layout.setConstraints(ok, cons);
            add(ok);
            cons.gridx = 2; 
            cons.gridy = 1; 
            cons.gridwidth = 1; 
            cons.gridheight = 1; 
            cons.fill = GridBagConstraints.BOTH;        //セルをコンポーネントより大きくする時に塗りつぶす
            layout.setConstraints(can, cons);
            add(can);
            ok.addActionListener(this);
            can.addActionListener(this);
            // Closing the window disposes it without touching the result fields, so disktitle
            // stays null and the caller treats it like Cancel.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });

            // pack comes before the position is computed, because getWidth and getHeight only hold
            // real sizes after it. On a 1920×1080 screen, a 300×200 dialog gets its top-left
            // corner at (810, 440).
            setResizable(false);
            pack();
            // スクリーンのサイズを取得
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // スクリーンの中央に表示
            this.setLocation((d.width - getWidth()) / 2,
                    (d.height - getHeight()) / 2);
        }

        // actionPerformed(ActionEvent e)のオーバライド
        public void actionPerformed(ActionEvent e)
        {
            // Buttons are compared by identity. OK copies the text and the two check states, and
            // CheckBox2DD true means 2DD was chosen. Cancel resets all three fields to their
            // not-chosen values.
            if( e.getSource()==ok)
            {
                disktitle = TextTitle.getText();
                mediatype2dd = CheckBox2DD.getState();
                userdisk = CheckBoxUser.getState();
                dispose();
            }
            else if (e.getSource() == can)
            {
                disktitle = null;
                mediatype2dd = false;
                userdisk = false;
                dispose();
            }
        }

        Label       LabelTitle = new Label("タイトル\u300016文字まで", Label.LEFT);
        /**
         * 16 sets the visible width in columns; nothing here limits how much text can be entered.
         */
        TextField   TextTitle = new TextField("Default", 16);
        Label       LabelMedia = new Label("メディアタイプ", Label.LEFT);
        /**
         * Both format boxes share this group, so exactly one is selected, and 2D starts selected.
         */
        CheckboxGroup grp = new CheckboxGroup(); 
        Checkbox    CheckBox2D = new Checkbox("2D", grp, true);
        Checkbox    CheckBox2DD = new Checkbox("2DD", grp, false);
        Checkbox     CheckBoxUser =  new Checkbox("F-BASICのユーザディスクを作成する", false);
        Button      ok = new Button("\u3000 ＯＫ\u3000 ");
        Button      can = new Button("キャンセル");
    }

    // ディスクタイトル入力ダイアログ
    private class D77NameDialog extends Dialog implements ActionListener
    {
        private static final long serialVersionUID = 1L;
        /**
         * Set from the text field on OK, and null after Cancel or after closing the window, which
         * is how onVFD2D77 and on2D2D77 detect a cancel.
         */
        String disktitle = null;

        // コンストラクタ
        D77NameDialog(Frame fw)
        {
            // タイトル、モーダル
            super(fw, "ディスクタイトル入力", true);

            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints cons = new GridBagConstraints();
            // レイアウトマネージャの設定
            setLayout(layout);

            // 左寄せ
            cons.anchor = GridBagConstraints.WEST;
            // 基準格子(GridBagLayout)の空き(補助空間)
            cons.insets = new Insets(2, 2, 2, 2);

            // ディスクタイトル
            cons.gridx = 0; // 配置する格子のX座標(横座標)
            cons.gridy = 0; // 配置する格子のY座標(縦座標)
            cons.gridwidth = 2; // 占める幅
            cons.gridheight = 1; // 占める高さ
            layout.setConstraints(LabelTitle, cons);
            add(LabelTitle);
            cons.gridx = 0; 
            cons.gridy = 1; 
            cons.gridwidth = 2; 
            cons.gridheight = 1; 
            layout.setConstraints(TextTitle, cons);
            add(TextTitle);
            cons.gridx = 2; 
            cons.gridy = 0; 
            cons.gridwidth = 1; 
            cons.gridheight = 1; 
            cons.fill = GridBagConstraints.BOTH;        //セルをコンポーネントより大きくする時に塗りつぶす
            layout.setConstraints(ok, cons);
            add(ok);
            cons.gridx = 2; 
            cons.gridy = 1; 
            cons.gridwidth = 1; 
            cons.gridheight = 1; 
            cons.fill = GridBagConstraints.BOTH;        //セルをコンポーネントより大きくする時に塗りつぶす
            layout.setConstraints(can, cons);
            add(can);
            ok.addActionListener(this);
            can.addActionListener(this);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });

            setResizable(false);
            pack();
            // スクリーンのサイズを取得
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // スクリーンの中央に表示
            this.setLocation((d.width - getWidth()) / 2,
                    (d.height - getHeight()) / 2);
        }

        // actionPerformed(ActionEvent e)のオーバライド
        public void actionPerformed(ActionEvent e)
        {
            if( e.getSource()==ok)
            {
                disktitle = TextTitle.getText();
                dispose();
            }
            else if (e.getSource() == can)
            {
                disktitle = null;
                dispose();
            }
        }

        Label       LabelTitle = new Label("タイトル\u300016文字まで", Label.LEFT);
        TextField   TextTitle = new TextField("Default", 16);
        Button      ok = new Button("\u3000 ＯＫ\u3000 ");
        Button      can = new Button("キャンセル");
    }

    // あばうとだいあろぐ
    private class VersionDialog extends JDialog implements ActionListener
    {
        private static final long serialVersionUID = 1L;

        /**
         * Places one centred label per Version entry in rows 0 up to length minus one, then OK in
         * row Version.length; with the 16 entries below, OK sits in row 16. As a Swing dialog, it
         * adds its components to the content pane.
         */
        VersionDialog(Frame fw)
        {
            super(fw, "XM7のバージョン情報", true);

            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints cons = new GridBagConstraints();
            // レイアウトマネージャの設定
            getContentPane().setLayout(layout);

            // 中央寄せ
            cons.anchor = GridBagConstraints.CENTER;
            // 基準格子(GridBagLayout)の空き(補助空間)
            cons.insets = new Insets(0, 0, 0, 0);
            // Each entry, blank ones included, gets its own row, so an empty string acts as a
            // spacer line.
            for (int i=0; i<Version.length; i++)
            {
                JLabel LabelVersion = new JLabel(Version[i]);
                    cons.gridx = 0; // 配置する格子のX座標(横座標)
                    cons.gridy = i; // 配置する格子のY座標(縦座標)
                    cons.gridwidth = 1; // 占める幅
                    cons.gridheight = 1; // 占める高さ
                    layout.setConstraints(LabelVersion, cons);
                getContentPane().add(LabelVersion);
            }
            cons.gridx = 0; 
            cons.gridy = Version.length; 
            cons.gridwidth = 1; 
            cons.gridheight = 1; 
            layout.setConstraints(ok, cons);
            getContentPane().add(ok);
            ok.addActionListener(this);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });

            setResizable(false);
            pack();
            // スクリーンのサイズを取得
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // スクリーンの中央に表示
            this.setLocation((d.width - getWidth()) / 2,
                    (d.height - getHeight()) / 2);
        }

        // actionPerformed(ActionEvent e)のオーバライド
        public void actionPerformed(ActionEvent e)
        {
            if( e.getSource()==ok)
            {
                dispose();
            }
        }

        String Version[] = {"XM7 for Java V1.1 L01 (2013/01/12)",
                "converted by Port Author & Printer Author.",
                "line printer support by Printer Author",
                "http://port-author.example/FM-7/",
                "",
                "[Original Version Information]",
                "XM7 for Java V1.0 L05 (2004/10/09)",
                "Converted by Port Author.",
                "FM-7 EMULATOR XM7",
                "V3.3 L31a (2003/10/23) - V3.4 L52a (2012/12/23)",
                "Copyright(C) 1999-2012 Original Author.",
                "http://original-author.example/",
                "Copyright(C) 2001-2012 Maintainer Name",
                "http://maintainer.example/xm7/",
                "FM Sound Generator. PSG Implementation",
                "Technology from M88, 1998-2003 by Sound Author"};        
        JButton      ok = new JButton("\u3000 ＯＫ\u3000 ");
    }

    /**
     * Public field; initMenu fills it and installs it on the main window.
     */
    public JMenuBar mb;
    private JMenu mFile;
    /**
     * Indexed by drive number, 0 or 1, like the other two-element arrays below.
     */
    private JMenu[] mDrive = new JMenu[2];
    private JMenu mTape;
    private JMenu mView;
    private JMenu mDebug;
    private JMenu mTool;
    private JMenu mHelp;
    private JMenuItem miLoad;
    private JMenuItem miSave;
    private JMenuItem miSaveAs;
    private JMenuItem miPrint;
    private JMenuItem miReset;
    private JMenuItem miHotReset;
    private JMenuItem miExit;
    private JCheckBoxMenuItem miDosMode;
    private JCheckBoxMenuItem miBasicMode;
    private JMenuItem[] miOpen = new JMenuItem[2];
    private JMenuItem[] miOpenBoth = new JMenuItem[2];
    private JMenuItem[] miEject = new JMenuItem[2];
    private JCheckBoxMenuItem[] miEjecttmp = new JCheckBoxMenuItem[2];
    private JCheckBoxMenuItem[] miWriteProtect = new JCheckBoxMenuItem[2];
    /**
     * Sized by the controller's limits; initDriveMenu fills the rows for drives 0 and 1.
     */
    private JCheckBoxMenuItem[][] miMedia = new JCheckBoxMenuItem[Fdc.FDC_DRIVES][Fdc.FDC_MEDIAS];
    private JMenuItem miOpenTape;
    private JMenuItem miEjectTape;
    private JMenuItem miRewTape;
    private JMenuItem miFsfTape;
    private JCheckBoxMenuItem miRecordTape;
    private JMenuItem miRun;
    private JMenuItem miStop;
    private JMenuItem miOpnDisp;
    private JMenu mPropertie;
    private JMenuItem miGeneral;
    private JMenuItem miSound;
    private JMenuItem miKeyboard;
    private JMenuItem miScreen;
    private JMenuItem miPrinter;
    private JMenuItem miOption;
    private JMenuItem miMosMode;
    private JMenuItem miTimeAdjust;
    private JMenuItem miScrCapt;
    private JMenuItem miScrCaptS;
    private JMenuItem miNewD77;
    private JMenuItem miNewT77;
    private JMenuItem miVFD2D77;
    private JMenuItem mi2D2D77;
    private JMenuItem miVTP2T77;
    private JCheckBoxMenuItem miWavCapture;
    private JMenuItem miVersion;
    /**
     * Path used by Save. Null means none has been chosen yet, or the last load or save failed.
     */
    private String statefile = null;
    private Sys_main sysmain;
    private emu.xm7.vm.System vm;

    /**
     * Compares the source with each stored item in turn and runs the first match; events from any
     * other source are ignored. The open-both items of both drive menus lead to the same
     * onDiskBoth, which always loads into drive 0 first.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == miLoad)
        {
            onLoad();
            return;
        }
        if (e.getSource() == miSave)
        {
            onSave();
            return;
        }
        if (e.getSource() == miSaveAs)
        {
            onSaveAs();
            return;
        }
        if (e.getSource() == miPrint)
        {
            onPrint();
            return;
        }
        if (e.getSource() == miReset)
        {
            onReset();
            return;
        }
        if (e.getSource() == miHotReset)
        {
            onHotReset();
            return;
        }
        if (e.getSource() == miExit)
        {
            onExit();
            return;
        }
        if (e.getSource() == miOpen[0])
        {
            onDisk(0);
            return;
        }
        if (e.getSource() == miOpenBoth[0])
        {
            onDiskBoth();
            return;
        }
        if (e.getSource() == miEject[0])
        {
            onDiskEject(0);
            return;
        }
        if (e.getSource() == miOpen[1])
        {
            onDisk(1);
            return;
        }
        if (e.getSource() == miOpenBoth[1])
        {
            onDiskBoth();
            return;
        }
        if (e.getSource() == miEject[1])
        {
            onDiskEject(1);
            return;
        }
        if (e.getSource() == miOpenTape)
        {
            onOpenTape();
            return;
        }
        if (e.getSource() == miEjectTape)
        {
            onEjectTape();
            return;
        }
        if (e.getSource() == miRewTape)
        {
            onRewTape();
            return;
        }
        if (e.getSource() == miFsfTape)
        {
            onFsfTape();
            return;
        }
        if (e.getSource() == miOpnDisp)
        {
            onOpnDisp();
            return;
        }
        if (e.getSource() == miRun)
        {
            onRun();
            return;
        }
        if (e.getSource() == miStop)
        {
            onBreak();
            return;
        }
        if (e.getSource() == miGeneral)
        {
            onGeneral();
            return;
        }
        if (e.getSource() == miSound)
        {
            onSound();
            return;
        }
        if (e.getSource() == miKeyboard)
        {
            onKeyboard();
            return;
        }
        if (e.getSource() == miScreen)
        {
            onScreen();
            return;
        }
        if (e.getSource() == miPrinter)
        {
            onPrinter();
            return;
        }
        if (e.getSource() == miOption)
        {
            onOption();
            return;
        }
        if (e.getSource() == miMosMode)
        {
            onMosMode();
            return;
        }
        if (e.getSource() == miTimeAdjust)
        {
            onTimeAdjust();
            return;
        }
        if (e.getSource() == miScrCapt)
        {
            onScrCapture();
            return;
        }
        if (e.getSource() == miScrCaptS)
        {
            onScrCaptureS();
            return;
        }
        if (e.getSource() == miNewD77)
        {
            onNewD77();
            return;
        }
        if (e.getSource() == miNewT77)
        {
            onNewT77();
            return;
        }
        if (e.getSource() == miVFD2D77)
        {
            onVFD2D77();
            return;
        }
        if (e.getSource() == mi2D2D77)
        {
            on2D2D77();
            return;
        }
        if (e.getSource() == miVTP2T77)
        {
            onVTP2T77();
            return;
        }
        if (e.getSource() == miVersion)
        {
            onVersion();
            return;
        }
    }

    /**
     * Routes check-item events the same way. Marks set by this class's own code arrive with the
     * listener detached, so they do not come through here.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == miWavCapture)
        {
            onWavCapture();
            return;
        }
        if (e.getSource() == miBasicMode)
        {
            onBasic();
            return;
        }
        if (e.getSource() == miDosMode)
        {
            onDos();
            return;
        }
        if (e.getSource() == miEjecttmp[0])
        {
            onDiskEjectTmp(0);
            return;
        }
        if (e.getSource() == miWriteProtect[0])
        {
            onDiskWriteProtect(0);
            return;
        }
        if (e.getSource() == miEjecttmp[1])
        {
            onDiskEjectTmp(1);
            return;
        }
        if (e.getSource() == miWriteProtect[1])
        {
            onDiskWriteProtect(1);
            return;
        }
        // Media items are found by scanning the drive-by-media table. For drive 1, media 2, the
        // scan passes drive 0's whole row, then matches miMedia[1][2] and calls onMediaChange(1,
        // 2).
        for (int i = 0; i < Fdc.FDC_DRIVES; i++)
        {
            for (int j = 0; j < Fdc.FDC_MEDIAS; j++)
            {
                if (e.getSource() == miMedia[i][j])
                {
                    onMediaChange(i, j);
                    return;
                }
            }
        }
        if (e.getSource() == miRecordTape)
        {
            onRecordTape();
            return;
        }
    }

    /**
     * Nothing needs doing when a menu closes or is cancelled; only the selection callback is used.
     */
    @Override
    public void menuCanceled(MenuEvent e) {
    }

    @Override
    public void menuDeselected(MenuEvent e) {
    }

    /**
     * Runs as the File or Tool menu opens, so their items reflect current state. Print is enabled
     * only while lp_use is set.
     */
    @Override
    public void menuSelected(MenuEvent e) {
        if (e.getSource() == mFile)
        {
            miPrint.setEnabled(vm.tapelp.lp_use);
            return;
        }
        if (e.getSource() == mTool)
        {
            // The mark follows the capture, which a sample-rate change or a write error closes.
            miWavCapture.removeItemListener(this);
            miWavCapture.setState(sysmain.sys_snd.capture != null);
            miWavCapture.addItemListener(this);
        }
    }
}
