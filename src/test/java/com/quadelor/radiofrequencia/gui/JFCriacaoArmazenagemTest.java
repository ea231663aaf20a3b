/*
 * Exercises the storage-creation flow from the list of pallets to organize through to the items
 * screen. On the list screen, a pallet read opens the items screen after the whole-origin
 * question. On the items screen, each read is either a destination address or a product with an
 * optional 'n*' multiplier. A product read first asks for a sub-O.S. and then for an area and
 * street, taking the answers queued with responde. It then inserts the movement header, the items
 * and two stock movements, one out of the origin and one into the destination. The test then
 * covers Pesquisar destinos and Voltar, and then a whole-origin move confirmed by the captcha.
 * Each step checks the SQL parameters recorded for the statement it relies on.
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
 * Armazenagem (criar), from its menu button: the receiving pallet, the whole-origin question, the
 * destination pallet and the products (sub-O.S. and area/street asks), Pesquisar destinos.
 */
class JFCriacaoArmazenagemTest {

	@Test
	void criaArmazenagemPorProdutoEComOrigemInteira() {
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		// Set before the menu click, because the grid loads its pallets when the screen opens.
		roteiro.quando("Estoque [End. Móvel]").colunas("MEIDEnderecoID", "End. Móvel").devolve(new Object[] { 40, "PAL9" });
		op.clica(op.botao(op.tela(JFInicio.class), "Armazenagem (criar)"));
		JFCriacaoArmazenagem lista = op.tela(JFCriacaoArmazenagem.class);
		assertEquals(40, lista.gradeOS.getId(0), "the grid lists the pallets to organize");
		op.le(lista.jTextFieldEnderecoOuProduto, "pal9");
		// No reply is set for the pallet lookup yet, so the read reports the address as not found.
		op.viu("erro.naoencontrado.endereco");

		// The receiving pallet, per product (Não to the whole-origin question).
		roteiro.quando("SELECT TOP 1 MEIDEnderecoID").valor(40);
		roteiro.quando("SELECT Estoque + ISNULL").valor("PAL9");
		// The answer is queued before the read because the whole-origin question is asked during
		// it, and 'Não' continues product by product.
		op.responde("Não");
		op.le(lista.jTextFieldEnderecoOuProduto, "pal9");
		assertEquals(Operador.texto("criar.armazenagem.origem.inteira"), op.ultima());
		// The lookup receives the code exactly as typed ('pal9'), while the label shows the stored
		// form 'PAL9'.
		assertEquals(Arrays.asList("pal9", 1, 1), roteiro.ultima("SELECT TOP 1 MEIDEnderecoID").parametros);
		JFCriacaoArmazenagemItems itens = op.tela(JFCriacaoArmazenagemItems.class);
		assertTrue(op.rotulos(itens).contains("[De] PAL9 [Para] ?"), op.rotulos(itens));

		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		// A zero multiplier is rejected, and a product read before any destination address is
		// refused.
		op.le(itens.jTextFieldEnderecoOuProduto, "0*7891");
		op.viu("erro.multiplicador.invalido");
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		op.viu("erro.develerendereco.movel.destino");
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		// The destination lookup returns 40, the same id as the origin pallet, which gives the
		// same-address warning. Returning 51 next gives a distinct destination.
		roteiro.quando("AND EstAreaSeparacao IN(").valor(40);
		op.le(itens.jTextFieldEnderecoOuProduto, "pal9");
		op.viu("aviso.mesmo.endereco.lido");
		roteiro.quando("AND EstAreaSeparacao IN(").valor(51);
		op.le(itens.jTextFieldEnderecoOuProduto, "dest1");
		// Area and street are still '?' because no product has been placed yet.
		assertTrue(op.rotulos(itens).contains("[Para] DEST1 (Área ?, Rua ?)"), op.rotulos(itens));

		// A product of two sub-O.S.: the sub-O.S. and the area/street are asked; the stand-in
		// finds no storage O.S. and refuses to create one.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		// With no sub-O.S. rows set, the pallet is reported as not holding product 7891.
		op.viu("erro.endereco.nao.contem.produto", "7891", "PAL9");
		// Two sub-O.S. (12 and 15) hold model 7, so the operator is asked to choose one. The next
		// reply offers two area/street pairs, shown as 'A-3' and 'B-12'.
		roteiro.quando("SELECT DISTINCT MovEndereco_ID, MovEnderecosItem_ID").devolve(new Object[] { 12, 120, 7, new BigDecimal(5) }, new Object[] { 15, 150, 7, new BigDecimal(4) });
		roteiro.quando("SELECT dbo.GetModCompQuant(@ModeloLidoID").valor(new BigDecimal(2));
		roteiro.quando("SELECT DISTINCT EstAreaSeparacao, EstRua").devolve(new Object[] { "A", 3 }, new Object[] { "B", 12 });
		op.mensagens.clear();
		// '15' picks the sub-O.S., and 'A|3' answers the Área and Rua fields in order.
		op.responde("15", "A|3");
		op.le(itens.jTextFieldEnderecoOuProduto, "2*7891");
		// After both asks, creating the O.S. fails here. In the next pass, where
		// MAX(MovEndereco_ID) and the inserts have replies, no error follows.
		assertEquals(Arrays.asList("Informe uma Sub O.S. [12] [15]: Sub O.S.:", "Informe Área e Rua a percorrer [A-3] [B-12]: Área: Rua:", Operador.texto("erro.criar.OS")), op.mensagens);
		// The header insert receives the destination id 51 and the chosen area 'A' and street 3.
		assertEquals(Arrays.asList(51, "A", 3), roteiro.ultima("INSERT INTO MovEnderecos (").parametros);

		// The same read with the host's answers: 2 units of sub-O.S. 15 from PAL9 onto DEST1.
		roteiro.quando("SELECT MAX(MovEndereco_ID)").valor(70);
		roteiro.quando("SET @Area = ?").devolve();
		roteiro.quando("INSERT INTO MovEnderecosItems").devolve();
		roteiro.quando("SET @SubOSID = ?").valor(555);
		roteiro.quando("INSERT INTO MovEstoques").devolve();
		roteiro.quando("UPDATE MovEnderecos SET MEndSeparacaoRealizada").valor(0);
		roteiro.quando("SELECT MEndItemQuant").valor(new BigDecimal(2));
		roteiro.quando("FROM (SELECT MovEnderecosItem_ID").colunas("MovEnderecosItem_ID", "Produto", "Quant", "OS").devolve(new Object[] { 120, "Produto sete", 5, 12 });
		op.mensagens.clear();
		op.responde("15", "A|3");
		op.le(itens.jTextFieldEnderecoOuProduto, "2*7891");
		assertEquals(2, op.mensagens.size(), "only the two asks: " + op.mensagens);
		// 70 is the new O.S. id taken from MAX(MovEndereco_ID), and it is attached to area A,
		// street 3.
		assertEquals(Arrays.asList("A", 3, 70), roteiro.ultima("SET @Area = ?").parametros);
		// The item links O.S. 70, model 7, 2 units and the chosen sub-O.S. 15.
		assertEquals(Arrays.asList(70, 7, new BigDecimal(2), 15), roteiro.ultima("INSERT INTO MovEnderecosItems").parametros);
		assertEquals(Arrays.asList(15, 7, 7, 40, new BigDecimal(2), 1), roteiro.ultima("SET @SubOSID = ?").parametros);
		List<Roteiro.Consulta> movimentos = roteiro.enviadas("INSERT INTO MovEstoques");
		// The first movement takes 2 units out of pallet 40 and carries the sub-O.S. id 555 from
		// the previous statement. The second puts them into destination 51 with no such id.
		assertEquals(Arrays.asList(1, null, null, 40, 1, 1, 7, new BigDecimal(2), 555), movimentos.get(0).parametros, "out of the pallet");
		assertEquals(Arrays.asList(1, null, null, 51, 1, 1, 7, new BigDecimal(2)), movimentos.get(1).parametros, "into the destination");
		assertEquals(Arrays.asList(40), roteiro.ultima("UPDATE MovEnderecos SET MEndSeparacaoRealizada").parametros);
		// The test checks that the separation-flag update was committed, not only sent.
		roteiro.confirmou("UPDATE MovEnderecos SET MEndSeparacaoRealizada");
		// '(+2) = 2' shows this read's quantity and the running total for the product.
		assertTrue(op.rotulos(itens).contains("[Para] DEST1 (Área A, Rua 3) 7891 (+2) = 2"), op.rotulos(itens));
		assertEquals(120, itens.gradeOS.getId(0), "the grid shows what is still at the origin");

		// Pesquisar destinos: the product's areas and streets.
		op.clica(op.botao(itens, "<html>Pesquisar destinos</html>"));
		roteiro.quando("SELECT * FROM #AreasRuasModelo").colunas("AreasRuas_ID", "Destino").devolve(new Object[] { 1, "Área A, Rua 3" });
		roteiro.quando("INSERT INTO #AreasRuasModelo").devolve();
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		assertEquals(1, itens.gradeOS.getId(0));
		// The product's areas and streets are gathered for model 7.
		assertEquals(Arrays.asList(1, 7), roteiro.ultima("INSERT INTO #AreasRuasModelo").parametros);
		assertTrue(op.rotulos(itens).contains("Destinos para [7891]:"), op.rotulos(itens));
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		op.le(itens.jTextFieldEnderecoOuProduto, "XYZ");
		op.viu("erro.deve.ler.produto");
		op.clica(op.botao(itens, "Voltar"));
		// Leaving the items screen asks for a captcha confirmation.
		assertEquals("captcha: Confirmar: Voltar", op.ultima());

		// The whole origin (Sim) onto a destination read after the captcha.
		op.le(op.tela(JFCriacaoArmazenagem.class).jTextFieldEnderecoOuProduto, "pal9");
		roteiro.quando("SELECT TOP 1 MovEndereco_ID, MEndAreaSeparacao").devolve(new Object[] { 70, "A", 3 });
		roteiro.quando("SET @NovaOSID = ?").valor(0);
		op.le(itens.jTextFieldEnderecoOuProduto, "dest1");
		assertEquals(Operador.texto("criar.armazenagem.origem.inteira.sucesso", "dest1"), op.ultima());
		// The whole-origin call receives O.S. 70 from the TOP 1 lookup, origin pallet 40 and
		// destination 51.
		assertEquals(Arrays.asList(70, 1, 1, 4, 40, 51, 1), roteiro.ultima("SET @NovaOSID = ?").parametros);
		op.tela(JFCriacaoArmazenagem.class);
	}

}
