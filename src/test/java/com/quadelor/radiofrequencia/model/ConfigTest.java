/*
 * Checks how Config parses resource/config.properties from the folder named by the pathExecucao
 * property and how it reloads that file in place. The test writes the file, reads it through
 * Config.getConfig, then rewrites it and calls getConfig again. The config object obtained first
 * reflects the new values, so the reload updates that instance.
 */
package com.quadelor.radiofrequencia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quadelor.radiofrequencia.Security.GruposAcesso;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How Config reads resource/config.properties under the execution folder.
 */
class ConfigTest {

	@TempDir
	Path pasta;

	/**
	 * The file is written in ISO-8859-1 under resource/ in the temporary folder, creating
	 * resource/ when it is missing.
	 */
	private void escreve(String texto) throws Exception {
		File arquivo = pasta.resolve("resource").resolve("config.properties").toFile();
		arquivo.getParentFile().mkdirs();
		Files.write(arquivo.toPath(), texto.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	void leNumerosListasEGruposERecarregaQuandoOArquivoMuda() throws Exception {
		System.setProperty("pathExecucao", pasta.toString());
		// The values cover each parsing case. "x20" does not parse, " A, ,B " has spaces and a
		// blank entry, "3, x, 7" has a bad id and "y" has no valid id.
		escreve("autoReload=1\ntelaWidth=240\ntelaHeight=x20\nestoqueAjusteID=77\n"
				+ "areasEstoque= A, ,B \ngruposID_Recebimento=3, x, 7\ngruposID_Saida=y\nlogPerformanceToFile=1\n");

		Config config = Config.getConfig();
		assertEquals(240, config.getTelaWidth());
		assertEquals(0, config.getTelaHeight(), "a number that doesn't parse keeps 0");
		assertEquals(Integer.valueOf(77), config.getEstoqueAjusteID());
		assertEquals(Arrays.asList("A", "B"), config.getAreasEstoque());
		// From "3, x, 7" only 3 and 7 survive, and the bad id is skipped.
		assertEquals(Arrays.asList(3, 7), config.getGruposID().get(GruposAcesso.RECEBIMENTO), "the bad id is skipped");
		assertEquals(Arrays.asList(), config.getGruposID().get(GruposAcesso.SAIDA));
		// A group with no key in the file has no entry at all, which differs from the empty list
		// given by "y".
		assertNull(config.getGruposID().get(GruposAcesso.ARMAZENAGEM));

		// the first call after the load takes the baseline; a change after it reloads
		Config.getConfig();
		// The rewritten file drops telaHeight, estoqueAjusteID and every group key and switches
		// the performance log off.
		escreve("autoReload=1\ntelaWidth=320\nareasEstoque=C\nlogPerformanceToFile=0\n");
		assertEquals(320, Config.getConfig().getTelaWidth());
		assertEquals(Arrays.asList("C"), config.getAreasEstoque());
		assertFalse(config.isLogPerformanceToFile());
		// After the reload the Recebimento group has no entry at all, so none of the groups from
		// the first load survive.
		assertNull(config.getGruposID().get(GruposAcesso.RECEBIMENTO), "groups are rebuilt on reload");
		assertEquals(Integer.valueOf(77), config.getEstoqueAjusteID(), "a key missing on reload keeps its value");
	}

}
