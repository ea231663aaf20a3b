/*
 * Substitui a classe com.quadelor.jbusiness.sys.SysRuntime da biblioteca do fabricante, que não se
 * pode obter: a pasta de execução, o perfil de conexão padrão e a janela principal (ver README,
 * "stubs/").
 */

package com.quadelor.jbusiness.sys;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JFrame;

public class SysRuntime {

	private static SysRuntime sysRuntime;

	private static String nomeDicionario;

	private static JFrame mainFrame;

	/** The default profile saved during this run; until then the file's "padrao" key. */
	private static String nomeConexaoPadrao;

	public static synchronized SysRuntime getSysRuntime() {
		if (sysRuntime == null)
			sysRuntime = new SysRuntime();
		return sysRuntime;
	}

	/**
	 * The folder the program runs in, without a trailing separator: the "pathExecucao" system
	 * property when set, else the working folder.
	 */
	public static String getPathExecucao() {
		return System.getProperty("pathExecucao", System.getProperty("user.dir"));
	}

	/** The connection profiles, resource/conexao.properties under the execution folder. */
	static Properties getPerfis() {
		Properties perfis = new Properties();
		File arquivo = new File(getPathExecucao() + File.separator + "resource" + File.separator + "conexao.properties");
		try (InputStream in = new FileInputStream(arquivo)) {
			perfis.load(in);
		} catch (IOException e) {
			System.out.println("Erro ao ler os perfis de conexão. " + e.getMessage());
		}
		return perfis;
	}

	public static String getNomeConexaoPadrao() {
		if (nomeConexaoPadrao == null)
			return getPerfis().getProperty("padrao");
		return nomeConexaoPadrao;
	}

	public static void saveNomeConexaoPadrao(String nome) {
		nomeConexaoPadrao = nome;
	}

	public static void setNomeDicionario(String nome) {
		nomeDicionario = nome;
	}

	public static void setMainFrame(JFrame frame) {
		mainFrame = frame;
	}

	/** No logo ships with the program; the windows keep the default icon. */
	public static Image getLogo() {
		return null;
	}

}
