package com.quadelor.radiofrequencia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Log {
	
	public static String printMessage(String text, boolean time) {
		/**
		 * <p>Exibe um texto no <b>System.out</b>; se <b>time</b> for verdadeiro, anexa ao início a data e o horário,
		 * formatados no <b>Calendar.getInstance().getTime()</b> e <b>SimpleDateFormat("dd/MM/yyyy HH:mm:ss")</b>.
		 * Retorna o horário formatado.
		 */
		
		String horario = "[" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()) + "] "; 
		
		if (time) {
			System.out.println(horario + text);
		}
		else {
			System.out.println(text);
		}
		
		return horario;
	}

}
