/*
 * Drives the Transferência (Saldo) screens end to end through scripted query replies. Operador
 * clicks buttons and types reads into the screens, and Roteiro answers each query whose SQL
 * contains a given fragment and keeps the queries sent, so the test can check the bound
 * parameters. One test method walks a single path: opening the operator's O.S. list, then reading
 * origin, destination and products into a new free O.S., then listing destinations and finishing.
 * It then opens a process O.S., where each address read must be answered as origin or destination.
 * Replies scripted earlier stay in force until a later quando for the same fragment replaces them,
 * so the order of the steps matters.
 */
package com.quadelor.radiofrequencia.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadelor.radiofrequencia.Operador;
import com.quadelor.radiofrequencia.Principal;
import com.quadelor.radiofrequencia.Roteiro;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Transferência (Saldo), from its menu button: a new free OS (fixed origin, mobile then fixed
 * destination, products), Listar destinos, Terminar; then a process OS with its Orig./Dest.
 * question.
 */
class JFOSTransferenciaTest {

	@Test
	void transfereSaldoEntreEnderecos() {
		// The script is installed before the program starts, so that every query the screens send
		// from the first one on gets a scripted reply.
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		// The open O.S. query returns a single row with ID 400, and that is the first id the list
		// grid shows.
		roteiro.quando("AND (0=1 OR ISNULL(MEndOperadorAberturaID, 0) = ?)").colunas("MovEndereco_ID", "Endereço", "Operador").devolve(new Object[] { 400, "A-0101", "op" });
		op.clica(op.botao(op.tela(JFInicio.class), "Transferência (Saldo)"));
		JFOSTransferencia lista = op.tela(JFOSTransferencia.class);
		assertEquals(400, lista.gradeOS.getId(0), "the grid lists the operator's open O.S.");
		assertEquals(Arrays.asList(1), roteiro.ultima("AND (0=1 OR").parametros);
		// With the stand-in's error the O.S. is not found.
		op.le(lista.jTextFieldEnderecoOuProduto, "400");
		op.viu("atencao.OS.naoencontrada");
		// Looking up O.S. 400 binds the typed number and then 1, in that order.
		assertEquals(Arrays.asList(400, 1), roteiro.ultima("AND MEndTipo = 't' AND MovEndereco_ID = ?").parametros);

		op.clica(op.botao(lista, "Iniciar nova OS"));
		JFOSTransferenciaItems itens = op.tela(JFOSTransferenciaItems.class);
		// An empty read and then a read that is neither a known address nor a product each give
		// their own message, and no O.S. is created.
		op.le(itens.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.camposvazio.codigobarrasouendereco");
		op.le(itens.jTextFieldEnderecoOuProduto, "XYZ");
		op.viu("endereco.origem.destino.naolido");

		// Origin: a fixed address, with its linked product.
		roteiro.quando("AND Estoque = @EAN").valor(10);
		// A reply of 1 to the EstTipo 'F' test makes the address fixed; the reply of 0 later, on
		// PAL1, makes it mobile.
		roteiro.quando("SELECT CASE WHEN 'F' IN(ISNULL(EstTipo,''))").valor(1);
		roteiro.quando("SELECT ISNULL(EstIsEntrada,0)").valor(false);
		roteiro.quando("SELECT dbo.GetEstoqueIDNovoAntigo(?)").valor(5);
		roteiro.quando("ISNULL(@EEModeloID,-1) IN").valor(true);
		roteiro.quando("SELECT EstCurvaABC").valor("A");
		roteiro.quando("SELECT EEModeloID FROM EstoquesEnderecos").valor(7);
		roteiro.quando("SELECT '[' + EAN13").valor("[7891 - Caneta]");
		op.le(itens.jTextFieldEnderecoOuProduto, "a0101");
		// The lower-case read "a0101" is shown upper-cased, with the curve "A" from EstCurvaABC in
		// parentheses, next to the linked product's label.
		op.viu("info.produto.endereco.vinculado.atual", "A0101(A)", "[7891 - Caneta]");
		// The read text is bound as "A0101", so the address is upper-cased before the lookup.
		assertEquals(Arrays.asList("A0101", 1, 1), roteiro.ultima("AND Estoque = @EAN").parametros);
		// Destination: a mobile address.
		roteiro.quando("AND Estoque = @EAN").valor(20);
		roteiro.quando("SELECT CASE WHEN 'F' IN(ISNULL(EstTipo,''))").valor(0);
		op.le(itens.jTextFieldEnderecoOuProduto, "PAL1");
		assertTrue(op.rotulos(itens).contains("De: A0101, Para: PAL1"), op.rotulos(itens));

		// The EAN lookup now finds model 7, so "7891" after the '*' is taken as a product, and a
		// multiplier of 0 is refused.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "0*7891");
		op.viu("erro.multiplicador.invalido");
		// The stand-in cannot create the O.S.
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7891");
		op.viu("erro.criar.OS");
		// These replies let the whole chain of writes succeed. 300 is the new O.S. id, shown later
		// as "[OS] 300", and 301 is the item id that the detail insert and the checked-quantity
		// update bind.
		roteiro.quando("INSERT INTO MovEnderecos (MEndTipo").valor(300);
		roteiro.quando("INSERT INTO MovEnderecosItems (").valor(301);
		roteiro.quando("EXEC dbo.IsProdutoRastreavel").devolve(new Object[] { 7, false });
		roteiro.quando("INSERT INTO MovEnderecosItemsDetalhes").valor(302);
		roteiro.quando("SET MEndItemQuantChecada").valor(1);
		roteiro.quando("INSERT INTO MovEstoques").valor(303);
		roteiro.quando("SET MEndOperadorAberturaID").valor(1);
		// Clearing the messages first means the empty list checked next proves that the successful
		// read showed no message at all.
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7891");
		assertEquals(Arrays.asList(), op.mensagens);
		assertEquals(Arrays.asList(10, 1), roteiro.ultima("INSERT INTO MovEnderecos (MEndTipo").parametros);
		// The multiplier read "3*7891" becomes item 301, model 7, quantity 3, origin 10 and
		// destination 20, then 1.
		assertEquals(Arrays.asList(301, 7, new BigDecimal(3), 10, 20, 1), roteiro.ultima("INSERT INTO MovEnderecosItemsDetalhes").parametros);
		List<Roteiro.Consulta> movimentos = roteiro.enviadas("INSERT INTO MovEstoques");
		// There are two stock movements, whose fourth parameter is the origin id (10) and then the
		// destination id (20).
		assertEquals(Arrays.asList(10, 20), Arrays.asList(movimentos.get(0).parametros.get(3), movimentos.get(1).parametros.get(3)), "out of the origin, into the destination");
		assertEquals(Arrays.asList(301), roteiro.ultima("SET MEndItemQuantChecada").parametros);
		roteiro.confirmou("INSERT INTO MovEstoques");
		assertTrue(op.rotulos(itens).contains("[OS] 300"), op.rotulos(itens));
		assertTrue(op.rotulos(itens).contains("7891 (+3)"), op.rotulos(itens));
		// A fixed destination after the mobile one: the mobile address becomes the origin.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		roteiro.quando("AND Estoque = @EAN").valor(11);
		roteiro.quando("SELECT CASE WHEN 'F' IN(ISNULL(EstTipo,''))").valor(1);
		op.le(itens.jTextFieldEnderecoOuProduto, "A0102");
		// PAL1 was the destination, and after the fixed A0102 is read it becomes the origin.
		assertTrue(op.rotulos(itens).contains("De: PAL1, Para: A0102"), op.rotulos(itens));

		op.clica(op.botao(itens, "<html>Listar destinos</html>"));
		roteiro.ultima("(SELECT '(sugestões)' [dummy]) X");
		// The EAN lookup still returns no row here, so the product is reported as not found before
		// any destination is listed.
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		op.viu("erro.naoencontrado.produto", "7891");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		roteiro.quando("INSERT #DestinosDoProduto").valor(1);
		roteiro.quando("FROM #DestinosDoProduto").colunas("Estoque_ID", "Endereço").devolve(new Object[] { 12, "A-0103" });
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		assertEquals(12, itens.gradeOS.getId(0), "the grid lists the product's addresses");
		// The destination query binds 1, the model id 7 and then 1.
		assertEquals(Arrays.asList(1, 7, 1), roteiro.ultima("INSERT #DestinosDoProduto").parametros);

		// Terminar: with the stand-in's error the balance does not check, the O.S. is not closed.
		op.clica(op.botao(itens, "Terminar"));
		// The first Terminar fails the balance check. It asks the captcha for finishing with
		// divergences, which is why that text is the second-to-last message, and then reports that
		// the O.S. could not be concluded.
		op.viu("erro.diferencas.checagem");
		assertEquals("captcha: Confirmar: Terminar com DIVERGÊNCIAS", op.mensagens.get(op.mensagens.size() - 2));
		op.viu("erro.concluir.os");
		// Once the origin-total check answers true and the UPDATE touches a row, Terminar
		// concludes and sets the situation "F" on O.S. 300.
		roteiro.quando("TotalSaiOrigemFixo").valor(true);
		roteiro.quando("UPDATE MovEnderecos").valor(1);
		op.clica(op.botao(itens, "Terminar"));
		op.viu("ordemdeservicoconcluida");
		assertEquals(Arrays.asList("F", 300), roteiro.ultima("SET MEndSituacao = ?").parametros);
		// Concluding returns to the O.S. list screen, so later reads go to that screen's field.
		lista = op.tela(JFOSTransferencia.class);

		// A process O.S.: each address read asks Orig./Dest.
		roteiro.quando("AND MEndTipo = 't' AND MovEndereco_ID = ?").valor(400);
		roteiro.quando("SELECT MEndSituacao").valor("L");
		roteiro.quando("EnderecoID = (CASE").valor(10);
		roteiro.quando("SELECT Estoque + ISNULL('('+EstCurvaABC").valor("A-0101");
		roteiro.quando("SELECT COALESCE(M1, M2)").valor(9);
		roteiro.quando("SELECT CFACFOPID FROM Processos").valor(35);
		roteiro.quando("SELECT EstAreaSeparacao").valor("A");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		op.le(lista.jTextFieldEnderecoOuProduto, "400");
		itens = op.tela(JFOSTransferenciaItems.class);
		assertTrue(op.rotulos(itens).contains("[OS] 400, [Proc] 9 De: A-0101, Para: ?"), op.rotulos(itens));
		// The answer is queued before the read that asks it. Answered as origin, A0102 is refused
		// because this O.S. fixes A-0101 as its origin.
		op.responde("Orig.");
		op.le(itens.jTextFieldEnderecoOuProduto, "A0102");
		op.viu("endereco.lido.informar.se.origem.ou.destino", "A0102");
		op.viu("deve.ler.endereco.origem", "A-0101");
		// Answered as destination, the same read fills the "Para" side.
		op.responde("Dest.");
		op.le(itens.jTextFieldEnderecoOuProduto, "A0102");
		assertTrue(op.rotulos(itens).contains("De: A-0101, Para: A0102"), op.rotulos(itens));
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		roteiro.quando("SELECT @ModeloID, @Quant*ISNULL(@ModCompQuant,1)").devolve(new Object[] { 7, new BigDecimal(2) });
		op.le(itens.jTextFieldEnderecoOuProduto, "2*7891");
		// The product query returns model 7 with quantity 2, but the item lookup for O.S. 400 and
		// model 7 finds nothing, so the product is refused.
		op.viu("erro.produto.nao.percence.ordemservico");
		assertEquals(Arrays.asList(400, 7), roteiro.ultima("AND MEndItemStatus = 'L'").parametros);
		op.clica(op.botao(itens, "Terminar"));
		// Terminar with no product moved reports the movement as incomplete.
		op.viu("movimentacao.incompleta");
	}

}
