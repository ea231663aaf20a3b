/*
 * Covers receiving other entries, reached through the Entradas/Saídas submenu. An O.S. number read
 * on the list resolves the O.S. and its process, asks a captcha if it is pending, and opens the
 * items screen. There a mobile pallet of the receiving areas must be read before product reads.
 * Each product read records a detail row, refreshes the checked total and inserts a stock movement
 * into the pallet. The test also covers resetting with '0*EAN', Pesquisar destinos, a refused
 * Reiniciar O.S., and Terminar with divergences, which closes the O.S. as pending.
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
 * Recebimento (outras entradas), from the Entradas/Saídas menu: the O.S. list, the pallet and
 * product reads, Pesquisar destinos, Reiniciar O.S. and Terminar.
 */
class JFOSRecebimentoOutrosTest {

	@Test
	void recebeOutrasEntradasNoPaleteLido() {
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		// The open O.S. are loaded when the screen opens, so this reply is set first.
		roteiro.quando("[Proc. Origem]").colunas("MovEndereco_ID", "Processo ID", "Proc. Origem").devolve(new Object[] { 66, 9, 3 });
		op.clica(op.botao(op.tela(JFInicio.class), "Entradas/Saídas >"));
		op.clica(op.botao(op.tela(JFInicio.class), "Recebimento (outras entradas)"));
		JFOSRecebimentoOutros lista = op.tela(JFOSRecebimentoOutros.class);
		assertEquals(66, lista.gradeOS.getId(0), "the grid lists the open O.S.");

		// With the stand-in's error the O.S. is not found; a pending one asks the captcha.
		op.le(lista.jTextFieldEnderecoOuProduto, "66");
		op.viu("atencao.OS.naoencontrada");
		roteiro.quando("SELECT MovEndereco_ID FROM MovEnderecos").valor(66);
		roteiro.quando("SELECT MEndSituacao").valor("P");
		roteiro.quando("SELECT MEndProcessoID").valor(9);
		op.le(lista.jTextFieldEnderecoOuProduto, "66");
		assertEquals("captcha: Confirmar: Retomar Ordem de Serviço PENDENTE", op.ultima());
		// The lookup receives O.S. 66 and two further parameters, both 1.
		assertEquals(Arrays.asList(66, 1, 1), roteiro.ultima("SELECT MovEndereco_ID FROM MovEnderecos").parametros);
		JFOSRecebimentoOutrosItems itens = op.tela(JFOSRecebimentoOutrosItems.class);
		// The header shows the O.S. number and asks for the pallet.
		assertTrue(op.rotulos(itens).contains("[OS] 66 Palete (EAN):"), op.rotulos(itens));

		op.le(itens.jTextFieldEnderecoOuProduto, "XYZ");
		// Unlike on the storage screens, an unknown code here is only reported as incorrect.
		op.viu("erro.produtoouendereco.incorreto");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		op.viu("erro.develerendereco.movel.destino");
		op.le(itens.jTextFieldEnderecoOuProduto, "-1*7891");
		// A negative multiplier is refused, while a multiplier of 0 means a reset.
		op.viu("erro.multiplicador.invalido.maiorigual");
		// 0*EAN resets the item's count; the stand-in refuses the reset.
		roteiro.quando("SELECT MovEnderecosItem_ID").valor(900);
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "0*7891");
		// The reset is confirmed by captcha and then fails on the status update of item 900.
		assertEquals(Arrays.asList("captcha: Confirmar: Reiniciar toda a contagem de [7891]", Operador.texto("erro.atualizar.registro")), op.mensagens);
		assertEquals(Arrays.asList(900), roteiro.ultima("SET MEIDStatus = 'C'").parametros);

		// The pallet: a mobile address of the receiving areas, already holding items.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		roteiro.quando("AND EstAreaSeparacao IN(").valor(50);
		roteiro.quando("SELECT SUM(ISNULL(QTD,0))").valor(0);
		roteiro.quando("SELECT @Validacao").valor(true);
		op.le(itens.jTextFieldEnderecoOuProduto, "pal1");
		// The captcha quotes the pallet code as typed, while the label shows it upper-cased.
		assertEquals("captcha: Confirmar: endereço pal1 possui itens, deseja acrescentar mais?", op.ultima());
		assertTrue(op.rotulos(itens).contains("Endereço de destino: PAL1"), op.rotulos(itens));
		op.le(itens.jTextFieldEnderecoOuProduto, "PAL1");
		// Reading the same pallet again only warns.
		op.viu("aviso.mesmo.endereco.lido");

		// 3 units of the product into the pallet.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		roteiro.quando("SET @OSID = ? SET @ModeloID = ? SET @Quant = ?").devolve(new Object[] { 7, new BigDecimal(3) });
		roteiro.quando("EXEC dbo.IsProdutoRastreavel").devolve(new Object[] { 7, false });
		roteiro.quando("INSERT INTO MovEnderecosItemsDetalhes").valor(901);
		roteiro.quando("UPDATE MovEnderecosItems").devolve();
		roteiro.quando("INSERT INTO MovEstoques").valor(902);
		roteiro.quando("SELECT MEndOperadorAberturaID").valor(1);
		roteiro.quando("SELECT MEndDataAbertura").valor(new java.sql.Timestamp(0));
		roteiro.quando("dbo.GetTotalChecado").valor(new BigDecimal(3));
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7891");
		assertEquals(Arrays.asList(), op.mensagens);
		// The detail row records item 900, model 7, 3 units into pallet 50.
		assertEquals(Arrays.asList(900, 7, new BigDecimal(3), 50, 1), roteiro.ultima("INSERT INTO MovEnderecosItemsDetalhes").parametros);
		assertEquals(Arrays.asList(900), roteiro.ultima("SET MEndItemQuantChecada = dbo.GetTotalChecado(MovEnderecosItem_ID)").parametros);
		// The movement carries process 9, item 900, pallet 50, model 7, 3 units and the detail id
		// 901.
		assertEquals(Arrays.asList(1, 9, 900, 50, 1, 4, 1, 7, new BigDecimal(3), 901), roteiro.ultima("INSERT INTO MovEstoques").parametros);
		roteiro.confirmou("INSERT INTO MovEstoques");
		// '(+3) = 3' is this read's quantity followed by the product's checked total.
		assertTrue(op.rotulos(itens).contains("7891 (+3) = 3"), op.rotulos(itens));

		// Pesquisar destinos: the product's suggested addresses in the grid.
		op.clica(op.botao(itens, "<html>Pesquisar destinos</html>"));
		roteiro.quando("INSERT #DestinosDoProduto").devolve();
		roteiro.quando("FROM #DestinosDoProduto").colunas("Estoque_ID", "Endereço").devolve(new Object[] { 31, "A-1-1" });
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		assertEquals(31, itens.gradeOS.getId(0));
		assertEquals(Arrays.asList(1, 7, 1), roteiro.ultima("INSERT #DestinosDoProduto").parametros);
		// The label repeats the product's last read quantity.
		assertTrue(op.rotulos(itens).contains("Destinos para 7891 (+3):"), op.rotulos(itens));
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		op.le(itens.jTextFieldEnderecoOuProduto, "XYZ");
		// In this mode an unknown code is refused as an incorrect product.
		op.viu("erro.produto.incorreto");

		// Reiniciar O.S. with a divergent product: the stand-in refuses the restart.
		roteiro.quando("SELECT Produto = MEndItemModeloID").colunas("Produto", "Quant").devolve(new Object[] { 7, new BigDecimal(2) });
		roteiro.quando("SELECT COUNT(*) FROM MovEnderecosItems").valor(3);
		op.mensagens.clear();
		op.clica(op.botao(itens, "Reiniciar O.S."));
		// With a divergent product and 3 items, the restart is confirmed by captcha and then
		// refused.
		assertEquals(Arrays.asList("captcha: Confirmar: Reiniciar O.S.", Operador.texto("erro.recebimento.reinicio.OS")), op.mensagens);

		// Terminar with divergences: Não stays, Sim closes the O.S. pending and goes back to the list.
		roteiro.quando("SELECT '[' + EAN13").valor("[7891 - Produto sete]");
		// 'Não' is queued for the question that Terminar asks about the divergences.
		op.responde("Não");
		op.clica(op.botao(itens, "Terminar"));
		op.viu("recebimentooutros.statusfinal", "Atenção!", "Ok!", "Ok!");
		// Divergent products are listed with a leading '*', after the status summary, and the
		// screen stays open.
		op.viu("erro.diferencas.checagem.produtos", "*[7891 - Produto sete]");
		assertEquals(Operador.texto("erro.diferencas.checagem"), op.ultima());
		roteiro.quando("UPDATE MovEnderecos WITH(ROWLOCK)").devolve();
		op.clica(op.botao(itens, "Terminar"));
		assertEquals(Operador.texto("ordemdeservicoconcluidapendente"), op.ultima());
		// The O.S. is closed with situation 'P' (pending), and the list screen is shown again.
		assertEquals(Arrays.asList("P", 66), roteiro.ultima("SET MEndSituacao = ?").parametros);
		op.tela(JFOSRecebimentoOutros.class);
	}

}
