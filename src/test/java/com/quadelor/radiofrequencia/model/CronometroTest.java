/*
 * Checks that, with logPerformanceToFile on, an Inventário read writes its query times to a file
 * in the Logs folder. The test builds a temporary execution folder holding copies of the project's
 * resource files, with the config switched to logging, and points pathExecucao at it. It then runs
 * the program to the point where the inventory items screen opens and reads back the single log
 * file.
 */
package com.quadelor.radiofrequencia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadelor.radiofrequencia.Operador;
import com.quadelor.radiofrequencia.Principal;
import com.quadelor.radiofrequencia.Roteiro;
import com.quadelor.radiofrequencia.gui.JFInicio;
import com.quadelor.radiofrequencia.gui.JFOSInventario;
import com.quadelor.radiofrequencia.gui.JFOSInventarioItems;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The performance log to file, through an Inventário read run in a temporary execution folder.
 */
class CronometroTest {

	@TempDir
	Path pasta;

	@Test
	void gravaOTempoDeCadaConsultaComONomeDoMetodo() throws Exception {
		// The resource and Logs folders are created first, since the config is read from the one
		// and the log is written into the other.
		Files.createDirectories(pasta.resolve("resource"));
		Files.createDirectories(pasta.resolve("Logs"));
		// The connection and message properties are copied unchanged from the project's resource
		// folder.
		for (String nome : new String[] { "conexao.properties", "mensagem.properties" })
			Files.copy(new File("resource", nome).toPath(), pasta.resolve("resource").resolve(nome));
		String config = new String(Files.readAllBytes(new File("resource", "config.properties").toPath()), StandardCharsets.ISO_8859_1);
		// Only the logging switch is changed, and the file is read and written in ISO-8859-1 so
		// that its other values keep their bytes.
		Files.write(pasta.resolve("resource").resolve("config.properties"), config.replace("logPerformanceToFile=0", "logPerformanceToFile=1").getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty("pathExecucao", pasta.toString());

		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		op.clica(op.botao(op.tela(JFInicio.class), "Manutenção >"));
		op.clica(op.botao(op.tela(JFInicio.class), "Contagem/Inventário"));
		roteiro.quando("isnull(MEndEnderecoID,0)").devolve(new Object[] { 70, 0, "L", 0, "", 0, 0 });
		// The first text field of the list screen is the read field, and reading "70" opens the
		// O.S. returned by the scripted row.
		op.le(op.campos(op.tela(JFOSInventario.class)).get(0), "70");
		op.tela(JFOSInventarioItems.class);

		File[] logs = pasta.resolve("Logs").toFile().listFiles();
		// Exactly one file exists in Logs, so the whole run logged into a single file.
		assertEquals(1, logs.length);
		// The log is in the platform's charset, which may not hold every letter of the label.
		Charset plataforma = Charset.defaultCharset();
		String log = new String(Files.readAllBytes(logs[0].toPath()), plataforma);
		// The expected label goes through the same encode and decode as the log, so a letter the
		// charset cannot hold is replaced the same way on both sides.
		assertTrue(log.contains(new String("CONTAGEM/INVENTÁRIO, obter dados de tela:".getBytes(plataforma), plataforma)), log);
		// Each query's line carries the label its caller passes, the class and method that ran it.
		assertTrue(log.contains("] MsSqlControlInventario -> getModoContagem\n"), log);
	}

}
