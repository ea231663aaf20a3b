/*
 * Drives the scan-by-scan screen that moves the products of one storage service order from the
 * order's origin address to destination addresses. One shared instance is obtained through
 * getFrame, which binds it to an order and reloads the origin, area and street before the screen
 * is shown. In move mode, processaLeitura first tries each scan as a product and, failing that, as
 * a destination address. A product scan picks a matching sub-order, checks the business rules, and
 * writes the removal from the origin and the insertion at the destination inside one transaction.
 * In list mode a product scan fills the grid with suggested destinations, and terminar closes a
 * finished order and returns through voltar.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.ArmazenamentoController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.radiofrequencia.model.bd.Local;
import com.quadelor.radiofrequencia.util.UtilGbc;
import com.quadelor.radiofrequencia.util.UtilMensagem;
import com.quadelor.swing.Acoes;
import com.quadelor.swing.ActionExtension;
import com.quadelor.sys.escopo.SysEscopo;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Frame principal para controle das OS de armazenagem.<br>
 * Padrao GoF: Singleton.
 */
public class JFOSArmazenamentoItems extends JFGeneric {

	private static final long serialVersionUID = 1L;
	/**
	 * Sole instance, created lazily by getFrame and reused for every order, so the fields below
	 * carry over between orders unless atualizaTela or resetLabels clears them.
	 */
	private static JFOSArmazenamentoItems frame;
	
	private Integer idOS;
	/**
	 * Set, together with movEnderecosItemID, from the sub-order row chosen for each product read;
	 * both keep their last values between reads.
	 */
	private Integer idSubOS;
	private SysEscopo sysEscopo;
	private String areaSeparacao;
	private Integer rua;
	private JLabel jLabelOS;
	private JLabel jLabelEnderecosAtuais;
	/**
	 * Cleared by resetLabels so that each newly opened order is checked again.
	 */
	private boolean operadorAberturaPreenchido; // se ja foi atualizado
	
	/**
	 * Loaded from the order in atualizaTela; the EAN is used only in labels and messages.
	 */
	private Integer enderecoOrigemID;
	private String enderecoOrigemEAN;
	
	/**
	 * Current destination; it is null until an address is scanned, and a product scan in move mode
	 * is refused while it is null.
	 */
	private Integer ultimoEnderecoDestinoIDLido;
	private String ultimoEnderecoDestinoEANLido;
	
	private Integer ultimoProdutoIDLido;
	private String ultimoProdutoEANLido;
	
	private JButton jButtonTerminar;
	private Integer movEnderecosItemID;
	
	/**
	 * Set to 0 only inside atualizaTela, so the click that follows counts as a mode change and
	 * refreshes the labels and the grid.
	 */
	private int tipoOperacao; // 1 = movimentar, 2 = listar destinos

	private ButtonGroup buttonGroup;
	private JRadioButton[] jRadioTipoGrid;
	
	/**
	 * True while an order is open on screen, so voltar asks before leaving; terminar clears it
	 * after closing the order.
	 */
	private boolean confirmarSaida;

	/**
	 * Runs once for the shared instance; setup for each order happens in getFrame.
	 */
	private JFOSArmazenamentoItems() { // padrao Singleton
		initComponents();
		initAcoes();
		TITULO = "ARMAZENAGEM";
		super.setTitle(TITULO);
		jButtonVoltar.setText("Voltar");
		jButtonLimparCampos.setText("X");
		jButtonTerminar.setText("Terminar");
	}

	@Override
	public void initComponents() {
		// i is the grid row and advances after each row; colSpan 2 lets full-width rows span the
		// two columns used by the radios and the bottom buttons.
		int i = 0;
		int colSpan = 2;

		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		super.getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		
		jLabelEnderecosAtuais = new JLabel();
		jLabelEnderecosAtuais.setFont(defaultFonteNegrito);
		super.getContentPane().add(jLabelEnderecosAtuais, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		
		jLabelInfoUltimaLeitura = new JLabel();
		jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
		super.getContentPane().add(jLabelInfoUltimaLeitura, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		gradeOS = new CadastroNavegacaoGrade();
		super.getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, 1.0, colSpan, defaultInsets));
		
		jRadioTipoGrid = new JRadioButton[2];
		jRadioTipoGrid[0] = new JRadioButton();
		jRadioTipoGrid[0].setText("<html>Movimentar</html>");
		jRadioTipoGrid[0].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evento) {
				// Only a real mode change reloads the labels and the grid and highlights the
				// chosen button; clicking the active mode again just returns focus to the field.
				if (tipoOperacao != 1) {
					tipoOperacao = 1;
					atualizaLabels();
					atualizaGrid();
					jLabelInfoUltimaLeitura.setText("");
					jRadioTipoGrid[0].setBackground(Color.orange);
					jRadioTipoGrid[1].setBackground(null);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow(); // importante
			}
		});
		jRadioTipoGrid[1] = new JRadioButton();
		jRadioTipoGrid[1].setText("<html>Listar destinos</html>");
		jRadioTipoGrid[1].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evento) {
				if (tipoOperacao != 2) {
					tipoOperacao = 2;
					atualizaLabels();
					atualizaGrid();
					jLabelInfoUltimaLeitura.setText("");
					jRadioTipoGrid[0].setBackground(null);
					jRadioTipoGrid[1].setBackground(Color.orange);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow(); // importante
			}
		});
		// The group keeps exactly one mode selected; the two radios share one row, in columns 0
		// and 1.
		buttonGroup = new ButtonGroup();
		buttonGroup.add(jRadioTipoGrid[0]);
		buttonGroup.add(jRadioTipoGrid[1]);
		super.getContentPane().add(jRadioTipoGrid[0], UtilGbc.getGridBagConstraints(0, i, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));
		super.getContentPane().add(jRadioTipoGrid[1], UtilGbc.getGridBagConstraints(1, i++, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));

		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		super.getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

		// The text field and the clear button sit in a nested panel so that they share one row of
		// the outer grid.
		JPanel painel = new JPanel();
		painel.setLayout(new GridBagLayout());
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		painel.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		painel.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));
		super.getContentPane().add(painel, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		super.getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i, 2, null, 1, defaultInsets));
		
		jButtonTerminar = new JButton();
		jButtonTerminar.setFont(defaultFonte);
		super.getContentPane().add(jButtonTerminar, UtilGbc.getGridBagConstraints(1, i++, 2, null, 1, defaultInsets));

		// Focus returns to the scan field whenever the window is activated, so scanner input lands
		// there without a click.
		super.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				jTextFieldEnderecoOuProduto.requestFocusInWindow(); // importante
			}
		});
	}
	
	@Override
	public void initAcoes() {
		Acoes.setupAcao(this);
		// Binds ENTER in the scan field to the action named actionRegistraLeitura, so each scan
		// ending in ENTER is processed.
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this, "actionRegistraLeitura"));

		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		Acoes.setActionForJButton(jButtonTerminar, Acoes.getAction(this, "actionTerminar"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
	}
	
	@ActionExtension
	public void voltar() {
		// When the order is already complete, leaving first tries to close it. If terminar
		// succeeds, it clears confirmarSaida and has already navigated through its own call to
		// voltar, so this call stops. Otherwise the operator must pass the captcha to leave an
		// open order.
		if (confirmarSaida) {
			if (ArmazenamentoController.getArmazenamentoController().verificaConclusaoOS(idOS)) {
				terminar();
				if (!confirmarSaida)
					return;
			}
			if (!super.enviarMensagemCaptcha("Sair sem terminar")) {
				return;
			}
		}
		// Shows the order list frame and hides this one; the instance stays alive for the next
		// getFrame call.
		JFOSArmazenamento.getFrame(this, false).setVisible(true);
		super.setVisible(false);
	}
	
	/**
	 * Instancia um obj Object[], contendo id_modweb_unitario e multiplicador
	 * para o ModeloID passado, segundo a relacao entre o endereco e o produto.
	 * Envia mensagem de erro e retorna null se o produto nao pertence ao endereco.
	 * 
	 * @param id
	 * @param multiplicador
	 * @param ultimoEnderecoIDLido 
	 * @param ultimoEnderecoEANLido 
	 * @return Object[]
	 */
	private Object[] traduzUnitarioIDEndereco(Integer id, BigDecimal multiplicador, Integer ultimoEnderecoIDLido, String ultimoEnderecoEANLido) {
		// Asks for the unit model and quantity that this address uses for the product; a null
		// reply means the address has no relation to the product.
		Object[] traducao = ArmazenamentoController.getArmazenamentoController().getModeloUnitarioIDEndereco(ultimoEnderecoIDLido, id, multiplicador);
		if (traducao == null) {
			super.enviarMensagem("erro.produtolido.nao.percence.endereco", new String[] {ultimoEnderecoEANLido});
			return null;
		}
		return traducao;
	}
	
	@ActionExtension
	public void registraLeitura() {
		// Times the whole processing of one scan under a label that includes the scanned text.
		Cronometro.start(TITULO + ", leitura (" + jTextFieldEnderecoOuProduto.getText().trim() + ")");
		processaLeitura();
		Cronometro.stop();
	}
	
	/**
	 * Metodo chamado pela leitura do campo de codigo de barras.
	 */
	public void processaLeitura() {
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		// The field is cleared before processing, so the next scan starts empty whatever the
		// outcome.
		jTextFieldEnderecoOuProduto.setText(""); // resetando campo
		if (valor != null && !valor.isEmpty()) {
			Integer id = null;
			switch (tipoOperacao) {
				case 1: // movimentar
					// Quantidade
					BigDecimal multiplicador = new BigDecimal(1);
					// A quantity prefix is written as quantity*code: "3*789" gives multiplicador 3
					// and valor "789". "3*" splits into one part, and "*789" fails to parse an
					// empty number; both are reported as incorrect.
					if (valor.contains("*")) {
						String[] valores = valor.split("\\*");
						if (valores.length != 2) {
							super.enviarMensagem("erro.produtoouendereco.incorreto");
							return;
						} else
							try {
								valor = valores[1];
								multiplicador = new BigDecimal(valores[0]);
							} catch (Exception e) {
								super.enviarMensagem("erro.produtoouendereco.incorreto");
								return;
							}
					}
	
					// Any transaction still pending from an earlier read is rolled back before
					// this read starts.
					ArmazenamentoController.getArmazenamentoController().rollbackTran();
					
					// Zero or negative quantities, such as "0*789", are refused.
					if (multiplicador.compareTo(new BigDecimal(0)) <= 0) {
						super.enviarMensagem("erro.multiplicador.invalido");
						return;
					}
					
					// ModeloID
					id = ArmazenamentoController.getArmazenamentoController().getModeloID(valor);
					// A code that resolves to a product model takes the product branch; otherwise
					// the else branch below tries it as an address.
					if (id != null) {
						Integer modeloUnitarioID = null;
						BigDecimal multiplicadorUnitario = null;
						if (ultimoEnderecoDestinoIDLido != null) {
							BigDecimal quantidadeRestante = null;
							
							// buscando a OS
							ArrayList<Object[]> subOSs = ArmazenamentoController.getArmazenamentoController().
									getSubOSsModelo(idOS, id);
							// Each row is [idSubOS, movEnderecosItemID, modeloUnitarioID,
							// remaining quantity]; a null or empty list means the order holds no
							// suggestion for this product.
							if (subOSs != null && !subOSs.isEmpty()) {
								if (subOSs.size() == 1) { // existe somente uma OS de remocao de destino para o produto lido
									idSubOS = (Integer)subOSs.get(0)[0];
									movEnderecosItemID = (Integer)subOSs.get(0)[1];
									modeloUnitarioID = (Integer)subOSs.get(0)[2];
									quantidadeRestante = (BigDecimal)subOSs.get(0)[3];
								} else { // existem varias sugestoes de saida para esse produto
									/* Regra: apanhar as sugestoes em ordem e usar a primeira cuja quantidade restante
									 * comporta o multiplicador convertido para o modelo da sugestao.
									 * Se nenhuma comportar, nada eh atribuido. */
									Object[] o = null;
									// The scanned quantity is converted to each row's unit model,
									// and the first row whose remaining quantity holds it wins.
									// For example, with remaining 2 then 10 and converted 4 in
									// both, the second row is picked.
									for (Object[] subOS : subOSs) {
										BigDecimal multUnitario = ArmazenamentoController.getArmazenamentoController().
												GetModCompQuant(id, (Integer)subOS[2], multiplicador);
										if (multUnitario != null && multUnitario.compareTo((BigDecimal)subOS[3]) <= 0) {
											o = subOS;
											break;
										}
									}
									// When no row fits, modeloUnitarioID stays null, and the check
									// below reports erro.obter.dados.
									if (o != null) {
										idSubOS = (Integer)o[0];
										movEnderecosItemID = (Integer)o[1];
										modeloUnitarioID = (Integer)o[2];
										quantidadeRestante = (BigDecimal)o[3];
									}
								}
							} else {
								super.enviarMensagem("erro.endereco.nao.contem.produto", new String[] {valor, enderecoOrigemEAN});
								return;
							}
							
							// atribuindo o unitario (apanha pelo modelo e nao pelo id do investigado especificamente, por causa sugestoes diferentes)
							multiplicadorUnitario = ArmazenamentoController.getArmazenamentoController().
									GetModCompQuant(id, modeloUnitarioID, multiplicador);
							// All three values are needed for the writes; a failed conversion to
							// the chosen unit model also ends up in the erro.obter.dados branch.
							if (movEnderecosItemID != null && modeloUnitarioID != null && multiplicadorUnitario != null) {
								
								// The destination must accept this product under its address
								// restrictions.
								if (!ArmazenamentoController.getArmazenamentoController().isProdutoEnderecoRestrito(ultimoEnderecoDestinoIDLido, id)) {
									super.enviarMensagem("produto.nao.pertence.enderecorestrito");
									return;
								}
								
								String produtoTipoChecagem = ArmazenamentoController.getArmazenamentoController().getProdutoTipoChecagem(id);
								// Products whose check type is "t", in either case, must be
								// scanned one by one, so "2*789" is refused while "1*789" passes.
								if (produtoTipoChecagem != null && produtoTipoChecagem.toLowerCase().equals("t") && multiplicador.abs().compareTo(new BigDecimal(1)) > 0) {
									super.enviarMensagem("aviso.produto.leitura.individual.obrigatoria");
									return;
								}
								
								Integer modeloUnitarioIDDestino;
								BigDecimal multiplicadorDestino;
								// Entry-stock (receiving) destinations reuse the origin's unit
								// model and converted quantity; other destinations use the unit
								// and quantity defined by their own relation to the product.
								if (!ArmazenamentoController.getArmazenamentoController().isEstoqueEntrada(ultimoEnderecoDestinoIDLido)) {
									// montando um obj Object[] para controle de unitario e multiplicador
									Object[] unitarioDestino = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoDestinoIDLido, ultimoEnderecoDestinoEANLido);
									if (unitarioDestino == null) {
										return;
									} else {
										modeloUnitarioIDDestino = (Integer)(unitarioDestino[0]);
										multiplicadorDestino = (BigDecimal)(unitarioDestino[1]);
									}
								} else { // movimentacao de REC
									modeloUnitarioIDDestino = modeloUnitarioID;
									multiplicadorDestino = multiplicadorUnitario;
								}
								
								// checando se eh possivel adicionar mais essa quantidade a essa sugestao de saida do produto
								if (multiplicadorUnitario.compareTo(quantidadeRestante) <= 0) { // ultrapassa a sugestao?

									// checando se o produto cabe no endereco
									
									if (!ArmazenamentoController.getArmazenamentoController().isProdutoCabeEndereco(ultimoEnderecoDestinoIDLido, id, multiplicador)) {
										super.enviarMensagem("produto.nao.cabe");
										return;
									}

									// iniciando a movimentacao
									if (!Local.getLocal().setAutoCommitOff()) {
										super.enviarMensagem("erro.abertura.transacao");
										return;
									}
									
									// populando o detalhe (se caso existir)
									Integer movEnderecosItemsDetalheID = null;
									// Traceable products reuse an open detail record of this item
									// when one exists; otherwise a new detail is inserted for this
									// quantity and destination.
									if (ArmazenamentoController.getArmazenamentoController().isProdutoRastreavel(id))
										movEnderecosItemsDetalheID = 
												ArmazenamentoController.getArmazenamentoController().getRastreabilidadePendenteID(movEnderecosItemID, id);									
									
									// produto nao possui rastreabilidade OU nao existe residuos em aberto dele
									if (movEnderecosItemsDetalheID == null) //insere com os dados acima
										movEnderecosItemsDetalheID = 
												ArmazenamentoController.getArmazenamentoController().insereProdutoDetalhes(
														id, multiplicador, ultimoEnderecoDestinoIDLido, movEnderecosItemID);
									
									// Process ID of the chosen sub-order, passed to both the
									// removal and the insertion.
									Integer processoID = ArmazenamentoController.getArmazenamentoController().getProcessoID(idSubOS);

									// A null detail ID means the detail was neither found nor
									// inserted, which is reported as erro.registrar.leitura.
									if (movEnderecosItemsDetalheID != null) {
										// verificando se produto, no fluxo de saida precisa ser rastreado 
										if (ArmazenamentoController.getArmazenamentoController().isProdutoRastreavel(id)) {
											// The traceability frame may change the quantity;
											// unless it reports that it finished, the whole read
											// is rolled back.
											JFRastreabilidade frame = 
													JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, produtoTipoChecagem);
											frame.showRastreabilidade(this);
											if (!frame.isTerminarOK()) {
												ArmazenamentoController.getArmazenamentoController().rollbackTran();
												super.enviarMensagem("aviso.rastreabilidade.incompleta");
												return;
											} else {
												// atualizando dados fruto do unitario
												multiplicador = frame.getMultiplicador();
												multiplicadorUnitario = ArmazenamentoController.getArmazenamentoController().
														GetModCompQuant(id, modeloUnitarioID, multiplicador);
												
												if (movEnderecosItemID == null || modeloUnitarioID == null || multiplicadorUnitario == null) {
													ArmazenamentoController.getArmazenamentoController().rollbackTran();
													super.enviarMensagem("erro.obter.dados");
													return;
												}
												
												if (!ArmazenamentoController.getArmazenamentoController().isEstoqueEntrada(ultimoEnderecoDestinoIDLido)) {
													Object[] unitarioDestino = 
															traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoDestinoIDLido, ultimoEnderecoDestinoEANLido);
													if (unitarioDestino == null) {
														ArmazenamentoController.getArmazenamentoController().rollbackTran();
														return;
													} else {
														modeloUnitarioIDDestino = (Integer)(unitarioDestino[0]);
														multiplicadorDestino = (BigDecimal)(unitarioDestino[1]);
													}
												} else { // movimentacao de REC
													modeloUnitarioIDDestino = modeloUnitarioID;
													multiplicadorDestino = multiplicadorUnitario;
												}
												
												// checando novamente se o produto cabe no endereco com a quantidade da rastreabilidade
												if (!ArmazenamentoController.getArmazenamentoController().isProdutoCabeEndereco(ultimoEnderecoDestinoIDLido, id, multiplicador)) {
													ArmazenamentoController.getArmazenamentoController().rollbackTran();
													super.enviarMensagem("produto.nao.cabe");
													return;
												}
											}
										}
										
										// removendo do endereco de origem
										if (ArmazenamentoController.getArmazenamentoController().removeDoEndereco(processoID, 
												movEnderecosItemID, movEnderecosItemsDetalheID, enderecoOrigemID, 
												modeloUnitarioID, multiplicadorUnitario.abs())) {
											
											// inserindo no endereco destino
											if (ArmazenamentoController.getArmazenamentoController().insereNoEndereco(processoID, 
													movEnderecosItemID, movEnderecosItemsDetalheID, ultimoEnderecoDestinoIDLido, 
													modeloUnitarioIDDestino, multiplicadorDestino.abs())) {
												// Records who opened the order; if this write fails,
												// the movement is undone with it.
												if (!atualizaOperadorAbertura(idOS)) {
													ArmazenamentoController.getArmazenamentoController().rollbackTran();
													super.enviarMensagem("erro.atualizar.registro");
													return;
												}
												// Removal and insertion become permanent together
												// here.
												ArmazenamentoController.getArmazenamentoController().commitTran();
	
												// The last product is remembered only after the
												// commit, for use by the info label.
												ultimoProdutoIDLido = id;
												ultimoProdutoEANLido = valor;
												
												atualizaLabelInfoUltimaLeitura(multiplicadorUnitario);
												atualizaGrid();
											} else {
												ArmazenamentoController.getArmazenamentoController().rollbackTran();
												super.enviarMensagem("erro.registrar.movimentacao");
												return;
											}
										} else {
											ArmazenamentoController.getArmazenamentoController().rollbackTran();
											super.enviarMensagem("erro.registrar.movimentacao");
											return;
										}
									} else {
										ArmazenamentoController.getArmazenamentoController().rollbackTran();
										super.enviarMensagem("erro.registrar.leitura");
										return;
									}
								} else {
									// Reached when the converted quantity exceeds what remains in
									// the chosen sub-order, for example 6 against 5 remaining.
									super.enviarMensagem("erro.ler.mais.quantidade");
									return;
								}
							} else {
								super.enviarMensagem("erro.obter.dados");
								return;
							}
						} else {
							super.enviarMensagem("erro.develerendereco.destino");
							return;
						}
					} else {
						// Addresses are looked up in upper case, within the areas configured as
						// storage destinations.
						valor = valor.toUpperCase();
						
						// Estoque
						id = ArmazenamentoController.getArmazenamentoController().
								getEstoqueFixoID(valor, Config.getConfig().getAreasDestinoArmazenagem());
	
						// caso ninguém encontre o id do endereço pode ser do tipo em que a 1ª letra é área e não um prefixo
						if (id == null && Config.getConfig().getAreasEstoque().contains(valor.substring(0, 1))) {
							// Fallback for codes whose first letter is a stock area: "A123"
							// becomes "A-123" and is looked up again.
							valor = valor.substring(0, 1) + "-" + valor.substring(1, valor.length());
							id = ArmazenamentoController.getArmazenamentoController().
									getEstoqueFixoID(valor, Config.getConfig().getAreasDestinoArmazenagem());
						}
						
						if (id != null) {
							// Scanning the current destination again only raises a warning; the
							// state stays as it is.
							if (id.equals(ultimoEnderecoDestinoIDLido)) {
								super.enviarMensagem("aviso.mesmo.endereco.lido");
								return;
							}
					
							// caso o endereco digitado e gerado no estoque fixos, seja fixo, eh feita verificacao a mais
							if (ArmazenamentoController.getArmazenamentoController().isEstoqueFixo(id) &&
									!ArmazenamentoController.getArmazenamentoController().isEstoqueEntrada(id)) {
								// Fixed, non-entry destinations must have a legacy address ID and
								// a model registration that matches their reference.
								if (ArmazenamentoController.getArmazenamentoController().getEnderecoLegadoID(id) == null) {
									UtilMensagem.exibeMensagem(this, TITULO, "estoquesEnderecoID.nao.encontrado");
									return;
								}
								
								/* Checando se o endereco digitado possui correspondencia entre o modelo cadastrado nele 
								 * e o correto segundo sua referencia. */
								if (!ArmazenamentoController.getArmazenamentoController().validaCadastroEnderecoAntigoModelo(id)) {
									super.enviarMensagem("atencao.modelo.enderecamento.antigonovo.diferente");
									return;
								}
							}
							
							String areaDestino = ArmazenamentoController.getArmazenamentoController().getArea(id);
							if (areaDestino == null) {
								// A destination without an area is refused before the area rules
								// below are applied.
								UtilMensagem.exibeMensagem(this, TITULO, "erro.endereco.sem.area", new String[] {valor});
								return;
							}
							
							if ((areaDestino.toUpperCase().equals("E") || areaDestino.toUpperCase().equals("G") 
									|| areaDestino.toUpperCase().equals("L") || areaDestino.toUpperCase().equals("I")) && 
									!ArmazenamentoController.getArmazenamentoController().isEstoqueEntrada(id)) {
								UtilMensagem.exibeMensagem(this, TITULO, "atencao.destino.bloqueado", new String[] {valor});
								return;
							} else {
								ultimoEnderecoDestinoEANLido = valor;
								ultimoEnderecoDestinoIDLido = id;	
								jLabelInfoUltimaLeitura.setText("");
								atualizaLabels();
							}
						} else if (ultimoEnderecoDestinoIDLido == null) {
							// With no destination yet, the message lists the accepted areas joined
							// by slashes: ["A","B"] builds "A/B/", and the last slash is cut off
							// to give "A/B".
							String parametros = "";
							for (String s : Config.getConfig().getAreasDestinoArmazenagem()) {
								parametros += s  + "/";
							}
							parametros = parametros.substring(0, parametros.length() - 1);
							super.enviarMensagem("erro.develer.endereco.areas", new String[] {parametros});
							return;
						} else {
							// With a destination already chosen, an unknown code is reported as
							// neither a product nor an address.
							super.enviarMensagem("erro.produtoouendereco.incorreto");
							return;
						}
					}
					break;
				case 2: // listar possiveis destinos a esse produto
					// In list mode the code is read only as a product; the grid is replaced with
					// its suggested destinations, and no transaction is used.
					id = ArmazenamentoController.getArmazenamentoController().getModeloID(valor);
					if (id != null) {
						ultimoProdutoIDLido = id;
						ultimoProdutoEANLido = valor;
						ArmazenamentoController.getArmazenamentoController().getEnderecosSugeridosToGrade(ultimoProdutoIDLido, gradeOS);
						atualizaLabelInfoUltimaLeitura();
					} else {
						super.enviarMensagem("erro.naoencontrado.produto", new String[] {valor});
					}
					break;
			}
		} else {
			// Reached when the field was blank or held only spaces.
			super.enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
		}
	}

	public void atualizaLabelInfoUltimaLeitura() {
		// Header used in list mode, above the suggested destinations.
		jLabelInfoUltimaLeitura.setText("Destinos para [" + ultimoProdutoEANLido + "]:");
	}
	
	/**
	 * @param multiplicadorUnit
	 */
	public void atualizaLabelInfoUltimaLeitura(BigDecimal multiplicadorUnit) {
		// Shows the last product, the quantity just added in the sub-order's unit and the item's
		// checked total; both numbers are cut to whole numbers by intValue, so 2.5 shows as 2.
		jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido + " (+" + 
				multiplicadorUnit.intValue() + ") = " + 
				ArmazenamentoController.getArmazenamentoController().getQuantidadeChecadaProduto(movEnderecosItemID).intValue());
	}

	/**
	 * Preenche operador/data de abertura da OS, se ainda nao preenchidos.
	 * 
	 * @param idOS_aux 
	 * @return false se falhar ao gravar o operador de abertura
	 */
	private boolean atualizaOperadorAbertura(Integer idOS_aux) {
		// The flag avoids querying the OS on every read. When the operator is missing, the flag
		// follows the result of the write, which is returned. A failed opening-date write leaves the flag
		// false so the next read retries, but it does not abort the movement.
		if (!operadorAberturaPreenchido)
			if (ArmazenamentoController.getArmazenamentoController().getOperadorAbertura(idOS_aux) == null) {
				operadorAberturaPreenchido = ArmazenamentoController.getArmazenamentoController().setOperadorAbertura(idOS_aux);
				return operadorAberturaPreenchido;
			} else if (ArmazenamentoController.getArmazenamentoController().getDataAbertura(idOS_aux) == null) {
				if (ArmazenamentoController.getArmazenamentoController().setDataAbertura(idOS_aux))
					operadorAberturaPreenchido = true;
			} else {
				operadorAberturaPreenchido = true; // para agilizar, jogando pra true
			}
		
		return true;
	}
	
	@ActionExtension
	public void terminar() {
		// verificando se a OS realmente terminou
		if (ArmazenamentoController.getArmazenamentoController().verificaConclusaoOS(idOS)) {
			// Checando todos os produtos sugeridos de saida desses endereco, gerando erro se algum nao possuir rastreabilidade
        	ArrayList<Object[]> modelosRastreabilidades = 
        			ArmazenamentoController.getArmazenamentoController().verificaResultadoTotalRastreabilidade(idOS);
        	// Each row names a model that lacks traceability and is shown as "#[column 0 - column
        	// 3]" followed by a line break; any such row keeps the order open.
        	if (modelosRastreabilidades != null && !modelosRastreabilidades.isEmpty()) {
				StringBuilder rastreabilidades = new StringBuilder();
				for (Object[] objeto: modelosRastreabilidades) {
					rastreabilidades.append("#[" + objeto[0] + " - " + objeto[3] + "]<br>");
				}
				UtilMensagem.exibeMensagem(this, TITULO, "erro.modelo.falta.rastreabilidade", new String[] {rastreabilidades.toString()});
	        	return;
			} else {
				// concluindo a OS em questao
				ArmazenamentoController.getArmazenamentoController().rollbackTran();
				// Closing runs in its own transaction after any pending one is discarded;
				// concluirOS is called with status "F".
				if (Local.getLocal().setAutoCommitOff()) {
					if (ArmazenamentoController.getArmazenamentoController().concluirOS(idOS, "F")) {
						ArmazenamentoController.getArmazenamentoController().commitTran();
						UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluida");
						resetLabels();
						// Clearing confirmarSaida before calling voltar makes it leave without
						// asking again.
						confirmarSaida = false;
						voltar();
					} else {
						ArmazenamentoController.getArmazenamentoController().rollbackTran();
						UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
					}
				} else {
					super.enviarMensagem("erro.abertura.transacao");
				}
			}
		} else {
			// Shown while verificaConclusaoOS reports that the order still has movements left.
			UtilMensagem.exibeMensagem(this, TITULO, "movimentacao.incompleta");
		}
	}
	
	@ActionExtension
	public void limparCampos() {
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}

	private void resetLabels() {
		// Clears the destination, the last product and the opener flag, but not the origin, which
		// atualizaTela reloads.
		ultimoEnderecoDestinoEANLido = null;
		ultimoEnderecoDestinoIDLido = null;
		ultimoProdutoEANLido = null;
		ultimoProdutoIDLido = null;
		operadorAberturaPreenchido = false;
		jLabelInfoUltimaLeitura.setText("");
		atualizaLabels();
		limparCampos();
	}

	/**
	 * Atualizacao de todos os labels de tela.
	 */
	private void atualizaLabels() {
		// Reads "[De] origin [Para] destination", with "?" until a destination is scanned.
		jLabelEnderecosAtuais.setText("[De] " + enderecoOrigemEAN + " [Para] " + 
				(ultimoEnderecoDestinoEANLido == null ? "?" : ultimoEnderecoDestinoEANLido.toUpperCase()));
		// With tipoOperacao 0 neither case matches, and the field label is left unchanged.
		switch (tipoOperacao) {
			case 1:
				if (ultimoEnderecoDestinoIDLido == null)
					jLabelEnderecoOuProduto.setText("End. Destino (EAN):");
				else
					jLabelEnderecoOuProduto.setText("Produtos ou novo endereço:");
				break;
			case 2:
				jLabelEnderecoOuProduto.setText("Ler produto (EAN):");
				break;
		}
	}
	
	/**
	 * Atualiza o objeto grid() com a nova configuracao.
	 */
	private void atualizaGrid() {
		// Move mode lists the order's products; any other mode shows a placeholder scope whose
		// query yields a single dummy row until a product is scanned.
		if (tipoOperacao == 1) {
			ArmazenamentoController.getArmazenamentoController().populaGradeProdutos(gradeOS, idOS);	
		} else {
			String querySelect = "*";
			String queryFrom = "(SELECT '(sugestões)' [dummy]) X";
			String queryWhere = "1=1";
			String queryOrderBy = "";
			
			sysEscopo = new SysEscopo("X", "Armazenagem", null, querySelect, queryFrom, queryWhere, queryOrderBy);
			gradeOS.setSysEscopo(sysEscopo);
		}
	}
	
	/**
	 * Obtem os dados de tela e atualiza campos.
	 */
	private void atualizaTela() { 
		// Origin ID and name are read fresh from the order each time the frame is bound to it.
		enderecoOrigemID = ArmazenamentoController.getArmazenamentoController().getEstoqueIDOrigem(idOS);
		enderecoOrigemEAN = ArmazenamentoController.getArmazenamentoController().getNomeEstoqueOrigemByOSID(idOS);
		
		areaSeparacao = null;
		rua = null;
		// Row is [area, street]; either may be null and is then shown as "?".
		Object[] areaRuaOS = ArmazenamentoController.getArmazenamentoController().getAreaRuaOS(idOS);
		if (areaRuaOS != null) {
			if (areaRuaOS[0] != null)
				areaSeparacao = areaRuaOS[0].toString();
			if (areaRuaOS[1] != null)
				rua = (Integer)areaRuaOS[1];
		}

		jLabelOS.setText("[O.S.] " + idOS + " (Área " + (areaSeparacao == null ? "?" : areaSeparacao) + ", Rua " + (rua == null ? "?" : rua) + ")");

		resetLabels();
		
		// Makes the click below count as a mode change, so move mode is always entered with labels
		// and grid reloaded.
		tipoOperacao = 0;
		jRadioTipoGrid[0].doClick();
	}

	public static JFOSArmazenamentoItems getFrame(JFGeneric parentComponent, Integer idOS) {
		if (frame == null) { // padrao Singleton
			frame = new JFOSArmazenamentoItems();
		}
		// Each call rebinds the shared frame to the given order and turns exit confirmation back
		// on.
		frame.setLocationRelativeTo(parentComponent);
		frame.idOS = idOS;
		frame.confirmarSaida = true;
		Cronometro.start(frame.TITULO + ", obter dados de tela");
		frame.atualizaTela();
		Cronometro.stop();
		return frame;
	}
}
