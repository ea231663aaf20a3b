/*
 * Tests the traceability dialog that the Inventário count opens when the counted product is
 * traceable. The test first reaches a counted address through the Manutenção menu. It then counts
 * 2 units, which opens the dialog on the new detail, and tries each invalid lot and date read in
 * turn before a valid lot with its units. Roteiro answers the queries by SQL fragment and records
 * their parameters, and Operador types, clicks and queues the answers to questions. Closing the
 * dialog by Terminar and reopening the pending detail on the next product read come last, because
 * they rely on the detail created earlier.
 */
package com.quadelor.radiofrequencia.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadelor.Conversion;
import com.quadelor.radiofrequencia.Operador;
import com.quadelor.radiofrequencia.Principal;
import com.quadelor.radiofrequencia.Roteiro;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The traceability dialog, as Contagem/Inventário opens it for a traceable product: lot, dates and
 * product reads, Voltar and Terminar.
 */
class JFRastreabilidadeTest {

	@Test
	void leLoteDatasEProdutoDoDetalheContado() {
		Roteiro roteiro = Roteiro.instala();
		Operador op = new Operador();
		op.executa(() -> Principal.main(new String[0]));
		op.clica(op.botao(op.tela(JFInicio.class), "Manutenção >"));
		op.clica(op.botao(op.tela(JFInicio.class), "Contagem/Inventário"));
		// The inventory O.S. query returns O.S. 70 in situation "L", so reading "70" opens its
		// items screen.
		roteiro.quando("isnull(MEndEnderecoID,0)").devolve(new Object[] { 70, 0, "L", 0, "", 0, 0 });
		op.le(op.tela(JFOSInventario.class).jTextFieldEnderecoOuProduto, "70");
		JFOSInventarioItems itens = op.tela(JFOSInventarioItems.class);
		roteiro.quando("SET @EAN = ? SET @FilialID = 1").valor(40);
		roteiro.quando("SELECT CASE WHEN 'F' IN(ISNULL(EstTipo,''))").valor(1);
		roteiro.quando("SELECT @Validacao").valor(true);
		// The address read is validated against the scripted replies before any product can be
		// counted in it.
		op.le(itens.jTextFieldEnderecoOuProduto, "A1F1N01");

		// 2 units of a traceable product counted: the dialog opens on the new detail 901.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		roteiro.quando("SELECT @MovEnderecosItemID").valor(900);
		// The traceability check answers true for model 7, so the count of "2*7891" inserts detail
		// 901 and opens the dialog instead of finishing the read.
		roteiro.quando("EXEC dbo.IsProdutoRastreavel").devolve(new Object[] { 7, true });
		roteiro.quando("INSERT INTO MovEnderecosItemsDetalhes").valor(901);
		roteiro.quando("SET MEndItemQuantChecada = dbo.GetTotalChecado").devolve();
		// This detail row carries the EAN "7891" and quantity 2. Its read totals are still null,
		// so the dialog starts with nothing read.
		roteiro.quando("SELECT MEIDModeloChecadoID,").devolve(new Object[] { 7, "7891", new BigDecimal(2), BigDecimal.ZERO, null, null, new BigDecimal(2), BigDecimal.ONE });
		roteiro.quando("SELECT EAN13 FROM Modelos WITH(NOLOCK)").valor("7891");
		op.le(itens.jTextFieldEnderecoOuProduto, "2*7891");
		JDialog dialogo = op.tela(JDialog.class);
		assertEquals(Arrays.asList(901), roteiro.ultima("SELECT MEIDModeloChecadoID,").parametros);
		assertTrue(op.rotulos(dialogo).startsWith("EAN/Quant: 7891/2"), op.rotulos(dialogo));
		List<JTextField> campos = op.campos(dialogo);
		// The dialog's text fields are taken in screen order: manufacture date, validity date and
		// then the read field.
		JTextField fabricacao = campos.get(0), validade = campos.get(1), lido = campos.get(2);

		op.le(lido, "");
		op.viu("erro.camposvazio.codigobarrasouendereco");
		op.le(lido, "7891");
		// A product read before any lot is refused.
		op.viu("aviso.rastreabilidade.develerLote");
		op.le(lido, "0*L1");
		op.viu("erro.multiplicador.invalido");
		// With no row from the EAN lookup, "L1" is taken as a lot number rather than a product.
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").devolve();
		op.le(lido, "L1");
		op.viu("aviso.rastreabilidade.data.inexistente");
		Operador.naTela(() -> fabricacao.setText("01/02/2025"));
		op.le(lido, "L1");
		op.viu("erro.camposvazio.datafabricacaovalidade");
		Operador.naTela(() -> validade.setText("01/01/2025"));
		op.le(lido, "L1");
		// A manufacture date of 01/02/2025 after a validity of 01/01/2025 is refused.
		op.viu("aviso.rastreabilidade.data.fabricacao.maior");

		// Voltar asks the captcha; refused, the dialog stays.
		op.responde("Cancelar");
		op.clica(op.botao(dialogo, "Voltar"));
		assertEquals("captcha: Confirmar: A leitura dos números de lote/série serão PERDIDAS! Deseja sair sem Terminar?", op.ultima());
		assertTrue(dialogo.isShowing());

		// A new lot with its dates, then its 2 units.
		Operador.naTela(() -> validade.setText("01/02/2027"));
		op.le(lido, "L1");
		// With validity moved to 01/02/2027 the dates are in order, so lot L1 is confirmed with
		// both dates and shown in the labels.
		op.viu("aviso.rastreabilidade.confirmacao.lote", "L1", "01/02/2025", "01/02/2027");
		assertTrue(op.rotulos(dialogo).contains("Nr Série/Lote: L1"), op.rotulos(dialogo));
		roteiro.quando("FROM Modelos WITH(NOLOCK) WHERE EAN13 = ?").valor(7);
		op.le(lido, "3*7891");
		// Three units are more than the 2 counted, so the read is refused.
		op.viu("erro.ler.mais.quantidade");
		roteiro.quando("SELECT @MovEndItemsElementoID").valor(950);
		op.le(lido, "2*7891");
		// The element query binds the lot, detail 901, quantity 2 and both dates converted by
		// Conversion.toDateTimeInicial.
		assertEquals(Arrays.asList("L1", 901, new BigDecimal(2), Conversion.toDateTimeInicial("01/02/2025"), Conversion.toDateTimeInicial("01/02/2027")),
				roteiro.ultima("SELECT @MovEndItemsElementoID").parametros);

		// Terminar with the 2 units read closes the dialog, and the count goes on.
		roteiro.quando("SELECT MEIDModeloChecadoID,").devolve(new Object[] { 7, "7891", new BigDecimal(2), BigDecimal.ZERO, new BigDecimal(2), new BigDecimal(2), new BigDecimal(2), BigDecimal.ONE });
		op.mensagens.clear();
		op.clica(op.botao(dialogo, "Terminar"));
		// The test waits for pending work before it checks that the dialog has closed and that no
		// message was shown.
		op.aguarda();
		assertFalse(dialogo.isShowing());
		assertEquals(Arrays.asList(), op.mensagens);
		assertTrue(op.rotulos(itens).contains("A1F1N01 7891"), op.rotulos(itens));

		// The next read of the product reopens its pending detail; Voltar, confirmed, leaves it incomplete.
		roteiro.quando("AND MEIDModeloChecadoID=?").valor(901);
		op.le(itens.jTextFieldEnderecoOuProduto, "7891");
		// Only one detail insert was ever sent, so the reread reopened detail 901 rather than
		// creating a new one.
		assertEquals(1, roteiro.enviadas("INSERT INTO MovEnderecosItemsDetalhes").size());
		op.clica(op.botao(op.tela(JDialog.class), "Voltar"));
		op.aguarda();
		op.viu("aviso.rastreabilidade.incompleta");
	}

}
