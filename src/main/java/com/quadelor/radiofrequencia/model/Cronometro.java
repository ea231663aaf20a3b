/*
 * A static, shared stopwatch that logs timings to the screen, to a daily file, or both, and does
 * nothing unless the configuration enables one of these. start() records the reference time, and
 * start(String) clears earlier checkpoints and names the run. Each check stores the time elapsed
 * since that reference, and stop prints every checkpoint and their sum, then clears the state.
 */
package com.quadelor.radiofrequencia.model;

import com.quadelor.radiofrequencia.util.Log;
import com.quadelor.radiofrequencia.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Cronometro {

	/**
	 * Set only by start(), so check needs start() to have run first, or there is no reference time
	 * to subtract from.
	 */
	private static Long tempoInicial;
	/**
	 * Each entry is {position label, elapsed milliseconds as Long}, in the order check was called.
	 */
	private static final ArrayList<Object[]> totais = new ArrayList<Object[]>();
	private static String oque;
	/**
	 * Buffers the file output for one run and is emptied by reset.
	 */
	private static final StringBuffer sb = new StringBuffer();
	private static final String saveToFolder = "Logs";
	private static final String fileNameLogPrefix = "log_performance";
	private static final String fileNameLogSufix = ".txt";

	public static void start() {

		// Se está configurado para apresentar na tela ou gravar em arquivo
		if ((Config.getConfig().isLogPerformanceToScreen() || Config.getConfig().isLogPerformanceToFile())) {

			tempoInicial = System.currentTimeMillis();
		}
	}

	public static void start(String oque) {
		if ((Config.getConfig().isLogPerformanceToScreen() || Config.getConfig().isLogPerformanceToFile())) {

			Calendar timeNow = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			java.util.Date dt = timeNow.getTime();
			String horario = "[" + sdf.format(dt) + "] ";
			reset();
			Cronometro.oque = oque;

			Log.printMessage(horario + oque + ":", false);
		}
	}

	public static void check() {
		if ((Config.getConfig().isLogPerformanceToScreen() || Config.getConfig().isLogPerformanceToFile())) {
			check("");
		}
	}

	public static void check(String posicao) {
		if ((Config.getConfig().isLogPerformanceToScreen() || Config.getConfig().isLogPerformanceToFile())) {

			// The time is measured from the reference time, not from the previous checkpoint, so
			// each value includes all earlier ones.
			Long tempoTotal = System.currentTimeMillis() - tempoInicial;

			try {
				totais.add(new Object[] { posicao, tempoTotal });
			} catch (Exception ex) {
				System.out.println("[Cron] " + ex.toString());
			}
		}
	}

	public static void stop() {

		if ((Config.getConfig().isLogPerformanceToScreen() || Config.getConfig().isLogPerformanceToFile())) {

			Calendar timeNow = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			java.util.Date dt = timeNow.getTime();
			String horario = "[" + sdf.format(dt) + "] ";
			String str = "";
			Long tempoTotal = (long) 0;
			long minsTemp, segsTemp, milisTemp;

			// Se imprime no arquivo, inicia o sb
			if (Config.getConfig().isLogPerformanceToFile()) {
				sb.append(horario + oque + ": " + "\n");
			}

			// Totaliza
			for (Object[] o : totais) {
				tempoTotal += (Long) o[1];
				// For 125350 ms: 125350 / 60000 = 2 min, 5350 / 1000 = 5 sec, 5350 % 1000 = 350
				// ms.
				minsTemp = (Long) o[1] / 60000;
				segsTemp = ((Long) o[1] % 60000) / 1000;
				milisTemp = ((Long) o[1] % 60000) % 1000;

				str = "[" + minsTemp + "min " + segsTemp + "sec " + milisTemp + "ms] " + (String) o[0];

				if (Config.getConfig().isLogPerformanceToScreen()) {
					Log.printMessage(horario + str, false);
				}

				if (Config.getConfig().isLogPerformanceToFile()) {
					sb.append(horario + str + "\n");
				}
			}

			minsTemp = tempoTotal / 60000;
			segsTemp = (tempoTotal % 60000) / 1000;
			milisTemp = (tempoTotal % 60000) % 1000;

			str = "[" + minsTemp + "min " + segsTemp + "sec " + milisTemp + "ms] (total)";

			if (Config.getConfig().isLogPerformanceToScreen()) {
				Log.printMessage(horario + str, false);
			}

			if (Config.getConfig().isLogPerformanceToFile()) {

				// Grava no arquivo
				sb.append(horario + str + "\n");
				// The file name carries the current date, e.g. log_performance-2024-03-09.txt
				// inside the Logs folder.
				String fileName = fileNameLogPrefix + "-" + (new SimpleDateFormat("yyyy-MM-dd").format(timeNow.getTime())) + fileNameLogSufix;
				Util.saveFile(saveToFolder, fileName, sb.toString(), true);
			}
		} else {
			// Returning here also skips reset, which leaves nothing stale, since no state is
			// collected while logging is disabled.
			return;
		}

		reset();
	}

	private static void reset() {
		totais.clear();
		sb.delete(0, sb.length());
	}
}
