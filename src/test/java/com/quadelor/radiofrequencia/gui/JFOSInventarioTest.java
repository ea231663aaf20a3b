/*
 * Exercises the count (inventory) flow, reached through the Manutenção submenu. An O.S. number
 * read on the list loads the O.S.'s area, street, situation and mode. A pending O.S. asks a
 * captcha to resume. On the items screen an address of the O.S.'s area must be read before
 * products. Each 'n*EAN' read adds a detail row and refreshes the checked total, and '0*EAN' asks
 * to restart that product's count. The test also covers Reiniciar O.S., the Origem placeholder and
 * Terminar. It ends by checking that a later O.S. number is looked up again rather than reused.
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
 * Contagem/Inventário, from the Manutenção menu: the O.S. list, then the address and product reads,
 * Reiniciar O.S. and Terminar.
 */
class JFOSInventarioTest {

	@Test
	void contaProdutosNoEnderecoFixoLido() {
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		// A count O.S. of type 'i' with no opening or closing date, loaded when the screen opens.
		roteiro.quando("MEndTipo Tipo").colunas("MovEndereco_ID", "Tipo", "Abertura", "Fechamento").devolve(new Object[] { 70, "i", null, null });
		op.clica(op.botao(op.tela(JFInicio.class), "Manutenção >"));
		op.clica(op.botao(op.tela(JFInicio.class), "Contagem/Inventário"));
		JFOSInventario lista = op.tela(JFOSInventario.class);
		assertEquals(70, lista.gradeOS.getId(0), "the grid lists the operator's open counts");

		op.le(lista.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.campovazio");
		// With the stand-in's error the O.S. is not found.
		op.le(lista.jTextFieldEnderecoOuProduto, "70");
		// No reply is set for the O.S. lookup yet, so the number is reported as not found.
		op.viu("atencao.OS.naoencontrada");

		// A pending count of area A, street 3, whose products must be in the O.S. (mode "n").
		roteiro.quando("isnull(MEndEnderecoID,0)").devolve(new Object[] { 70, 0, "P", 3, "A", 0, 0 });
		roteiro.quando("SELECT MEndSituacao").valor("P");
		roteiro.quando("SELECT MEndModo").valor("n");
		op.le(lista.jTextFieldEnderecoOuProduto, "70");
		assertEquals("captcha: Confirmar: Retomar Ordem de Serviço PENDENTE", op.ultima());
		JFOSInventarioItems itens = op.tela(JFOSInventarioItems.class);
		assertEquals(Arrays.asList(70), roteiro.ultima("isnull(MEndEnderecoID,0)").parametros);

		op.le(itens.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.camposvazio.codigobarrasouendereco");
		op.le(itens.jTextFieldEnderecoOuProduto, "1*2*3");
		op.viu("erro.produtoouendereco.incorreto");
		op.le(itens.jTextFieldEnderecoOuProduto, "xyz");
		op.viu("erro.naopertence.endereco");
		// 'xyz' is upper-cased and looked up only within area A, so an address outside it is
		// refused.
		assertEquals(Arrays.asList("XYZ", "A"), roteiro.ultima("FROM Estoques").parametros, "the address is looked up in the O.S.'s area");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		// A product read before an address is refused.
		op.viu("erro.develerendereco");

		// A fixed address of the O.S.'s street.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		roteiro.quando("SET @EAN = ? SET @FilialID = 1").valor(40);
		roteiro.quando("SELECT CASE WHEN 'F' IN(ISNULL(EstTipo,''))").valor(1);
		roteiro.quando("SELECT @Validacao").valor(true);
		op.le(itens.jTextFieldEnderecoOuProduto, "a1f1n01");
		// The street 3 from the O.S. is written into the SQL text itself, not passed as a
		// parameter.
		assertTrue(roteiro.ultima("SET @EAN = ? SET @FilialID = 1").sql.contains("SET @Rua = 3"));
		// The address is shown upper-cased without inserting a dash.
		assertTrue(op.rotulos(itens).contains("Endereço: A1F1N01 Produtos ou Endereço (EAN):"), op.rotulos(itens));

		// A product the O.S. does not hold, then 3 units of one it holds.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		// With no item id set for the product in this O.S., the product is refused.
		op.viu("erro.produto.nao.percence.ordemservico");
		roteiro.quando("SELECT @MovEnderecosItemID").valor(900);
		roteiro.quando("EXEC dbo.IsProdutoRastreavel").devolve(new Object[] { 7, false });
		roteiro.quando("INSERT INTO MovEnderecosItemsDetalhes").valor(901);
		roteiro.quando("SET MEndItemQuantChecada = dbo.GetTotalChecado").devolve();
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7891");
		assertEquals(Arrays.asList(), op.mensagens);
		assertEquals(Arrays.asList(70, 7), roteiro.ultima("SELECT @MovEnderecosItemID").parametros);
		// The detail row records item 900, model 7, 3 units at address 40.
		assertEquals(Arrays.asList(900, 7, new BigDecimal(3), 40, 1), roteiro.ultima("INSERT INTO MovEnderecosItemsDetalhes").parametros);
		// The checked quantity of item 900 is then recomputed.
		assertEquals(Arrays.asList(900), roteiro.ultima("SET MEndItemQuantChecada = dbo.GetTotalChecado").parametros);
		assertTrue(op.rotulos(itens).contains("A1F1N01 7891"), op.rotulos(itens));

		// 0*EAN resets the product's count; the stand-in refuses the update.
		op.le(itens.jTextFieldEnderecoOuProduto, "0*7891");
		assertEquals("captcha: Confirmar: Reiniciar toda a contagem de [7891]", op.mensagens.get(0));
		// The restart is confirmed by captcha, but the status update has no reply set, so it
		// reports an update error.
		op.viu("erro.atualizar.registro");
		assertEquals(Arrays.asList(900), roteiro.ultima("UPDATE MovEnderecosItemsDetalhes SET MEIDStatus = 'C'").parametros);
		// Accepted, the reset is committed before the read of 0 is recorded.
		roteiro.quando("UPDATE MovEnderecosItemsDetalhes SET MEIDStatus = 'C'").devolve();
		roteiro.quando("SET @MovEstoquesStatuID = ?").devolve();
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "0*7891");
		assertEquals(Arrays.asList("captcha: Confirmar: Reiniciar toda a contagem de [7891]"), op.mensagens);
		// Once the status update has a reply, the restart ends with a committed movement-status
		// statement.
		roteiro.confirmou("SET @MovEstoquesStatuID = ?");

		roteiro.quando("SELECT COUNT(*) FROM MovEnderecosItems").valor(2);
		op.clica(op.botao(itens, "Reiniciar O.S."));
		op.viu("erro.recebimento.reinicio.OS");
		// A count of 2 items refuses the restart, and the attempt counter update receives O.S. 70
		// twice.
		assertEquals(Arrays.asList(70, 70), roteiro.ultima("MEndTentativas = ISNULL(MEndTentativas, 0) + 1").parametros);

		// Origem with no product chosen shows the placeholder row.
		op.clica(op.botao(itens, "<html>Origem</html>"));
		// Origem, before any product is chosen, shows a single placeholder row.
		assertEquals("(Endereços)", itens.gradeOS.getSysEscopo().getSysRegistrosVisiveis().get(0).getValor(0));

		roteiro.quando("SET MEndOperadorFechamentoID").devolve();
		op.clica(op.botao(itens, "Terminar"));
		assertEquals("captcha: Confirmar: Terminar", op.ultima());
		// Terminar asks a captcha and then records operator 1 as closing O.S. 70.
		assertEquals(Arrays.asList(1, 70), roteiro.ultima("SET MEndOperadorFechamentoID").parametros);

		// Another O.S. that is not open is not found, although 70 was opened before.
		roteiro.quando("isnull(MEndEnderecoID,0)").devolve();
		op.clica(op.botao(op.tela(JFInicio.class), "Contagem/Inventário"));
		op.mensagens.clear();
		op.le(op.tela(JFOSInventario.class).jTextFieldEnderecoOuProduto, "71");
		op.viu("atencao.OS.naoencontrada");
		// The new number 71 is sent to the lookup, and with no rows it is not found, even though
		// 70 was opened earlier.
		assertEquals(Arrays.asList(71), roteiro.ultima("isnull(MEndEnderecoID,0)").parametros);
	}

}
