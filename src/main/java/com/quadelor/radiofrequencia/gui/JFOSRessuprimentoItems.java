/*
 * A reused Swing frame for scanning one replenishment order's items, in one of two modes. Coletar
 * moves stock from a fixed origin address into a mobile address. Ressuprir moves it from the
 * mobile address into a fixed destination address. Every Enter in the single text field runs
 * registraLeitura. It first makes sure the mobile address is confirmed, then treats the read as a
 * product or as a fixed address. A product read runs a remove-then-insert movement inside one
 * transaction, committed only if every step succeeds. State carried between reads lives in fields;
 * getFrame binds the frame to an order and resets it, terminar closes the order and advances its
 * process phase, and voltar returns to JFOSRessuprimento.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.Security;
import com.quadelor.radiofrequencia.controller.RessuprimentoController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.bd.Local;
import com.quadelor.radiofrequencia.util.UtilGbc;
import com.quadelor.radiofrequencia.util.UtilMensagem;
import com.quadelor.swing.Acoes;
import com.quadelor.swing.ActionExtension;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * One instance is kept in the static frame field and reused for every order, so all fields below
 * must be reset per order by getFrame and atualizaTela rather than relied on from construction.
 */
public class JFOSRessuprimentoItems extends JFGeneric {

	// SERIAL_VERSION_UID
	private static final long serialVersionUID = 1L;

	// INSTÂNCIA ESTÁTICA
	private static JFOSRessuprimentoItems frame = null;

	// ATRIBUTOS
	private Integer idOS;
	/**
	 * Groups the two mode radios so that selecting one deselects the other.
	 */
	private ButtonGroup buttonGroup;
	/**
	 * Index 0 is the Coletar radio and index 1 is the Ressuprir radio; the listeners,
	 * applyPermissions and atualizaTela all rely on this order.
	 */
	private JRadioButton[] jRadioOperacoes;
	/**
	 * Current mode: atualizaTela sets 0, which means no mode, so registraLeitura ignores reads;
	 * the Coletar radio sets 1 and the Ressuprir radio sets 2.
	 */
	private int tipoOperacao;
	/**
	 * Caches that the order's opening operator and date were written, so atualizaOperadorAbertura
	 * stops querying them; getFrame clears it for each order.
	 */
	private boolean operadorAberturaPreenchido;

	private JLabel jLabelOS;
	private JButton jButtonTerminar;

	// CONTROLE
	private Integer processoID;
	/**
	 * ID of the fixed origin address read in Coletar mode; in Ressuprir mode the listener copies
	 * the mobile address into it instead.
	 */
	private Integer ultimoEnderecoOrigemIDLido;
	/**
	 * Barcode text of the origin address, kept for the De/Para label and as the parameter of the
	 * address-mismatch message.
	 */
	private String ultimoEnderecoOrigemEANLido;
	/**
	 * ID of the fixed destination address read in Ressuprir mode; in Coletar mode the listener
	 * sets it to the mobile address.
	 */
	private Integer ultimoEnderecoDestinoIDLido;
	/**
	 * Barcode text of the destination address, used the same way as the origin one.
	 */
	private String ultimoEnderecoDestinoEANLido;
	/**
	 * Set only after a product movement commits; voltar uses it to decide whether leaving needs a
	 * captcha.
	 */
	private Integer ultimoProdutoIDLido;
	/**
	 * Barcode text of the last committed product, shown by atualizaLabelInfoUltimaLeitura.
	 */
	private String ultimoProdutoEANLido;
	/**
	 * Mobile address linked to the order, loaded by atualizaTela or linked by
	 * confirmarEnderecoMovel; null until the order has one.
	 */
	private Integer enderecoMovelID;
	/**
	 * Barcode text of the mobile address; it is non-null whenever enderecoMovelConfirmado is true,
	 * which atualizaLabelEnderecosAtuais relies on when calling toUpperCase.
	 */
	private String enderecoMovelEAN;
	/**
	 * Product reads are refused until the user re-reads the mobile address; atualizaTela sets this
	 * back to false each time the frame is opened.
	 */
	private boolean enderecoMovelConfirmado;
	/**
	 * Order item matched to the last product read; atualizaLabelInfoUltimaLeitura reads it to
	 * fetch the checked total, so it must be set before that call.
	 */
	private Integer movEnderecosItemID;
	/**
	 * Model ID and multiplier from the order-level translation of the last product read;
	 * registraLeitura resets the multiplier at the start of each read.
	 */
	private Integer modeloIDTraduzido;
	/**
	 * Holds the quantity compared against the remaining quantity, e.g. remaining 10 and translated
	 * multiplier 12 rejects the read.
	 */
	private BigDecimal multiplicadorTraduzido;

	/**
	 * Shows the current "[De] origin [Para] destination" pair, with "?" for any side not read yet.
	 */
	private JLabel jLabelDePara;
	/**
	 * True from getFrame until terminar commits; while true, voltar may ask for a captcha before
	 * leaving.
	 */
	private boolean confirmarSaida;
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	// CONTRUTOR
	private JFOSRessuprimentoItems() {
		// initComponents must run first, because initAcoes binds actions to the text field and
		// buttons it creates and would hit null fields otherwise.
		initComponents();
		initAcoes();
		// TITULO is set here and used as the dialog title in the UtilMensagem calls below.
		TITULO = "RESSUPRIMENTO";
		setTitle(TITULO);
		jButtonVoltar.setText("Voltar");
		jButtonLimparCampos.setText("X");
		jButtonTerminar.setText("Terminar");
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	// DEFINIÇÃO DE COMPONENTES
	public void initComponents() {
		// i is the next grid row, and colSpan is the two-column span used by full-width rows.
		int i = 0;
		int colSpan = 2;
		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		// Row 0 holds the order and process label across both columns.
		getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		jLabelDePara = new JLabel();
		jLabelDePara.setFont(defaultFonteNegrito);
		jLabelDePara.setText("");
		getContentPane().add(jLabelDePara, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		jLabelInfoUltimaLeitura = new JLabel();
		jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
		jLabelInfoUltimaLeitura.setText("");
		getContentPane().add(jLabelInfoUltimaLeitura, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		gradeOS = new CadastroNavegacaoGrade();
		getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, 1.0, colSpan, defaultInsets));

		// Both radio listeners follow the same pattern: they reset the read state for their mode,
		// point one side of the move at the mobile address, and then refresh the labels and grid.
		jRadioOperacoes = new JRadioButton[2];
		jRadioOperacoes[0] = new JRadioButton();
		jRadioOperacoes[0].setText("<html>Coletar</html>");
		jRadioOperacoes[0].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evento) {
				// The guard means clicking the mode that is already selected only refocuses the
				// field and keeps the addresses read so far; atualizaTela relies on it by setting
				// tipoOperacao to 0 before calling doClick.
				if (tipoOperacao != 1) {
					tipoOperacao = 1;
					jLabelInfoUltimaLeitura.setText("");
					// In Coletar the origin must be read again, while the destination is the
					// mobile address.
					ultimoEnderecoOrigemEANLido = null;
					ultimoEnderecoOrigemIDLido = null;
					ultimoEnderecoDestinoEANLido = enderecoMovelEAN;
					ultimoEnderecoDestinoIDLido = enderecoMovelID;
					atualizaLabelEnderecosAtuais();
					atualizaGrid();
					limparCampos();
					// The orange background marks the active mode; the other radio's background is
					// cleared.
					jRadioOperacoes[0].setBackground(Color.orange);
					jRadioOperacoes[1].setBackground(null);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});

		jRadioOperacoes[1] = new JRadioButton();
		jRadioOperacoes[1].setText("<html>Ressuprir</html>");
		jRadioOperacoes[1].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evento) {
				if (tipoOperacao != 2) {
					tipoOperacao = 2;
					jLabelInfoUltimaLeitura.setText("");
					// In Ressuprir the origin is the mobile address, while the destination must be
					// read again.
					ultimoEnderecoOrigemEANLido = enderecoMovelEAN;
					ultimoEnderecoOrigemIDLido = enderecoMovelID;
					ultimoEnderecoDestinoEANLido = null;
					ultimoEnderecoDestinoIDLido = null;
					atualizaLabelEnderecosAtuais();
					atualizaGrid();
					limparCampos();
					jRadioOperacoes[0].setBackground(null);
					jRadioOperacoes[1].setBackground(Color.orange);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});

		buttonGroup = new ButtonGroup();
		buttonGroup.add(jRadioOperacoes[0]);
		buttonGroup.add(jRadioOperacoes[1]);
		// Both radios share row i, and only the second call advances i, so they sit side by side.
		getContentPane().add(jRadioOperacoes[0], UtilGbc.getGridBagConstraints(0, i, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));
		getContentPane().add(jRadioOperacoes[1], UtilGbc.getGridBagConstraints(1, i++, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));

		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		jLabelEnderecoOuProduto.setText("Endereço:");
		getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

		// A nested panel puts the input field and its clear button on one row that spans both
		// columns.
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		p.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		p.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));
		getContentPane().add(p, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		// Voltar and Terminar share one row, and only the Terminar call advances i.
		getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i, 2, null, 1, defaultInsets));

		jButtonTerminar = new JButton();
		jButtonTerminar.setFont(defaultFonte);
		getContentPane().add(jButtonTerminar, UtilGbc.getGridBagConstraints(1, i++, 2, null, 1, defaultInsets));

		// Each time the window is activated, focus returns to the input field so the next read
		// goes straight into it.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private void applyPermissions() {
		// Coletar is enabled only with its permission, while Ressuprir stays enabled; without the
		// Ressuprir permission, registraLeitura limits that mode to entry-stock destinations.
		jRadioOperacoes[0].setEnabled(Config.getConfig().checkPermission(Security.GruposAcesso.RESSUPRIMENTOC));
		jRadioOperacoes[1].setEnabled(true);
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	// AÇÕES
	public void initAcoes() {
		Acoes.setupAcao(this);

		// Ações dos botões
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this, "actionRegistraLeitura"));
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		Acoes.setActionForJButton(jButtonTerminar, Acoes.getAction(this, "actionTerminar"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	@ActionExtension
	public void voltar() {
		// After a successful terminar this flag is false, so leaving skips every captcha prompt.
		if (confirmarSaida) {
			// If verificaConclusaoOS returns true, the captcha labelled "Sair sem terminar" is
			// required. Otherwise a captcha is asked only if a product movement was committed in
			// this session. A failed captcha keeps the user on this frame.
			if (RessuprimentoController.getRessuprimentoController().verificaConclusaoOS(idOS, processoID)) {
				if (!super.enviarMensagemCaptcha("Sair sem terminar")) {
					return;
				}
			} else if (ultimoProdutoIDLido != null) {
				if (!super.enviarMensagemCaptcha(jButtonVoltar.getText())) {
					return;
				}
			}
		}

		// The frame is hidden, not disposed, so getFrame can show the same instance for the next
		// order.
		JFOSRessuprimento.getFrame(this).setVisible(true);
		setVisible(false);
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private boolean traduzModeloUnitario(Integer id, BigDecimal multiplicador) {
		// The controller returns a pair of a model ID and a multiplier for the read, e.g. (unit
		// model, 24) for a package read. Both values are stored in fields, because
		// getMovEnderecosItemID and the quantity checks use the translated pair, not the raw read.
		// A null result shows an error and returns false.
		Object[] traducao = RessuprimentoController.getRessuprimentoController().getModeloUnitarioID(idOS, id, multiplicador);
		if (traducao != null) {
			modeloIDTraduzido = (Integer) traducao[0];
			multiplicadorTraduzido = (BigDecimal) traducao[1];
			return true;
		}
		super.enviarMensagem("erro.obter.dados");
		return false;
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private Object[] traduzUnitarioIDEndereco(Integer id, BigDecimal multiplicador, Integer ultimoEnderecoIDLido, String ultimoEnderecoEANLido) {
		// Unlike traduzModeloUnitario, this translates against one address rather than the order,
		// and it stores nothing. Callers take element 0 as the unit model and element 1 as the
		// multiplier. A null result means the product does not fit that address, and the message
		// names the address's barcode text.
		Object[] traducao = RessuprimentoController.getRessuprimentoController().getModeloUnitarioIDEndereco(ultimoEnderecoIDLido, id, multiplicador);
		if (traducao == null) {
			super.enviarMensagem("erro.produtolido.nao.percence.endereco", new String[] { ultimoEnderecoEANLido });
			return null;
		}
		return traducao;
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	@ActionExtension
	public void registraLeitura() {
		// PEGA O VALOR DO CAMPO TEXTO
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		// The field is cleared before validation, so a rejected read also leaves the field empty
		// for the next one.
		jTextFieldEnderecoOuProduto.setText("");

		// VALIDA SE VALOR ESTÁ PREENCHIDO
		if (valor != null && !valor.isEmpty()) {
			// VARIÁVEIS DE CONTROLE
			Integer id = null;
			// Cleared so that a multiplier from an earlier read cannot survive a read that fails
			// before being translated.
			multiplicadorTraduzido = null;
			BigDecimal multiplicador = new BigDecimal(1);

			// CONTROLE DE MOVIMENTACOES
			Integer movEnderecosItemsDetalheID = null;
			Integer modeloUnitarioIDOrigem = null;
			BigDecimal multiplicadorOrigem = null;
			Integer modeloUnitarioIDDestino = null;
			BigDecimal multiplicadorDestino = null;

			// CALCULA O MULTIPLICADOR SE HOUVER
			if (valor.contains("*")) {
				String[] valores = valor.split("\\*");

				// VALIDA O PADRÃO CORRETO
				if (valores.length != 2) {
					super.enviarMensagem("erro.produtoouendereco.incorreto");
					return;
				}

				// TRATATIVA DE EXCEÇÃO
				try {
					valor = valores[1];
					multiplicador = new BigDecimal(valores[0]);
				} catch (Exception e) {
					super.enviarMensagem("erro.produtoouendereco.incorreto");
					return;
				}
			}

			// VALIDA SE MULTIPLICADOR ESTÁ CORRETO
			if (multiplicador.compareTo(new BigDecimal(0)) <= 0) {
				super.enviarMensagem("erro.multiplicador.invalido");
				return;
			}

			// ROLLBACK DE SEGURANÇA
			RessuprimentoController.getRessuprimentoController().rollbackTran();

			// TRATA A ENTRADA CONFORME O TIPO DE OPERAÇÃO
			switch (tipoOperacao) {

			// Coletar: each product read is removed from the fixed origin address and inserted
			// into the mobile address.
			case 1:

				// ENDEREÇO MÓVEL
				if (!enderecoMovelConfirmado) {
					if (confirmarEnderecoMovel(valor)) {
						atualizaLabelEnderecosAtuais();
					}
					return;
				}

				// 1. AVALIA SE É PRODUTO
				id = RessuprimentoController.getRessuprimentoController().getModeloID(valor);
				if (id != null) {
					// ENDERECO DE ORIGEM JA IDENTIFICADO
					if (ultimoEnderecoOrigemIDLido != null) {
						// Tranduz, pois pode ser uma caixa/fardo/pallet de um produto
						if (!traduzModeloUnitario(id, multiplicador)) {
							return;
						}

						// Descober se o produto lido existe na OS
						movEnderecosItemID = RessuprimentoController.getRessuprimentoController().getMovEnderecosItemID(idOS, modeloIDTraduzido);
						if (movEnderecosItemID != null) {
							// Quantidade a ser checada
							BigDecimal qtdRestante = RessuprimentoController.getRessuprimentoController().getQuantidadeRestanteProduto(movEnderecosItemID, tipoOperacao);
							// The translated quantity may equal the remaining quantity but not
							// exceed it: remaining 10 accepts 10 and refuses 12.
							if (multiplicadorTraduzido.compareTo(qtdRestante) <= 0) {
								// Validar multiplicador
								Object[] unitarioOrigem = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoOrigemIDLido, ultimoEnderecoOrigemEANLido);
								if (unitarioOrigem == null) {
									return;
								}
								modeloUnitarioIDOrigem = (Integer) unitarioOrigem[0];
								multiplicadorOrigem = (BigDecimal) unitarioOrigem[1];

								// For traceable products, an existing pending detail of this item
								// is reused instead of inserting a new detail row.
								if (RessuprimentoController.getRessuprimentoController().isProdutoRastreavel(id)) {
									// Se o produto for rastreavel, reaproveita o detalhe pendente de rastreabilidade
									movEnderecosItemsDetalheID = RessuprimentoController.getRessuprimentoController().getRastreabilidadePendenteID(movEnderecosItemID, id);
								}

								// ABRE NOVA TRANSACAO
								if (!Local.getLocal().setAutoCommitOff()) {
									super.enviarMensagem("erro.abertura.transacao");
									return;
								}

								// A new detail row records the move from the origin address to the
								// mobile address.
								if (movEnderecosItemsDetalheID == null) { // se não existe ou se não for rastreável
									// Insere o produto no detalhe da OS (para efeito de rastreabilidade)
									movEnderecosItemsDetalheID = RessuprimentoController.getRessuprimentoController().insereProdutoDetalhes(id, multiplicador, ultimoEnderecoOrigemIDLido, enderecoMovelID, movEnderecosItemID, tipoOperacao);
								}

								if (movEnderecosItemsDetalheID != null) {
									// Traceable products open the traceability frame, and its
									// result is read right after showRastreabilidade returns. If
									// it did not finish, the rollback also discards the detail
									// inserted above.
									if (RessuprimentoController.getRessuprimentoController().isProdutoRastreavel(id)) {
										// Apresenta a tela de rastreabilidade
										JFRastreabilidade frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, null);
										frame.showRastreabilidade(this);

										if (!frame.isTerminarOK()) {
											RessuprimentoController.getRessuprimentoController().rollbackTran();
											super.enviarMensagem("aviso.rastreabilidade.incompleta");
											return;
										}

										// Tranduz novamente (pode ter mudado o multiplicador (caixa/fardo/pallet)
										multiplicador = frame.getMultiplicador();
										if (!traduzModeloUnitario(id, multiplicador)) {
											RessuprimentoController.getRessuprimentoController().rollbackTran();
											return;
										}

										unitarioOrigem = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoOrigemIDLido, ultimoEnderecoOrigemEANLido);
										if (unitarioOrigem == null) {
											RessuprimentoController.getRessuprimentoController().rollbackTran();
											return;
										}
										multiplicadorOrigem = (BigDecimal) unitarioOrigem[1];

									}

									// Stock is removed from the origin in the origin's unit model
									// and multiplier, then inserted into the mobile address in the
									// order-level model. A failure at any step rolls back the
									// whole read.
									if (RessuprimentoController.getRessuprimentoController().removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, ultimoEnderecoOrigemIDLido, modeloUnitarioIDOrigem, multiplicadorOrigem, true)) {
										if (RessuprimentoController.getRessuprimentoController().insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, enderecoMovelID, modeloIDTraduzido, multiplicadorTraduzido, false)) {
											// The opening operator update runs inside the same
											// transaction, so a failure there also undoes the
											// movement.
											if (atualizaOperadorAbertura(idOS)) {
												RessuprimentoController.getRessuprimentoController().commitTran();
												// The last-product fields change only after the
												// commit, so voltar and the info label reflect
												// committed reads only.
												ultimoProdutoIDLido = id;
												ultimoProdutoEANLido = valor;
												atualizaLabelInfoUltimaLeitura(multiplicadorTraduzido);
												atualizaGrid();
												break;
											} else {
												RessuprimentoController.getRessuprimentoController().rollbackTran();
												super.enviarMensagem("erro.atualizar.registro");
												return;
											}
										} else {
											RessuprimentoController.getRessuprimentoController().rollbackTran();
											super.enviarMensagem("erro.registrar.movimentacao");
											return;
										}
									} else {
										RessuprimentoController.getRessuprimentoController().rollbackTran();
										super.enviarMensagem("erro.registrar.movimentacao");
										return;
									}
								} else {
									RessuprimentoController.getRessuprimentoController().rollbackTran();
									super.enviarMensagem("erro.registrar.leitura");
									return;
								}
							} else {
								super.enviarMensagem("erro.ler.mais.quantidade");
								return;
							}
						} else {
							super.enviarMensagem("erro.produto.nao.percence.ordemservico");
							return;
						}
					} else {
						super.enviarMensagem("erro.develerendereco.fixo.origem");
						return;
					}
				}

				// 2. AVALIA SE É ENDEREÇO DE ESTOQUE FIXO
				valor = valor.toUpperCase();
				id = RessuprimentoController.getRessuprimentoController().getEstoqueFixoID(valor, Config.getConfig().getAreasOrigemRessuprimento());

				// Alteração para deixar 'retroativo' (a parte antes do '-' suprimida na leitura)
				if (id == null && Config.getConfig().getAreasEstoque().contains(valor.substring(0, 1))) {
					valor = valor.substring(0, 1) + "-" + valor.substring(1, valor.length());
					id = RessuprimentoController.getRessuprimentoController().getEstoqueFixoID(valor, Config.getConfig().getAreasOrigemRessuprimento());
				}

				if (id != null) {
					// Estoque fixo (que não seja de entrada) precisa ter endereço legado e cadastro compatível com o modelo
					if (RessuprimentoController.getRessuprimentoController().isEstoqueFixo(id) && !RessuprimentoController.getRessuprimentoController().isEstoqueEntrada(id)) {
						Integer legadoID = RessuprimentoController.getRessuprimentoController().getEnderecoLegadoID(id);
						if (legadoID == null) {
							UtilMensagem.exibeMensagem(this, TITULO, "estoquesEnderecoID.nao.encontrado");
							return;
						} else {
							boolean validacaoCadastro = RessuprimentoController.getRessuprimentoController().validaCadastroEnderecoAntigoModelo(id);
							if (!validacaoCadastro) {
								super.enviarMensagem("atencao.modelo.enderecamento.antigonovo.diferente");
								return;
							}
						}
					}

					// VALIDAÇOES DO ENDERECO LIDO
					if (!id.equals(enderecoMovelID) && !id.equals(ultimoEnderecoOrigemIDLido)) {
						ultimoEnderecoOrigemIDLido = id; // Possibilita alteração do endereço
						ultimoEnderecoOrigemEANLido = valor;
						jLabelInfoUltimaLeitura.setText("");
						atualizaLabelEnderecosAtuais();
						return;
					} else {
						super.enviarMensagem("aviso.mesmo.endereco.lido");
						return;
					}
				}

				// For input that is neither a product nor a valid origin, the allowed areas are
				// listed if no origin was read yet: ["A","B"] builds "A/B/", and dropping the last
				// character gives "A/B".
				if (ultimoEnderecoOrigemIDLido == null) {
					String parametros = "";
					for (String s : Config.getConfig().getAreasOrigemRessuprimento()) {
						parametros += s + "/";
					}
					parametros = parametros.substring(0, parametros.length() - 1);
					super.enviarMensagem("erro.develer.endereco.areas", new String[] { parametros });
				} else {
					super.enviarMensagem("erro.produtoouendereco.incorreto");
				}
				break;

			// Ressuprir: each product read is removed from the mobile address and inserted into
			// the fixed destination address.
			case 2:

				// ENDEREÇO MÓVEL
				if (!enderecoMovelConfirmado) {
					if (confirmarEnderecoMovel(valor)) {
						atualizaLabelEnderecosAtuais();
					}
					return;
				}

				// 1. AVALIA SE É PRODUTO
				id = RessuprimentoController.getRessuprimentoController().getModeloID(valor);
				if (id != null) {
					// A product read without a destination address is refused with a message
					// asking for the destination first.
					if (ultimoEnderecoDestinoIDLido != null) {
						// Tranduz, pois pode ser uma caixa/fardo/pallet de um produto
						if (!traduzModeloUnitario(id, multiplicador)) {
							return;
						}

						// Descober se o produto lido existe na OS
						movEnderecosItemID = RessuprimentoController.getRessuprimentoController().getMovEnderecosItemID(idOS, modeloIDTraduzido);
						if (movEnderecosItemID != null) {
							// ABRE NOVA TRANSACAO
							if (!Local.getLocal().setAutoCommitOff()) {
								super.enviarMensagem("erro.abertura.transacao");
								return;
							}

							// Tratando se o endereço de destino é estoque de entrada (não possui referência no metaendereco)
							if (!RessuprimentoController.getRessuprimentoController().isEstoqueEntrada(ultimoEnderecoDestinoIDLido)) {
								// Validar multiplicador se o endereço de destino não é estoque de entrada
								Object[] unitarioDestino = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoDestinoIDLido, ultimoEnderecoDestinoEANLido);
								if (unitarioDestino == null) {
									RessuprimentoController.getRessuprimentoController().rollbackTran();
									return;
								}
								modeloUnitarioIDDestino = (Integer) unitarioDestino[0];
								multiplicadorDestino = (BigDecimal) unitarioDestino[1];
							} else {
								modeloUnitarioIDDestino = modeloIDTraduzido;
								multiplicadorDestino = multiplicadorTraduzido;
							}

							// Quantidade a ser checada
							BigDecimal qtdRestanteUnitaria = RessuprimentoController.getRessuprimentoController().getQuantidadeRestanteProduto(movEnderecosItemID, tipoOperacao);
							// Same rule as in Coletar, using the remaining quantity for mode 2.
							if (multiplicadorTraduzido.compareTo(qtdRestanteUnitaria) <= 0) {
								// The capacity check uses the raw product ID and typed multiplier
								// against the destination address.
								if (RessuprimentoController.getRessuprimentoController().isProdutoCabeEndereco(ultimoEnderecoDestinoIDLido, id, multiplicador)) {
									if (RessuprimentoController.getRessuprimentoController().isProdutoRastreavel(id)) {
										// Se o produto for rastreavel, reaproveita o detalhe pendente de rastreabilidade
										movEnderecosItemsDetalheID = RessuprimentoController.getRessuprimentoController().getRastreabilidadePendenteID(movEnderecosItemID, id);
									}

									// ABRE NOVA TRANSACAO
									if (!Local.getLocal().setAutoCommitOff()) {
										super.enviarMensagem("erro.abertura.transacao");
										return;
									}

									if (movEnderecosItemsDetalheID == null) { // se não existe ou se não for rastreável
										// Insere o produto no detalhe da OS (para efeito de rastreabilidade)
										movEnderecosItemsDetalheID = RessuprimentoController.getRessuprimentoController().insereProdutoDetalhes(id, multiplicador, enderecoMovelID, ultimoEnderecoDestinoIDLido, movEnderecosItemID, tipoOperacao);
									}

									if (movEnderecosItemsDetalheID != null) {
										if (RessuprimentoController.getRessuprimentoController().isProdutoRastreavel(id)) {
											// Apresenta a tela de rastreabilidade
											JFRastreabilidade frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, null);
											frame.showRastreabilidade(this);

											if (!frame.isTerminarOK()) {
												RessuprimentoController.getRessuprimentoController().rollbackTran();
												super.enviarMensagem("aviso.rastreabilidade.incompleta");
												return;
											}

											// Tranduz novamente (pode ter mudado o multiplicador (caixa/fardo/pallet)
											multiplicador = frame.getMultiplicador();
											if (!traduzModeloUnitario(id, multiplicador)) {
												RessuprimentoController.getRessuprimentoController().rollbackTran();
												return;
											}

											Object[] unitarioDestino = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoDestinoIDLido, ultimoEnderecoDestinoEANLido);
											if (unitarioDestino == null) {
												RessuprimentoController.getRessuprimentoController().rollbackTran();
												return;
											}
											multiplicadorDestino = (BigDecimal) unitarioDestino[1];

											// Verifica novamente se o produto cabe no endereço com a quantidade da rastreabilidade
											if (!RessuprimentoController.getRessuprimentoController().isProdutoCabeEndereco(ultimoEnderecoDestinoIDLido, id, multiplicador)) {
												RessuprimentoController.getRessuprimentoController().rollbackTran();
												super.enviarMensagem("produto.nao.cabe");
												return;
											}
										}

										// Stock is removed from the mobile address in the
										// order-level model, then inserted into the destination in
										// its unit model and multiplier.
										if (RessuprimentoController.getRessuprimentoController().removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, enderecoMovelID, modeloIDTraduzido, multiplicadorTraduzido, false)) {
											if (RessuprimentoController.getRessuprimentoController().insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, ultimoEnderecoDestinoIDLido, modeloUnitarioIDDestino, multiplicadorDestino, true)) {
												if (atualizaOperadorAbertura(idOS)) {
													RessuprimentoController.getRessuprimentoController().commitTran();
													ultimoProdutoIDLido = id;
													ultimoProdutoEANLido = valor;
													atualizaLabelInfoUltimaLeitura(multiplicadorTraduzido);
													atualizaGrid();
													break;
												} else {
													RessuprimentoController.getRessuprimentoController().rollbackTran();
													super.enviarMensagem("erro.atualizar.registro");
													return;
												}
											} else {
												RessuprimentoController.getRessuprimentoController().rollbackTran();
												super.enviarMensagem("erro.registrar.movimentacao");
												return;
											}
										} else {
											RessuprimentoController.getRessuprimentoController().rollbackTran();
											super.enviarMensagem("erro.registrar.movimentacao");
											return;
										}
									} else {
										RessuprimentoController.getRessuprimentoController().rollbackTran();
										super.enviarMensagem("erro.registrar.leitura");
										return;
									}
								} else {
									RessuprimentoController.getRessuprimentoController().rollbackTran();
									super.enviarMensagem("produto.nao.cabe");
									return;
								}
							} else {
								RessuprimentoController.getRessuprimentoController().rollbackTran();
								super.enviarMensagem("erro.ler.mais.quantidade");
								return;
							}
						} else {
							super.enviarMensagem("erro.produto.nao.percence.ordemservico");
							return;
						}
					} else {
						super.enviarMensagem("erro.develerendereco.fixo.destino.primeiro");
						return;
					}
				}

				// 2. AVALIA SE É ENDEREÇO DE ESTOQUE FIXO
				valor = valor.toUpperCase();
				// Destination lookups use the destination area list, with the same hyphen retry as
				// the origin lookup.
				id = RessuprimentoController.getRessuprimentoController().getEstoqueFixoID(valor, Config.getConfig().getAreasDestinoRessuprimento());

				// Alteração para deixar 'retroativo' (a parte antes do '-' suprimida na leitura)
				if (id == null && Config.getConfig().getAreasEstoque().contains(valor.substring(0, 1))) {
					valor = valor.substring(0, 1) + "-" + valor.substring(1, valor.length());
					id = RessuprimentoController.getRessuprimentoController().getEstoqueFixoID(valor, Config.getConfig().getAreasDestinoRessuprimento());
				}

				if (id != null) {
					// Without the Ressuprir permission only entry stock is accepted as a
					// destination. Such a read returns before the legacy-address and same-address
					// checks below.
					if (!permissaoRessuprir()) {
						if (RessuprimentoController.getRessuprimentoController().isEstoqueEntrada(id)) {
							ultimoEnderecoDestinoIDLido = id; // Possibilita alteração do endereço
							ultimoEnderecoDestinoEANLido = valor;
							jLabelInfoUltimaLeitura.setText("");
							atualizaLabelEnderecosAtuais();
							return;
						} else {
							super.enviarMensagem("erro.develer.endereco.entrada.area");
							return;
						}
					}

					// Estoque fixo (que não seja de entrada) precisa ter endereço legado e cadastro compatível com o modelo
					if (RessuprimentoController.getRessuprimentoController().isEstoqueFixo(id) && !RessuprimentoController.getRessuprimentoController().isEstoqueEntrada(id)) {
						Integer legadoID = RessuprimentoController.getRessuprimentoController().getEnderecoLegadoID(id);
						if (legadoID == null) {
							UtilMensagem.exibeMensagem(this, TITULO, "estoquesEnderecoID.nao.encontrado");
							return;
						} else {
							boolean validacaoCadastro = RessuprimentoController.getRessuprimentoController().validaCadastroEnderecoAntigoModelo(id);
							if (!validacaoCadastro) {
								super.enviarMensagem("atencao.modelo.enderecamento.antigonovo.diferente");
								return;
							}
						}
					}

					// VALIDAÇOES DO ENDERECO LIDO
					if (!id.equals(enderecoMovelID) && !id.equals(ultimoEnderecoDestinoIDLido)) {
						ultimoEnderecoDestinoIDLido = id; // Possibilita alteração do endereço
						ultimoEnderecoDestinoEANLido = valor;
						jLabelInfoUltimaLeitura.setText("");
						atualizaLabelEnderecosAtuais();
						return;
					} else {
						super.enviarMensagem("aviso.mesmo.endereco.lido");
						return;
					}
				}

				// Same area-list message as Coletar, built from the destination areas.
				if (ultimoEnderecoDestinoIDLido == null) {
					String parametros = "";
					for (String s : Config.getConfig().getAreasDestinoRessuprimento()) {
						parametros += s + "/";
					}
					parametros = parametros.substring(0, parametros.length() - 1);
					super.enviarMensagem("erro.develer.endereco.areas", new String[] { parametros });
				} else {
					super.enviarMensagem("erro.produtoouendereco.incorreto");
				}
				break;

			// With tipoOperacao 0, for example when the user has neither permission and no radio
			// was clicked, reads do nothing beyond the rollback above.
			default:
				break;
			}
		} else {
			// An empty or all-space read only shows a message and refocuses the field.
			super.enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
		}
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	public boolean confirmarEnderecoMovel(String valor) {
		// The mobile address is looked up within the destination areas. The same list feeds the
		// error message when the lookup fails.
		ArrayList<String> areasSeparacao = Config.getConfig().getAreasDestinoRessuprimento();
		Integer id = RessuprimentoController.getRessuprimentoController().getEstoqueMovelID(valor, areasSeparacao);

		if (id != null) {
			// When the order has no mobile address yet, the link is written and committed in its
			// own transaction before the local state is set. A failed write is rolled back and
			// returns false without a message.
			if (enderecoMovelID == null) {
				// ABRE NOVA TRANSACAO
				if (!Local.getLocal().setAutoCommitOff()) {
					super.enviarMensagem("erro.abertura.transacao");
					return false;
				}

				if (RessuprimentoController.getRessuprimentoController().atualizaMEndEnderecoID(idOS, id)) {
					RessuprimentoController.getRessuprimentoController().commitTran();
					enderecoMovelID = id;
					enderecoMovelEAN = valor;
					enderecoMovelConfirmado = true;
					return true;
				} else {
					RessuprimentoController.getRessuprimentoController().rollbackTran();
				}
			} else if (enderecoMovelID.equals(id)) {
				// Confirma o endereço móvel já associado à OS
				enderecoMovelID = id;
				enderecoMovelEAN = valor;
				enderecoMovelConfirmado = true;
				return true;
			} else {
				super.enviarMensagem("erro.deveconfirmarendereco.movel");
			}
		} else {
			if (enderecoMovelID == null) {
				String parametros = "";
				for (String s : areasSeparacao) {
					parametros += s + "/";
				}
				parametros = parametros.substring(0, parametros.length() - 1);
				super.enviarMensagem("erro.develer.endereco.movel.areas", new String[] { parametros });
			} else {
				super.enviarMensagem("erro.deveconfirmarendereco.movel");
			}
		}
		return false;
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private boolean atualizaOperadorAbertura(Integer idOS_aux) {
		// Garante a atualizacao do operador e da data de abertura
		if (!operadorAberturaPreenchido) {
			// If the order has no operator, the result of setOperadorAbertura becomes both the
			// flag and the return value. A failure makes the caller roll back, and the next read
			// tries again.
			if (RessuprimentoController.getRessuprimentoController().getOperadorAbertura(idOS_aux) == null) {
				operadorAberturaPreenchido = RessuprimentoController.getRessuprimentoController().setOperadorAbertura(idOS_aux);
				return operadorAberturaPreenchido;
			} else if (RessuprimentoController.getRessuprimentoController().getDataAbertura(idOS_aux) == null) {
				if (RessuprimentoController.getRessuprimentoController().setDataAbertura(idOS_aux)) {
					operadorAberturaPreenchido = true;
				}
			} else {
				operadorAberturaPreenchido = true;
			}
		}
		return true;
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	public void atualizaLabelInfoUltimaLeitura(BigDecimal multiplicadorUnit) {
		// Shows "barcode (+n) = total". Both numbers go through intValue, so a fractional
		// multiplier such as 2.5 is shown as +2. Modes 3 and 4 only show a heading for the
		// product's addresses.
		switch (tipoOperacao) {
		case 1:
			jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido + " (+" + multiplicadorUnit.intValue() + ") = " + RessuprimentoController.getRessuprimentoController().getQuantidadeChecadaProdutoUnitario(movEnderecosItemID, tipoOperacao).intValue());
			break;
		case 2:
			jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido + " (+" + multiplicadorUnit.intValue() + ") = " + RessuprimentoController.getRessuprimentoController().getQuantidadeChecadaProdutoUnitario(movEnderecosItemID, tipoOperacao).intValue());
			break;
		case 3:
			jLabelInfoUltimaLeitura.setText("Endereços de [" + ultimoProdutoEANLido + "]:");
			break;
		case 4:
			jLabelInfoUltimaLeitura.setText("Endereços para [" + ultimoProdutoEANLido + "]:");
			break;
		default:
			break;
		}
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	@ActionExtension
	public void terminar() {
		// terminar works out four statuses, shows them in one summary, and then, if the phase
		// allows, concludes the order and moves the process on in a single transaction.
		boolean cubagemOK = true;

		// Valida se a OS já foi concluída ou se as checagens de coleta e ressuprimento não têm pendências
		boolean checagemColeta = false;
		boolean checagemRessuprimento = false;
		boolean processoBloqueado = false;
		boolean processoFaseOk = false;

		// A concluded order counts as passing both checks without querying the pending lists.
		if (RessuprimentoController.getRessuprimentoController().verificaConclusaoOS(idOS, processoID)) {
			checagemColeta = true;
			checagemRessuprimento = true;
		} else {
			ArrayList<Map<String, Object>> resultado1 = RessuprimentoController.getRessuprimentoController().getResultadoChecagemColeta(idOS);
			// A null or empty pending list counts as no pendencies.
			if (resultado1 == null || resultado1.isEmpty()) {
				checagemColeta = true;
			}

			ArrayList<Map<String, Object>> resultado2 = RessuprimentoController.getRessuprimentoController().getResultadoChecagemRessuprimento(idOS);
			if (resultado2 == null || resultado2.isEmpty()) {
				checagemRessuprimento = true;
			}
		}

		// Valida se não há nenhum modelo pendente de cubagem
		ArrayList<Integer> cubagens = RessuprimentoController.getRessuprimentoController().verificaCubagemOS(idOS);
		cubagemOK = cubagens.isEmpty();

		// Valida se não há outro usuário com o processo carregado
		processoBloqueado = RessuprimentoController.getRessuprimentoController().isProcessoBloqueado(processoID);

		// Valida se o processo está numa fase que permite a conclusão
		Integer faseAtual = RessuprimentoController.getRessuprimentoController().getProcessoFaseID(processoID);
		// Only the three configured replenishment phases allow the order to be finished.
		if (faseAtual.equals(Config.getConfig().getProcFaseID_Ressupr_RessuprIniciado()) || faseAtual.equals(Config.getConfig().getProcFaseID_Ressupr_Coleta()) || faseAtual.equals(Config.getConfig().getProcFaseID_Ressupr_Suprimento())) {
			processoFaseOk = true;
		}
		// The fourth status combines both process conditions: it shows a warning if the process is
		// locked by another user or is in the wrong phase.
		UtilMensagem.exibeMensagem(this, TITULO, "ressuprimento.statusfinal", new String[] { checagemColeta ? "Ok!" : "Atenção!", checagemRessuprimento ? "Ok!" : "Atenção!", cubagemOK ? "Ok!" : "Atenção!", (processoBloqueado || !processoFaseOk) ? "Atenção!" : "Ok!" });

		// Missing cubage is only reported and does not stop the finish. IDs [5, 9] build "5, 9, ",
		// and the trailing two characters are cut to give "5, 9".
		if (!cubagemOK) {
			String modelos = "";
			for (Integer o : cubagens) {
				modelos += o.toString() + ", ";
			}
			modelos = modelos.substring(0, modelos.length() - 2);
			UtilMensagem.exibeMensagem(this, TITULO, "erro.modelo.falta.cubagem", new String[] { modelos });
		}

		if (processoFaseOk) {

			// Verifica se outro usuário não está com esse processo carregado
			if (processoBloqueado) {
				// If another user has the process loaded, this refuses to go on, even when every
				// check passed.
				UtilMensagem.exibeMensagem(this, TITULO, "erro.processocarregado", new String[] { processoID.toString() });
				return;
			}

			// CONFIRMA ANTES DE CONTINUAR
			if (checagemColeta && checagemRessuprimento || super.enviarMensagemCaptcha("Finalizar parcialmente (N.T.)")) {

				// ROLLBACK DE SEGURANÇA
				RessuprimentoController.getRessuprimentoController().rollbackTran();

				// ABRE TRANSACAO
				if (!Local.getLocal().setAutoCommitOff()) {
					super.enviarMensagem("erro.abertura.transacao");
					return;
				}

				// ATUALIZA A SITUACAO DA ORDEM DE SERVICO
				if (RessuprimentoController.getRessuprimentoController().concluirOS(idOS, "F")) {

					// CARREGA O PROCESSO
					if (RessuprimentoController.getRessuprimentoController().carregaProcesso(processoID)) {

						Integer proximaFase = null;
						// The next phase is always the configured finished-replenishment phase,
						// whichever of the three allowed phases the process was in.
						proximaFase = Config.getConfig().getProcFaseID_Ressupr_RessuprimentoFinalizado(); // ENVIA PARA FASE DE RESSUPRIMENTO FINALIZADO

						// AVANÇA A FASE
						if (RessuprimentoController.getRessuprimentoController().avancaFase(processoID, faseAtual, proximaFase)) {

							// SALVA O PROCESSO
							if (RessuprimentoController.getRessuprimentoController().salvaProcesso(processoID)) {

								// DESCARREGA O PROCESSO
								if (RessuprimentoController.getRessuprimentoController().descarregaProcesso(processoID)) {
									RessuprimentoController.getRessuprimentoController().commitTran();
									UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluida");
									// After the commit, the read state is cleared and
									// confirmarSaida turned off, so the voltar call leaves without
									// any captcha.
									resetLabels();
									confirmarSaida = false;
									voltar();
								} else {
									RessuprimentoController.getRessuprimentoController().rollbackTran();
									UtilMensagem.exibeMensagem(this, TITULO, "erro.descarregar.processo");
									return;
								}
							} else {
								RessuprimentoController.getRessuprimentoController().rollbackTran();
								UtilMensagem.exibeMensagem(this, TITULO, "erro.salvar.processo");
								return;
							}
						} else {
							RessuprimentoController.getRessuprimentoController().rollbackTran();
							UtilMensagem.exibeMensagem(this, TITULO, "erro.avancodefase");
							return;
						}
					} else {
						RessuprimentoController.getRessuprimentoController().rollbackTran();
						UtilMensagem.exibeMensagem(this, TITULO, "erro.carregar.processo");
						return;
					}
				} else {
					RessuprimentoController.getRessuprimentoController().rollbackTran();
					UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
					return;
				}
			}
		} else {
			UtilMensagem.exibeMensagem(this, TITULO, "erro.fase.diferente.coleta.suprimento");
			return;
		}
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	@ActionExtension
	public void limparCampos() {
		// Only the text field is cleared; the addresses and product read so far are kept.
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private void atualizaLabelEnderecosAtuais() {
		// Sets the prompt to the read the mode expects next: first the mobile address, or its
		// confirmation if already linked, then the fixed address, then products or a new address.
		switch (tipoOperacao) {
		case 1:
			// Origem (fixo -> movel)
			if (!enderecoMovelConfirmado) {
				// While unconfirmed, Coletar shows the mobile address on the Para side and "?" for
				// the origin.
				jLabelDePara.setText("[De] ? [Para] " + (enderecoMovelEAN == null ? "?" : enderecoMovelEAN.toUpperCase()));
				if (enderecoMovelID == null) {
					jLabelEnderecoOuProduto.setText("End. Móvel (EAN):");
				} else {
					jLabelEnderecoOuProduto.setText("Confirmar End. Móvel " + enderecoMovelEAN + " (EAN):");
				}
			} else {
				jLabelDePara.setText("[De] " + (ultimoEnderecoOrigemEANLido == null ? "?" : ultimoEnderecoOrigemEANLido.toUpperCase()) + " [Para] " + enderecoMovelEAN.toUpperCase());
				if (ultimoEnderecoOrigemIDLido == null) {
					jLabelEnderecoOuProduto.setText("End. Fixo Origem (EAN):");
				} else {
					jLabelEnderecoOuProduto.setText("Produtos ou novo endereço:");
				}
			}
			break;
		case 2:
			// Destino (movel -> fixo)
			if (!enderecoMovelConfirmado) {
				// Ressuprir mirrors Coletar, with the mobile address on the De side.
				jLabelDePara.setText("[De] " + (enderecoMovelEAN == null ? "?" : enderecoMovelEAN.toUpperCase()) + " [Para] ?");
				if (enderecoMovelID == null) {
					jLabelEnderecoOuProduto.setText("End. Móvel (EAN):");
				} else {
					jLabelEnderecoOuProduto.setText("Confirmar End. Móvel " + enderecoMovelEAN + " (EAN):");
				}
			} else {
				jLabelDePara.setText("[De] " + enderecoMovelEAN.toUpperCase() + " [Para] " + (ultimoEnderecoDestinoEANLido == null ? "?" : ultimoEnderecoDestinoEANLido.toUpperCase()));
				if (ultimoEnderecoDestinoIDLido == null) {
					jLabelEnderecoOuProduto.setText("End. Fixo Destino (EAN):");
				} else {
					jLabelEnderecoOuProduto.setText("Produtos ou novo endereço:");
				}
			}
			break;
		case 3:
		case 4:
			jLabelEnderecoOuProduto.setText("Ler produto (EAN):");
			break;
		default:
			break;
		}
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private void resetLabels() {
		// Clears the last addresses and product read, but not the mobile address or its
		// confirmation; atualizaTela resets those separately.
		ultimoEnderecoOrigemIDLido = null;
		ultimoEnderecoOrigemEANLido = null;
		ultimoEnderecoDestinoIDLido = null;
		ultimoEnderecoDestinoEANLido = null;
		ultimoProdutoIDLido = null;
		ultimoProdutoEANLido = null;
		jLabelInfoUltimaLeitura.setText("");
		limparCampos();
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private void atualizaGrid() {
		// The grid is filled for the current order and mode, so it is refreshed after every mode
		// change and committed movement.
		RessuprimentoController.getRessuprimentoController().populaGradeProdutos(gradeOS, idOS, tipoOperacao);
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private void atualizaTela() {
		// SETA INFORMACOES DE OS E PROCESSO
		jLabelOS.setText("[OS] " + idOS + " [Proc] " + processoID);

		// BUSCA MEndEnderecoID (se existir preenche, senão fica null)
		Integer enderecoMovel = RessuprimentoController.getRessuprimentoController().getMEndEnderecoID(idOS);
		// The mobile address already linked to the order is loaded with its barcode text, so the
		// prompt asks the user to confirm it rather than read a new one.
		if (enderecoMovel == null) {
			enderecoMovelID = null;
			enderecoMovelEAN = null;
		} else {
			enderecoMovelID = enderecoMovel;
			enderecoMovelEAN = RessuprimentoController.getRessuprimentoController().getEstoqueEAN(enderecoMovel);
		}

		// tipoOperacao is set to 0 after the reset, so the doClick below passes the listener's
		// guard and sets up the mode fresh, even when the same mode was active for the previous
		// order.
		resetLabels();
		enderecoMovelConfirmado = false;
		tipoOperacao = 0;

		// APLICA AS PERMISSOES DE ACESSO
		applyPermissions();

		// Coletar is chosen first when allowed; if the user has neither permission, no mode is
		// selected and reads are ignored.
		if (permissaoColetar()) {
			jRadioOperacoes[0].doClick();
		} else if (permissaoRessuprir()) {
			jRadioOperacoes[1].doClick();
		}
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private boolean permissaoColetar() {
		return Config.getConfig().checkPermission(Security.GruposAcesso.RESSUPRIMENTOC);
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	private boolean permissaoRessuprir() {
		return Config.getConfig().checkPermission(Security.GruposAcesso.RESSUPRIMENTOR);
	}
	// -----------------------------------------------------------------------------------------------------------------------------------------------------------

	public static JFOSRessuprimentoItems getFrame(JFGeneric parentComponent, Integer idOS) {
		// The frame is built on the first call only; later calls reuse it and reposition it
		// relative to the caller.
		if (frame == null) {
			frame = new JFOSRessuprimentoItems();
		}
		frame.setLocationRelativeTo(parentComponent);

		// PREENCHIMENTO DOS DADOS NECESSARIOS
		frame.idOS = idOS;
		// These fields are reset before atualizaTela runs, because it reads idOS and processoID to
		// fill the labels, the mobile address and the grid.
		frame.operadorAberturaPreenchido = false;
		frame.processoID = RessuprimentoController.getRessuprimentoController().getProcessoID(idOS);
		frame.confirmarSaida = true;

		// ATUALIZA A TELA
		frame.atualizaTela();
		return frame;
	}
}
