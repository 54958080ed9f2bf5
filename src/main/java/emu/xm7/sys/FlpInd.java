/*
 * Status-bar indicator for one floppy drive. Its label text and icon are derived from the FDC
 * arrays in sysmain.vm.fdc, indexed by drive. setFlp refreshes the text from the ready state,
 * while updateInd repaints only when that drive's access value changes, which redraws the icon's
 * access lamp. Clicking the indicator calls sys_cmd.onDisk for the drive. Dropping a file mounts
 * it with fdc_setdisk and then resets the drive menu.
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
import java.net.URL;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

public class FlpInd extends LowLbl implements DropTargetListener {
    private static final long serialVersionUID = 1L;
    private Sys_main sysmain;
    
    private int drive;
    /**
     * Holds the last access value seen by updateInd, so repaints are skipped while that value is
     * unchanged.
     */
    private int fdc_access;
    private FlpIcon icon = new FlpIcon();
    private final String EMPTY = "";

    FlpInd(Sys_main sysmain, int drive) {
        super("", Color.black, Color.lightGray);

        this.sysmain = sysmain;
        this.drive = drive;
        
        setIcon(icon);
        setDropTarget(new DropTarget(this, this));
        addMouseListener(new IndicatorListener());
        
        setPreferredSize(new Dimension(144, 16));
        setHorizontalAlignment(SwingConstants.LEFT);
    }
    
    void updateInd() {
        // The icon itself reads the live fdc_access when it paints; this cached copy only decides
        // whether a repaint is requested.
        if (fdc_access != sysmain.vm.fdc.fdc_access[drive]) {
            repaint();
            fdc_access = sysmain.vm.fdc.fdc_access[drive];
        }
    }
    
    void setFlp() {
        String medianame = null;

        // Ready value 2 shows the name of the selected media from fdc_name, 1 and 3 show fixed
        // labels, and any other value, including 0, clears the text.
        if ( sysmain.vm.fdc.fdc_ready[drive] == 2 ) {
            medianame = sysmain.vm.fdc.fdc_name[drive][sysmain.vm.fdc.fdc_media[drive]];
        }
        if ( sysmain.vm.fdc.fdc_ready[drive] == 1 ) {
            medianame = "2D DISK";
        }
        if ( sysmain.vm.fdc.fdc_ready[drive] == 3 ) {
            medianame = "VFD DISK";
        }


        if (medianame != null) {
            setText(medianame);
        } else {
            setText(EMPTY);
        }
    }


    private class IndicatorListener implements MouseListener {
        public void mouseClicked(MouseEvent e) {
            FlpInd.this.sysmain.sys_cmd.onDisk(drive);
        }
        public void mouseEntered(MouseEvent e){
            // nothing
        }
        public void mouseExited(MouseEvent e){
            // nothing
        }            
        public void mousePressed(MouseEvent e){
            // nothing
        }
        public void mouseReleased(MouseEvent e){
            // nothing
        }
    
    }
    
    @Override
    public void dragEnter(DropTargetDragEvent e) {
        if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.acceptDrag(DnDConstants.ACTION_COPY);
        }
    }

    @Override
    public void drop(DropTargetDropEvent e) {
        Transferable t = e.getTransferable();
        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            e.acceptDrop(DnDConstants.ACTION_COPY);
            try {
                List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
                java.io.File f = (java.io.File) files.get(0);
                // Mounts the first dropped file in this drive and then resets that drive's menu;
                // an exception from either step ends the drop as unsuccessful.
                sysmain.vm.fdc.fdc_setdisk(drive, f.getAbsolutePath());
                sysmain.sys_cmd.resetDriveMenu(drive);
                e.dropComplete(true);
            } catch (Exception ex) {
                e.dropComplete(false);
            }
        } else {
            e.rejectDrop();
        }
    }

    @Override
    public void dragExit(DropTargetEvent e) {
        // nothing
    }

    @Override
    public void dragOver(DropTargetDragEvent e) {
        // nothing
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent e) {
        // nothing
    }


    private class FlpIcon implements Icon {
        ImageIcon imgBlank   = null;
        ImageIcon imgInsert  = null;
        int width  = 0;
        int height = 0;

        FlpIcon() {
            URL url = null;

            // Images are loaded through the system class loader, and a missing resource leaves
            // that image null.
            url = ClassLoader.getSystemClassLoader().getResource("emu/xm7/sys/FLP_EMP.gif");
            if (url != null) { imgBlank = new ImageIcon(Toolkit.getDefaultToolkit().getImage(url)); }

            url = ClassLoader.getSystemClassLoader().getResource("emu/xm7/sys/FLP_INS.gif");
            if (url != null) { imgInsert = new ImageIcon(Toolkit.getDefaultToolkit().getImage(url)); }
            
            // The icon size follows the inserted-disk image, so without that image the icon
            // reports 0x0.
            if (imgInsert != null) {
                width  = imgInsert.getIconWidth();
                height = imgInsert.getIconHeight();
            }
        }

        public int getIconWidth() {
            return width;
        }

        public int getIconHeight() {
            return height;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Any nonzero ready state shows the inserted image, and zero shows the empty one.
            if (sysmain.vm.fdc.fdc_ready[drive] != 0) {
                imgInsert.paintIcon(c, g, x, y);
            } else {
                imgBlank.paintIcon(c, g, x, y);
            }
            
            // Draws a 6x2 access lamp 10 pixels right of and 12 pixels below the icon origin, red
            // while access is nonzero and dark gray otherwise.
            if (sysmain.vm.fdc.fdc_access[drive] != 0) {
                g.setColor(Color.red);
            } else {
                g.setColor(Color.darkGray);
            }
            g.fillRect(x+10, y+12, 6, 2);
        }
    }
    
}
