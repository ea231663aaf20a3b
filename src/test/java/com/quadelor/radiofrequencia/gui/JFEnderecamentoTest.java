/*
 * Covers binding a product to a fixed address on the Definir Endereçamento screen, reached through
 * the Manutenção submenu. A product must be read first, which lists its current addresses. After
 * that, an address read is checked and, for a fixed non-entry address, the screen shows what is
 * bound to it now and asks a captcha before zeroing its balance. It then creates an O.S., adds an
 * item, runs the stock adjustment and records the operator on the O.S., in that order. Failures at
 * each stage are checked to stop before the adjustment is sent.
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
 * Definir Endereçamento, from the Manutenção menu: a product, then the fixed address bound to it
 * after the captcha.
 */
class JFEnderecamentoTest {

	/**
	 * The SQL fragment of the stock adjustment. It is used both to set a reply and to check
	 * whether the adjustment was sent.
	 */
	private static final String AJUSTA = "'ajustaEstoquesEnderecoAntigo: dados atuais'";

	@Test
	void vinculaOProdutoAoEnderecoFixo() {
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		op.clica(op.botao(op.tela(JFInicio.class), "Manutenção >"));
		op.clica(op.botao(op.tela(JFInicio.class), "Definir Endereçamento"));
		JFEnderecamento tela = op.tela(JFEnderecamento.class);

		// An empty read and an address read before any product are both refused.
		op.le(tela.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.campovazio");
		op.le(tela.jTextFieldEnderecoOuProduto, "A-1F1N01");
		op.viu("erro.develerproduto");

		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		roteiro.quando("SELECT ModCurvaABC").valor("A");
		roteiro.quando("#EnderecosDoProduto").colunas("Estoque_ID", "Quant", "Endereco").devolve(new Object[] { 31, 5, "A-1F1N01(B)" });
		op.le(tela.jTextFieldEnderecoOuProduto, "7891");
		// The label pairs the EAN with the product's curve letter 'A'.
		assertTrue(op.rotulos(tela).contains("Produto: 7891(A)"), op.rotulos(tela));
		assertEquals(31, tela.gradeOS.getId(0));
		assertEquals(Arrays.asList(1, 7, 1), roteiro.ultima("INSERT #EnderecosDoProduto").parametros);

		// An unknown address (tried in the old form too), then an entry address: only the message,
		// no captcha and nothing re-bound.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		op.mensagens.clear();
		op.le(tela.jTextFieldEnderecoOuProduto, "a1f1n01");
		// The unknown address is retried in its dashed form 'A-1F1N01' against the fixed-address
		// lookup.
		assertEquals("A-1F1N01", roteiro.ultima("AND EstTipo = 'F'").parametros.get(0));
		roteiro.quando("AND EstTipo = 'F'").valor(31);
		roteiro.quando("SELECT ISNULL(EstIsEntrada,0)").valor(true);
		// Once found, an entry address (EstIsEntrada true) is refused with the same message as the
		// unknown one.
		op.le(tela.jTextFieldEnderecoOuProduto, "E-1");
		String incorreto = Operador.texto("erro.produtoouendereco.incorreto");
		// One 'incorreto' message comes from each of the two reads, and neither read asks the
		// captcha.
		assertEquals(Arrays.asList(incorreto, incorreto), op.mensagens);
		assertTrue(roteiro.enviadas(AJUSTA).isEmpty());

		// A fixed address: its current products, the captcha, then the O.S. (the stand-in's error).
		roteiro.quando("SELECT ISNULL(EstIsEntrada,0)").valor(false);
		roteiro.quando("SELECT dbo.GetEstoqueIDNovoAntigo(?)").valor(310);
		roteiro.quando("SELECT ModeloID, SUM(Saldo) Saldo FROM").devolve(new Object[] { 9, new BigDecimal(2) });
		roteiro.quando("SELECT '[' + EAN13").valor("[7892 - Outro]");
		// These replies describe the address's current contents: model 9 with 2 units, a
		// description shown as '[7892 - Outro]', and curve 'B'.
		roteiro.quando("ISNULL(@EEModeloID,-1)").valor(true);
		roteiro.quando("SELECT EstCurvaABC").valor("B");
		op.mensagens.clear();
		op.le(tela.jTextFieldEnderecoOuProduto, "A-1F1N01");
		String captcha = "captcha: Confirmar: ZERAR saldo do endereço A-1F1N01 e VINCULAR ao produto 7891?";
		// The messages come in order: the current binding, then the captcha, then the O.S.
		// creation error, so the failure happens after confirmation.
		assertEquals(Arrays.asList(Operador.texto("info.produto.endereco.vinculado.atual", "A-1F1N01(B)", "[7892 - Outro]"), captcha,
				Operador.texto("erro.criar.OS")), op.mensagens);
		// The O.S. insert received address id 31, and no adjustment followed it.
		assertEquals(Arrays.asList(31, 1), roteiro.ultima("VALUES ('d'").parametros);
		assertTrue(roteiro.enviadas(AJUSTA).isEmpty());

		// The balances moved and the address re-bound to the product.
		roteiro.quando("VALUES ('d'").valor(90);
		roteiro.quando("INSERT INTO MovEnderecosItems").valor(91);
		roteiro.quando(AJUSTA).devolve();
		roteiro.quando("SET MEndOperadorAberturaID = ?").devolve();
		op.le(tela.jTextFieldEnderecoOuProduto, "A-1F1N01");
		assertEquals(captcha, op.ultima());
		// With O.S. id 90, the item links O.S. 90 to address 31.
		assertEquals(Arrays.asList(90, 31, 1), roteiro.ultima("INSERT INTO MovEnderecosItems").parametros);
		// The adjustment receives address 31 and product 7.
		assertEquals(Arrays.asList(1, 1, 31, 7, 4, 1, 1), roteiro.ultima(AJUSTA).parametros);
		// The operator id 1 is recorded on O.S. 90, and this final update is the one checked as
		// committed.
		assertEquals(Arrays.asList(1, 90), roteiro.ultima("SET MEndOperadorAberturaID = ?").parametros);
		roteiro.confirmou("SET MEndOperadorAberturaID = ?");

		op.clica(op.botao(tela, "Voltar"));
		op.tela(JFInicio.class);
	}

}
