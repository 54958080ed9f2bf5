/*
 * A status-bar label for the tape. updateInd packs the VM's tape state into the code nTape and
 * touches the text and colours only when that code changes. Clicking the label runs the open-tape
 * command, and dropping files loads the first one as the tape file and refreshes the tape menu.
 * The icon paints the inserted or the empty image depending on whether a tape file handle is open.
 */
package emu.xm7.sys;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

/*************************************************************************
* インジケータラベル類(テープ)　クラス
*************************************************************************/
public class TapeInd extends LowLbl implements DropTargetListener {
	private static final long serialVersionUID = 1L;
	private final DecimalFormat TAPE_DFMT=new DecimalFormat("0000");
	private final Color TAPE_RED  =new Color(0x00bf, 0x0000, 0x0000);
	private final Color TAPE_BLUE =new Color(0x0000, 0x0000, 0x00bf);
	private final String EMPTY=new String("");
	private Sys_main sysmain;
	private TapeIcon  icon;
	/**
	 * Packed code: 30000 means no tape; otherwise it is the counter, plus 10000 while the motor
	 * plays or plus 20000 while it records.
	 */
	private int nTape;

	TapeInd(Sys_main sys){
		super("",Color.black,Color.lightGray);
		icon =new TapeIcon();
		// Starting at 30000 (hidden) matches the empty text, so a first update with no tape
		// returns early.
		nTape=30000;
		sysmain=sys;
		this.setIcon(icon);
		this.setText(EMPTY);
		this.setForeground(Color.black);
		this.setBackground(Color.lightGray);
		this.setDropTarget(new DropTarget(this, this));
		this.addMouseListener(new IndicatorListener());
		this.setPreferredSize(new Dimension(72,16));
		this.setHorizontalAlignment(SwingConstants.LEFT);
	}


	void updateInd(){
		int num=30000;		// インディケータ非表示
		if(sysmain.vm.tapelp.tape_fileh != null){
			// For example, offset 0x12345 >> 8 is 291, shown as "0291"; if the tape is recording
			// with the motor on, the code becomes 20291.
			num = (sysmain.vm.tapelp.tape_offset >> 8) % 10000;
			if(sysmain.vm.tapelp.tape_motor) {
				if(sysmain.vm.tapelp.tape_rec){		// REC ON
					num += 20000;
				} else {
					num += 10000;
				}
			}
		}
		// The early return avoids resetting the label on every frame.
		if(nTape == num) return;
		nTape = num;
		String idxstr;		
		if(nTape>=30000){		// インディケータ非表示
			idxstr = EMPTY;
 		} else {
			idxstr = TAPE_DFMT.format( (nTape % 10000));
		}
		this.setText(idxstr);
		// A stopped motor or no tape shows black on grey; 10000–19999 shows white on red and
		// 20000–29999 white on blue.
		if(nTape<10000 || nTape>=30000) {
			this.setForeground(Color.black);
			this.setBackground(Color.lightGray);
		} else {
			this.setForeground(Color.white);
			if (nTape>=20000) {
				this.setBackground(TAPE_BLUE);
			} else {
				this.setBackground(TAPE_RED);
			}
		}
	}

	private class IndicatorListener implements MouseListener{
		// Mouse Listener Methods
		public void mouseClicked(MouseEvent e){
			sysmain.sys_cmd.onOpenTape();
		}


		public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e){}
		public void mousePressed(MouseEvent e){}
		public void mouseReleased(MouseEvent e){}
	}


	// DropTarget
	@Override
	public void dragEnter(DropTargetDragEvent e) {
		// Only file-list drags are accepted, as copies.
		if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.acceptDrag(DnDConstants.ACTION_COPY);
		}
	}


	@Override
	public void dragExit(DropTargetEvent e) {
	}


	@Override
	public void dragOver(DropTargetDragEvent e) {
	}


	@SuppressWarnings("unchecked")
	@Override
	public void drop(DropTargetDropEvent e) {
		Transferable t = e.getTransferable();
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.acceptDrop(DnDConstants.ACTION_COPY);
			try {
				List<File> files =(List<File>)
					t.getTransferData(DataFlavor.javaFileListFlavor);
				// Only the first file is used; an empty list throws and ends in the catch, which
				// reports a failed drop.
				File f = files.get(0);
				sysmain.vm.tapelp.tape_setfile(f.getAbsolutePath());
				sysmain.sys_cmd.resetTapeMenu();
				e.dropComplete(true);
			} catch (Exception ex) {
				e.dropComplete(false);
			}
		} else {
			e.rejectDrop();
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent e) {
	}

	private class TapeIcon implements Icon {
		ImageIcon imgBlank;
		ImageIcon imgInsert;
		int  width;
		int  height;
	
		TapeIcon() {
			URL url;
			width = 0;
			height= 0;
			imgBlank = null;
			imgInsert= null;
			// The images are loaded from the classpath through the system class loader; a missing
			// resource leaves its field null.
			url = ClassLoader.getSystemClassLoader().getResource("emu/xm7/sys/TAP_EMP.gif");
			if (url!=null) {
				imgBlank = new ImageIcon(Toolkit.getDefaultToolkit().getImage(url));
			}
			url = ClassLoader.getSystemClassLoader().getResource("emu/xm7/sys/TAP_INS.gif");
			if (url!=null) {
				imgInsert = new ImageIcon(Toolkit.getDefaultToolkit().getImage(url));
			}
			// The icon takes its size from the inserted-tape image, and stays 0×0 if that image is
			// missing.
			if (null != imgInsert) {
				width  = imgInsert.getIconWidth();
				height = imgInsert.getIconHeight();
			}
		}
	
		public int getIconHeight() { return height; }
		public int getIconWidth() { return width; }
		/**
		 * The image is chosen again on every paint, so a newly opened or closed tape shows at the
		 * next repaint.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if(sysmain.vm.tapelp.tape_fileh != null) {
				imgInsert.paintIcon(c, g, x, y);
			} else {
				imgBlank.paintIcon(c, g, x, y);
			}
		}
	}
}
