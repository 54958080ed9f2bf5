/*
 * Creates three small status labels for the CAPS, kana and INS keyboard states and keeps their
 * colors in step with the emulated keyboard. Each call to updateInd reads the three flags from
 * sysmain.vm.keyboard, compares them with the cached copies and repaints only the labels whose
 * state changed: red means on and black means off. Clicking a label sends two key codes through
 * sysmain.sys_kbd, so the keyboard's own handling changes the flag, and a later updateInd shows
 * the new state.
 */
package emu.xm7.sys;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class KeyInd
{
	private Sys_main		sysmain;
	public LowLbl			capsred;		/* CAPS */
	public LowLbl			kanared;		/* KANA */
	public LowLbl			insred;			/* INS */
	
	/**
	 * The cached flags start false, matching the black backgrounds set in the constructor, so the
	 * first update repaints only the flags that are already on.
	 */
	private boolean ins_flag = false;
	private boolean caps_flag = false;
	private boolean kana_flag = false;
	
	private final static	int CAPS = 0;
	private final static	int INS = 1;
	private final static	int KANA = 2;
	
	public KeyInd(Sys_main main)
	{
		sysmain = main;
		
		capsred = new LowLbl("CAPS", Color.white, Color.black);
		kanared = new LowLbl("\u304b\u306a", Color.white, Color.black);
		insred = new LowLbl("INS", Color.white, Color.black);
		
		// Each label gets its own listener holding the type constant that selects which key pair
		// it sends.
		capsred.addMouseListener(new StatusMenuListener(CAPS));
		insred.addMouseListener(new StatusMenuListener(INS));
		kanared.addMouseListener(new StatusMenuListener(KANA));
		
		// Fixed size so the status bar layout does not resize the indicators.
		capsred.setPreferredSize(new Dimension(40, 16));
		kanared.setPreferredSize(new Dimension(40, 16));
		insred.setPreferredSize(new Dimension(40, 16));
	}
	
	public void updateInd()
	{
		if (sysmain.vm.keyboard.ins_flag != ins_flag) {
			ins_flag = sysmain.vm.keyboard.ins_flag;
			if (ins_flag) {
				insred.setBackground(Color.red);
			}
			else {
				insred.setBackground(Color.black);
			}
		}
		
		if (sysmain.vm.keyboard.caps_flag != caps_flag) {
			caps_flag = sysmain.vm.keyboard.caps_flag;
			if (caps_flag) {
				capsred.setBackground(Color.red);
			}
			else {
				capsred.setBackground(Color.black);
			}
		}
		
		if (sysmain.vm.keyboard.kana_flag != kana_flag) {
			kana_flag = sysmain.vm.keyboard.kana_flag;
			if (kana_flag) {
				kanared.setBackground(Color.red);
			}
			else {
				kanared.setBackground(Color.black);
			}
			
		}
	}
	
	private	class StatusMenuListener implements MouseListener
	{
		/**
		 * Holds one of CAPS, INS or KANA; any other value makes a click do nothing.
		 */
		private int type = 0;
	
		public StatusMenuListener(int type)
		{
			this.type = type;
		}
		
		/* Clicking an indicator sends the matching key press and release codes */
		@Override
		public void mouseClicked(MouseEvent arg0) {
			switch (type) {
			case CAPS:
				sysmain.sys_kbd.PushKeyCode(85);
				sysmain.sys_kbd.PushKeyCode(213);
				break;
				
			case INS:
				sysmain.sys_kbd.PushKeyCode(72);
				sysmain.sys_kbd.PushKeyCode(200);
				break;
				
			case KANA:
				sysmain.sys_kbd.PushKeyCode(90);
				sysmain.sys_kbd.PushKeyCode(218);
				break;
			}
		}

		@Override
		public void mouseEntered(MouseEvent arg0) {
		}

		@Override
		public void mouseExited(MouseEvent arg0) {
		}

		@Override
		public void mousePressed(MouseEvent arg0) {
		}

		@Override
		public void mouseReleased(MouseEvent arg0) {
		}
	}
}
