/*
 * Lets an operator scan a product EAN and then an address code. After several checks and a captcha
 * confirmation, the address's stock is adjusted for the product inside one transaction. A single
 * shared frame comes from getFrame, which clears all read state and redraws the labels and the
 * grid each time it is shown. Pressing Enter in the text field runs registraLeitura. A value the
 * controller resolves as a product becomes the current product and loads its addresses into the
 * grid; any other value is treated as an address and needs a product read first. The address path
 * may create a movement order, fills its opening operator, and then commits or rolls back.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.EnderecamentoController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.bd.Local;
import com.quadelor.radiofrequencia.util.UtilGbc;
import com.quadelor.radiofrequencia.util.UtilMensagem;
import com.quadelor.swing.Acoes;
import com.quadelor.swing.ActionExtension;
import com.quadelor.sys.escopo.SysEscopo;

import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class JFEnderecamento extends JFGeneric {
	private static final long serialVersionUID = 1L;

	/**
	 * Single shared instance, built on the first getFrame call and reused afterwards; each later
	 * call resets its state instead of building a new frame.
	 */
	private static JFEnderecamento frame;

	private JLabel jLabelInfoEnderecoAtual; // Produto: ...

	/**
	 * The four 'ultimo' fields hold the current read: a product read sets the product pair and
	 * clears the address pair, and the address pair is set only after a successful commit.
	 */
	private Integer ultimoEnderecoIDLido;

	private String ultimoEnderecoEANLido;

	private Integer ultimoProdutoIDLido;

	private String ultimoProdutoEANLido;
	
	/**
	 * Curve ABC of the current product, shown in parentheses after its EAN on the top label, e.g.
	 * EAN 123 with curve A shows 'Produto: 123(A)'.
	 */
	private String ultimoModeloCurvaABC;
	
	/**
	 * Order created by the last committed address read, or null when that read needed no order;
	 * getFrame clears it through resetLabels.
	 */
	private Integer idOS;

	/**
	 * Once true it stops atualizaOperadorAbertura from touching the current order again. It is
	 * cleared before each new order is handled; resetLabels does not clear it.
	 */
	private boolean operadorAberturaPreenchido;

	/**
	 * The superclass constructor has already run init, so the layout and size exist before
	 * initComponents adds rows, and initAcoes needs the field and buttons that initComponents
	 * creates.
	 */
	private JFEnderecamento() {
		initComponents();
		initAcoes();
		TITULO = "ENDERECAMENTO";
		setTitle(TITULO);
		jButtonVoltar.setText("Voltar");
		jButtonLimparCampos.setText("X");
	}

	public void initComponents() {
		// Row counter for the content pane: each block below takes the next row and spans colSpan
		// columns; only the grid row passes 1.0 where the other rows pass null.
		int i = 0;
		final int colSpan = 2;

		// LINHA: Produto atual: ...
		{
			jLabelInfoEnderecoAtual = new JLabel();
			jLabelInfoEnderecoAtual.setFont(defaultFonteNegrito);
			jLabelInfoEnderecoAtual.setText("");
			getContentPane().add(
					jLabelInfoEnderecoAtual,
					UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan,
							defaultInsetsLabels));
		}

		// LINHA: Ultima leitura: ...
		{
			jLabelInfoUltimaLeitura = new JLabel();
			jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
			jLabelInfoUltimaLeitura.setText("");
			getContentPane().add(
					jLabelInfoUltimaLeitura,
					UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan,
							defaultInsetsLabels));
		}

		// LINHA: Grade itens
		{
			gradeOS = new CadastroNavegacaoGrade();
			getContentPane().add(
					gradeOS,
					UtilGbc.getGridBagConstraints(0, i++, 0, 1.0, colSpan,
							defaultInsets));
		}

		// LINHA: Endereço:
		{
			jLabelEnderecoOuProduto = new JLabel();
			jLabelEnderecoOuProduto.setFont(defaultFonte);
			jLabelEnderecoOuProduto.setText("Endereço:");
			getContentPane().add(
					jLabelEnderecoOuProduto,
					UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan,
							defaultInsets));
		}

		// LINHA: [ENDEREÇO] [X]
		{
			final JPanel p = new JPanel();
			p.setLayout(new GridBagLayout());
			{
				final int j = 0;
				final int colSpanEndereco = 1;
				jTextFieldEnderecoOuProduto = new JTextField();
				jTextFieldEnderecoOuProduto.setFont(defaultFonte);
				p.add(jTextFieldEnderecoOuProduto,
						UtilGbc.getGridBagConstraints(j, 0, 0, null,
								colSpanEndereco, defaultInsetsNoSpaces));
			}
			{
				final int j = 1;
				final int colSpanX = 1;
				jButtonLimparCampos = new JButton();
				jButtonLimparCampos.setFont(defaultFonte);
				p.add(jButtonLimparCampos,
						UtilGbc.getGridBagConstraints(j, 0, 0, null, null,
								colSpanX, defaultInsetsNoSpaces));
			}
			getContentPane().add(
					p,
					UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan,
							defaultInsets));
		}

		// LINHA: [VOLTAR]
		{
			jButtonVoltar = new JButton();
			jButtonVoltar.setFont(defaultFonte);
			getContentPane().add(
					jButtonVoltar,
					UtilGbc.getGridBagConstraints(0, i++, 2, null,
							colSpan, defaultInsets));
		}

		// WindowListener
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				// Each time the window is activated the focus goes back to the input field, so the
				// next scan lands there.
				super.windowActivated(e);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
	}

	public void initAcoes() {
		Acoes.setupAcao(this);

		// The action names are the @ActionExtension method names below with an 'action' prefix,
		// e.g. actionVoltar for voltar.
		Acoes.setActionForJButton(jButtonVoltar,
				Acoes.getAction(this, "actionVoltar"));

		// Enter in the text field submits a read, so a scanner that ends its code with Enter
		// triggers registraLeitura without a button.
		jTextFieldEnderecoOuProduto
				.getInputMap()
				.put(KeyStroke.getKeyStroke("ENTER"),
						Acoes.getAction(this, "actionRegistraLeitura"));

		Acoes.setActionForJButton(jButtonLimparCampos,
				Acoes.getAction(this, "actionLimparCampos"));

	}

	@ActionExtension
	public void voltar() {
		// The frame is only hidden, not disposed, so getFrame can show the same instance again.
		JFInicio.getFrame(this).setVisible(true);
		setVisible(false);
	}

	@ActionExtension
	public void registraLeitura() {
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		// The field is emptied before any check, so every early return below still leaves it ready
		// for the next scan.
		jTextFieldEnderecoOuProduto.setText("");
		if (valor == null || valor.isEmpty()) {
			super.enviarMensagem("erro.campovazio");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
		} else {
			// Each non-empty read first calls the controller's rollbackTran, before any lookup and
			// before the later setAutoCommitOff.
			EnderecamentoController.getEnderecamentoController().rollbackTran();
			Integer id = null;
			// A value the controller resolves to a model ID is a product; anything else falls to
			// the address branch.
			id = EnderecamentoController.getEnderecamentoController().getModeloID(valor);
			if (id != null) {
				// PRODUTO
				this.ultimoProdutoIDLido = id;
				this.ultimoProdutoEANLido = valor;
				this.ultimoModeloCurvaABC = EnderecamentoController.getEnderecamentoController().getModeloCurvaABC(id);
				this.ultimoEnderecoIDLido = null;
				this.ultimoEnderecoEANLido = null;
				atualizaTela();
				atualizaGrid();
			} else {
				// ENDERECO
				if (this.ultimoProdutoIDLido == null) {
					// An address is rejected until a product has been read; this return redraws
					// nothing.
					super.enviarMensagem("erro.develerproduto");
					return;
				}

				// The uppercased and possibly hyphenated form is what the lookups, the messages
				// and ultimoEnderecoEANLido use.
				valor = valor.toUpperCase();
				id = EnderecamentoController.getEnderecamentoController().getEstoqueFixoID(valor);

				// Second try with a hyphen after the first character when that character is in the
				// configured stock areas, e.g. with 'A' listed, 'a0102' becomes 'A0102' and then
				// 'A-0102'; empty input never reaches here, so substring(0, 1) has a character to
				// take.
				if (id == null
						&& (Config.getConfig().getAreasEstoque().contains(
								valor.substring(0, 1)))) {
					valor = valor.substring(0, 1) + "-"
							+ valor.substring(1, valor.length());
					id = EnderecamentoController.getEnderecamentoController()
							.getEstoqueFixoID(valor);
				}

				// Unknown codes and addresses the controller reports as entrada stock both end
				// here with the same message.
				if ((id == null) || EnderecamentoController.getEnderecamentoController().isEstoqueEntrada(id)) {
					UtilMensagem.exibeMensagem(this, TITULO,
							"erro.produtoouendereco.incorreto");
				} else {
					
					//Se não encontrar um id de estoque, não prossegue.
					if (EnderecamentoController.getEnderecamentoController().getEnderecoLegadoID(id) == null) {
						UtilMensagem.exibeMensagem(this, TITULO,
						"estoquesEnderecoID.nao.encontrado");
						return;
					}
					
					// Each check from here stops the read with a message and nothing written: a
					// forecast balance at the address, a product that does not fit it, or a
					// restricted address the product does not belong to.
					if ( EnderecamentoController.getEnderecamentoController().isExisteSaldoPrevisto(id)) {
						super.enviarMensagem("atencao.existe.saldo.previsto.endereco", new String[] {valor});
						return;
					}
					
					if (!EnderecamentoController.getEnderecamentoController().isProdutoCabeEndereco(id, this.ultimoProdutoIDLido)) {
						super.enviarMensagem("produto.nao.elegivel");
						return;
					}
					
					if (!EnderecamentoController.getEnderecamentoController().isProdutoEnderecoRestrito(id, this.ultimoProdutoIDLido)) {
						super.enviarMensagem("produto.nao.pertence.enderecorestrito");
						return;
					}
					
					// Each row is read as [0] model ID (Integer) and [1] current balance
					// (BigDecimal); models with a balance of zero or more have their EAN and
					// description appended to sb, with no separator, for the info message.
					ArrayList<Object[]> modeloSaldoAtualCadastrado = EnderecamentoController.getEnderecamentoController().getModeloSaldoAtualCadastrado(id);					
					Integer modeloIDCadastrado;
					String modeloEANDescricaoCadastrado;

					BigDecimal saldoAtual;					
					StringBuilder sb = new StringBuilder();
					if((modeloSaldoAtualCadastrado!=null) && (modeloSaldoAtualCadastrado.size() > 0)) {
						for (int i=0;modeloSaldoAtualCadastrado.size() > i;i++) {
							saldoAtual = (BigDecimal) modeloSaldoAtualCadastrado.get(i)[1];
							if (saldoAtual.compareTo(new BigDecimal(0)) >= 0) {
								modeloIDCadastrado = (Integer) modeloSaldoAtualCadastrado.get(i)[0];
								modeloEANDescricaoCadastrado = EnderecamentoController.getEnderecamentoController().getModeloEANDescricao(modeloIDCadastrado);
								sb.append(modeloEANDescricaoCadastrado);
							}
						}
					}
					
						
					// When this check fails only a warning is shown and the flow still goes on to
					// the confirmation; otherwise the message lists the address, its curve in
					// parentheses when known, and the models gathered in sb.
					if(!EnderecamentoController.getEnderecamentoController().validaCadastroEnderecoAntigoModelo(id)) {
						super.enviarMensagem("atencao.modelo.enderecamento.antigonovo.diferente");
					}else {
							String enderecoCurvaABC = EnderecamentoController.getEnderecamentoController().getEnderecoCurvaABC(id);
							UtilMensagem.exibeMensagem(this, TITULO, "info.produto.endereco.vinculado.atual", new String[]{valor + (enderecoCurvaABC != null ? ("("+enderecoCurvaABC+")") : ""), sb.toString() });
					}

					// Declining the captcha ends the read with nothing written and the previous
					// address still shown.
					if (UtilMensagem.exibeMensagemConfirmaCaptcha(this, TITULO, null, "ZERAR saldo do endereço "
							+ valor + " e VINCULAR ao produto "
							+ this.ultimoProdutoEANLido + "?")) {

						// inicia transacao
						if (!Local.getLocal().setAutoCommitOff()) {
							super.enviarMensagem("erro.abertura.transacao");
							return;
						}						

						// SE NECESSARIO, A ORDEM SERA CRIADA
						Integer idOS_aux = null;
						
						// An order and its items are created only when the address already has
						// registered models; each failure rolls back and stops before the stock
						// adjustment.
						if((modeloSaldoAtualCadastrado!=null) && (modeloSaldoAtualCadastrado.size() > 0)) {
							idOS_aux = EnderecamentoController.getEnderecamentoController().criaMovEnderecosEnderecamento(id);
							if (idOS_aux == null) {
	
								EnderecamentoController.getEnderecamentoController().rollbackTran();
								super.enviarMensagem("erro.criar.OS");
								return;
								}
							
							if(!EnderecamentoController.getEnderecamentoController().criaMovEnderecosItems(idOS_aux, id)) {

								EnderecamentoController.getEnderecamentoController().rollbackTran();
								super.enviarMensagem("erro.atualizar.registro");
								return;
								}
							}
						
						// The stock adjustment runs in the same transaction; commitTran is reached
						// only when it and the operator fill both succeed, and every other exit
						// after a successful setAutoCommitOff rolls back.
						if (EnderecamentoController.getEnderecamentoController().ajustaEstoquesEnderecoAntigo(id, this.ultimoProdutoIDLido)) {

							if (idOS_aux != null) {
								// Cleared here so atualizaOperadorAbertura examines this new order
								// even if an earlier order left the flag set.
								this.operadorAberturaPreenchido = false;
								if (!atualizaOperadorAbertura(idOS_aux)) {
									EnderecamentoController
											.getEnderecamentoController()
											.rollbackTran();

									super
											.enviarMensagem("erro.atualizar.registro");
									return;
								}
							}

							// commit
							EnderecamentoController.getEnderecamentoController().commitTran();
							// State changes only after the commit, so a rolled-back read leaves
							// idOS and the address fields as they were.
							this.idOS = idOS_aux;

							this.ultimoEnderecoIDLido = id;
							this.ultimoEnderecoEANLido = valor;
							jLabelInfoUltimaLeitura.setText("");
							atualizaLabelEnderecosAtuais();
							atualizaGrid();
						} else {
							EnderecamentoController.getEnderecamentoController().rollbackTran();
							super.enviarMensagem("erro.atualizar.registro");
						}
					}
				}
				}			
		}

	}

	public void atualizaLabelInfoUltimaLeitura() {
		// Writes the address field directly, so after a product read, which nulls it, the label
		// text is set to null.
		jLabelInfoUltimaLeitura.setText(this.ultimoEnderecoEANLido);
	}

	private void atualizaLabelEnderecosAtuais() {
		// Shows '?' with no product; the curve is appended only when known, e.g. 'Produto: 123'
		// when the curve is null.
		jLabelInfoEnderecoAtual.setText("Produto: "
				+ (ultimoProdutoEANLido == null ? "?" : (ultimoProdutoEANLido + (this.ultimoModeloCurvaABC != null? ("("+ this.ultimoModeloCurvaABC+ ")") : ""))));

		if (ultimoProdutoIDLido == null) {
			jLabelEnderecoOuProduto.setText("Produto (EAN):");
		} else {
			jLabelEnderecoOuProduto.setText("Endereço ou novo Produto (EAN):");
		}

	}

	@ActionExtension
	public void limparCampos() {
		// limpar os campos
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}

	private void atualizaGrid() {
		// With a product, the controller fills the grid with that product's addresses; without
		// one, the grid gets a query over a one-row derived table X with a single empty column, so
		// no product data is listed.
		if (this.ultimoProdutoIDLido != null) {
			EnderecamentoController
					.getEnderecamentoController()
					.getEnderecosDoProdutoToGrade(this.ultimoProdutoIDLido,
							gradeOS);
		} else {
			String querySelect = "*";
			String queryFrom = "(SELECT '' [dummy]) X";
			String queryWhere = "1=1";
			String queryOrderBy = "";
			SysEscopo sysEscopo = new SysEscopo("X", "X", null, querySelect,
					queryFrom, queryWhere, queryOrderBy);

			gradeOS.setSysEscopo(sysEscopo);
		}
	}

	/**
	 * Returns false only when setOperadorAbertura fails. The caller clears the flag before each new
	 * order. When the operator is already filled, a missing opening date is set. If
	 * setDataAbertura fails, this still returns true.
	 */
	private boolean atualizaOperadorAbertura(Integer idOS_aux) {
		if (!operadorAberturaPreenchido) {
			// When no operator is set, the flag is raised before setOperadorAbertura runs, so the
			// date branch is skipped in this call and the order is not examined again until the
			// caller clears the flag.
			if (EnderecamentoController.getEnderecamentoController().getOperadorAbertura(idOS_aux) == null) {
					this.operadorAberturaPreenchido = true;
					return EnderecamentoController.getEnderecamentoController().setOperadorAbertura(idOS_aux);
				}

			// With the operator already set, the flag stays false when setDataAbertura fails, so a
			// later call for the same order would try the date again.
			if (EnderecamentoController.getEnderecamentoController().getDataAbertura(idOS_aux) == null) {
				if (EnderecamentoController.getEnderecamentoController().setDataAbertura(idOS_aux)) {
					this.operadorAberturaPreenchido = true;							
				}
			} else {
				this.operadorAberturaPreenchido = true;
			}
		}
		return true;
	}

	private void atualizaTela() {
		atualizaLabelEnderecosAtuais();
		atualizaLabelInfoUltimaLeitura();
	}

	private void resetLabels() {
		// Clears every read field, both info labels, idOS and the input field; the prompt label
		// above the field is left for atualizaLabelEnderecosAtuais to rewrite.
		this.ultimoEnderecoIDLido = null;

		this.ultimoEnderecoEANLido = null;

		this.ultimoProdutoIDLido = null;

		this.ultimoProdutoEANLido = null;
		
		this.ultimoModeloCurvaABC = null;

		this.jLabelInfoEnderecoAtual.setText("");

		this.jLabelInfoUltimaLeitura.setText("");

		this.idOS = null;

		this.limparCampos();
	}
	
	public static JFEnderecamento getFrame(JFGeneric parentComponent) {
		if (frame == null) {
			frame = new JFEnderecamento();
		}
		// Runs on every call, not just the first, so each opening starts with no product or
		// address: atualizaTela then shows 'Produto: ?' with the 'Produto (EAN):' prompt, and
		// atualizaGrid loads the empty placeholder query.
		frame.setLocationRelativeTo(parentComponent);
		frame.resetLabels();
		frame.atualizaTela();
		frame.atualizaGrid();
		frame.limparCampos();
		return frame;
	}
}
