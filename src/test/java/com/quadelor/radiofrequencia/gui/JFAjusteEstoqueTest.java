/*
 * Drives the Ajuste de Estoque screen from the menu through each step, using Roteiro answers
 * picked by SQL fragment. quando puts each new answer first, so scripting the same fragment again
 * replaces its earlier answer. The EAN13 lookup is switched this way between an empty result and
 * model 7. SQL without a script goes to the database. Each step checks the dialogs through
 * Operador and checks the parameters of the SQL that was sent.
 */
package com.quadelor.radiofrequencia.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadelor.radiofrequencia.Operador;
import com.quadelor.radiofrequencia.Principal;
import com.quadelor.radiofrequencia.Roteiro;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Ajuste de Estoque, from the Manutenção menu: a fixed address zeroed after the captcha, then the
 * products counted into it.
 */
class JFAjusteEstoqueTest {

	@Test
	void zeraOEnderecoEContaOsProdutos() {
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		op.clica(op.botao(op.tela(JFInicio.class), "Manutenção >"));
		op.clica(op.botao(op.tela(JFInicio.class), "Ajuste de Estoque"));
		JFAjusteEstoque ajuste = op.tela(JFAjusteEstoque.class);

		op.le(ajuste.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.camposvazio.codigobarrasouendereco");
		op.le(ajuste.jTextFieldEnderecoOuProduto, "a1f1n01");
		op.viu("erro.naoencontrado.endereco");
		// Both lookups came back empty, because the fragment was not scripted yet. They show the
		// screen uppercasing the input and then retrying with a dash after the first character.
		assertEquals(Arrays.asList("A1F1N01", "A-1F1N01"), roteiro.enviadas("AND EstTipo = 'F'").stream().map(c -> c.parametros.get(0)).collect(Collectors.toList()));
		// When the EAN13 lookup returns model 7, the input counts as a product, and since no
		// address has been read the screen asks for one.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(ajuste.jTextFieldEnderecoOuProduto, "7891");
		op.viu("erro.develerendereco");

		// The fixed address: its products are shown, then the captcha, the O.S. and its items.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		roteiro.quando("AND EstTipo = 'F'").valor(31);
		roteiro.quando("SELECT ISNULL(EstIsEntrada,0)").valor(false);
		roteiro.quando("SELECT dbo.GetEstoqueIDNovoAntigo(?)").valor(310);
		roteiro.quando("ISNULL(@EEModeloID,-1)").valor(true);
		roteiro.quando("SELECT ModeloID, SUM(Saldo) Saldo FROM").devolve(new Object[] { 7, new BigDecimal(5) });
		roteiro.quando("SELECT '[' + EAN13").valor("[7891 - Produto]");
		roteiro.quando("SELECT EstCurvaABC").valor("B");
		// The VALUES ('j' batch has no script yet, and the screen reports erro.criar.OS after the
		// captcha. The batch was still sent with address 31 and 1 as parameters.
		op.le(ajuste.jTextFieldEnderecoOuProduto, "A-1F1N01");
		op.viu("info.produto.endereco.vinculado.atual", "A-1F1N01(B)", "[7891 - Produto]");
		op.viu("erro.criar.OS");
		assertTrue(op.mensagens.contains("captcha: Confirmar: ZERAR saldo do endereço A-1F1N01 e continuar?"), op.mensagens.toString());
		assertEquals(Arrays.asList(31, 1), roteiro.ultima("VALUES ('j'").parametros);

		// The balance is zeroed and the address becomes the current one.
		roteiro.quando("VALUES ('j'").valor(77);
		roteiro.quando("INSERT INTO MovEnderecosItems").valor(78);
		roteiro.quando("EXEC dbo.ZeraSaldoEndereco").devolve();
		roteiro.quando("SET MEndOperadorAberturaID = ?").devolve();
		// The labels name the columns the screen reads, and gradeOS takes model 7 from this row.
		roteiro.quando("#ProdutosDoEndereco").colunas("Modelo_ID", "Quant", "Descrição").devolve(new Object[] { 7, 0, "7891 - Produto" });
		// Clearing the messages means ultima reflects only this reading. No answer is queued, so
		// Operador types the right captcha code.
		op.mensagens.clear();
		op.le(ajuste.jTextFieldEnderecoOuProduto, "A-1F1N01");
		assertEquals("captcha: Confirmar: ZERAR saldo do endereço A-1F1N01 e continuar?", op.ultima());
		assertEquals(Arrays.asList(77, 31, 1), roteiro.ultima("INSERT INTO MovEnderecosItems").parametros);
		assertEquals(Arrays.asList(31, 1, 1, 1), roteiro.ultima("EXEC dbo.ZeraSaldoEndereco").parametros);
		assertEquals(Arrays.asList(1, 77), roteiro.ultima("SET MEndOperadorAberturaID = ?").parametros);
		assertTrue(op.rotulos(ajuste).contains("Endereço: A-1F1N01"), op.rotulos(ajuste));
		assertEquals(7, ajuste.gradeOS.getId(0));

		// Products counted into it.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(ajuste.jTextFieldEnderecoOuProduto, "0*7891");
		op.viu("erro.multiplicador.invalido");
		// The product is rejected because the address check (SET @ModeloIDLido) has no script yet.
		op.le(ajuste.jTextFieldEnderecoOuProduto, "3*7891");
		op.viu("erro.produtolido.nao.percence.endereco", "A-1F1N01");
		roteiro.quando("SET @ModeloIDLido = ?").devolve(new Object[] { 7, new BigDecimal(3) });
		roteiro.quando("SET @IdOS = ?").valor(79);
		roteiro.quando("EXEC dbo.IsProdutoRastreavel").devolve(new Object[] { 7, false });
		roteiro.quando("MEIDModeloChecadoID").valor(80);
		roteiro.quando("SET MEndItemQuantChecada").devolve();
		roteiro.quando("INSERT INTO MovEstoques (MEProcessoID").valor(81);
		op.mensagens.clear();
		op.le(ajuste.jTextFieldEnderecoOuProduto, "3*7891");
		// An empty list shows that the counted reading opened no dialog at all.
		assertEquals(Arrays.asList(), op.mensagens);
		assertEquals(Arrays.asList(31, 7, new BigDecimal(3)), roteiro.ultima("SET @ModeloIDLido = ?").parametros);
		assertEquals(Arrays.asList(79, 7, new BigDecimal(3), 31, 1), roteiro.ultima("MEIDModeloChecadoID").parametros);
		assertEquals(Arrays.asList(79), roteiro.ultima("SET MEndItemQuantChecada").parametros);
		// The row carries the quantity of 3 from the reading and ends with 80, the checked-item id
		// scripted for MEIDModeloChecadoID.
		assertEquals(Arrays.asList(1, null, null, 31, 1, 4, 1, 7, new BigDecimal(3), 80), roteiro.ultima("INSERT INTO MovEstoques (MEProcessoID").parametros);
		// Passes only if a COMMIT follows the last MovEstoques insert before any ROLLBACK.
		roteiro.confirmou("INSERT INTO MovEstoques (MEProcessoID");
		assertTrue(op.rotulos(ajuste).contains("7891"), op.rotulos(ajuste));

		// Operador answers the Voltar captcha with the right code, and tela then fails unless
		// JFInicio is showing again.
		op.clica(op.botao(ajuste, "Voltar"));
		assertEquals("captcha: Confirmar: Voltar", op.ultima());
		op.tela(JFInicio.class);
	}

}
