/*
 * A Swing panel asks for a Sub O.S. ID and lists the allowed IDs in its title. After the user
 * types, validar parses the text and checks it against the list given to the constructor. It
 * stores the parsed number in subOS for the caller to read.
 */
package com.quadelor.radiofrequencia.util;

import com.quadelor.radiofrequencia.gui.ViewConstants;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * 
 * Solicita o ID da Sub-OS.
 * 
 *
 */
public class JFArmazenagemAskSubOS extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	private JTextField stfSubOS;
	
	/**
	 * Each entry's first element must be an Integer ID; the casts in the title loop and in validar
	 * rely on it.
	 */
	private ArrayList<Object[]> subOSs;
	
	/**
	 * Set by validar whenever the text parses, even when that ID is not in the list.
	 */
	public Integer subOS;

	/**
	 * RGB values for Color; this panel uses only PAPAYAWHIP.
	 */
	public enum COLOR_CODE {
		ALICEBLUE		(0xF0F8FF),
		BEIGE			(0xF5F5DC),
		LAVENDER		(0xE6E6FA),
		ORANGERED		(0xFF4500),
		PAPAYAWHIP		(0xFFEFD5),
		GHOSTWHITE		(0xF8F8FF),
		CORNSILK		(0xFFF8DC),
		LEMONCHIFFON	(0xFFFACD),
		WHEAT			(0xF5DEB3),
		DARKSEAGREEN    (0x8FBC8F),
		LIGHTGREEN      (0x90EE90)
		;
		public final int code;
		private COLOR_CODE(int code) { this.code = code; }
	}

	/**
	 * Construtor.
	 * 
	 * @param subOSs lista de Sub O.S. (o[0] = ID da Sub O.S.)
	 */
	public JFArmazenagemAskSubOS(ArrayList<Object[]> subOSs) {
		// Runs first so the panel already has its GridBagLayout and background before children are
		// added and jPanel2 copies the color.
		initializeComponents();
		Insets insetsLabel = new Insets(0, 2, 1, 2);
		Insets insetsTextField = new Insets(1, 2, 0, 2);
		
		// contains uses array identity, so only the same array object repeated is dropped; two
		// arrays with the same ID both stay and that ID shows twice in the title.
		this.subOSs = new ArrayList<Object[]>();
		for (Object[] o: subOSs) {
			if (!this.subOSs.contains(o)) {
				this.subOSs.add(o);
			}
		}
		
		// IDs 12 and 15 give "[12] [15] ", and trim removes the trailing space.
		String lista = "";
		for (Object[] o: this.subOSs) {
			lista += "[" + (Integer) o[0] + "] ";
		}
		lista = lista.trim();

		// 1. JLabel Título + Instrução
		JLabel jLabelTitulo = new JLabel();
		jLabelTitulo.setFont(ViewConstants.defaultFonteNegrito);
		jLabelTitulo.setHorizontalAlignment(SwingConstants.CENTER);
		// The html wrapper lets a long list wrap inside the label.
		jLabelTitulo.setText("<html>Informe uma Sub O.S. " + lista + ":</html>");
		
		add(jLabelTitulo, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, insetsLabel));
		
		// 2. JPanel Input Sub O.S.
		JPanel jPanel2 = new JPanel();
		jPanel2.setLayout(new GridBagLayout());
		jPanel2.setBackground(this.getBackground());
		
		JLabel jLabelSubOS = new JLabel();
		jLabelSubOS.setText("Sub O.S.:");
		jLabelSubOS.setFont(ViewConstants.defaultFonteNegrito);
		jLabelSubOS.setHorizontalAlignment(SwingConstants.RIGHT);
		
		stfSubOS = new JTextField();
		stfSubOS.setFont(ViewConstants.defaultFonte);
		
		jPanel2.add(jLabelSubOS, UtilGbc.getGridBagConstraints(0, 0, 0, 0d, null, 1, insetsTextField));
		jPanel2.add(stfSubOS,    UtilGbc.getGridBagConstraints(1, 0, 0, 1d, null, 1, insetsTextField));
		
		add(jPanel2, UtilGbc.getGridBagConstraints(0, 1, 0, null, 1, insetsTextField));
		
		stfSubOS.addAncestorListener(new RequestFocusListener());
	}
	
	private void initializeComponents() {
		this.setLayout(new GridBagLayout());
		this.setBackground(new Color(COLOR_CODE.PAPAYAWHIP.code));
		this.setBorder(BorderFactory.createMatteBorder(1, 4, 1, 1, Color.BLACK));
	}
	
	/**
	 * Text like "abc" or " 15" fails parseInt, which clears the field and returns false. With IDs
	 * [12] [15], "15" returns true and "20" returns false without clearing the field.
	 */
	public boolean validar() {
		try {
			subOS = Integer.parseInt(stfSubOS.getText());
		}
		catch (Exception e) {
			// Limpa o último valor inválido informado
			stfSubOS.setText("");
			return false;
		}
		
		for (Object[] o: this.subOSs) {
			if (((Integer) o[0]).equals(subOS)) {
				return true;
			}
		}
		
		return false;
	}

}
