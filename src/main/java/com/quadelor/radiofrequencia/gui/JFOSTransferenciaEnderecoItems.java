package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.TransferenciaEnderecoController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.bd.Local;
import com.quadelor.radiofrequencia.util.UtilGbc;
import com.quadelor.radiofrequencia.util.UtilMensagem;
import com.quadelor.swing.Acoes;
import com.quadelor.swing.ActionExtension;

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

/**
 * Singleton screen for the address-transfer readings of one OS. The readings form a cycle: origin
 * address, then destination address, then any number of products, each moved from origin to
 * destination in its own transaction. A further address after a complete pair starts a new pair.
 */
public class JFOSTransferenciaEnderecoItems extends JFGeneric {

	private static final long serialVersionUID = 1L;
	/**
	 * Single shared instance, created lazily by getFrame and reused. Every getFrame call rebinds
	 * it to an OS and clears the reading state.
	 */
	private static JFOSTransferenciaEnderecoItems frame;
	
	private Integer idOS; // OS a que a leitura pertence.
	/**
	 * Set on each product reading from the OS and the OS model, and kept between readings.
	 */
	private Integer movEnderecosItemID = null;
	
	private JLabel jLabelOS; // rótulo da OS
	private JLabel jLabelInfoEnderecosAtuais; // informações de endereço
											  // atuais
	private JButton jButtonTerminar; // encerra a OS

	/**
	 * Once true, atualizaOperadorAbertura makes no further lookups. Only resetLabels sets it back
	 * to false.
	 */
	private boolean operadorAberturaPreenchido; // flag que indica se o campo
												// operadorAbertura da tabela
												// movEnderecos foi preenchido
												// OU data de abertura
												// preenchida
	private Integer ultimoProdutoIDLido; // último ID de produto lido
	private  String ultimoProdutoEANLido; // último EAN de produto lido
	
	private Integer ultimoEnderecoOrigemIDLido; // último ID de endereço de
												// origem lido
	private String ultimoEnderecoOrigemEANLido; // último EAN de endereço de
												// origem lido

	private Integer ultimoEnderecoDestinoIDLido; // último ID de endereço de
													// destino lido
	private String ultimoEnderecoDestinoEANLido; // último EAN de endereço de
													// destino lido

	private Integer enderecoOrigemUnicoID; // null se não houver restrição de
											// origem, caso haja restrição,
											// contém o ID do endereço de origem.
	private String enderecoOrigemUnicoEAN; // null se não houver restrição de
											// origem, caso haja restrição,
											// contém o EAN do endereço de
											// origem.
	private Integer enderecoMovelID; // ID do último endereço móvel lido,
									 // seja ele o endereço de origem ou destino
	private String enderecoMovelEAN; // EAN do último endereço móvel lido,
										// seja ele o endereço de origem ou destino
	private boolean confirmarSaida;

	/**
	 * Private, so instances come only from getFrame. initComponents must run before initAcoes and
	 * before the button texts are set, because the buttons are created there.
	 */
	private JFOSTransferenciaEnderecoItems() {
		initComponents();
		initAcoes();
		TITULO = "REMANEJAMENTO ENDER."; // titulo da tela
		setTitle(TITULO); // atualiza o título da janela
		jButtonVoltar.setText("Voltar");
		jButtonLimparCampos.setText("X");
		jButtonTerminar.setText("Terminar");
	}

	public void initComponents() {
		// Each component takes the next row through i++. The Voltar and Terminar buttons share the
		// last row.
		int i = 0;
		int colSpan = 2;
		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		this.getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		jLabelInfoEnderecosAtuais = new JLabel();
		jLabelInfoEnderecosAtuais.setFont(defaultFonteNegrito);
		jLabelInfoEnderecosAtuais.setText("");
		this.getContentPane().add(jLabelInfoEnderecosAtuais, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		
		jLabelInfoUltimaLeitura = new JLabel();
		jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
		jLabelInfoUltimaLeitura.setText("");
		this.getContentPane().add(jLabelInfoUltimaLeitura, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		
		gradeOS = new CadastroNavegacaoGrade();
		this.getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, 1d, colSpan, defaultInsets));
		
		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		jLabelEnderecoOuProduto.setText("Endereço:");
		this.getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));
		
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		panel.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));
		
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		panel.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));
		this.getContentPane().add(panel, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));
		
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		// i is not incremented here, so Terminar goes on the same row in column 1.
		this.getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i, 2, null, 1, defaultInsets));

		jButtonTerminar = new JButton();
		jButtonTerminar.setFont(defaultFonte);
		this.getContentPane().add(jButtonTerminar, UtilGbc.getGridBagConstraints(1, i++, 2, null, 1, defaultInsets));

        // Gives focus back to the input field whenever the window is activated, so scanned codes
        // land in it.
        this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
        });
	}

	// mapeamento das ações
	public void initAcoes() {
		Acoes.setupAcao(this);
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		// ENTER in the field registers the reading, which lets a scanner's trailing Enter submit
		// the code.
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this, "actionRegistraLeitura"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
		Acoes.setActionForJButton(jButtonTerminar, Acoes.getAction(this, "actionTerminar"));
	}

	// método que fecha este frame e retorna ao frame anterior
	@ActionExtension
	public void voltar() {
		// confirmarSaida is true from getFrame on. terminar clears it before calling voltar, so
		// leaving after concluding asks for no captcha. With no OS nothing has been opened, so no
		// confirmation is asked either.
		if (confirmarSaida && idOS != null
				&& !super.enviarMensagemCaptcha("Sair sem terminar")) {
			return;
		}
		JFOSTransferenciaEndereco.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	// método que registra a leitura do endereco (origem ou destino) ou do
	// produto
	@ActionExtension
	public void registraLeitura() {
		// Registers one reading: a product EAN, optionally as "multiplier*EAN", or an address EAN.
		// The field is emptied before any check, so a rejected code does not stay in it.
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		jTextFieldEnderecoOuProduto.setText("");
		
		if (valor == null || valor.isEmpty()) {
			super.enviarMensagem("erro.campovazio");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			return;
		}
		Integer id = null; // ID lido (endereço ou produto)
		BigDecimal multiplicador = new BigDecimal(1); // quantidade
														// multiplicadora
		ArrayList<Object[]> modeloSaldoAtualCadastrado = null; // lista de arrays de 2 posições contendo o ID do modelo e o saldo cadastrado atualmente no endereço
		Integer movEnderecosItemsDetalheID = null; // id do detalhe incluso
		Integer modeloUnitarioIDOrigem = null;
		BigDecimal multiplicadorOrigem = null;

		// For example, "3*7891234567890" gives multiplier 3 and the EAN after the star. "3*"
		// splits into one part and is rejected. "*X" and "a*X" fail to parse as BigDecimal and are
		// rejected too. For an address reading the multiplier is parsed but never used.
		if (valor.contains("*")) { // leitura no formato multiplicador*EAN
			String[] valores = valor.split("\\*");
			if (valores.length != 2) {
				super.enviarMensagem("erro.produtoouendereco.incorreto");
				return;
			}
			try {
				valor = valores[1]; // EAN do produto
				multiplicador = new BigDecimal(valores[0]); // multiplicador
			} catch (Exception e) {
				super.enviarMensagem("erro.produtoouendereco.incorreto");
				return;
			}
		}
		// Discards any transaction left pending by an earlier reading. Every write path below
		// opens its own transaction with setAutoCommitOff.
		TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
		// The product lookup comes first. Only when no product matches is the value treated as an
		// address, so a code that matches both is always taken as a product.
		id = TransferenciaEnderecoController.getTransferenciaEnderecoController().getModeloID(valor); // pega
																												// o
																												// ID
																												// do
																												// produto

		if (id != null) { // produto
			if (ultimoEnderecoOrigemIDLido == null
					|| ultimoEnderecoDestinoIDLido == null) { // endereços
																// incompletos
				UtilMensagem.exibeMensagem(this, TITULO, "endereco.origem.destino.naolido");
				return;
			}

			// Rejects zero and negative quantities, e.g. "0*EAN" or "-2*EAN".
			if (multiplicador.compareTo(new BigDecimal(0)) <= 0) {
				super.enviarMensagem("erro.multiplicador.invalido");
				return;
			}
			Integer mEndItemModeloID = TransferenciaEnderecoController.getTransferenciaEnderecoController().getMEndItemModeloID(idOS); // pega
																																		// o
																																		// ID
																																		// do
																																		// modeloEstoquesID
																																		// desta
																																		// OS
			if(mEndItemModeloID == null) {
				super.enviarMensagem("erro.obter.dados");
				return;
			}
			modeloUnitarioIDOrigem = mEndItemModeloID;
			// Converts the read quantity into the quantity of the OS model. The removal from
			// origin and the last-reading label use this converted value, while the insertion into
			// destination uses the product read and the raw multiplier.
			multiplicadorOrigem = TransferenciaEnderecoController.getTransferenciaEnderecoController().GetModCompQuant(id, mEndItemModeloID, multiplicador);
			if (!TransferenciaEnderecoController.getTransferenciaEnderecoController().validaModCompQuant(id, mEndItemModeloID)) {
				String ean = TransferenciaEnderecoController.getTransferenciaEnderecoController().getModeloEAN(mEndItemModeloID);
				super.enviarMensagem("atencao.develer.mesmo.produto", new String[] {ean});
				return;
			}

			{	
	
				movEnderecosItemID = TransferenciaEnderecoController.getTransferenciaEnderecoController().getMovEnderecosItemID(idOS, modeloUnitarioIDOrigem); // obtem
																														// o
																														// "movEnderecosItemID"
																														// referente
																														// a
																														// esta
																														// OS
				if(movEnderecosItemID == null) {
					super.enviarMensagem("erro.obter.dados");
					return;
				}
				if (!TransferenciaEnderecoController.getTransferenciaEnderecoController().isProdutoEnderecoRestrito(
						ultimoEnderecoDestinoIDLido, id)) { // verifica se o
															// produto lido
															// pode ser
															// inserido no
															// endereço
					super.enviarMensagem("produto.nao.pertence.enderecorestrito");
					return;
				}
				
				// For this check type, compared case-insensitively, the quantity may not exceed 1.
				// Since values of zero or less were already rejected, only values in (0, 1] pass,
				// e.g. 1 or 0.5.
				String produtoTipoChecagem = TransferenciaEnderecoController.getTransferenciaEnderecoController().getProdutoTipoChecagem(id);
				if(produtoTipoChecagem != null && produtoTipoChecagem.toLowerCase().equals("t")) {
					if(multiplicador.abs().compareTo(new BigDecimal(1)) > 0) {
						super.enviarMensagem("aviso.produto.leitura.individual.obrigatoria");
						return;
					}
				}

				// For a fixed destination the product must fit. If the legacy addressing
				// disagrees, the operator must confirm zeroing and relinking. The adjustment runs
				// in an open transaction and is not committed here, so the commit or rollback
				// later in this reading also applies to it.
				if(TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueFixo(ultimoEnderecoDestinoIDLido)) { // verifica se o produto cabe no endereco fixo (se endereco de destino for fixo)
					if (!TransferenciaEnderecoController.getTransferenciaEnderecoController().isProdutoCabeEndereco(ultimoEnderecoDestinoIDLido, id, multiplicador)) {
						super.enviarMensagem("produto.nao.cabe");
						return;
					}
					
					if(!TransferenciaEnderecoController.getTransferenciaEnderecoController().validaCadastroEnderecoAntigoModelo(ultimoEnderecoDestinoIDLido, id)) {
						if(!super.enviarMensagemCaptcha(new StringBuilder().
									append("ZERAR saldo do endereço ").
									append(ultimoEnderecoDestinoEANLido).
									append(" e VINCULAR ao produto ").
									append(valor).
									append("?").
								toString())){
							return;
						}
						if(!Local.getLocal().setAutoCommitOff()) {
							super.enviarMensagem("erro.abertura.transacao");
							return;
						}
						if(!TransferenciaEnderecoController.getTransferenciaEnderecoController().ajustaEstoquesEnderecoAntigo(ultimoEnderecoDestinoIDLido, id)) {
							TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
							super.enviarMensagem("erro.ajustar.enderecamento.antigo");
							return;
						}
					}
					
				}

				// For traceable products, a detail still pending for this item and product is
				// reused instead of inserting a new one.
				if (TransferenciaEnderecoController.getTransferenciaEnderecoController().isProdutoRastreavel(id)) { // produto precisa de rastreabilidade?
					movEnderecosItemsDetalheID = TransferenciaEnderecoController.getTransferenciaEnderecoController().getRastreabilidadePendenteID(movEnderecosItemID, id); // está
																																						// em
																																						// aberto?
				}
				
				// Every write from here to commitTran belongs to one transaction. Every failure
				// path rolls it back before returning.
				if(!Local.getLocal().setAutoCommitOff()) {
					super.enviarMensagem("erro.abertura.transacao");
					return;
				}
				
				if (movEnderecosItemsDetalheID == null) { //inclui item no detalhe
					movEnderecosItemsDetalheID = TransferenciaEnderecoController.getTransferenciaEnderecoController().insereProdutoDetalhes(id, multiplicador,
					ultimoEnderecoOrigemIDLido, ultimoEnderecoDestinoIDLido, movEnderecosItemID); // insere
																									// o
																									// produto
																									// no
																									// detalhe
				}

				if (movEnderecosItemsDetalheID != null) { // inserido
															// ordem de
															// serviço de
															// transferencia
															// e produtos a
															// movimentar

					if (TransferenciaEnderecoController.getTransferenciaEnderecoController().isProdutoRastreavel(id)) { // chama
																												// a
																												// tela
																												// para
																												// rastreabilidade
																												// do
																												// produto
						
						JFRastreabilidade frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, produtoTipoChecagem);
						// The traceability screen can change the quantity, so the origin quantity
						// is recomputed from the multiplier it returns. If traceability is left
						// incomplete, the whole reading is rolled back.
						frame.showRastreabilidade(this);
						if (!frame.isTerminarOK()) {
							TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
							super.enviarMensagem("aviso.rastreabilidade.incompleta");
							return;
						}
						multiplicador = frame.getMultiplicador();
						multiplicadorOrigem = TransferenciaEnderecoController.getTransferenciaEnderecoController().GetModCompQuant(id, mEndItemModeloID,
							multiplicador);
						// verifica novamente se o produto cabe no endereco fixo com a quantidade da rastreabilidade
						if (TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueFixo(ultimoEnderecoDestinoIDLido)
								&& !TransferenciaEnderecoController.getTransferenciaEnderecoController().isProdutoCabeEndereco(ultimoEnderecoDestinoIDLido, id, multiplicador)) {
							TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
							super.enviarMensagem("produto.nao.cabe");
							return;
						}
					}
					// When the origin is the OS's restricted fixed address, nothing is removed
					// from it and only the destination receives the product. With no restricted
					// origin the equals is false, so the removal always runs.
					if(!ultimoEnderecoOrigemIDLido.equals(enderecoOrigemUnicoID)) {
						// Se o endereço de origem não for o mesmo que o responsável por essa OS
						if(!TransferenciaEnderecoController.getTransferenciaEnderecoController().removeDoEndereco(null, movEnderecosItemID,
							movEnderecosItemsDetalheID, ultimoEnderecoOrigemIDLido, modeloUnitarioIDOrigem, multiplicadorOrigem)) {
							TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
							super.enviarMensagem("erro.registrar.movimentacao");
							return;
						}
					}
					// The commit happens only after the insertion into destination and the
					// opening-operator update have both succeeded.
					if (TransferenciaEnderecoController.getTransferenciaEnderecoController().insereNoEndereco(null, movEnderecosItemID, movEnderecosItemsDetalheID,
						ultimoEnderecoDestinoIDLido, id, multiplicador)) { // insere
																			// produto
																			// do
																			// endereco
																			// destino
						if (atualizaOperadorAbertura(idOS)) { // OU atualiza o
																// nome do
																// operador da
																// ordem de
																// serviço por
																// movEnderecos;
																// OU atualiza a
																// data de
																// abertura da
																// OS
																
							TransferenciaEnderecoController.getTransferenciaEnderecoController().commitTran(); // tudo
																										// certo,
																										// commit
																										// na
																										// transacao
																										// realizada
																										// ateh
																										// agora
							ultimoProdutoIDLido = modeloUnitarioIDOrigem; // atualiza
																		// a
																		// variavel
																		// do
																		// ultimo
																		// ID
																		// de
																		// produto
																		// lido
							ultimoProdutoEANLido = TransferenciaEnderecoController.getTransferenciaEnderecoController().getModeloEAN(modeloUnitarioIDOrigem); // atualiza a variavel do ultimo EAN de produto lido
							// Shows the quantity in OS model units, the same value removed from
							// the origin.
							atualizaLabelInfoUltimaLeitura(multiplicadorOrigem);
							atualizaGrid(); // atualiza
											// grid
											// de
											// progresso
											// da
											// ordem
											// de
											// serviço
							return;
						} else { // NÃO pode atualizar o operador da ordem de serviço
						
							// desfaz a transação se não for
							// possível atualizar o operador abertura
							TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran(); // rollback
																										// para
																										// movEnderecosItemsDetalhe
							super.enviarMensagem("erro.atualizar.registro");
							return;
						}
					}
					
					// desfaz a transação se não for possível
					// registrar a movimentação (inserção e/ou remoção)
					TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
					super.enviarMensagem("erro.registrar.movimentacao");
					return;
				}
				
				// desfaz a transação se não puder
				// registrar a leitura
				TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
				super.enviarMensagem("erro.registrar.leitura");
				return;
			}
			
		} else { // endereço ?
			// Addresses are compared in upper case. If the code is not found and starts with a
			// configured area letter, it is tried again with a hyphen, e.g. "A0102" becomes
			// "A-0102". The value is non-empty here, so substring(0,1) cannot fail.
			valor = valor.toUpperCase(); // padroniza o EAN em caixa alta
			id = TransferenciaEnderecoController.getTransferenciaEnderecoController().getEstoqueID(valor); // busca
																													// ID
																													// do
																													// endereço
																													// lido
			// não encontrado: tenta novamente inserindo "-" após a letra da área
			if(id == null && Config.getConfig().getAreasEstoque().contains(valor.substring(0,1))) {
				valor = valor.substring(0,1) + "-" + valor.substring(1, valor.length());
				id = TransferenciaEnderecoController.getTransferenciaEnderecoController().getEstoqueID(valor);
			}
			
			// Addresses of the entrance area are handled like unknown ones and fall to the else
			// branch.
			if (id != null && !TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueEntrada(id)) { // endereço
																															// é
																															// válido
																															// e
																															// não
																															// é
																															// o
																															// da
																															// área
																															// de
																															// entrada

				if (TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueFixo(id)
						&& TransferenciaEnderecoController.getTransferenciaEnderecoController()
								.getEnderecoLegadoID(id) == null) { // verifica
																	// se o ID
																	// realmente
																	// existe em
																	// endereçosLegado
																	// para o
																	// endereço
																	// fixo
					UtilMensagem.exibeMensagem(this, TITULO, "estoquesEnderecoID.nao.encontrado");
					return;
				}
				String enderecoCurvaABC = TransferenciaEnderecoController.getTransferenciaEnderecoController().getEnderecoCurvaABC(id);

				// A third address after a complete pair clears both. The code read here then
				// becomes the new origin.
				if (ultimoEnderecoOrigemIDLido != null
						&& ultimoEnderecoDestinoIDLido != null) { // limpa
																	// caso o
																	// endereço
																	// origem e
																	// destino
																	// estejam
																	// preenchidos.
					ultimoEnderecoOrigemIDLido = null;
					ultimoEnderecoOrigemEANLido = null;
					ultimoEnderecoDestinoIDLido = null;
					ultimoEnderecoDestinoEANLido = null;
					atualizaLabelEnderecosAtuais();
				}

				if (ultimoEnderecoOrigemIDLido == null) { // leitura do
															// primeiro valor

					{
						// Without an OS, only a fixed address can start one. If that address
						// already has an open OS, that OS is adopted. Otherwise, after
						// confirmation, the OS and its items are created, the balance is zeroed
						// and the addressing unlinked, all in a single transaction. atualizaTela
						// must run before the origin is copied from enderecoOrigemUnicoID, because
						// it loads that field for the new idOS.
						if(idOS == null) {
							if (TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueFixo(id)) {

								Integer idOS_aux = TransferenciaEnderecoController.getTransferenciaEnderecoController().getUltimaOSAberta(id); // obtem
																																// o
																																// ID
																																// da
																																// OS
																																// em
																																// aberto
																																// para
																																// este
																																// endereço
																																// fixo,
																						// caso
																						// exista
								if(idOS_aux != null) {
									this.idOS = idOS_aux;
									atualizaTela();
									
									ultimoEnderecoOrigemIDLido = enderecoOrigemUnicoID;
									ultimoEnderecoOrigemEANLido = enderecoOrigemUnicoEAN;
									
									atualizaLabelEnderecosAtuais();

									return;
								}
								
								if(!TransferenciaEnderecoController.getTransferenciaEnderecoController().validaCadastroEnderecoAntigoModelo(id)) {
									super.enviarMensagem("atencao.modelo.enderecamento.antigonovo.diferente");
									return;
								}
								
								StringBuilder sb = new StringBuilder();
								
								modeloSaldoAtualCadastrado = TransferenciaEnderecoController.getTransferenciaEnderecoController().getModeloSaldoAtualCadastrado(id);
								// A null or empty list means the address has no addressing, and
								// the reading is refused.
								if (modeloSaldoAtualCadastrado != null && modeloSaldoAtualCadastrado.size() > 0) {
									
									for(int i = 0; i < modeloSaldoAtualCadastrado.size(); i++) {
										
										String modeloEANDescricaoCadastrado = TransferenciaEnderecoController.getTransferenciaEnderecoController()
												.getModeloEANDescricao((Integer) modeloSaldoAtualCadastrado.get(i)[0]);
										// The EAN/description texts are joined with no separator.
										sb.append(modeloEANDescricaoCadastrado);
									}
									UtilMensagem.exibeMensagem(this, TITULO, "info.produto.endereco.vinculado.atual", new String[] {
										valor + (enderecoCurvaABC != null ? "(" + enderecoCurvaABC + ")" : ""), sb.toString() });

									if(!UtilMensagem.exibeMensagemConfirmaCaptcha(this, TITULO, null, "ZERAR saldo do endereço " + valor + " e continuar?")) {
										return;
									}
									
									if(!Local.getLocal().setAutoCommitOff()) {
										super.enviarMensagem("erro.abertura.transacao");
										return;
									}
									
									//O endereço fixo será responsável por esta OS
									idOS_aux = TransferenciaEnderecoController.getTransferenciaEnderecoController().criaMovEnderecosTransferencia(id);
									if(idOS_aux != null) {									
										if(TransferenciaEnderecoController.getTransferenciaEnderecoController().criaMovEnderecosItems(idOS_aux, id)) {
											if(TransferenciaEnderecoController.getTransferenciaEnderecoController().zerarSaldoEndereco(id)) {
												if(TransferenciaEnderecoController.getTransferenciaEnderecoController().desvincularEnderecamento(id)) {
													TransferenciaEnderecoController.getTransferenciaEnderecoController().commitTran();
													this.idOS = idOS_aux;
													atualizaTela();
													
													ultimoEnderecoOrigemIDLido = enderecoOrigemUnicoID;
													ultimoEnderecoOrigemEANLido = enderecoOrigemUnicoEAN;
													
													atualizaLabelEnderecosAtuais();
													return;
												} else {
													TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
													super.enviarMensagem("erro.atualizar.registro");
													return;
												}
											} else {
												TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
												super.enviarMensagem("erro.atualizar.registro");
												return;
											}
										} else {
											TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
											super.enviarMensagem("erro.atualizar.registro");
											return;
										}
									} else {
										TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran();
										UtilMensagem.exibeMensagem(this, TITULO, "erro.criar.OS");
										return;
									}
								} else {
									super.enviarMensagem("erro.endereco.sem.enderecamento", new String[] {valor});
									return;
								}
							} else {
								super.enviarMensagem("erro.develerendereco.fixo.origem");
								return;
							}
						} else {
							// With an OS open, a fixed origin must be the OS's restricted address.
							// A mobile address is accepted as origin and is also kept as the last
							// mobile address.
							if (TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueFixo(id)) { // é
																															// fixo?
																															// OK,
																															// é
																															// o
																															// aguardado!
								if (!id.equals(enderecoOrigemUnicoID)) {
									UtilMensagem.exibeMensagem(this, TITULO, "deve.ler.endereco.origem.ou.movel",
											new String[] {enderecoOrigemUnicoEAN});
									return;
								}
								
								ultimoEnderecoOrigemIDLido = enderecoOrigemUnicoID;
								ultimoEnderecoOrigemEANLido = enderecoOrigemUnicoEAN;
								
							} else { // é móvel, armazena o último endereço de
										// origem móvel lido
								ultimoEnderecoOrigemIDLido = id;
								ultimoEnderecoOrigemEANLido = valor;
								enderecoMovelID = id;
								enderecoMovelEAN = valor;
							}
						}
					}
					atualizaLabelEnderecosAtuais();
					return;
	
	
				} else {
					// The destination must differ from the origin, and at least one of the two
					// must be fixed.
					if (id.equals(ultimoEnderecoOrigemIDLido)) {
						super.enviarMensagem("erro.enderecos.iguais");
						return;
					}
					
					if(TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueFixo(ultimoEnderecoOrigemIDLido) == false &&
						TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueFixo(id) == false) {
						super.enviarMensagem("erro.ambos.moveis");
						return;
					}
					
					// This step only informs: it lists the models with a positive balance. A
					// legacy addressing mismatch shows a warning but does not stop the destination
					// from being registered.
					modeloSaldoAtualCadastrado = TransferenciaEnderecoController.getTransferenciaEnderecoController().getModeloSaldoAtualCadastrado(id);
					
					StringBuilder sb = new StringBuilder();
					
					if (modeloSaldoAtualCadastrado != null && modeloSaldoAtualCadastrado.size() > 0) {
						if(TransferenciaEnderecoController.getTransferenciaEnderecoController().validaCadastroEnderecoAntigoModelo(id)) {
							for(int i = 0; i < modeloSaldoAtualCadastrado.size(); i++) {
								BigDecimal saldoAtual = (BigDecimal) modeloSaldoAtualCadastrado.get(i)[1];
								if(saldoAtual.compareTo(new BigDecimal(0)) > 0) {
									Integer modeloIDCadastrado = (Integer) modeloSaldoAtualCadastrado.get(i)[0];
									String modeloEANDescricaoCadastrado = TransferenciaEnderecoController.getTransferenciaEnderecoController()
											.getModeloEANDescricao(modeloIDCadastrado);
									sb.append(modeloEANDescricaoCadastrado);
								}
							}
							
							UtilMensagem.exibeMensagem(this, TITULO, "info.produto.endereco.vinculado.atual", new String[] {
									valor + (enderecoCurvaABC != null ? "(" + enderecoCurvaABC + ")" : ""), sb.toString() });
						} else {
							super.enviarMensagem("atencao.modelo.enderecamento.antigonovo.diferente");
						}
					}
					
					
					// se origem e destino forem fixos (fora da área de
					// entrada), devem estar na mesma área de separação

					if (TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueFixo(ultimoEnderecoOrigemIDLido)
							&& TransferenciaEnderecoController.getTransferenciaEnderecoController()
									.isEstoqueEntrada(ultimoEnderecoOrigemIDLido) == false
							&& TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueFixo(id)
							&& TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueEntrada(id) == false
							&& !TransferenciaEnderecoController.getTransferenciaEnderecoController().isAreaSeparacaoIgual(ultimoEnderecoOrigemIDLido, id)) {
						super.enviarMensagem("atencao.develer.enderecosfixos.mesmaarea");
						return;
					}
					
					if (TransferenciaEnderecoController.getTransferenciaEnderecoController().isEstoqueFixo(id) == false) { // último
																														// endereço
																														// móvel
																														// lido
																														// é
																														// o
																														// destino
						enderecoMovelID = id;
						enderecoMovelEAN = valor;
					}
					// registra o endereço de destino
					ultimoEnderecoDestinoIDLido = id;
					ultimoEnderecoDestinoEANLido = valor;
					atualizaLabelEnderecosAtuais();
					return;

				}


			} else { // NÃO encontrou o endereço ou é da área de entrada
				// The message depends on whether the pair is already complete: with both addresses
				// read the code is just wrong, otherwise an address is still missing.
				if (ultimoEnderecoOrigemIDLido != null
						&& ultimoEnderecoDestinoIDLido != null) {
					UtilMensagem.exibeMensagem(this, TITULO, "erro.produtoouendereco.incorreto");
					return;
				}
				UtilMensagem.exibeMensagem(this, TITULO, "endereco.origem.destino.naolido");
				return;
			}
		}
	}

	// método que encerra a Ordem de Serviço
	@ActionExtension
	public void terminar() {
		// Discards any pending transaction before the conclusion check. On success the state is
		// reset and the screen returns to the previous frame without the exit captcha.
		TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran(); // desfaz
																							// a
																							// transação
																							// pendente
		if (TransferenciaEnderecoController.getTransferenciaEnderecoController().verificaConclusaoOS(idOS) == false) {
			super.enviarMensagem("atencao.ordemservico.incompleta");
			return;
		}
		
		if(!Local.getLocal().setAutoCommitOff()) {
			super.enviarMensagem("erro.abertura.transacao");
			return;
		}

		if (TransferenciaEnderecoController.getTransferenciaEnderecoController().concluirOS(idOS, "F")) { // conclui
																											// a
																											// ordem
																											// de
																											// serviço
			TransferenciaEnderecoController.getTransferenciaEnderecoController().commitTran(); // tudo
																									// certo?
																									// Commit!
			resetLabels(); // reinicializa os labels
			UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluida");
			confirmarSaida = false;
			voltar();
			return;
		}
		TransferenciaEnderecoController.getTransferenciaEnderecoController().rollbackTran(); // recua
																								// ateh
																								// ponto
																								// de
																								// salvo
																								// iniciado
		UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
		return;
	}

	// método que coloca o operador como operador da ordem de serviço e prepara
	// a OS para iniciar a contagem
	private boolean atualizaOperadorAbertura(Integer idOS) {
		

		// The flag is set once the operator is written, so later readings skip this step, and
		// the result of the write decides whether the reading is committed. When an operator
		// already exists and the opening date cannot be written, true is still returned and the
		// flag stays false, so the next reading tries again.
		if (!operadorAberturaPreenchido) { // flag acionado somente se já atualizar data de abertura OU se atualizar operador de abertura (movEnderecos)

			if (TransferenciaEnderecoController.getTransferenciaEnderecoController().getOperadorAbertura(idOS) == null) { // consulta
																															// operadorAbertura

				operadorAberturaPreenchido = TransferenciaEnderecoController.getTransferenciaEnderecoController().setOperadorAbertura(idOS); // seta
																														// operador
				return operadorAberturaPreenchido;

			} else { // operador cadastrado
						if (TransferenciaEnderecoController.getTransferenciaEnderecoController().getDataAbertura(
							idOS) == null) { // Consulta o campo data de
													// abertura em movEnderecos
							if (TransferenciaEnderecoController.getTransferenciaEnderecoController().setDataAbertura(
									idOS) == true) {
								operadorAberturaPreenchido = true;
							}
						} else { // Data de Abertura Preenchida
							operadorAberturaPreenchido = true;
						}
			
				
				}
	
		}
		return true;
	}
	
	public void atualizaLabelInfoUltimaLeitura(BigDecimal multiplicadorUnit) {
		// Shows the EAN of the OS model and the converted quantity as a whole number.
		jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido + " (+" + multiplicadorUnit.intValue() + ")");
	}

	// método que atualiza o label com informações de endereços
	private void atualizaLabelEnderecosAtuais() {
		// For example "De: A-0102, Para: ?". The input prompt follows the restricted origin and
		// whether a destination has been read. This also clears the last-reading label, so
		// atualizaLabelInfoUltimaLeitura must run after it to keep its text.
		jLabelInfoEnderecosAtuais.setText("De: " + ((ultimoEnderecoOrigemIDLido == null) ? "?" : ultimoEnderecoOrigemEANLido) 
				+ ", Para: " + ((ultimoEnderecoDestinoIDLido == null) ? "?" : ultimoEnderecoDestinoEANLido));
		
		if(enderecoOrigemUnicoID == null) {
			jLabelEnderecoOuProduto.setText("End. Origem (EAN):");
		} else {
			if(ultimoEnderecoDestinoIDLido == null) {
				jLabelEnderecoOuProduto.setText("End. Destino (EAN):");
			} else {
				jLabelEnderecoOuProduto.setText("Produtos ou End. Origem (EAN):");
			}
		}
		
		jLabelInfoUltimaLeitura.setText("");
	}

	// método que atualiza o label da OS
	private void atualizaLabelOS() {
		jLabelOS.setText("[OS] " + ((idOS == null) ? "?" : idOS));
	}

	// método que atualiza a grade
	private void atualizaGrid() {
		TransferenciaEnderecoController.getTransferenciaEnderecoController().populaGridProgresso(gradeOS, idOS);
	}

	// método que atualiza os atributos desta tela
	private void atualizaTela() {
		
		// Reloads the restricted origin of the current idOS. Every path that changes idOS calls
		// this before using enderecoOrigemUnicoID.
		enderecoOrigemUnicoID = TransferenciaEnderecoController.getTransferenciaEnderecoController().getOrigemRestrita(idOS);
		
		if(enderecoOrigemUnicoID == null) {
			enderecoOrigemUnicoEAN = null;
		} else {
			enderecoOrigemUnicoEAN = TransferenciaEnderecoController.getTransferenciaEnderecoController().getEstoqueEAN(enderecoOrigemUnicoID);
		}
		atualizaLabelOS();
		
		atualizaLabelEnderecosAtuais();
		
		atualizaGrid();
	}

	// método que designa o foco no campo de texto e remove o conteúdo do campo
	// de texto
	@ActionExtension
	public void limparCampos() {
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}

	// método que redefine todos os campos dos labels
	private void resetLabels() {
		// Clears all reading state, including the restricted origin. idOS and movEnderecosItemID
		// are left as they are.
		operadorAberturaPreenchido = false;
		ultimoEnderecoOrigemEANLido = null;
		ultimoEnderecoOrigemIDLido = null;
		ultimoEnderecoDestinoEANLido = null;
		ultimoEnderecoDestinoIDLido = null;
		ultimoProdutoIDLido = null;
		ultimoProdutoEANLido = null;
		enderecoMovelID = null;
		enderecoMovelEAN = null;
		enderecoOrigemUnicoID = null;
		enderecoOrigemUnicoEAN = null;
		limparCampos();
	}

	// métodos que inicializam e retorna este frame como singleton
	public static JFOSTransferenciaEnderecoItems getFrame(JFGeneric parentComponent, Integer idOS) {
		// The frame is created once and rebound to the given OS on every call. A null idOS lets
		// the first fixed address adopt or create an OS. atualizaTela reloads the restricted
		// origin anyway, and the exit confirmation is turned back on.
		if (frame == null) {
			frame = new JFOSTransferenciaEnderecoItems();
		}
		frame.setLocationRelativeTo(parentComponent);
		frame.idOS = idOS;
		frame.resetLabels();
		Integer id = TransferenciaEnderecoController.getTransferenciaEnderecoController().getOrigemRestrita(idOS);
		if(id != null) {
			frame.enderecoOrigemUnicoID = id;
			frame.enderecoOrigemUnicoEAN = TransferenciaEnderecoController.getTransferenciaEnderecoController().getEstoqueEAN(frame.enderecoOrigemUnicoID);
		}
		frame.atualizaTela();
		frame.confirmarSaida = true;
		return frame;
	}

}
