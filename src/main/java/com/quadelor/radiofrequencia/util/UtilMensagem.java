/*
 * Shows message and prompt dialogs whose texts come from a properties file, which is loaded once
 * when the class is first used. The text methods look up a key through getMensagem, replace the
 * ${0}, ${1}… placeholders with the given parameters and wrap the text in a JOptionPane with their
 * own buttons. Each dialog is sized to the configured width and height and centred on screen. The
 * captcha, area/street and sub-OS prompts embed an input panel instead, and call themselves again
 * until its validar() passes or another option is chosen.
 */
package com.quadelor.radiofrequencia.util;

import com.quadelor.jbusiness.sys.SysRuntime;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.swing.JOptionPane;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JDialog;

public class UtilMensagem {

	/**
	 * Starts with a separator so the static block can append it directly to the execution
	 * directory.
	 */
	private static final String ARQUIVO_MENSAGEM = File.separator + "resource" + File.separator + "mensagem.properties";
	
	private static Properties properties;
	
	/**
	 * Read from Config once, at class initialisation, so every dialog shown later uses these same
	 * dimensions.
	 */
	private static final int WIDTH = Config.getConfig().getTelaMensagemWidth();
	
	private static final int HEIGHT = Config.getConfig().getTelaMensagemHeight();

	static {
		properties = new Properties();
		String caminho = SysRuntime.getPathExecucao() + ARQUIVO_MENSAGEM;
		File file = new File(caminho);
		// Try-with-resources closes the stream whether or not the load succeeds.
		try (InputStream inputStream = new FileInputStream(file)) {
			properties.load(inputStream);
		} catch (IOException e) {	
			// A missing or unreadable file is only printed to stdout. properties then stays empty,
			// and getMensagem returns null for every key.
			System.out.println("Erro ao ler o arquivo de propriedades de mensagem. " + e.getMessage());
		}
	}
	
	/**
	 * Same dialog with no placeholder substitution.
	 */
	public static void exibeMensagemConfirma(Component componente, String titulo, String chave) {
		exibeMensagemConfirma(componente, titulo, chave, null);
	}
	
	public static void exibeMensagemConfirma(Component componente, String titulo, String chave, String[] parametros) {

		// The key must exist whenever parameters are passed, because the replacement loop works on
		// the looked-up text.
		String mensagem = getMensagem(chave);
		
		if (parametros != null && parametros.length > 0) {
			for (int i = 0; i < parametros.length; i++) {
				// Each index i replaces the literal ${i}. For example, "Pallet ${0} in ${1}" with
				// {"12","A3"} becomes "Pallet 12 in A3".
				mensagem = mensagem.replace("${" + i + "}", parametros[i]);
			}
		}
		
		// The second option has a blank label and is also the default value compared below.
		Object[] opcoes = { "Ok", "" };
		
		String opcaoDefault = "";
		
		Object[] conteudo = new Object[] { null, mensagem };
		
		JOptionPane option = new JOptionPane(conteudo, -1, 0, null, opcoes, opcaoDefault);
		
		JDialog dialog = option.createDialog(componente, titulo);
		Dimension dimension = new Dimension(WIDTH, HEIGHT);
		dialog.setSize(dimension);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		
		// Choosing the blank option shows the same message again, so the method returns only after
		// some other outcome.
		if (opcaoDefault.equals(option.getValue())) {
			exibeMensagemConfirma(componente, titulo, chave, parametros);
		}
		
	}
	
	/**
	 * Returns false only when the pane's value equals "Cancelar". Any other value, including "Ok",
	 * gives true.
	 */
	public static boolean exibeMensagemConfirmaOkCancel(Component componente, String titulo, String chave, String[] parametros) {
		
		String mensagem = getMensagem(chave);
		
		if (parametros != null && parametros.length > 0) {
			for (int i = 0; i < parametros.length; i++) {
				mensagem = mensagem.replace("${" + i + "}", parametros[i]);
			}
		}
		
		Object[] opcoes = { "Ok", "Cancelar" };
		
		String opcaoDefault = "Cancelar";
		
		Object[] conteudo = new Object[] { null, mensagem };
		
		JOptionPane option = new JOptionPane(conteudo, -1, 2, null, opcoes, opcaoDefault);
		
		JDialog dialog = option.createDialog(componente, titulo);
		Dimension dimension = new Dimension(WIDTH, HEIGHT);
		dialog.setSize(dimension);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		
		if (opcaoDefault.equals(option.getValue())) {
			return false;
		}
		
		return true;
		
	}
	
	public static boolean exibeMensagemConfirmaSimNao(Component componente, String titulo, String chave, String[] parametros) {
		
		String mensagem = getMensagem(chave);
		
		if (parametros != null && parametros.length > 0) {
			for (int i = 0; i < parametros.length; i++) {
				mensagem = mensagem.replace("${" + i + "}", parametros[i]);
			}
		}
		
		// Works like the Ok/Cancel variant: only a value equal to "Não" returns false.
		Object[] opcoes = { "Sim", "Não" };
		
		String opcaoDefault = "Não";
		
		Object[] conteudo = new Object[] { null, mensagem };
		
		JOptionPane option = new JOptionPane(conteudo, -1, 0, null, opcoes, opcaoDefault);
		
		JDialog dialog = option.createDialog(componente, titulo);
		Dimension dimension = new Dimension(WIDTH, HEIGHT);
		dialog.setSize(dimension);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);

		if (opcaoDefault.equals(option.getValue())) {
			return false;
		}
		
		return true;
		
	}
	
	public static void exibeMensagem(Component componente, String titulo, String chave) {
		exibeMensagem(componente, titulo, chave, null);
	}
	
	public static void exibeMensagem(Component componente, String titulo, String chave, String[] parametros) {

		String mensagem = getMensagem(chave);
		
		if (parametros != null && parametros.length > 0) {
			for (int i = 0; i < parametros.length; i++) {
				// Unlike the other methods, a null entry is skipped here, so its ${i} placeholder
				// stays in the shown text.
				if (parametros[i] != null) {
					mensagem = mensagem.replace("${" + i + "}", parametros[i]);
				}
			}
		}
		
		Object[] conteudo = new Object[] { null, mensagem };
		
		JOptionPane option = new JOptionPane(conteudo, -1, -1);
		
		JDialog dialog = option.createDialog(componente, titulo);
		Dimension dimension = new Dimension(WIDTH, HEIGHT);
		dialog.setSize(dimension);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);

	}
	
	/**
	 * Returns null when the key is absent or the file failed to load.
	 */
	public static String getMensagem(String chave) {
		return properties.getProperty(chave);
	}
	
	public static boolean exibeMensagemConfirmaCaptcha(Component componente, String titulo, String mensagem1, String mensagem2) {

		Object[] opcoes = { "Ok", "Cancelar" };
		
		String opcaoDefault = "Ok";
		
		// A new captcha is built on each call, so every retry after a failed check shows a fresh
		// one.
		MyCaptcha captcha = new MyCaptcha(mensagem1, mensagem2);
		
		Object[] conteudo = new Object[] { null, captcha };
		
		JOptionPane option = new JOptionPane(conteudo, -1, 2, null, opcoes, opcaoDefault);
		
		JDialog dialog = option.createDialog(componente, titulo);
		dialog.setSize(new Dimension(WIDTH, HEIGHT));
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		
		boolean returnValue = false;
		
		// Only "Ok" followed by a passing validar() returns true. A failed check reopens the
		// dialog and returns that call's result, and any other value returns false.
		if (opcaoDefault.equals(option.getValue())) {
			if (!captcha.validar()) {
				returnValue = exibeMensagemConfirmaCaptcha(componente, titulo, mensagem1, mensagem2);
			}else {
				returnValue = true;
			}
		}
		
		return returnValue;
		
	}
	
	public static String exibeMensagemOrigemOuDestino(Component componente, String titulo, String chave, String[] parametros) {
		
		String mensagem = getMensagem(chave);
		
		if (parametros != null && parametros.length > 0) {
			for (int i = 0; i < parametros.length; i++) {
				mensagem = mensagem.replace("${" + i + "}", parametros[i]);
			}
		}
		
		Object[] opcoes = { "Orig.", "Dest.", "Cancelar" };
		
		String opcaoDefault = "Cancelar";
		
		Object[] conteudo = new Object[] { null, mensagem };
		
		JOptionPane option = new JOptionPane(conteudo, -1, 1, null, opcoes, opcaoDefault);
		
		JDialog dialog = option.createDialog(componente, titulo);
		Dimension dimension = new Dimension(WIDTH, HEIGHT);
		dialog.setSize(dimension);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);

		// Callers get the label text of the chosen option, so they compare against "Orig.",
		// "Dest." or "Cancelar". Closing the dialog without a button, by its close control or
		// Escape, leaves no label and counts as "Cancelar".
		return option.getValue() instanceof String ? option.getValue().toString() : opcaoDefault;
		
	}
	
	/**
	 * Returns {area, rua} read from the panel after a valid "Ok", or null for any other outcome.
	 */
	public static Object[] exibeMensagemAskAreaRua(Component componente, String titulo, ArrayList<Object[]> areasRuasModeloLido) {

		Object[] opcoes = { "Ok", "Cancelar" };
		
		String opcaoDefault = "Ok";
		
		// The panel is rebuilt on each retry from the same list, so values typed earlier are not
		// carried over.
		JFCriacaoArmazenagemAskAreaRua askAreaRua = new JFCriacaoArmazenagemAskAreaRua(areasRuasModeloLido);
		
		Object[] conteudo = new Object[] { null, askAreaRua };
		
		JOptionPane option = new JOptionPane(conteudo, -1, 2, null, opcoes, opcaoDefault);
		
		JDialog dialog = option.createDialog(componente, titulo);
		dialog.setSize(new Dimension(WIDTH, HEIGHT));
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		
		Object[] returnValue = null;
		
		if (opcaoDefault.equals(option.getValue())) {
			if (!askAreaRua.validar()) {
				returnValue = exibeMensagemAskAreaRua(componente, titulo, areasRuasModeloLido);
			}else {
				returnValue = new Object[] {askAreaRua.area, askAreaRua.rua};
			}
		}
		
		return returnValue;
		
	}
	
	public static Integer exibeMensagemAskSubOS(Component componente, String titulo, ArrayList<Object[]> subOSs) {

		Object[] opcoes = { "Ok", "Cancelar" };
		
		String opcaoDefault = "Ok";
		
		JFArmazenagemAskSubOS askSubOS = new JFArmazenagemAskSubOS(subOSs);
		Object[] conteudo = new Object[] { null, askSubOS };
		
		JOptionPane option = new JOptionPane(conteudo, -1, 2, null, opcoes, opcaoDefault);
		
		JDialog dialog = option.createDialog(componente, titulo);
		dialog.setSize(new Dimension(WIDTH, HEIGHT));
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		
		Integer returnValue = null;
		
		if (opcaoDefault.equals(option.getValue())) {
			if (!askSubOS.validar()) {
				returnValue = exibeMensagemAskSubOS(componente, titulo, subOSs);
			}else {
				// Returns the chosen sub-OS after a valid "Ok". As with the area prompt, any other
				// value yields null.
				returnValue = askSubOS.subOS;
			}
		}
		
		return returnValue;
		
	}
	
}
