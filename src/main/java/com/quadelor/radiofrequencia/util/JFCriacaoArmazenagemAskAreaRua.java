/*
 * A Swing panel asks for an area and a street and lists the allowed area-street pairs in its
 * title. validar checks, in order, that the area is a single character found in Config's stock
 * areas, that the street parses as an integer, and that the pair is in the list. On success, area
 * and rua hold the accepted values for the caller.
 */
package com.quadelor.radiofrequencia.util;

import com.quadelor.radiofrequencia.gui.ViewConstants;
import com.quadelor.radiofrequencia.model.Config;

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
 * Solicita Área e Rua.
 * 
 * Validar se a Área está cadastrada em Config,
 * Validar se a Rua está cadastrada dentro do modelo lido.
 * 
 *
 */
public class JFCriacaoArmazenagemAskAreaRua extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	private JTextField stfArea; // Com validação de dominio (cadastrado em Config)
	private JTextField stfRua; // Com validação de dominio (cadastrada no Modelo lido)
	
	/**
	 * Entries are [area, street]; o[1] must be an Integer and o[0] is compared through toString.
	 */
	private ArrayList<Object[]> areasRuasModeloLido;
	
	/**
	 * Filled by validar, upper-cased; both fields can be set even when validar then returns false
	 * because the pair is not listed.
	 */
	public String area;
	public Integer rua;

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
	 * @param areasRuasModeloLido lista de pares (o[0] = área, o[1] = rua)
	 */
	public JFCriacaoArmazenagemAskAreaRua(ArrayList<Object[]> areasRuasModeloLido) {
		// Runs first so the panel already has its GridBagLayout and background before children are
		// added and jPanel2 copies the color.
		initializeComponents();
		Insets insetsLabel = new Insets(0, 2, 1, 2);
		Insets insetsTextField = new Insets(1, 2, 0, 2);

		// The caller's list is kept by reference, so changes made to it later are seen by validar.
		this.areasRuasModeloLido = areasRuasModeloLido; 
		
		String lista = "";
		for (Object[] o: areasRuasModeloLido) {
			// Pairs ("A", 3) and ("B", 12) give "[A-3] [B-12]" once trimmed.
			lista += "[" + o[0].toString() + "-" + (Integer) o[1] + "] ";
		}
		lista = lista.trim();

		// 1. JLabel Título + Instrução
		JLabel jLabelTitulo = new JLabel();
		jLabelTitulo.setFont(ViewConstants.defaultFonteNegrito);
		jLabelTitulo.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelTitulo.setText("<html>Informe Área e Rua a percorrer " + lista + ":</html>");
		
		add(jLabelTitulo, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, insetsLabel));
		
		// 2. JPanel Inputs Área / Rua
		JPanel jPanel2 = new JPanel();
		jPanel2.setLayout(new GridBagLayout());
		jPanel2.setBackground(this.getBackground());
		
		JLabel jLabelArea = new JLabel();
		jLabelArea.setText("Área:");
		jLabelArea.setFont(ViewConstants.defaultFonteNegrito);
		jLabelArea.setHorizontalAlignment(SwingConstants.RIGHT);
		
		stfArea = new JTextField();
		stfArea.setFont(ViewConstants.defaultFonte);
		// One column narrows the field's preferred width for the single-character area code.
		stfArea.setColumns(1);
		stfArea.setSize(stfArea.getHeight(), 10);
		
		JLabel jLabelRua = new JLabel();
		jLabelRua.setText("Rua:");
		jLabelRua.setFont(ViewConstants.defaultFonteNegrito);
		jLabelRua.setHorizontalAlignment(SwingConstants.RIGHT);
		
		stfRua = new JTextField();
		stfRua.setFont(ViewConstants.defaultFonte);
		stfRua.setColumns(3);
		
		// Labels get weightx 0 and fields weightx 1, so extra width goes to the fields; area is on
		// row 0 and street on row 1.
		jPanel2.add(jLabelArea, UtilGbc.getGridBagConstraints(0, 0, 0, 0d, null, 1, insetsTextField));
		jPanel2.add(stfArea,    UtilGbc.getGridBagConstraints(1, 0, 0, 1d, null, 1, insetsTextField));
		jPanel2.add(jLabelRua,  UtilGbc.getGridBagConstraints(0, 1, 0, 0d, null, 1, insetsTextField));
		jPanel2.add(stfRua,     UtilGbc.getGridBagConstraints(1, 1, 0, 1d, null, 1, insetsTextField));
		
		add(jPanel2, UtilGbc.getGridBagConstraints(0, 1, 0, null, 1, insetsTextField));
		
		stfArea.addAncestorListener(new RequestFocusListener());
	}
	
	private void initializeComponents() {
		this.setLayout(new GridBagLayout());
		this.setBackground(new Color(COLOR_CODE.PAPAYAWHIP.code));
		this.setBorder(BorderFactory.createMatteBorder(1, 4, 1, 1, Color.BLACK));
	}
	
	/**
	 * Each failure clears only the field at fault, and a missing pair clears nothing. Example:
	 * with "A" in Config and the pair ("A", 3), input "a" and "3" gives area "A", rua 3 and true.
	 */
	public boolean validar() {
		// Área (deve estar cadastrada em Config)
		if (stfArea.getText().length() != 1 || !Config.getConfig().getAreasEstoque().contains(stfArea.getText().toUpperCase())) {
			stfArea.setText("");
			return false;
		}
		area = stfArea.getText().toUpperCase();
		
		try {
			rua = Integer.parseInt(stfRua.getText());
		}
		catch (Exception e) {
			// Limpa o último valor inválido informado
			stfRua.setText("");
			return false;
		}
		
		// Rua deve estar entre as lidas no Modelo
		for (Object[] o: this.areasRuasModeloLido) {
			// Compares against the upper-cased area, so a pair whose area is in lower case never
			// matches.
			if (o[0].toString().equals(area)) {
				if (((Integer) o[1]).equals(rua)) {
					return true;
				}
			}
		}
		
		return false;
	}

}
