/*
 * Drives the supply flow through the GUI for a user who holds group 106 alone. The test reads the
 * O.S. number on JFOSRessuprimento, then on JFOSRessuprimentoItems it reads the mobile address, a
 * fixed origin and a product in Coletar, switches to Ressuprir, reads an entry address as
 * destination and ends with Terminar. Each roteiro.quando scripts the database answer for
 * statements containing a fragment and must come before the read that needs it. The assertions
 * check messages and the parameters of the last matching statement.
 */
package com.quadelor.radiofrequencia.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadelor.radiofrequencia.Operador;
import com.quadelor.radiofrequencia.Principal;
import com.quadelor.radiofrequencia.Roteiro;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Ressuprimento, from its menu button, for a user of the collect group only (106): the O.S., the
 * mobile address, a collect from a fixed origin, the supply gate and Terminar.
 */
class JFOSRessuprimentoTest {

	@Test
	void coletaERessupreComOsGruposDoUsuario() {
		Roteiro roteiro = Roteiro.instala();
		// The group rows are scripted before startup, so the user is known to hold 106 and no
		// other group.
		roteiro.quando("UsuariosGrupos").devolve(new Object[] { 106 });
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		// The grid row gives O.S. 12 and process 9.
		roteiro.quando("MEndProcessoID [Processo ID]").colunas("MovEndereco_ID", "Processo ID").devolve(new Object[] { 12, 9 });
		op.clica(op.botao(op.tela(JFInicio.class), "Ressuprimento"));
		JFOSRessuprimento lista = op.tela(JFOSRessuprimento.class);
		assertEquals(12, lista.gradeOS.getId(0), "the grid lists the open O.S.");

		op.le(lista.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.campovazio");
		// With the stand-in's error the O.S. is not found.
		op.le(lista.jTextFieldEnderecoOuProduto, "12");
		op.viu("atencao.OS.naoencontrada");
		// Before a result is scripted, the O.S. lookup binds 12 first and filters on situations L
		// and P.
		assertEquals(12, roteiro.ultima("MEndSituacao IN ('L', 'P')").parametros.get(0));

		roteiro.quando("MEndSituacao IN ('L', 'P')").valor(12);
		roteiro.quando("SELECT MEndSituacao").valor("L");
		// @Validacao false reports that no destination address is attached to the movements, and
		// the items screen is not opened.
		roteiro.quando("SELECT @Validacao").valor(false);
		op.le(lista.jTextFieldEnderecoOuProduto, "12");
		op.viu("erro.ressuprimento.falta.endereco.destino.anexo.movimentos");
		roteiro.quando("SELECT @Validacao").valor(true);
		roteiro.quando("SELECT MEndProcessoID FROM MovEnderecos WITH(NOLOCK)").valor(9);
		roteiro.quando("INSERT #Produtos").devolve();
		// The temporary-table query lists item 900 with origin A1, progress 0/10 and EAN 7891.
		roteiro.quando("FROM #Produtos").colunas("MovEnderecosItem_ID", "Origem", "Progresso", "EAN", "Modelo").devolve(new Object[] { 900, "A1", "0/10", "7891", "Produto" });
		op.le(lista.jTextFieldEnderecoOuProduto, "12");
		JFOSRessuprimentoItems itens = op.tela(JFOSRessuprimentoItems.class);
		assertTrue(op.rotulos(itens).contains("[OS] 12 [Proc] 9 [De] ? [Para] ?"), op.rotulos(itens));
		// The Coletar toggle starts selected for this user.
		assertTrue(op.botao(itens, "<html>Coletar</html>").isSelected(), "the user of the collect group starts collecting");
		assertEquals(900, itens.gradeOS.getId(0), "the grid lists the items to collect");

		// The mobile address first, from the supply destination areas.
		op.le(itens.jTextFieldEnderecoOuProduto, "0*X");
		// A zero multiplier is invalid here.
		op.viu("erro.multiplicador.invalido");
		op.le(itens.jTextFieldEnderecoOuProduto, "mov1");
		op.viu("erro.develer.endereco.movel.areas", "M/P");
		// The mobile lookup binds the code as typed, 1, 1 and the areas "M" and "P". The same
		// areas appear as "M/P" in the error.
		assertEquals(Arrays.asList("mov1", 1, 1, "M", "P"), roteiro.ultima("AND EstTipo = 'M'").parametros);
		roteiro.quando("AND EstTipo = 'M'").valor(60);
		roteiro.quando("SET MEndEnderecoID = ?").devolve();
		op.le(itens.jTextFieldEnderecoOuProduto, "mov1");
		// Address 60 is saved as the destination of O.S. 12.
		assertEquals(Arrays.asList(60, 12), roteiro.ultima("SET MEndEnderecoID = ?").parametros);
		assertTrue(op.rotulos(itens).contains("[De] ? [Para] MOV1"), op.rotulos(itens));

		// Coletar: the fixed origin before the product.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		// A product read before the fixed origin is refused.
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		op.viu("erro.develerendereco.fixo.origem");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		op.le(itens.jTextFieldEnderecoOuProduto, "a1");
		op.viu("erro.develer.endereco.areas", "A/B/C/D");
		// "a1" is looked up again as "A-1", upper case with a dash after the letter, in areas A to
		// D.
		assertEquals(Arrays.asList("A-1", 1, 1, "A", "B", "C", "D"), roteiro.ultima("AND EstTipo = 'F'").parametros, "retried in the old format");
		roteiro.quando("AND EstTipo = 'F'").valor(70);
		op.le(itens.jTextFieldEnderecoOuProduto, "a1");
		assertTrue(op.rotulos(itens).contains("[De] A1 [Para] MOV1"), op.rotulos(itens));
		// "A1" differs from "a1" only in case, yet it still counts as the same address already
		// read.
		op.le(itens.jTextFieldEnderecoOuProduto, "A1");
		op.viu("aviso.mesmo.endereco.lido");

		// 2 units from A1 into MOV1; the stand-in refuses the read's detail.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		roteiro.quando("SET @OSID = ? SET @ModeloID = ? SET @Quant = ?").devolve(new Object[] { 7, new BigDecimal(2) });
		roteiro.quando("SELECT @MovEnderecosItemID").valor(900);
		// The item has 10 left to check, so 2 units fit.
		roteiro.quando("ISNULL(MEndItemQuant, 0) - dbo.GetTotalChecado").valor(new BigDecimal(10));
		roteiro.quando("SET @QuantLida = ?").devolve(new Object[] { 7, new BigDecimal(2) });
		roteiro.quando("EXEC dbo.IsProdutoRastreavel").devolve(new Object[] { 7, false });
		roteiro.quando("SET MEndItemQuantChecada = dbo.GetTotalChecado").devolve();
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "2*7891");
		// No detail id is scripted, so the read fails to register.
		op.viu("erro.registrar.leitura");
		// The detail binds item 900, model 7, quantity 2, origin 70, destination 60, 1 and null.
		assertEquals(Arrays.asList(900, 7, new BigDecimal(2), 70, 60, 1, null), roteiro.ultima("INSERT INTO MovEnderecosItemsDetalhes").parametros);

		// Each insert now returns an id and the opening data is scripted, so the same read
		// succeeds with no message.
		roteiro.quando("INSERT INTO MovEnderecosItemsDetalhes").valor(901);
		roteiro.quando("@MovEstoqueStatusPrevistoID INT").valor(902);
		roteiro.quando("@MovEstoqueStatusPrevisto INT").valor(903);
		roteiro.quando("SELECT MEndOperadorAberturaID").valor(1);
		roteiro.quando("SELECT MEndDataAbertura").valor(new java.sql.Timestamp(0));
		roteiro.quando("SELECT dbo.GetTotalChecado(?)").valor(new BigDecimal(2));
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "2*7891");
		assertEquals(Arrays.asList(), op.mensagens);
		// The exit movement is bound to process 9, item 900 and address 70.
		assertEquals(Arrays.asList(1, 9, 900, 70, 1), roteiro.ultima("@MovEstoqueStatusPrevistoID INT").parametros.subList(0, 5), "out of the origin");
		// The entry movement is bound to the same item and address 60.
		assertEquals(Arrays.asList(1, 9, 900, 60, 1), roteiro.ultima("@MovEstoqueStatusPrevisto INT").parametros.subList(0, 5), "into the mobile address");
		assertEquals(Arrays.asList(900), roteiro.ultima("SET MEndItemQuantChecada = dbo.GetTotalChecado").parametros);
		roteiro.confirmou("@MovEstoqueStatusPrevisto INT");
		assertTrue(op.rotulos(itens).contains("7891 (+2) = 2"), op.rotulos(itens));

		// Ressuprir without the supply group (107): only an entry address may be the destination.
		op.clica(op.botao(itens, "<html>Ressuprir</html>"));
		assertTrue(op.rotulos(itens).contains("[De] MOV1 [Para] ?"), op.rotulos(itens));
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		// A product read before the destination is refused.
		op.viu("erro.develerendereco.fixo.destino.primeiro");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		// M9 is found as fixed address 80, but it is refused as a destination because it is not an
		// entry address.
		roteiro.quando("AND EstTipo = 'F'").valor(80);
		op.le(itens.jTextFieldEnderecoOuProduto, "m9");
		op.viu("erro.develer.endereco.entrada.area");
		// The code is bound as "M9" with areas M and P. It is found on the first try, so no dashed
		// retry follows.
		assertEquals(Arrays.asList("M9", 1, 1, "M", "P"), roteiro.ultima("AND EstTipo = 'F'").parametros);
		roteiro.quando("SELECT ISNULL(EstIsEntrada,0)").valor(true);
		op.le(itens.jTextFieldEnderecoOuProduto, "m9");
		assertTrue(op.rotulos(itens).contains("[De] MOV1 [Para] M9"), op.rotulos(itens));

		// Terminar: a process outside the collect and supply phases is refused.
		roteiro.quando("SELECT ProcCFOPsFaseID").valor(31);
		roteiro.quando("SELECT dbo.GetCFOPsFaseID").valor(30);
		op.mensagens.clear();
		op.clica(op.botao(itens, "Terminar"));
		assertEquals(Arrays.asList(Operador.texto("ressuprimento.statusfinal", "Ok!", "Ok!", "Ok!", "Atenção!"), Operador.texto("erro.fase.diferente.coleta.suprimento")), op.mensagens);
		// With matching phases, closing still fails until the UPDATE on MovEnderecos is scripted.
		roteiro.quando("SELECT ProcCFOPsFaseID").valor(30);
		op.clica(op.botao(itens, "Terminar"));
		op.viu("erro.concluir.os");
		roteiro.quando("UPDATE MovEnderecos").devolve();
		roteiro.quando("EXEC dbo.GetSet").devolve();
		op.clica(op.botao(itens, "Terminar"));
		op.viu("ordemdeservicoconcluida");
		// The O.S. is closed with situation "F" on 12.
		assertEquals(Arrays.asList("F", 12), roteiro.ultima("SET MEndSituacao = ?").parametros);
		// The 'D' mode call binds process 9.
		assertEquals(Arrays.asList(9), roteiro.ultima("@Modo = 'D'").parametros);
		op.tela(JFOSRessuprimento.class);
	}

}
