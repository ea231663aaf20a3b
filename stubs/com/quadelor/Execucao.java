/*
 * Substitui a classe com.quadelor.Execucao da biblioteca do fabricante, que não se pode obter:
 * o nome do programa e a gravação de textos em arquivo (ver README, "stubs/").
 */

package com.quadelor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Execucao {

	private static String nomePrograma;

	public static void setNomePrograma(String nome) {
		nomePrograma = nome;
	}

	/**
	 * Writes the text to pasta/arquivo, appending when acrescentar is true; false when it can't.
	 */
	public static boolean salvaTexto2Arquivo(String pasta, String arquivo, String texto, boolean acrescentar) {
		try (Writer writer = new FileWriter(new File(pasta, arquivo), acrescentar)) {
			writer.write(texto);
			return true;
		} catch (IOException e) {
			System.out.println(e.toString());
			return false;
		}
	}

}
