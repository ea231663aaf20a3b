/*
 * Drives the exit separation flow through the GUI. The test finds the O.S. on JFOSSeparacaoSaida
 * from its volume label, then on JFOSSeparacaoSaidaItems reads the mobile address and a fixed
 * origin and separates one unit at a time. It also selects items by volume label, unloads the
 * separation to a shipping address in Checagem and terminates. Scripts set with roteiro.quando
 * must come before the read that uses them. A script set again for the same fragment replaces the
 * old one, which the EAN13 and EstTipo 'F' lookups rely on to switch between a hit and no rows.
 */
package com.quadelor.radiofrequencia.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadelor.radiofrequencia.Operador;
import com.quadelor.radiofrequencia.Principal;
import com.quadelor.radiofrequencia.Roteiro;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Separação Saída, from its menu button: the O.S. by number or volume label, the mobile address,
 * the Origem, Separação and Checagem modes, and Terminar.
 */
class JFOSSeparacaoSaidaTest {

	@Test
	void separaEChecaAOS() {
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		// The list is built into a temporary table and then read back, so both statements are
		// scripted. The row gives O.S. 33 with 2 items.
		roteiro.quando("INSERT #SeparacaoChecagem").devolve();
		roteiro.quando("FROM #SeparacaoChecagem").colunas("MovEndereco_ID", "E.Móvel", "Items", "Operador").devolve(new Object[] { 33, null, "2", null });
		JFInicio inicio = op.tela(JFInicio.class);
		// Separação Saída sits under the Entradas/Saídas submenu, which must be opened first.
		op.clica(op.botao(inicio, "Entradas/Saídas >"));
		op.clica(op.botao(inicio, "Separação Saída"));
		JFOSSeparacaoSaida lista = op.tela(JFOSSeparacaoSaida.class);
		assertEquals(33, lista.gradeOS.getId(0), "the grid lists the open O.S.");

		op.le(lista.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.campovazio");
		// The volume label: with the stand-in's error no O.S. is found.
		op.le(lista.jTextFieldEnderecoOuProduto, "120-3");
		op.viu("atencao.OS.naoencontrada");
		// "120-3" is split at the dash into process 120 and volume 3, bound as integers.
		assertEquals(Arrays.asList(120, 3), roteiro.ultima("SELECT ECxVIMovEnderecoID").parametros);

		roteiro.quando("SELECT ECxVIMovEnderecoID").valor(33);
		roteiro.quando("MEndTipo IN('s','b') AND (1=1").valor(33);
		// Situation P marks the O.S. as pending, so opening it asks the captcha to resume it.
		roteiro.quando("SELECT MEndSituacao").valor("P");
		op.le(lista.jTextFieldEnderecoOuProduto, "120-3");
		assertEquals("captcha: Confirmar: Retomar Ordem de Serviço PENDENTE", op.ultima());
		JFOSSeparacaoSaidaItems itens = op.tela(JFOSSeparacaoSaidaItems.class);
		// The O.S. found through the label, 33, binds the next lookup.
		assertEquals(33, roteiro.ultima("MEndTipo IN('s','b') AND (1=1").parametros.get(0));
		assertTrue(op.rotulos(itens).contains("[OS] 33 [OS Origem] ? [De] ? [Para] ?"), op.rotulos(itens));

		// The stand-in lists no item: no read is taken.
		op.le(itens.jTextFieldEnderecoOuProduto, "mov1");
		// With an empty item grid, the read is refused before any lookup.
		op.viu("erro.separacaosaida.grade.vazia");
		// Two item queries are scripted, and both list item 500 for process 120 and EAN 7891.
		roteiro.quando("Origem = Estoque").colunas("MovEnderecosItem_ID", "Origem", "Progresso", "ProcessoID", "EAN", "Modelo").devolve(new Object[] { 500, "A-1", "0/2", 120, "7891", "Produto" });
		roteiro.quando("Restante = CAST").colunas("MovEnderecosItem_ID", "Restante", "ProcessoID", "EAN", "Modelo").devolve(new Object[] { 500, 1, 120, "7891", "Produto" });
		// Origem: the suggestions of the selected item; the stand-in knows no model, so the placeholder row.
		op.clica(op.botao(itens, "<html>Origem</html>"));
		// In Origem mode the input field is not shown.
		assertFalse(itens.jTextFieldEnderecoOuProduto.isShowing(), "no input in Origem");
		// With no model known, the grid shows one placeholder row whose "dummy" column reads
		// "(sugestões)".
		assertEquals("(sugestões)", itens.gradeOS.getSysEscopo().getSysRegistrosVisiveis().get(0).getValorGrade("dummy"));
		op.clica(op.botao(itens, "<html>Separação</html>"));
		// Back in Separação, the first item, 500, is selected.
		assertEquals(500, itens.gradeOS.getId(), "the first item is selected");

		// The mobile address, of the exit areas.
		op.le(itens.jTextFieldEnderecoOuProduto, "mov1");
		op.viu("erro.develer.endereco.movel.areas", "M");
		// Exit separation accepts mobile addresses in area M alone, unlike the M and P of supply.
		assertEquals(Arrays.asList("mov1", 1, 1, "M"), roteiro.ultima("AND EstTipo = 'M'").parametros);
		roteiro.quando("AND EstTipo = 'M'").valor(61);
		roteiro.quando("SET MEndEnderecoID = ?").devolve();
		op.le(itens.jTextFieldEnderecoOuProduto, "mov1");
		assertTrue(op.rotulos(itens).contains("[De] ? [Para] MOV1"), op.rotulos(itens));

		// Separação: the fixed origin, then one unit at a time.
		op.le(itens.jTextFieldEnderecoOuProduto, "0*7891");
		// A zero multiplier is refused here, whereas receiving treats "0*" as a count restart.
		op.viu("erro.multiplicador.invalido");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		op.viu("erro.develerendereco.fixo.origem");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		op.le(itens.jTextFieldEnderecoOuProduto, "a1");
		op.viu("erro.develer.endereco.areas", "A/B/C/D/P");
		// The fixed lookup adds area P to A through D, and "a1" becomes "A-1".
		assertEquals(Arrays.asList("A-1", 1, 1, "A", "B", "C", "D", "P"), roteiro.ultima("AND EstTipo = 'F'").parametros);
		// A code with a dash that is no processo-volume label is looked up as an address too.
		op.le(itens.jTextFieldEnderecoOuProduto, "12-ab");
		// "12-ab" is not a number-number label, so it is upper-cased and looked up as an address
		// as it stands, with no dash inserted.
		assertEquals("12-AB", roteiro.ultima("AND EstTipo = 'F'").parametros.get(0));
		roteiro.quando("AND EstTipo = 'F'").valor(70);
		op.le(itens.jTextFieldEnderecoOuProduto, "a1");
		assertTrue(op.rotulos(itens).contains("[De] A1 [Para] MOV1"), op.rotulos(itens));
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "2*7891");
		// In this mode a multiplier on a product read is refused, so each read counts one unit.
		op.viu("erro.multiplicador.etiqueta.quant");

		roteiro.quando("SET @QuantLida = ?").devolve(new Object[] { 7, BigDecimal.ONE });
		roteiro.quando("AND MovEnderecosItem_ID = ?").valor(500);
		roteiro.quando("ISNULL(MEndItemQuant, 0) - dbo.GetTotalChecado").valor(new BigDecimal(2));
		roteiro.quando("EXEC dbo.IsProdutoRastreavel").devolve(new Object[] { 7, false });
		roteiro.quando("INSERT INTO MovEnderecosItemsDetalhes").valor(501);
		roteiro.quando("SET MEndItemQuantChecada = dbo.GetTotalChecado").devolve();
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		// Only the movement inserts are unscripted, so the detail is written but the stock exit
		// fails.
		assertEquals(Arrays.asList(Operador.texto("erro.registrar.movimentacao")), op.mensagens, "the stand-in refuses the stock exit");
		// The detail binds item 500, model 7, quantity 1, origin 70, mobile address 61, 1 and
		// null.
		assertEquals(Arrays.asList(500, 7, BigDecimal.ONE, 70, 61, 1, null), roteiro.ultima("INSERT INTO MovEnderecosItemsDetalhes").parametros);
		roteiro.quando("@MovEstoqueStatusPrevistoID INT").valor(502);
		roteiro.quando("@MovEstoqueStatusPrevisto INT").valor(503);
		roteiro.quando("SELECT MEndOperadorAberturaID").valor(1);
		roteiro.quando("SELECT MEndDataAbertura").valor(new java.sql.Timestamp(0));
		roteiro.quando("SELECT dbo.GetTotalChecado(?)").valor(BigDecimal.ONE);
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		assertTrue(op.rotulos(itens).contains("7891 (+1) = 1"), op.rotulos(itens));
		// Positions 2 to 4 of the exit movement hold item 500, address 70 and 1.
		assertEquals(Arrays.asList(500, 70, 1), roteiro.ultima("@MovEstoqueStatusPrevistoID INT").parametros.subList(2, 5), "out of the fixed origin");
		assertEquals(Arrays.asList(500, 61, 1), roteiro.ultima("@MovEstoqueStatusPrevisto INT").parametros.subList(2, 5), "into the mobile address");
		assertEquals(Arrays.asList(500), roteiro.ultima("SET MEndItemQuantChecada = dbo.GetTotalChecado").parametros);
		roteiro.confirmou("@MovEstoqueStatusPrevisto INT");

		// Volume labels: a label of the O.S. selects its item; one due before the next product.
		roteiro.quando("SELECT EstoquesCaixasVolumesItem_ID, ECxVIModeloID").devolve(new Object[] { 400, 7, 70, "A1", "Produto", BigDecimal.ONE });
		roteiro.quando("SELECT TOP 1 MovEnderecosItem_ID").valor(500);
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "120-3");
		assertEquals(Arrays.asList(), op.mensagens);
		assertEquals(Arrays.asList(33, 120, 3), roteiro.ultima("SELECT EstoquesCaixasVolumesItem_ID, ECxVIModeloID").parametros);
		// The item lookup binds O.S. 33, model 7 and process 120, and it selects item 500.
		assertEquals(Arrays.asList(33, 7, 120), roteiro.ultima("SELECT TOP 1 MovEnderecosItem_ID").parametros);
		assertEquals(500, itens.gradeOS.getId());
		// A pending label row for 120-3 makes the next product read demand that label first.
		roteiro.quando("SELECT TOP 1 ProcessoID, NrVolume").devolve(new Object[] { 120, 3, 7, "7891", "Produto", new BigDecimal(2), new BigDecimal(2) });
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		op.viu("erro.develeretiqueta", "120", "3", "EAN: 7891", "Produto");
		op.le(itens.jTextFieldEnderecoOuProduto, "120-3");
		op.viu("erro.separacaosaida.etiqueta.concluida");
		// Reading the due label links volume 120-3 of model 7 to O.S. 33 and reports the label as
		// done.
		assertEquals(Arrays.asList(33, 120, 3, 7), roteiro.ultima("SET MEIDEstoquesCaixasVolItemID=@VolumesItemID").parametros);
		// With no rows, no label is due any more.
		roteiro.quando("SELECT TOP 1 ProcessoID, NrVolume").devolve();

		// Checagem: the whole separation goes to a shipping address of area S.
		op.clica(op.botao(itens, "<html>Checagem</html>"));
		// In Checagem the mobile address becomes the origin and a destination is needed first.
		assertTrue(op.rotulos(itens).contains("[De] MOV1 [Para] ?"), op.rotulos(itens));
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		op.viu("separacaosaida.origem.ler.destino");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		// With both lookups empty, S1 is not found as a fixed address.
		roteiro.quando("AND EstTipo = 'F'").devolve();
		op.le(itens.jTextFieldEnderecoOuProduto, "s1");
		op.viu("erro.develer.endereco.areas", "S");
		// Checagem accepts area S alone, looked up as "S-1".
		assertEquals(Arrays.asList("S-1", 1, 1, "S"), roteiro.ultima("AND EstTipo = 'F'").parametros);
		roteiro.quando("AND EstTipo = 'F'").valor(90);
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "s1");
		// The destination is confirmed by captcha, and the unload then fails because its procedure
		// is unscripted.
		assertEquals(Arrays.asList("captcha: Confirmar: Usar endereço S1 como destino", Operador.texto("erro.registrar.movimentacao")), op.mensagens);
		roteiro.quando("EXEC dbo.DescarregaSeparacaoDaOrigem").valor(0);
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "s1");
		// The unload binds O.S. 33 and 1 first, and mobile address 61, destination 90 and 1 at
		// positions 4 to 6.
		assertEquals(Arrays.asList(33, 1), roteiro.ultima("EXEC dbo.DescarregaSeparacaoDaOrigem").parametros.subList(0, 2));
		assertEquals(Arrays.asList(61, 90, 1), roteiro.ultima("EXEC dbo.DescarregaSeparacaoDaOrigem").parametros.subList(4, 7));
		op.viu("separacaosaida.origem.inteira.sucesso", "S1");
		// Then Terminar: the stand-in refuses to close the O.S.
		op.viu("separacaosaida.statusfinal", "Ok!", "Ok!", "Ok!");
		// Closing fails until the UPDATE on MovEnderecos is scripted.
		assertEquals(Operador.texto("erro.concluir.os"), op.ultima());
		roteiro.quando("UPDATE MovEnderecos").devolve();
		op.clica(op.botao(itens, "Terminar"));
		op.viu("ordemdeservicoconcluida");
		// The O.S. is closed with situation "F" on 33.
		assertEquals(Arrays.asList("F", 33), roteiro.ultima("SET MEndSituacao = ?").parametros);
		op.tela(JFOSSeparacaoSaida.class);
	}

}
