/*
 * Substitui a classe com.quadelor.swing.JOptionPane da biblioteca do fabricante, que não se pode
 * obter: o JOptionPane do Swing, com os mesmos construtores (ver README, "stubs/").
 */

package com.quadelor.swing;

import javax.swing.Icon;

public class JOptionPane extends javax.swing.JOptionPane {

	private static final long serialVersionUID = 1L;

	public JOptionPane(Object mensagem, int tipoMensagem, int tipoOpcao) {
		super(mensagem, tipoMensagem, tipoOpcao);
	}

	public JOptionPane(Object mensagem, int tipoMensagem, int tipoOpcao, Icon icone, Object[] opcoes, Object valorInicial) {
		super(mensagem, tipoMensagem, tipoOpcao, icone, opcoes, valorInicial);
	}

}
