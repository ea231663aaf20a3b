/*
 * Drives the receiving flow through the GUI, from the JFInicio menu to JFOSRecebimento and
 * JFOSRecebimentoItems and back. Before each read, roteiro.quando scripts the database answer for
 * any statement containing a text fragment. The operator then types a code into the screen's one
 * input field, and the test checks the messages shown and the bound parameters of the last
 * matching statement. Order matters: a script must be set before the read it answers, and a later
 * script for the same fragment replaces the earlier one, as the EAN13 lookup does when it switches
 * between model 7 and no rows.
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
 * Recebimento, from its menu button: the O.S. list, then the pallet and product reads, Terminar.
 */
class JFOSRecebimentoTest {

	@Test
	void recebeProdutosNoPaleteLido() {
		// The script is installed before Principal.main runs, so the application's startup queries
		// already go through it.
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		// The grid query is matched by its "MEndNumNF [Num. Nota]" fragment. Its single row gives
		// O.S. 55, note 1234 and process 9, the values the later reads and assertions reuse.
		roteiro.quando("MEndNumNF [Num. Nota]").colunas("MovEndereco_ID", "Num. Nota", "CNPJ/CPF", "Processo ID").devolve(new Object[] { 55, "1234", "00.000.000/0001-00", 9 });
		op.clica(op.botao(op.tela(JFInicio.class), "Recebimento"));
		JFOSRecebimento lista = op.tela(JFOSRecebimento.class);
		assertEquals(55, lista.gradeOS.getId(0), "the grid lists the open O.S.");

		// A single space is reported as empty, like the empty string.
		op.le(lista.jTextFieldEnderecoOuProduto, " ");
		op.viu("erro.campovazio");
		// With the stand-in's error the O.S. is not found.
		op.le(lista.jTextFieldEnderecoOuProduto, "55");
		op.viu("atencao.OS.naoencontrada");

		// Four lookups are scripted before the same "55" read is repeated: the O.S. id, situation
		// L, process 9 and note 1234. The id and the note then appear in the header label.
		roteiro.quando("SELECT MovEndereco_ID FROM MovEnderecos").valor(55);
		roteiro.quando("SELECT MEndSituacao").valor("L");
		roteiro.quando("SELECT MEndProcessoID").valor(9);
		roteiro.quando("SELECT MEndNumNF").valor("1234");
		op.le(lista.jTextFieldEnderecoOuProduto, "55");
		JFOSRecebimentoItems itens = op.tela(JFOSRecebimentoItems.class);
		// The O.S. number typed by the operator is the first bound parameter of the id lookup.
		assertEquals(55, roteiro.ultima("SELECT MovEndereco_ID FROM MovEnderecos").parametros.get(0));
		assertTrue(op.rotulos(itens).contains("[OS] 55 [Num. Nota] 1234"), op.rotulos(itens));

		op.le(itens.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.camposvazio.codigobarrasouendereco");
		// A code with two multipliers is rejected as an incorrect product or address.
		op.le(itens.jTextFieldEnderecoOuProduto, "1*2*3");
		op.viu("erro.produtoouendereco.incorreto");
		// Messages are cleared so that the repeated error is known to come from the XYZ read.
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "XYZ");
		op.viu("erro.produtoouendereco.incorreto");
		assertEquals("XYZ", roteiro.ultima("FROM Estoques").parametros.get(0), "the code is tried as a mobile address");

		// EAN 7891 now resolves to model 7. A product read before any pallet is refused, because
		// the destination mobile address comes first.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		op.viu("erro.develerendereco.movel.destino");
		// A zero multiplier here does not raise an error. It asks the captcha to restart the whole
		// count of 7891.
		op.le(itens.jTextFieldEnderecoOuProduto, "0*7891");
		assertEquals("captcha: Confirmar: Reiniciar toda a contagem de [7891]", op.ultima());

		// The pallet: not a product, a mobile address of the receiving areas, refused while another
		// O.S. holds it.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		// Address 50 is found, but a quantity sum of 1 marks the pallet as holding stock, so it is
		// refused as not empty.
		roteiro.quando("FROM Estoques").valor(50);
		roteiro.quando("SELECT SUM(ISNULL(QTD,0))").valor(1);
		op.le(itens.jTextFieldEnderecoOuProduto, "pal1");
		op.viu("aviso.endereconaovazio");
		// With a zero sum and @Validacao false, the pallet is accepted and the label shows it in
		// upper case.
		roteiro.quando("SELECT SUM(ISNULL(QTD,0))").valor(0);
		roteiro.quando("SELECT @Validacao").valor(false);
		op.le(itens.jTextFieldEnderecoOuProduto, "pal1");
		assertTrue(op.rotulos(itens).contains("Endereço de destino: PAL1"), op.rotulos(itens));
		// The lookup binds the code as typed ("pal1"), then 1, 1 and area "M".
		assertEquals(Arrays.asList("pal1", 1, 1, "M"), roteiro.ultima("FROM Estoques").parametros);
		// "PAL1" differs from "pal1" only in case, yet it still counts as the same address already
		// read.
		op.le(itens.jTextFieldEnderecoOuProduto, "PAL1");
		op.viu("aviso.mesmo.endereco.lido");

		// 3 units of the product into the pallet.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		// The check row returns model 7 and quantity 3, which feed the detail and stock inserts
		// traced below.
		roteiro.quando("SET @OSID = ? SET @ModeloID = ? SET @Quant = ?").devolve(new Object[] { 7, new BigDecimal(3) });
		roteiro.quando("SELECT MovEnderecosItem_ID").valor(900);
		roteiro.quando("EXEC dbo.IsProdutoRastreavel").devolve(new Object[] { 7, false });
		roteiro.quando("INSERT INTO MovEnderecosItemsDetalhes").valor(901);
		roteiro.quando("UPDATE MovEnderecosItems").valor(1);
		roteiro.quando("INSERT INTO MovEstoques").valor(902);
		// GetTotalChecado returns 3, the total shown after "=" in the item label.
		roteiro.quando("dbo.GetTotalChecado").valor(new BigDecimal(3));
		// With no opening operator yet, the stand-in refuses its write and the read is undone; the
		// next read writes it again.
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7891");
		op.viu("erro.atualizar.registro");
		// An empty result lets the opening-operator update succeed, so the second read goes
		// through.
		roteiro.quando("SET MEndOperadorAberturaID = ?").devolve();
		op.mensagens.clear();
		op.le(itens.jTextFieldEnderecoOuProduto, "3*7891");
		assertEquals(Arrays.asList(), op.mensagens);
		// The opening-operator update binds operator 1 and O.S. 55.
		assertEquals(Arrays.asList(1, 55), roteiro.ultima("SET MEndOperadorAberturaID = ?").parametros);
		roteiro.confirmou("SET MEndOperadorAberturaID = ?");
		assertEquals(Arrays.asList(55, 7, new BigDecimal(3)), roteiro.ultima("SET @OSID = ? SET @ModeloID = ? SET @Quant = ?").parametros);
		// The detail binds item 900, model 7, quantity 3, pallet address 50 and 1.
		assertEquals(Arrays.asList(900, 7, new BigDecimal(3), 50, 1), roteiro.ultima("INSERT INTO MovEnderecosItemsDetalhes").parametros);
		assertEquals(Arrays.asList(900), roteiro.ultima("SET MEndItemQuantChecada = dbo.GetTotalChecado(MovEnderecosItem_ID)").parametros);
		// The stock movement carries process 9, item 900, address 50, model 7, quantity 3 and
		// detail id 901.
		assertEquals(Arrays.asList(1, 9, 900, 50, 1, 4, 1, 7, new BigDecimal(3), 901), roteiro.ultima("INSERT INTO MovEstoques").parametros);
		roteiro.confirmou("INSERT INTO MovEstoques");
		assertTrue(op.rotulos(itens).contains("7891 (+3) = 3"), op.rotulos(itens));

		// Terminar with a product short of traceability lists it in the differences; Não stays.
		roteiro.quando("HAVING SUM(QuantidadeChecada) <> 0").colunas("Produto", "Quant").devolve();
		// The single QuantEltos row names EAN 7891 and "Produto sete", which reappear in the
		// traceability error as "#[7891 - Produto sete]".
		roteiro.quando("[QuantEltos]").devolve(new Object[] { "7891", new BigDecimal(3), BigDecimal.ZERO, "Produto sete" });
		roteiro.quando("OR ISNULL(ModLargura, 0) = 0").devolve();
		roteiro.quando("SELECT ISNULL(UsBloqID").valor(1);
		// Both phase lookups return 35, so the process is in Checagem.
		roteiro.quando("SELECT ProcCFOPsFaseID").valor(35);
		roteiro.quando("dbo.GetCFOPsFaseID").valor(35);
		// "Não" is set in advance as the answer to the question Terminar asks, so the items screen
		// stays open.
		op.responde("Não");
		op.clica(op.botao(itens, "Terminar"));
		// The final status carries three "Ok!" and one "Atenção!", the last for the traceability
		// check.
		op.viu("recebimento.statusfinal", "Ok!", "Ok!", "Ok!", "Atenção!");
		op.viu("erro.diferencas.checagem.produtos", Operador.texto("erro.modelo.falta.rastreabilidade", "#[7891 - Produto sete]"));
		assertEquals(Operador.texto("erro.diferencas.checagem"), op.ultima());

		// Leaving after a pallet was read asks the captcha.
		op.clica(op.botao(itens, "Voltar"));
		assertEquals("captcha: Confirmar: Voltar", op.ultima());

		// Terminar with all checked: the process advances from Checagem, is saved and the O.S. closed.
		op.le(op.tela(JFOSRecebimento.class).jTextFieldEnderecoOuProduto, "55");
		itens = op.tela(JFOSRecebimentoItems.class);
		// With no QuantEltos rows, no product is short of traceability.
		roteiro.quando("[QuantEltos]").devolve();
		// Liberado com Pendência and Estocado com Pendência, unlike Checagem (35).
		roteiro.quando("dbo.GetCFOPsFaseID").valor(36);
		roteiro.quando("EXEC dbo.GetSet").devolve();
		roteiro.quando("EXEC dbo.AtualizaQuantChecadaRecebimento").devolve();
		roteiro.quando("EXEC dbo.ProcAvancaFase").devolve();
		roteiro.quando("UPDATE MovEnderecos WITH(ROWLOCK)").devolve();
		op.clica(op.botao(itens, "Terminar"));
		op.viu("ordemdeservicoconcluida");
		// The advance binds process 9 and phase 35 from ProcCFOPsFaseID, not the 36 returned by
		// GetCFOPsFaseID.
		assertEquals(Arrays.asList(9, 35), roteiro.ultima("EXEC dbo.ProcAvancaFase").parametros);
		assertEquals(Arrays.asList(9), roteiro.ultima("@Modo = 'S'").parametros);
		// Closing sets situation "F" on O.S. 55.
		assertEquals(Arrays.asList("F", 55), roteiro.ultima("SET MEndSituacao = ?").parametros);
		roteiro.confirmou("SET MEndOperadorFechamentoID");
		// The list screen is shown again after the O.S. is closed.
		op.tela(JFOSRecebimento.class);
	}

}
