/*
 * Tests the program's start. The first test scripts the user's groups through Roteiro, starts
 * Principal.main through Operador, and then checks which JFInicio buttons are visible, how the
 * submenu switches, and how closing is confirmed. Roteiro is installed before main runs, so its
 * scripted connection is already in the registry. The second test builds its own working folder,
 * with the resource files and an H2 script, runs Principal in a child JVM, and reads its exit code
 * and output.
 */
package com.quadelor.radiofrequencia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadelor.radiofrequencia.gui.JFInicio;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start: Principal opens the JFInicio menu on the stand-in database.
 */
class PrincipalTest {

	@TempDir
	Path pasta;

	private static boolean mostra(JFInicio inicio, String texto) {
		// A one-element array carries the result out of the lambda, because a captured local must
		// be effectively final.
		boolean[] visivel = new boolean[1];
		Operador.naTela(() -> visivel[0] = procura(inicio.getContentPane(), texto));
		return visivel[0];
	}

	/**
	 * Walks the tree depth first. A matching button returns only its own isVisible flag, and a
	 * false result does not stop the search, so any visible button with that text gives true.
	 */
	private static boolean procura(java.awt.Component c, String texto) {
		if (c instanceof JButton && texto.equals(((JButton) c).getText()))
			return c.isVisible();
		if (c instanceof java.awt.Container) {
			for (java.awt.Component filho : ((java.awt.Container) c).getComponents())
				if (procura(filho, texto))
					return true;
		}
		return false;
	}

	@Test
	void abreOMenuComOsBotoesQueOsGruposPermitem() {
		Roteiro roteiro = Roteiro.instala();
		// The user is only in the Recebimento (101) and Saida (108) groups.
		roteiro.quando("UsuariosGrupos").devolve(new Object[] { 101 }, new Object[] { 108 });
		Operador op = new Operador();

		op.executa(() -> Principal.main(new String[0]));

		JFInicio inicio = op.tela(JFInicio.class);
		assertEquals(1, roteiro.ultima("ISNULL(USFilialID, 1)").parametros.get(0), "the stand-in user's branch is read");
		// The joined label text has to begin with the bracketed prefix and the H2 in-memory JDBC
		// URL. The text itself doubles as the failure message.
		assertTrue(op.rotulos(inicio).startsWith("[1] jdbc:h2:mem:radiofrequencia"), op.rotulos(inicio));
		assertTrue(mostra(inicio, "Recebimento"));
		assertTrue(mostra(inicio, "Armazenagem (criar)"));
		assertTrue(mostra(inicio, "Consulta"));
		assertFalse(mostra(inicio, "Armazenagem (executar)"));
		assertFalse(mostra(inicio, "Transferência (Saldo)"));
		assertFalse(mostra(inicio, "Ressuprimento"));
		assertFalse(mostra(inicio, "Manutenção >"));

		// The submenu swaps the buttons shown inside the same JFInicio window, and "< Voltar"
		// brings back the first set.
		op.clica(op.botao(inicio, "Entradas/Saídas >"));
		assertTrue(mostra(inicio, "Separação Saída"));
		op.clica(op.botao(inicio, "< Voltar"));
		assertTrue(mostra(inicio, "Recebimento"));

		// Não keeps the program; a wrong code asks again, and Cancelar keeps it too.
		op.responde("Não");
		// "Não" is queued before closing, so Operador gives that answer to the question. ultima
		// then still holds the question, which shows that no captcha came after it.
		op.fecha(inicio);
		assertEquals("Deseja fechar o sistema?", op.ultima());
		// The answers are used in order. "Sim" answers the question, "Errado" makes Operador type
		// 0 in the first captcha, and "Cancelar" presses Cancelar on the second, which gives the
		// count of 2.
		op.responde("Sim", "Errado", "Cancelar");
		op.fecha(inicio);
		assertEquals(2, op.mensagens.stream().filter(m -> m.startsWith("captcha: Confirmar: Fechar sistema")).count());
		assertTrue(inicio.isShowing());
	}

	@Test
	void semGrupoOProgramaNaoComeca() throws Exception {
		// A stand-in database whose user 2 has a branch and no group.
		Files.createDirectories(pasta.resolve("resource"));
		// The child runs with pathExecucao set to this folder, so it needs its own resource copies
		// next to the new conexao.properties.
		for (String nome : new String[] { "config.properties", "mensagem.properties" })
			Files.copy(new File("resource", nome).toPath(), pasta.resolve("resource").resolve(nome), StandardCopyOption.REPLACE_EXISTING);
		Path script = pasta.resolve("semgrupo.sql");
		Files.write(script, "CREATE TABLE Usuarios (Usuario_ID INT, USFilialID INT); CREATE TABLE UsuariosGrupos (UGUsuarioID INT, UGGrupoID INT); INSERT INTO Usuarios VALUES (2, 3);".getBytes(StandardCharsets.UTF_8));
		// Backslashes become slashes so that a Windows path still reads correctly inside the
		// quoted RUNSCRIPT path.
		Files.write(pasta.resolve("resource").resolve("conexao.properties"), ("padrao=teste\nteste.url=jdbc:h2:mem:semgrupo;MODE=MSSQLServer;INIT=RUNSCRIPT FROM '"
				+ script.toString().replace('\\', '/') + "'\nteste.usuario=sa\nteste.usuarioId=2\n").getBytes(StandardCharsets.ISO_8859_1));

		// The child prints in UTF-8 whatever the machine's locale (file.encoding up to Java 17, stdout.encoding after).
		Process processo = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dfile.encoding=UTF-8", "-Dstdout.encoding=UTF-8", "-DpathExecucao=" + pasta, Principal.class.getName()).redirectErrorStream(true).start();
		// destroyForcibly runs on timeout so that a child that does not end does not outlive the
		// test.
		boolean terminou = processo.waitFor(60, TimeUnit.SECONDS);
		if (!terminou)
			processo.destroyForcibly();
		assertTrue(terminou, "the start did not end");
		// stderr is merged into this stream by redirectErrorStream, so error text counts toward
		// the match as well.
		String saida = new String(processo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, processo.exitValue(), saida);
		// It got past the connection, then stopped for want of a group.
		assertTrue(saida.matches("(?s).*Conexão OK.*Erro ao inicializar a aplicação\\..*"), saida);
	}

}
