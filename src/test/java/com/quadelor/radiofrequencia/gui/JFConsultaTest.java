/*
 * Drives the Consulta screen through the main menu and checks what it shows and which parameters
 * its SQL receives. The Operador types each code into the screen and collects the messages it
 * shows, and the Roteiro sets the database replies and records each statement sent. Input is
 * checked first: an empty code, a code with two stars, and an address that is found in neither
 * form. The test then covers a product in Saldo, free addresses in Vazio and Parcial, and an
 * address's products back in Saldo. Replies are set before each read because the screen queries
 * during the read.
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
 * Consulta, from its menu button: a product or an address in the Saldo, Vazio and Parcial modes.
 */
class JFConsultaTest {

	@Test
	void consultaProdutoEEnderecoNosTresModos() {
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		op.clica(op.botao(op.tela(JFInicio.class), "Consulta"));
		JFConsulta consulta = op.tela(JFConsulta.class);

		// An empty read and a read with two '*' separators are both rejected before any product or
		// address lookup.
		op.le(consulta.jTextFieldEnderecoOuProduto, "");
		op.viu("erro.camposvazio.codigobarrasouendereco");
		op.le(consulta.jTextFieldEnderecoOuProduto, "1*2*3");
		op.viu("erro.produtoouendereco.incorreto");
		// Neither product nor address on the stand-in; the old form is retried as A-1F1N01.
		op.le(consulta.jTextFieldEnderecoOuProduto, "a1f1n01");
		op.viu("erro.naolocalizado");
		// The typed 'a1f1n01' is sent upper-cased as 'A1F1N01', and then again with a dash after
		// the first letter as 'A-1F1N01'. So exactly two lookups reach the address query.
		assertEquals(Arrays.asList("A1F1N01", "A-1F1N01"), roteiro.enviadas("AND Estoque = @EAN").stream().map(c -> c.parametros.get(0)).collect(Collectors.toList()));

		// Saldo: the product's addresses.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		// The curve letter 'A' becomes the suffix in the label '7891(A)'.
		roteiro.quando("SELECT ModCurvaABC").valor("A");
		roteiro.quando("#EnderecosDoProduto").colunas("Estoque_ID", "Quant", "Endereco").devolve(new Object[] { 31, 5, "A-1F1N01(B)" });
		op.le(consulta.jTextFieldEnderecoOuProduto, "7891");
		assertTrue(op.rotulos(consulta).contains("Endereços de [7891(A)]:"), op.rotulos(consulta));
		assertEquals(31, consulta.gradeOS.getId(0));
		// 7 is the model id returned for EAN 7891, so the temporary address list is filled for
		// that product.
		assertEquals(Arrays.asList(1, 7, 1), roteiro.ultima("INSERT #EnderecosDoProduto").parametros);

		// Vazio and Parcial: free addresses for n units of the product.
		roteiro.quando("EXEC dbo.getEnderecosVazio").devolve();
		roteiro.quando("#EnderecosVazios").colunas("Estoque_ID", "Endereco", "QuantEspacoLivre", "Ordem").devolve(new Object[] { 32, "B-2F1N01", 10, 1 });
		op.clica(op.botao(consulta, "<html>Vazio</html>"));
		op.le(consulta.jTextFieldEnderecoOuProduto, "4*7891");
		assertTrue(op.rotulos(consulta).contains("Endereços Vazio:"), op.rotulos(consulta));
		assertEquals(32, consulta.gradeOS.getId(0));
		// '4*7891' splits into 4 units of EAN 7891, and the 4 is passed as a BigDecimal. The last
		// parameter is false in Vazio mode and true in Parcial mode.
		assertEquals(Arrays.asList(1, 7, new BigDecimal(4), 1, false), roteiro.ultima("EXEC dbo.getEnderecosVazio").parametros);
		op.clica(op.botao(consulta, "<html>Parcial</html>"));
		op.le(consulta.jTextFieldEnderecoOuProduto, "2*7891");
		assertTrue(op.rotulos(consulta).contains("Endereços Parcialmente Vazio:"), op.rotulos(consulta));
		assertEquals(Arrays.asList(1, 7, new BigDecimal(2), 1, true), roteiro.ultima("EXEC dbo.getEnderecosVazio").parametros);
		// With the EAN lookup now empty, an address read in Parcial mode is refused because this
		// mode needs a product.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		op.le(consulta.jTextFieldEnderecoOuProduto, "A-1F1N01");
		op.viu("erro.deve.ler.produto");

		// Saldo: the address's products; its old addressing differs (the stand-in's answer).
		roteiro.quando("AND Estoque = @EAN").valor(31);
		// These replies make the read resolve as a fixed, non-entry address (id 31) whose curve is
		// 'B', shown as 'A-1F1N01(B)'.
		roteiro.quando("SELECT CASE WHEN 'F' IN(ISNULL(EstTipo,''))").valor(1);
		roteiro.quando("SELECT ISNULL(EstIsEntrada,0)").valor(false);
		roteiro.quando("SELECT EstCurvaABC").valor("B");
		roteiro.quando("#ProdutosDoEndereco").colunas("Modelo_ID", "Quant", "Descrição").devolve(new Object[] { 7, 5, "(A)Produto" });
		op.clica(op.botao(consulta, "<html>Saldo</html>"));
		// Clearing the messages first means the next assertion sees only what this one read
		// produced.
		op.mensagens.clear();
		op.le(consulta.jTextFieldEnderecoOuProduto, "a-1f1n01");
		// The single message is the warning that the address's old and new forms differ, and the
		// lookup still goes on to list the products.
		assertEquals(Arrays.asList(Operador.texto("atencao.modelo.enderecamento.antigonovo.diferente")), op.mensagens);
		assertTrue(op.rotulos(consulta).contains("Produtos em [A-1F1N01(B)]:"), op.rotulos(consulta));
		assertEquals(7, consulta.gradeOS.getId(0));
		// 31 is the address id resolved above, used to fill the temporary product list.
		assertEquals(Arrays.asList(1, 31, 1), roteiro.ultima("INSERT #ProdutosDoEndereco").parametros);

		// Voltar returns to the start menu, and the test checks that the menu is the active
		// screen.
		op.clica(op.botao(consulta, "Voltar"));
		op.tela(JFInicio.class);
	}

}
