/*
 * Substitui a classe com.quadelor.jbusiness.gui.JOptionPane da biblioteca do fabricante, que não
 * se pode obter (ver README, "stubs/").
 */

package com.quadelor.jbusiness.gui;

import java.awt.Component;

public class JOptionPane {

	/**
	 * Here 2 gives the Sim/Não options, as the caller's comment says; the answer is 0 for Sim.
	 */
	public static int showConfirmDialog(Component pai, Object mensagem, String titulo, int tipoOpcao) {
		return javax.swing.JOptionPane.showConfirmDialog(pai, mensagem, titulo,
				tipoOpcao == 2 ? javax.swing.JOptionPane.YES_NO_OPTION : tipoOpcao);
	}

}
