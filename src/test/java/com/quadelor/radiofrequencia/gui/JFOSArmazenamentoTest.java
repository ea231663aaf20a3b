/*
 * Follows the storage-execution flow from the list of open storage O.S. to storing a product on a
 * fixed destination address and closing the O.S. A pallet read resolves its O.S. and, when the
 * O.S. is pending, asks a captcha to resume it. The items screen then takes a destination address
 * and then 'n*EAN' product reads. Each product read chooses a sub-O.S. that still holds enough
 * units and records a detail row plus two movements, out of the pallet and into the address. The
 * test also covers Listar destinos and three Terminar attempts, which check completeness, then the
 * closing update, then success.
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
 * Armazenagem (executar), from its menu button: the pallet on the list, then destination
 * addresses and products on the items screen, the destination list and Terminar.
 */
class JFOSArmazenamentoTest {

	@Test
	void armazenaProdutosDoPaleteNoEnderecoLido() {
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		// Set before the menu click, because the list loads when the screen opens.
		roteiro.quando("Estoque [End. Origem]").colunas("MovEndereco_ID", "End. Origem").devolve(new Object[] { 70, "PAL7" });
		op.clica(op.botao(op.tela(JFInicio.class), "Armazenagem (executar)"));
		JFOSArmazenamento lista = op.tela(JFOSArmazenamento.class);
		assertEquals(70, lista.gradeOS.getId(0), "the grid lists the open storage O.S.");

		op.le(lista.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.campovazio");
		// With the stand-in's error the pallet is not found.
		op.le(lista.jTextFieldEnderecoOuProduto, "pal7");
		// No reply is set for the pallet lookup, so the read reports the address as not found.
		op.viu("erro.naoencontrado.endereco");

		roteiro.quando("SET @EstoqueEAN = ?").valor(70);
		roteiro.quando("SELECT MEndSituacao").valor("P");
		roteiro.quando("SELECT MEndEnderecoID").valor(50);
		roteiro.quando("INNER JOIN MovEnderecos WITH(NOLOCK) ON Estoque_ID = MEndEnderecoID").valor("PAL7");
		roteiro.quando("SELECT MEndAreaSeparacao").devolve(new Object[] { "A", 3 });
		op.le(lista.jTextFieldEnderecoOuProduto, "pal7");
		// Situation 'P' (pending) asks to resume the O.S. before the items screen opens.
		assertEquals("captcha: Confirmar: Retomar Ordem de Serviço PENDENTE", op.ultima());
		// The pallet code reaches the lookup as typed, in lower case.
		assertEquals(Arrays.asList(1, 1, "pal7", 1), roteiro.ultima("SET @EstoqueEAN = ?").parametros);
		JFOSArmazenamentoItems itens = op.tela(JFOSArmazenamentoItems.class);
		// The header combines O.S. 70, area A and street 3 from the area reply, and origin PAL7
		// from the origin reply.
		assertTrue(op.rotulos(itens).contains("[O.S.] 70 (Área A, Rua 3) [De] PAL7 [Para] ?"), op.rotulos(itens));

		op.le(itens.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.camposvazio.codigobarrasouendereco");
		op.le(itens.jTextFieldEnderecoOuProduto, "1*2*3");
		op.viu("erro.produtoouendereco.incorreto");
		op.le(itens.jTextFieldEnderecoOuProduto, "0*7891");
		op.viu("erro.multiplicador.invalido");
		// Neither product nor address (the stand-in's error): the destination areas are asked for.
		op.le(itens.jTextFieldEnderecoOuProduto, "XYZ");
		// A code that is neither product nor address asks for an address of the destination areas,
		// listed as 'A/B/C/D'.
		op.viu("erro.develer.endereco.areas", "A/B/C/D");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		// A product read before any destination address is refused.
		op.viu("erro.develerendereco.destino");

		// The destination: a fixed address of the destination areas, with its old address.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		roteiro.quando("EstAreaSeparacao IN(?,?,?,?)").valor(40);
		roteiro.quando("THEN 1 ELSE 0 END FROM Estoques").valor(1);
		roteiro.quando("SELECT ISNULL(EstIsEntrada,0)").valor(false);
		roteiro.quando("SELECT dbo.GetEstoqueIDNovoAntigo(?)").valor(400);
		roteiro.quando("SELECT @Validacao").valor(true);
		roteiro.quando("SELECT EstAreaSeparacao").valor("A");
		op.le(itens.jTextFieldEnderecoOuProduto, "a-0102");
		// The address is upper-cased to 'A-0102' and checked against the four destination areas A
		// to D.
		assertEquals(Arrays.asList("A-0102", 1, 1, "A", "B", "C", "D"), roteiro.ultima("EstAreaSeparacao IN(?,?,?,?)").parametros);
		assertTrue(op.rotulos(itens).contains("[De] PAL7 [Para] A-0102"), op.rotulos(itens));
		op.le(itens.jTextFieldEnderecoOuProduto, "A-0102");
		// Reading the same destination again only warns.
		op.viu("aviso.mesmo.endereco.lido");

		// 3 units: of two sub-O.S. of the product only the second still holds 3.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		// The two sub-O.S. hold 1 and 5 units. A read of 3 fits only the second (sub-O.S. 82, item
		// 902), which the following assertions confirm.
		roteiro.quando("QuantRestante = MEndItemQuant").devolve(new Object[] { 81, 901, 7, new BigDecimal(1) }, new Object[] { 82, 902, 7, new BigDecimal(5) });
		roteiro.quando("dbo.GetModCompQuant(@ModeloLidoID, @ModeloPedidoID)").valor(new BigDecimal(3));
		roteiro.quando("dbo.IsProdutoEnderecoRestrito").valor(true);
		roteiro.quando("DECLARE @ModeloIDDestino INT").devolve(new Object[] { 7, new BigDecimal(3) });
		roteiro.quando("dbo.IsProdutoCabeEndereco").valor(true);
		roteiro.quando("EXEC dbo.IsProdutoRastreavel").devolve(new Object[] { 7, false });
		roteiro.quando("INSERT INTO MovEnderecosItemsDetalhes").valor(950);
		roteiro.quando("UPDATE MovEnderecosItems WITH(ROWLOCK)").valor(1);
		roteiro.quando("SELECT MEndProcessoID FROM MovEnderecos WITH(NOLOCK)").valor(9);
		roteiro.quando("DECLARE @MovEstoqueStatusPrevistoID INT").valor(960);
		roteiro.quando("DECLARE @MovEstoqueStatusPrevisto INT").valor(961);
		roteiro.quando("SELECT MEndOperadorAberturaID").valor(1);
		roteiro.quando("SELECT MEndDataAbertura").valor(new java.sql.Timestamp(0));
		roteiro.quando("SELECT dbo.GetTotalChecado(?)").valor(new BigDecimal(3));
		roteiro.quando("INSERT INTO #Produtos").valor(1);
		roteiro.quando("FROM #Produtos").colunas("Produtos_ID", "Destino", "Produto", "Quant", "SubOS").devolve(new Object[] { 5, "A-0102,", "7891 - Caixa", 2, 82 });
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7891");
		// The read completes without any message.
		assertEquals(Arrays.asList(), op.mensagens);
		assertEquals(Arrays.asList(82), roteiro.ultima("SELECT MEndProcessoID FROM MovEnderecos WITH(NOLOCK)").parametros, "the process of the chosen sub-O.S.");
		// The detail row records item 902, model 7, 3 units onto address 40.
		assertEquals(Arrays.asList(902, 7, new BigDecimal(3), 40, 1), roteiro.ultima("INSERT INTO MovEnderecosItemsDetalhes").parametros);
		// The movement out uses process 9 and the pallet 50 from MEndEnderecoID. The movement in
		// uses destination 40.
		assertEquals(Arrays.asList(1, 9, 902, 50), roteiro.ultima("DECLARE @MovEstoqueStatusPrevistoID INT").parametros.subList(0, 4), "out of the pallet");
		assertEquals(Arrays.asList(1, 9, 902, 40), roteiro.ultima("DECLARE @MovEstoqueStatusPrevisto INT").parametros.subList(0, 4), "into the address");
		roteiro.confirmou("DECLARE @MovEstoqueStatusPrevisto INT");
		assertTrue(op.rotulos(itens).contains("7891 (+3) = 3"), op.rotulos(itens));
		// The list of products still to store is rebuilt for O.S. 70.
		assertEquals(Arrays.asList(1, 70), roteiro.ultima("INSERT INTO #Produtos").parametros);
		assertEquals(5, itens.gradeOS.getId(0), "the grid of the products still to store");

		// Listar destinos: the placeholder row, then the product's suggested addresses.
		op.clica(op.botao(itens, "<html>Listar destinos</html>"));
		// Before any product is read, the grid shows a single placeholder row.
		assertEquals("(sugestões)", itens.gradeOS.getSysEscopo().getSysRegistrosVisiveis().get(0).getValor(0));
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		op.le(itens.jTextFieldEnderecoOuProduto, "999");
		// An unknown EAN names the code in the error message.
		op.viu("erro.naoencontrado.produto", "999");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		roteiro.quando("INSERT #DestinosDoProduto").valor(1);
		roteiro.quando("FROM #DestinosDoProduto").colunas("Estoque_ID", "Endereço").devolve(new Object[] { 41, "B-0201" });
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		// The second parameter of the destination insert is the model id 7.
		assertEquals(7, roteiro.ultima("INSERT #DestinosDoProduto").parametros.get(1));
		assertEquals(41, itens.gradeOS.getId(0));
		assertTrue(op.rotulos(itens).contains("Destinos para [7891]:"), op.rotulos(itens));

		// Terminar: incomplete, then the stand-in's error on closing; closed, back to the list.
		op.clica(op.botao(itens, "Terminar"));
		// With no replies set for the completeness check, the first Terminar reports the movement
		// as incomplete.
		op.viu("movimentacao.incompleta");
		roteiro.quando("AND (MEndItemQuant <> dbo.GetTotalChecado").valor(0);
		roteiro.quando("HAVING ISNULL(MEndItemQuant,0)").devolve();
		op.clica(op.botao(itens, "Terminar"));
		// The completeness checks now pass, but the closing update has no reply set, so concluding
		// fails.
		op.viu("erro.concluir.os");
		roteiro.quando("UPDATE MovEnderecos").valor(1);
		op.clica(op.botao(itens, "Terminar"));
		op.viu("ordemdeservicoconcluida");
		// The closing update records operator 1 on O.S. 70, and the list screen is shown again.
		assertEquals(Arrays.asList(1, 70), roteiro.ultima("SET MEndOperadorFechamentoID = ?").parametros);
		op.tela(JFOSArmazenamento.class);
	}

}
