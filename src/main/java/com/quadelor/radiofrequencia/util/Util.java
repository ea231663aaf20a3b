package com.quadelor.radiofrequencia.util;

import com.quadelor.Execucao;
import com.quadelor.jbusiness.sys.SysRuntime;

import java.io.File;

/**
 * Métodos utilitários.
 * 
 *
 */
public class Util {

	/**
	 * Método para tirar os formatadores de CNPJ (ficam somente os números).
	 */
	public static String trataCnpj(String cnpj) {
		// Tira os Formatadores do CNPJ
		return cnpj.replace(".", "").replace("/", "").replace("-", "");
	}
	
	/**
	 * The path is relative to SysRuntime.getPathExecucao(). exists() is also true for a plain
	 * file.
	 */
	public static boolean checkFolder(String folderPath) {
		return (new File(SysRuntime.getPathExecucao() + File.separator + folderPath)).exists();
	}
	
	public static boolean saveFile(String pathSaveTo, String fileName, String text, boolean append) {
		// The folder is never created. When it is missing, nothing is written and the result is
		// false.
		if (checkFolder(pathSaveTo)) {
			return Execucao.salvaTexto2Arquivo(SysRuntime.getPathExecucao() + File.separator + pathSaveTo, fileName, text, append);
		}
		return false;
	}

}
