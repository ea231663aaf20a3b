/*
 * Fixed application title, dictionary code and version string.
 */
package com.quadelor.radiofrequencia;

public class Constants {
	public static final String TITULO = "Radio Frequencia";
	public static final String DICIONARIO = "PT-BR";
	public static final String VERSION = "1.6.5k";
}
