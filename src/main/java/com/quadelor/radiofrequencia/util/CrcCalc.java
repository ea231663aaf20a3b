/*
 * Computes the CRC32 checksum of a file's whole content and returns it as a signed int, or null
 * when the file can't be read.
 */
package com.quadelor.radiofrequencia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;

public class CrcCalc {
	
	public CrcCalc() {
		
	}
	
	/**
	 * Calcula o CRC32 do conteúdo de um arquivo. Retorna null em caso de erro de leitura.
	 */
	public static Integer calculate1(String propFilename) {
		Integer result = null;
		File file = new File(propFilename);
		try (InputStream fis = new FileInputStream(file)) {
			
			ArrayList<Integer> tempBytes = new ArrayList<Integer>();
			
			// Reads one byte at a time into a list, then copies the list into an array for
			// CRC32.update.
			int b = fis.read();
			while (b != -1) {
			    tempBytes.add(new Integer(b));
			    b = fis.read();
			}

			byte[] bytes = new byte[tempBytes.size()];
			for (Integer i = 0; i < tempBytes.size(); i++) {
			    bytes[i] = tempBytes.get(i).byteValue();
			}
			
			CRC32 crc = new CRC32();
			crc.update(bytes);
			
			// getValue gives an unsigned 32-bit value in a long. The cast keeps its low 32 bits,
			// so 0xFFFFFFFF becomes -1.
			result = new Integer((int) crc.getValue());
			
			return result;
		}
		catch (IOException e) {
			System.out.println("[CRC32] Erro ao ler o arquivo de propriedades. " + e.toString());
			return null;
		}
	}
	
}
