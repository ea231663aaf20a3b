/*
 * Substitui a classe com.quadelor.jbusiness.gui.Panel da biblioteca do fabricante, que não se pode
 * obter: um painel que se mostra num diálogo modal (ver README, "stubs/").
 */

package com.quadelor.jbusiness.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class Panel extends JPanel {

	private static final long serialVersionUID = 1L;

	public Panel() {
		super();
	}

	/**
	 * A modal dialog owned by the parent's window and holding this panel. Closing it does nothing
	 * by itself: the caller's window listener decides.
	 */
	public JDialog getDialog(Component pai, String titulo) {
		Window janela = pai instanceof Window ? (Window) pai : SwingUtilities.getWindowAncestor(pai);
		JDialog dialog = new JDialog(janela, titulo, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.getContentPane().add(this);
		return dialog;
	}

}
