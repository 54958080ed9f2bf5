/*
 * Shows the emulator screen and accepts dropped files. On every paint, the panel scales the image
 * held by sys_dsp to its current size. A file dropped on it passes the first file's absolute path
 * to sys_main.setFlpDragFile.
 */
package emu.xm7.sys;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.List;

import javax.swing.JPanel;

public class CrtView extends JPanel implements DropTargetListener {
    private static final long serialVersionUID = 1L;
    private Sys_main sys_main;
    private Sys_dsp sys_dsp;
    
    static final int DEFAULT_WIDTH = 640;
    static final int DEFAULT_HEIGHT = 400;

    public CrtView(Sys_main sys_main, Sys_dsp sys_dsp) {
        this.sys_main = sys_main;
        this.sys_dsp = sys_dsp;
        
        // The preferred size matches the 640x400 default, but drawing stretches to whatever size
        // the layout gives.
        setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        setOpaque(false);
        setDropTarget(new DropTarget(this, this));
    }

    @Override
    public void paintComponent(Graphics g) {
        // The width and height arguments scale the image to fill the panel, so a 1280x800 panel
        // doubles each source pixel in both directions.
        g.drawImage(sys_dsp.image, 0, 0, getWidth(), getHeight(), this);
    }

    @Override
    public void dragEnter(DropTargetDragEvent e) {
        // Only file lists are accepted; a drag carrying any other flavor is left unaccepted.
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
                // Only the first file of a multi-file drop is used; any exception, including one
                // from an empty list, ends the drop as unsuccessful.
                java.io.File f = (java.io.File) files.get(0);
                sys_main.setFlpDragFile(f.getAbsolutePath());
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
}
