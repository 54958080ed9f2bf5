/*
 * Centered label with a lowered bevel border. setOpaque is needed so that colors set with
 * setBackground, such as KeyInd's red and black, are actually painted.
 */
package emu.xm7.sys;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

public			class		LowLbl extends JLabel
{
	private static final long serialVersionUID = 1L;

	LowLbl(String label, Color fc, Color bc)
	{
		super(label);
		setOpaque(true);
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		setHorizontalAlignment(SwingConstants.CENTER);
		setForeground(fc);
		setBackground(bc);
	}
}
