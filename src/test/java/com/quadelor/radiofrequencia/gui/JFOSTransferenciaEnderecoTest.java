/*
 * Drives the address relocation flow through the GUI for a user who holds group 104 alone. On
 * JFOSTransferenciaEnderecoItems, a new O.S. is created when a fixed origin is read, after the
 * captcha to zero its balance. A destination in the same area follows, then products of the O.S.'s
 * model, then Terminar. Each roteiro.quando scripts the answer for statements containing a
 * fragment and must precede the read that needs it. Assertions check the messages and the
 * parameters of the last matching statement, and enviadas counts the statements sent for a
 * fragment.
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
 * Remanejamento de Endereço, from the Manutenção menu: a new O.S. on a fixed address (its balance
 * zeroed after the captcha), a destination, a product, Terminar.
 */
class JFOSTransferenciaEnderecoTest {

	@Test
	void remanejaEnderecoFixo() {
		Roteiro roteiro = Roteiro.instala();
		// The operator holds the Remanejamento group (104) alone.
		roteiro.quando("UsuariosGrupos").devolve(new Object[] { 104 });
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		// The grid row gives O.S. 500 on address A-0101.
		roteiro.quando("AND MEndTipo = 'n' AND (1=1").colunas("MovEndereco_ID", "Endereço").devolve(new Object[] { 500, "A-0101" });
		op.clica(op.botao(op.tela(JFInicio.class), "Manutenção >"));
		op.clica(op.botao(op.tela(JFInicio.class), "Remanejamento de Endereço"));
		JFOSTransferenciaEndereco lista = op.tela(JFOSTransferenciaEndereco.class);
		assertEquals(500, lista.gradeOS.getId(0), "the grid lists the open O.S.");
		// With the stand-in's error the O.S. is not found.
		op.le(lista.jTextFieldEnderecoOuProduto, "500");
		op.viu("atencao.OS.naoencontrada");
		// Opening by number binds O.S. 500, then 1 and 1.
		assertEquals(Arrays.asList(500, 1, 1), roteiro.ultima("AND MEndTipo = 'n' AND MovEndereco_ID = ?").parametros);

		// A new O.S. has no number until its origin is read.
		op.clica(op.botao(lista, "Iniciar nova OS"));
		JFOSTransferenciaEnderecoItems itens = op.tela(JFOSTransferenciaEnderecoItems.class);
		op.le(itens.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.campovazio");
		op.le(itens.jTextFieldEnderecoOuProduto, "XYZ");
		// A code that resolves to no address is reported as neither origin nor destination read.
		op.viu("endereco.origem.destino.naolido");
		// PAL1 resolves to address 20, which is not an entry address, and it is refused as a fixed
		// origin.
		roteiro.quando("AND Estoque = @EAN").valor(20);
		roteiro.quando("SELECT ISNULL(EstIsEntrada,0)").valor(false);
		op.le(itens.jTextFieldEnderecoOuProduto, "PAL1");
		op.viu("erro.develerendereco.fixo.origem");

		// Origin: a fixed address; its balance is zeroed after the captcha.
		roteiro.quando("AND Estoque = @EAN").valor(10);
		roteiro.quando("SELECT CASE WHEN 'F' IN(ISNULL(EstTipo,''))").valor(1);
		roteiro.quando("SELECT dbo.GetEstoqueIDNovoAntigo(?)").valor(5);
		roteiro.quando("ISNULL(@EEModeloID,-1) IN").valor(true);
		roteiro.quando("SELECT EstCurvaABC").valor("A");
		roteiro.quando("SELECT ModeloID, SUM(Saldo) Saldo").devolve(new Object[] { 7, new BigDecimal(4) });
		roteiro.quando("SELECT '[' + EAN13").valor("[7891 - Caneta]");
		op.le(itens.jTextFieldEnderecoOuProduto, "A0101");
		op.viu("info.produto.endereco.vinculado.atual", "A0101(A)", "[7891 - Caneta]");
		// The captcha is the second-to-last message. The last is the failure to create the O.S.,
		// because its insert is not yet scripted.
		assertEquals("captcha: Confirmar: ZERAR saldo do endereço A0101 e continuar?", op.mensagens.get(op.mensagens.size() - 2));
		op.viu("erro.criar.OS");
		roteiro.quando("INSERT INTO MovEnderecos (MEndTipo").valor(500);
		roteiro.quando("SELECT CONVERT(BIT, CASE WHEN ISNULL(@@ROWCOUNT").valor(true);
		roteiro.quando("EXEC dbo.ZeraSaldoEndereco").valor(1);
		roteiro.quando("SELECT @Erro").valor(false);
		roteiro.quando("EnderecoID = (CASE").valor(10);
		roteiro.quando("SELECT Estoque + ISNULL('('+EstCurvaABC").valor("A-0101");
		op.le(itens.jTextFieldEnderecoOuProduto, "A0101");
		assertTrue(op.rotulos(itens).contains("[OS] 500 De: A-0101, Para: ?"), op.rotulos(itens));
		// The O.S. insert binds address 10 and 1.
		assertEquals(Arrays.asList(10, 1), roteiro.ultima("INSERT INTO MovEnderecos (MEndTipo").parametros);
		assertEquals(Arrays.asList(500, 10, 1), roteiro.ultima("SELECT CONVERT(BIT, CASE WHEN ISNULL(@@ROWCOUNT").parametros);
		// The zeroing binds address 10, then 1, 1 and 1.
		assertEquals(Arrays.asList(10, 1, 1, 1), roteiro.ultima("EXEC dbo.ZeraSaldoEndereco").parametros);
		assertEquals(Arrays.asList(10), roteiro.ultima("SELECT @Erro").parametros);

		// Destination: another fixed address of the same area.
		op.le(itens.jTextFieldEnderecoOuProduto, "A0101");
		// Reading the origin again as destination is refused.
		op.viu("erro.enderecos.iguais");
		roteiro.quando("AND Estoque = @EAN").valor(11);
		op.le(itens.jTextFieldEnderecoOuProduto, "A0102");
		// A0102 resolves to 11, but it is refused until the check that both addresses share the
		// same area returns true.
		op.viu("atencao.develer.enderecosfixos.mesmaarea");
		roteiro.quando("EstoqueOrigem.EstAreaSeparacao").valor(true);
		op.le(itens.jTextFieldEnderecoOuProduto, "A0102");
		assertTrue(op.rotulos(itens).contains("De: A-0101, Para: A0102"), op.rotulos(itens));
		// The area check binds origin 10 and destination 11.
		assertEquals(Arrays.asList(10, 11), roteiro.ultima("EstoqueOrigem.EstAreaSeparacao").parametros);

		// Products.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "0*7891");
		op.viu("erro.multiplicador.invalido");
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7891");
		// The item's model is not scripted yet, so the data lookup fails.
		op.viu("erro.obter.dados");
		roteiro.quando("SELECT MEndItemModeloID FROM MovEnderecosItems").valor(7);
		roteiro.quando("SELECT dbo.GetModCompQuant(@ModeloLidoID").valor(new BigDecimal(3));
		roteiro.quando("SELECT @MovEnderecosItemID").valor(501);
		// A product outside the composition of the O.S.'s model is refused.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(8);
		roteiro.quando("SELECT EAN13 FROM Modelos").valor("7891");
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7892");
		op.viu("atencao.develer.mesmo.produto", "7891");
		assertEquals(Arrays.asList(8, 7), roteiro.ultima("WHERE ModeloID = @ModeloPedidoID").parametros);
		// No entry movement is sent for the refused product.
		assertEquals(0, roteiro.enviadas("@Modo='E'").size());
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		roteiro.quando("WHERE ModeloID = @ModeloPedidoID").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7891");
		// A0102 is linked to a new product, so the captcha asks to zero and link it, and the
		// adjustment then fails until @Validacao is scripted.
		assertEquals("captcha: Confirmar: ZERAR saldo do endereço A0102 e VINCULAR ao produto 7891?", op.mensagens.get(op.mensagens.size() - 2));
		op.viu("erro.ajustar.enderecamento.antigo");
		roteiro.quando("SELECT @Validacao = CASE WHEN EXISTS").valor(true);
		roteiro.quando("EXEC dbo.IsProdutoRastreavel").devolve(new Object[] { 7, false });
		roteiro.quando("INSERT INTO MovEnderecosItemsDetalhes").valor(502);
		roteiro.quando("SET MEndItemQuantChecada").valor(1);
		roteiro.quando("INSERT INTO MovEstoques").valor(503);
		roteiro.quando("SET MEndOperadorAberturaID").valor(1);
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7891");
		assertEquals(Arrays.asList(), op.mensagens);
		// The item lookup binds O.S. 500 and model 7.
		assertEquals(Arrays.asList(500, 7), roteiro.ultima("SELECT @MovEnderecosItemID").parametros);
		// The detail binds item 501, model 7, quantity 3, origin 10, destination 11, 1 and null.
		assertEquals(Arrays.asList(501, 7, new BigDecimal(3), 10, 11, 1, null), roteiro.ultima("INSERT INTO MovEnderecosItemsDetalhes").parametros);
		// The origin is the O.S.'s own, zeroed address: nothing leaves it, only the destination gets the product.
		assertEquals(0, roteiro.enviadas("@Modo='S'").size());
		// The fourth parameter of the entry movement is destination 11.
		assertEquals(11, roteiro.ultima("@Modo='E'").parametros.get(3));
		assertEquals(Arrays.asList(501), roteiro.ultima("SET MEndItemQuantChecada").parametros);
		roteiro.confirmou("@Modo='E'");
		assertTrue(op.rotulos(itens).contains("7891 (+3)"), op.rotulos(itens));

		op.clica(op.botao(itens, "Terminar"));
		// Terminar reports the O.S. as incomplete until TotalSaiOrigemFixo returns true.
		op.viu("atencao.ordemservico.incompleta");
		roteiro.quando("TotalSaiOrigemFixo").valor(true);
		roteiro.quando("UPDATE MovEnderecos").valor(1);
		op.clica(op.botao(itens, "Terminar"));
		op.viu("ordemdeservicoconcluida");
		// The O.S. is closed with situation "F" on 500.
		assertEquals(Arrays.asList("F", 500), roteiro.ultima("SET MEndSituacao = ?").parametros);
		op.tela(JFOSTransferenciaEndereco.class);
	}

}
