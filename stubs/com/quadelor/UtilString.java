/*
 * Substitui a classe com.quadelor.UtilString da biblioteca do fabricante, que não se pode obter
 * (ver README, "stubs/").
 */

package com.quadelor;

public class UtilString {

	/**
	 * True when the text is a whole number that fits an int, as Integer.valueOf reads it.
	 */
	public static boolean isNumeric(String texto) {
		try {
			Integer.parseInt(texto);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
