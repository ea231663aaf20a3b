/*
 * Substitui a classe com.quadelor.Conversion da biblioteca do fabricante, que não se pode obter
 * (ver README, "stubs/").
 */

package com.quadelor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Conversion {

	/**
	 * The start (00:00:00) of the day written as dd/MM/yyyy; null for a day that doesn't exist.
	 */
	public static Date toDateTimeInicial(String data) {
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		formato.setLenient(false);
		try {
			return formato.parse(data);
		} catch (ParseException e) {
			return null;
		}
	}

}
