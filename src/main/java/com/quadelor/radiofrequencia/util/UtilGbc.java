/*
 * Builds GridBagConstraints for the prompt panels. Both overloads fill BOTH, leave
 * GridBagConstraints defaults for each null argument, and use insets 1,3,1,3 when none are given.
 */
package com.quadelor.radiofrequencia.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class UtilGbc {
	
	/**
	 * Always sets weightx to 1.0. For example (0, 0, 0, null, 1, insets) places a cell at column
	 * 0, row 0 with weighty left at 0 and a width of one cell.
	 */
	public static GridBagConstraints getGridBagConstraints(Integer gridX, Integer gridY, Integer ipadY, Double weighty, Integer gridwidth, Insets insets) {
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.fill = GridBagConstraints.BOTH;

		if (gridX != null)
			gbc.gridx = gridX;
		if (gridY != null)
			gbc.gridy = gridY;
		if (ipadY != null)
			gbc.ipady = ipadY;
		
		gbc.weightx = 1.0;
		if (weighty != null)
			gbc.weighty = weighty;

		if (gridwidth != null)
			gbc.gridwidth = gridwidth;
		if (insets != null) {
			gbc.insets = insets;
		}
		else {
			// A new Insets per call, so no two constraints share one object.
			gbc.insets = new Insets(1, 3, 1, 3);
		}
		
		return gbc;
	}
	public static GridBagConstraints getGridBagConstraints(Integer gridX, Integer gridY, Integer ipadY, Double weightx, Double weighty, Integer gridwidth, Insets insets) {
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.fill = GridBagConstraints.BOTH;

		if (gridX != null)
			gbc.gridx = gridX;
		if (gridY != null)
			gbc.gridy = gridY;
		if (ipadY != null)
			gbc.ipady = ipadY;
		
		// Unlike the six-argument overload, a null weightx leaves the default 0.0, so a label cell
		// gets no extra width.
		if (weightx != null)
			gbc.weightx = weightx;
		if (weighty != null)
			gbc.weighty = weighty;

		if (gridwidth != null)
			gbc.gridwidth = gridwidth;
		if (insets != null) {
			gbc.insets = insets;
		}
		else {
			gbc.insets = new Insets(1, 3, 1, 3);
		}
		
		return gbc;
	}

}
