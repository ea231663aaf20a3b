/*
 * Shared Insets and Font values for GUI layout; each Insets reads top, left, bottom, right in
 * pixels.
 */
package com.quadelor.radiofrequencia.gui;

import java.awt.Font;
import java.awt.Insets;

/**
 * Centralized view constants that are used by the GUI.
 *
 */
public class ViewConstants {
	// Insets
	public static final Insets defaultInsets = new Insets(1, 2, 1, 2);
	/**
	 * Insets fields are public and mutable, so editing one of these shared instances changes
	 * spacing everywhere it is used.
	 */
	public static final Insets defaultInsetsNoSpaces = new Insets(0, 0, 0, 0);
	public static final Insets defaultInsetsLabel = new Insets(0, 2, 1, 2);
	public static final Insets defaultInsetsButton = new Insets(2, 4, 2, 4);
	public static final Insets defaultInsetsTextField = new Insets(1, 2, 0, 2);
	// Font
	public static final Font defaultFonteNegrito = new Font("SansSerif", Font.BOLD, 12);
	public static final Font defaultFonte= new Font("SansSerif", Font.PLAIN, 12);
}
