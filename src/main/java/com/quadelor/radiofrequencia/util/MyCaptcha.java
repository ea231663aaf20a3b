/*
 * A Swing confirmation panel shows the "captcha.valores" message with ${0} replaced by the
 * caller's text and asks the user to type a random two-digit code shown beside the field. validar
 * returns true only when the typed text parses to that same number. The code is drawn once when
 * the panel is built.
 */
package com.quadelor.radiofrequencia.util;

import com.quadelor.radiofrequencia.gui.ViewConstants;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MyCaptcha extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor and unchanged for the life of the panel, so repeated validar
	 * calls check the same code.
	 */
	private int password;
	
	private JLabel jLabelMensagem2;
	private JTextField jtf;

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
	 * @param mensagem2 texto que substitui "${0}" na mensagem "captcha.valores".
	 */
	public MyCaptcha(String mensagem1, String mensagem2) {
		// Runs first so the panel already has its GridBagLayout and background before children are
		// added and jPanel2 copies the color.
		initializeComponents();
		Insets insetsLabel = new Insets(0, 2, 1, 2);
		Insets insetsTextField = new Insets(1, 2, 0, 2);
		
		// Gerar código de verificação
		password = generatePassword(); 
		
		// 1. JLabel Mensagem
		jLabelMensagem2 = new JLabel();
		jLabelMensagem2.setFont(ViewConstants.defaultFonteNegrito);
		String mensagem = UtilMensagem.getMensagem("captcha.valores");
		// String.replace swaps every literal "${0}" in the text, with no regex meaning.
		mensagem = mensagem.replace("${0}", mensagem2);
		jLabelMensagem2.setText(mensagem);
		jLabelMensagem2.setHorizontalAlignment(SwingConstants.CENTER);
		
		add(jLabelMensagem2, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, insetsLabel));
		
		// 2. JPanel Input do código
		JPanel jPanel2 = new JPanel();
		jPanel2.setLayout(new GridBagLayout());
		jPanel2.setBackground(this.getBackground());
		
		JLabel jLabel2 = new JLabel();
		// The code is shown in the prompt itself, for example "Digite '47':".
		jLabel2.setText("Digite '" + password + "':");
		jLabel2.setFont(ViewConstants.defaultFonteNegrito);
		
		jtf = new JTextField();
		jtf.setFont(ViewConstants.defaultFonte);
		
		jPanel2.add(jLabel2, UtilGbc.getGridBagConstraints(0, 0, 0, 0d, null, 1, insetsTextField));
		jPanel2.add(jtf,     UtilGbc.getGridBagConstraints(1, 0, 0, 1d, null, 1, insetsTextField));
		
		add(jPanel2, UtilGbc.getGridBagConstraints(0, 1, 0, null, 1, insetsTextField));
		
		jtf.addAncestorListener(new RequestFocusListener());
	}
	
	private void initializeComponents() {
		this.setLayout(new GridBagLayout());
		this.setBackground(new Color(COLOR_CODE.PAPAYAWHIP.code));
		this.setBorder(BorderFactory.createMatteBorder(1, 4, 1, 1, Color.BLACK));
	}
	
	private int generatePassword() {
		Random seed = new Random();
		// A second Random is seeded from the first's nextLong, and one draw is taken from it.
		Random generator = new Random(seed.nextLong()); 
		
		return generator.nextInt(90) + 10; // int range 10 - 99, sempre com dois dígitos
	}
	
	/**
	 * Empty or non-numeric text returns false and, unlike the other prompts, leaves the field as
	 * typed. Leading zeros are accepted: "047" matches 47.
	 */
	public boolean validar() {
		try {
			Integer input = new Integer(jtf.getText());
			
			// password is boxed to an Integer here, so equals compares values.
			return input.equals(password);
		}
		catch (Exception e) {
			return false;
		}
	}

}
