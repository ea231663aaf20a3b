package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.RessuprimentoController;
import com.quadelor.radiofrequencia.controller.TransferenciaController;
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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class JFOSTransferenciaItems extends JFGeneric {
	private static final long	serialVersionUID	= 1L;

	/**
	 * This is the single shared instance. getFrame reuses it and resets the reading state for each
	 * OS.
	 */
	private static JFOSTransferenciaItems	frame	= null;

	private Integer idOS;
	private JLabel jLabelOS;
	private JLabel jLabelInfoEnderecosAtuais;
	private JButton jButtonTerminar;
	private boolean operadorAberturaPreenchido;
	private Integer ultimoEnderecoOrigemIDLido;
	private String ultimoEnderecoOrigemEANLido;
	private Integer ultimoEnderecoDestinoIDLido;
	private String ultimoEnderecoDestinoEANLido;
	private Integer modeloUnitarioIDDestino = null;
	private BigDecimal multiplicadorDestino = null;
	private Integer enderecoOrigemUnicoID;
	private String enderecoOrigemUnicoEAN;
	private Integer enderecoMovelID;
	private String enderecoMovelEAN;
	private Integer ultimoProdutoIDLido;
	private String ultimoProdutoEANLido;
	private Integer enderecoOrigemRestritoID;
	private String enderecoOrigemRestritoEAN;
	private Integer processoIDOrigem;
	private Integer tipoProcesso;
	private SysEscopo sysEscopo;
	private Integer movEnderecosItemID;
	private boolean confirmarSaida;
	private int tipoOperacao;
	private ButtonGroup buttonGroup;
	private JRadioButton[] jRadioTipoGrid;

	private JFOSTransferenciaItems() {
		initComponents();
		initAcoes();
		this.TITULO = "TRANSFERÊNCIA";
		this.setTitle(TITULO);
		this.jButtonVoltar.setText("Voltar");
		this.jButtonLimparCampos.setText("X");
		this.jButtonTerminar.setText("Terminar");
	}

	public void initComponents() {
		int i = 0;
		int colSpan = 2;
		// OS
		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		this.getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		// Labels
		jLabelInfoEnderecosAtuais = new JLabel();
		jLabelInfoEnderecosAtuais.setFont(defaultFonteNegrito);
		jLabelInfoEnderecosAtuais.setText("");
		this.getContentPane().add(jLabelInfoEnderecosAtuais, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		jLabelInfoUltimaLeitura = new JLabel();
		jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
		jLabelInfoUltimaLeitura.setText("");
		this.getContentPane().add(jLabelInfoUltimaLeitura, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		// Grid
		gradeOS = new CadastroNavegacaoGrade();
		this.getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, (double) 1, colSpan, defaultInsets));
		// Tipo de operação
		jRadioTipoGrid = new JRadioButton[2];
		// Movimentar
		jRadioTipoGrid[0] = new JRadioButton();
		jRadioTipoGrid[0].setText("<html>Movimentar</html>");
		jRadioTipoGrid[0].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evento) {
				// Only an actual change of mode refreshes the screen. Focus always returns to the
				// read field for the next scan.
				if (tipoOperacao!=1) {
					tipoOperacao = 1;
					// Endereços
					atualizaLabelEnderecosAtuais();
					// Grade
					atualizaGrid();
					// Limpar label última leitura
					jLabelInfoUltimaLeitura.setText("");
					// Atualiza cor do botão
		 			jRadioTipoGrid[0].setBackground(Color.orange);
		 			jRadioTipoGrid[1].setBackground(null);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
		// Listar destinos
		jRadioTipoGrid[1] = new JRadioButton();
		jRadioTipoGrid[1].setText("<html>Listar destinos</html>");
		jRadioTipoGrid[1].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evento) {
				if (tipoOperacao!=2) {
					tipoOperacao = 2;
					// Endereços
					atualizaLabelEnderecosAtuais();
					// Grade
					atualizaGrid();
					// Limpar label última leitura
					jLabelInfoUltimaLeitura.setText("");
					// Atualiza cor do botão
					jRadioTipoGrid[0].setBackground(null);
					jRadioTipoGrid[1].setBackground(Color.orange);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
		// Lista de botões Tipo Grid
		buttonGroup = new ButtonGroup();
		buttonGroup.add(jRadioTipoGrid[0]);
		buttonGroup.add(jRadioTipoGrid[1]);
		// Adiciona os botões Tipo Grid
		this.getContentPane().add(jRadioTipoGrid[0], UtilGbc.getGridBagConstraints(0, i, 0, (double)0, (double)0, 1, defaultInsetsNoSpaces));
		// Both radio buttons share one row because i advances only after the second; Voltar and
		// Terminar share a row the same way.
		this.getContentPane().add(jRadioTipoGrid[1], UtilGbc.getGridBagConstraints(1, i++, 0, (double)0, (double)0, 1, defaultInsetsNoSpaces));
		// Endereço/Produto
		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		jLabelEnderecoOuProduto.setText("Endereço:");
		this.getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));
		// Painel dos campos de entrada 
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        // TextField
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
        p.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));
		// Botão Limpar campos
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
        p.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));
        // Adiciona o painel ao frame
		this.getContentPane().add(p, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));
		// Botão Voltar
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		this.getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i, 2, null, 1, defaultInsets));
		// Botão Terminar
		jButtonTerminar = new JButton();
		jButtonTerminar.setFont(defaultFonte);
		this.getContentPane().add(jButtonTerminar, UtilGbc.getGridBagConstraints(1, i++, 2, null, 1, defaultInsets));
		// Listener
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				// Focus returns to the read field whenever the window is activated, so scans land
				// there.
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
	}

	public void initAcoes() {
		// Define os Acoes.actionMap necessários
		Acoes.setupAcao(this);
		// Atribuição dos eventos aos componentes
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this, "actionRegistraLeitura"));
		// Enter in the read field triggers the reading action. The action names must match those
		// prepared by Acoes.setupAcao.
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
		Acoes.setActionForJButton(jButtonTerminar, Acoes.getAction(this, "actionTerminar"));
	}

	@ActionExtension
	public void voltar() {
		// Exit confirmation applies only while an OS is loaded and confirmarSaida is set. terminar
		// clears the flag before calling here, so a concluded OS leaves without a captcha.
		if (confirmarSaida && idOS!=null) {	
			if (processoIDOrigem!=null) {
				// With a process origin, a complete OS still asks for a captcha because it was not
				// terminated. An incomplete one asks only if an address was read.
				if (TransferenciaController.getTransferenciaController().verificaConclusaoOS(idOS, false)) {
					if (!super.enviarMensagemCaptcha("Sair sem terminar"))
						return;
				} else {
					if (ultimoEnderecoOrigemIDLido!=null || ultimoEnderecoDestinoIDLido!=null) {
						if (!super.enviarMensagemCaptcha(this.jButtonVoltar.getText()))
							return;
					}
				}
			} else {
				// In general movement an open OS always asks.
				if (!super.enviarMensagemCaptcha("Sair sem terminar"))
					return;
			}
		}
		// The frame is hidden, not disposed, because getFrame reuses the same instance.
		JFOSTransferencia.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void registraLeitura() {
		// Times the whole reading, labelled with the scanned text.
		Cronometro.start(TITULO +", leitura ("+jTextFieldEnderecoOuProduto.getText().trim()+")");
		processaLeitura();
		Cronometro.stop();
	}

	/**
	 * Traduz qualquer tipo modelo unitário
	 * @param id
	 * @param multiplicador
	 * @return array=[0:Integer] id modelo unitário, [1:BigDecimal] novo multiplicador
	 */
	private Object[] traduzModeloUnitario(Integer id, BigDecimal multiplicador) {
		// Returns null after showing the error; callers then stop the reading.
		Object[] traducao = TransferenciaController.getTransferenciaController().getModeloUnitarioID(idOS, id, multiplicador);
		if (traducao == null) {
			super.enviarMensagem("erro.obter.dados");
			return null;
		}
		return traducao;
	}
	
	/**
	 * Traduz modelo unitário para o modelo cadastrado no endereço de origem ou destino
	 * @return array=[0:Integer] id novo modelo unitário, [1:BigDecimal] novo multiplicador
	 */
	private Object[] traduzUnitarioIDEndereco(Integer id, BigDecimal multiplicador, Integer ultimoEnderecoIDLido, String ultimoEnderecoEANLido) {
		// A null result means the product does not belong to the address, and the message names
		// that address's EAN.
		Object[] traducao = TransferenciaController.getTransferenciaController().getModeloUnitarioIDEndereco(ultimoEnderecoIDLido, id, multiplicador);
		if (traducao == null) {
			// Produto lido não pertence ao endereço
			super.enviarMensagem("erro.produtolido.nao.percence.endereco", new String[]{ultimoEnderecoEANLido});
			return null;
		}
		return traducao;
	}
	
	public void processaLeitura() {
		
		// The field is cleared before validation, so the next scan starts empty even when this one
		// is rejected.
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		jTextFieldEnderecoOuProduto.setText("");
		Integer id;
		BigDecimal multiplicador = new BigDecimal(1);
		Integer modeloUnitarioID = null;
		BigDecimal multiplicadorUnitario = null;
		Object[] unitarioDestino = null;
		BigDecimal saldoOrigemAtual = null;
		Integer movEnderecosItemsDetalheID = null;
		Integer modeloUnitarioIDOrigem = null;
		BigDecimal multiplicadorOrigem = null;
		
		if ((valor == null) || (valor.isEmpty())) {
			super.enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			return;
		}
		
		// Produto multiplo?
		if (valor.contains("*")) {
			// Exactly one "*" with text on both sides is accepted. "3*" splits to one part,
			// "2*3*x" to three, and both are rejected.
			String[] valores = valor.split("\\*");
			if (valores.length != 2) {
				// Erro: número de atributos
				super.enviarMensagem("erro.produtoouendereco.incorreto");
				return;
			}
			try {
				// For "3*7891234", multiplicador is 3 and the code is "7891234". "*789" leaves an
				// empty quantity and is rejected by the BigDecimal parse. String.split drops
				// trailing empty strings, so valor is never empty after this.
				valor = valores[1];
				multiplicador = new BigDecimal(valores[0]);
			} catch (Exception e) {
				// Erro: quantidade não é um número
				super.enviarMensagem("erro.produtoouendereco.incorreto");
				return;				
			}
		}
		
		// Libera registros retidos
		TransferenciaController.getTransferenciaController().rollbackTran();
		
		// Because of the rollback just above, every branch starts with no transaction left from an
		// earlier reading. Each write path opens its own with setAutoCommitOff and ends it with
		// commitTran or rollbackTran.
		switch (tipoOperacao) {
		
			case 1:
				
				// Acha o ID do produto lido
				id = TransferenciaController.getTransferenciaController().getModeloID(valor);
				
				// Produto encontrado
				if (id!=null) {
					
					// Endereços já lidos?
					if ( ultimoEnderecoOrigemIDLido==null || ultimoEnderecoDestinoIDLido==null ) {
						// ERRO: Endereços origem e destino precisam ser lidos primeiro
						UtilMensagem.exibeMensagem(this, TITULO, "endereco.origem.destino.naolido");
						// A product can only be read after both addresses are read, and they must
						// differ.
						return;
					} else if (ultimoEnderecoOrigemIDLido.equals(ultimoEnderecoDestinoIDLido)) {
							// ERRO: Endereços iguais
							UtilMensagem.exibeMensagem(this, TITULO, "erro.enderecos.iguais");
							return;
					}
					
					// Valida o multiplicador
					if (multiplicador.compareTo(new BigDecimal(0)) <= 0) {
						// Erro: produto entrada quantidade inválida
						super.enviarMensagem("erro.multiplicador.invalido");
						return;
					}
					
					// Tipo checagem exige que a leitura seja individualizada
					String produtoTipoChecagem = TransferenciaController.getTransferenciaController().getProdutoTipoChecagem(id);
					// multiplicador is already known to be positive here, so abs() changes
					// nothing. For type "t" only a quantity of at most 1 passes: "1*code" is
					// accepted and "2*code" is rejected.
					if ((produtoTipoChecagem!=null) && (produtoTipoChecagem.toLowerCase().equals("t")) && (multiplicador.abs().compareTo(new BigDecimal(1)) > 0)) {
						super.enviarMensagem("aviso.produto.leitura.individual.obrigatoria");
						return;
					}
					
					// Movimentação Geral?
					if (processoIDOrigem==null) {
						
						// Estoque fixo
						// Se origem é um estoque fixo cadastrado, o modelo conta agora é aquele cadastrado
						if (TransferenciaController.getTransferenciaController().isEstoqueFixo(ultimoEnderecoOrigemIDLido) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(ultimoEnderecoOrigemIDLido)) {
							// A fixed, non-entry address has a registered model, so the reading is
							// converted to it. Origin and destination can convert differently, and
							// each side is moved with its own model and multiplier.
							Object[] unitarioOrigem = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoOrigemIDLido, ultimoEnderecoOrigemEANLido);
							if (unitarioOrigem == null) {
								return;
							} else {
								// Define o modelo cadastrado no endereço de origem
								modeloUnitarioIDOrigem = (Integer) unitarioOrigem[0];
								multiplicadorOrigem = (BigDecimal) unitarioOrigem[1];
							}
						} else {
							// Entry or non-fixed addresses keep the scanned model and quantity
							// unchanged.
							modeloUnitarioIDOrigem = id;
							multiplicadorOrigem = multiplicador;
						}
						
						// Se destino é um estoque fixo cadastrado, o modelo conta agora é aquele cadastrado
						if (TransferenciaController.getTransferenciaController().isEstoqueFixo(ultimoEnderecoDestinoIDLido) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(ultimoEnderecoDestinoIDLido)) {
							unitarioDestino = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoDestinoIDLido, ultimoEnderecoDestinoEANLido);
							if (unitarioDestino == null) {
								return;
							} else {
								// Define o modelo cadastrado no endereço de destino
								modeloUnitarioIDDestino = (Integer) unitarioDestino[0];
								multiplicadorDestino = (BigDecimal) unitarioDestino[1];
							}
						} else {
							modeloUnitarioIDDestino = id;
							multiplicadorDestino = multiplicador;
						}

						// Produto pertence ao endereço destino?
						if (!TransferenciaController.getTransferenciaController().isProdutoEnderecoRestrito(ultimoEnderecoDestinoIDLido, id)) {
							// Erro: produto não pertence ao endereço restrito
							super.enviarMensagem("produto.nao.pertence.enderecorestrito");
							return;
						}
						
						// Produto cabe no endereço?
						if (!TransferenciaController.getTransferenciaController().isProdutoCabeEndereco(ultimoEnderecoDestinoIDLido, id, multiplicador)) {
							// Erro: produto não cabe no endereço
							super.enviarMensagem("produto.nao.cabe");
							return;
						}

						// Cria OS se necessário
						Integer idOS_aux = this.idOS;
						if (this.idOS==null) {
							
							// Inicia transação
							if (!Local.getLocal().setAutoCommitOff()) { 
								super.enviarMensagem("erro.abertura.transacao");
								return;
							}
							
							// Então cria movimento
							idOS_aux = TransferenciaController.getTransferenciaController().criaMovEnderecosTransferencia(this.enderecoOrigemUnicoID);
							if (idOS_aux==null) {
								TransferenciaController.getTransferenciaController().rollbackTran();
								UtilMensagem.exibeMensagem(this, TITULO, "erro.criar.OS");
								return;
							}
						}
						
						// Obtem items gravados
						movEnderecosItemID = TransferenciaController.getTransferenciaController().getMovEnderecosItemID(idOS_aux, modeloUnitarioIDOrigem);
						if (movEnderecosItemID==null) {
							// Insere modelo
							// Obtem saldo atual do produto no endereço de origem
							saldoOrigemAtual = TransferenciaController.getTransferenciaController().getSaldoProdutoEndereco(modeloUnitarioIDOrigem, ultimoEnderecoOrigemIDLido);
							if (saldoOrigemAtual==null) {
								TransferenciaController.getTransferenciaController().rollbackTran();
								super.enviarMensagem("erro.obter.dados");
								return;
							}
							// Abre transação
							if (!Local.getLocal().setAutoCommitOff()) { 
								super.enviarMensagem("erro.abertura.transacao");
								return;
							}
							movEnderecosItemID = TransferenciaController.getTransferenciaController().criaMovEnderecosItems(idOS_aux, modeloUnitarioIDOrigem, saldoOrigemAtual);
							if (movEnderecosItemID==null) {
								TransferenciaController.getTransferenciaController().rollbackTran();
								super.enviarMensagem("erro.atualizar.registro");
								return;
							}
						}

						// Inicia transação
						if (!Local.getLocal().setAutoCommitOff()) { 
							super.enviarMensagem("erro.abertura.transacao");
							return;
						}
						
						// Obtem/insere produto
						if (TransferenciaController.getTransferenciaController().isProdutoRastreavel(id)) {
							// A traceable product reuses its pending traceability detail when one
							// exists, so an unfinished detail is completed rather than duplicated.
							// Other products always get a new detail row.
							movEnderecosItemsDetalheID = TransferenciaController.getTransferenciaController().getRastreabilidadePendenteID(movEnderecosItemID, id);
						}
						if (movEnderecosItemsDetalheID==null) {
							// Insere produto
							movEnderecosItemsDetalheID =TransferenciaController.getTransferenciaController().insereProdutoDetalhes(movEnderecosItemID, id, multiplicador, ultimoEnderecoOrigemIDLido, ultimoEnderecoDestinoIDLido);
						}
						
						// Erro ao inserir produto
						if (movEnderecosItemsDetalheID == null) {
							TransferenciaController.getTransferenciaController().rollbackTran();
							super.enviarMensagem("erro.registrar.leitura");
							return;
						}
						
						boolean removeu;
						boolean inseriu;
						
						if (TransferenciaController.getTransferenciaController().isProdutoRastreavel(id)) {
							// Rastreabilidade
							JFRastreabilidade frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, produtoTipoChecagem);
							frame.showRastreabilidade(this);
							// The traceability dialog can return a different quantity, so both
							// model translations are redone with it before stock moves. Leaving
							// the dialog incomplete rolls back the detail just inserted.
							if (frame.isTerminarOK()) {
								// Multiplicador informado na rastreabilidade
								multiplicador = frame.getMultiplicador();
								// Se origem é um estoque fixo cadastrado, o modelo conta agora é aquele cadastrado
								if (TransferenciaController.getTransferenciaController().isEstoqueFixo(ultimoEnderecoOrigemIDLido) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(ultimoEnderecoOrigemIDLido)) {
									Object[] unitarioOrigem = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoOrigemIDLido, ultimoEnderecoOrigemEANLido);
									if (unitarioOrigem == null) {
										TransferenciaController.getTransferenciaController().rollbackTran();
										return;
									} else {
										// Define o modelo cadastrado no endereço de origem
										modeloUnitarioIDOrigem = (Integer) unitarioOrigem[0];
										multiplicadorOrigem = (BigDecimal) unitarioOrigem[1];
									}
								} else {
									modeloUnitarioIDOrigem = id;
									multiplicadorOrigem = multiplicador;
								}		
								
								// Se destino é um estoque fixo cadastrado, o modelo conta agora é aquele cadastrado
								if (TransferenciaController.getTransferenciaController().isEstoqueFixo(ultimoEnderecoDestinoIDLido) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(ultimoEnderecoDestinoIDLido)) {
									unitarioDestino = traduzUnitarioIDEndereco(id, multiplicador, ultimoEnderecoDestinoIDLido, ultimoEnderecoDestinoEANLido);
									if (unitarioDestino == null) {
										TransferenciaController.getTransferenciaController().rollbackTran();
										return;
									} else {
										// Define o modelo cadastrado no endereço de destino
										modeloUnitarioIDDestino = (Integer) unitarioDestino[0];
										multiplicadorDestino = (BigDecimal) unitarioDestino[1];
									}
								} else {
									modeloUnitarioIDDestino = id;
									multiplicadorDestino = multiplicador;
								}
								
								// Produto cabe no endereço com a quantidade da rastreabilidade?
								if (!TransferenciaController.getTransferenciaController().isProdutoCabeEndereco(ultimoEnderecoDestinoIDLido, id, multiplicador)) {
									TransferenciaController.getTransferenciaController().rollbackTran();
									super.enviarMensagem("produto.nao.cabe");
									return;
								}
							} else {
								TransferenciaController.getTransferenciaController().rollbackTran();
								super.enviarMensagem("aviso.rastreabilidade.incompleta");
								return;
							}
						}
						// Remove do endereço de origem
						removeu = TransferenciaController.getTransferenciaController().removeDoEndereco(null, movEnderecosItemID, movEnderecosItemsDetalheID, ultimoEnderecoOrigemIDLido, modeloUnitarioIDOrigem, multiplicadorOrigem);
						if (!removeu) {
							TransferenciaController.getTransferenciaController().rollbackTran();
							super.enviarMensagem("erro.registrar.movimentacao");
							return;
						}
						// Insere no endereço destino
						inseriu = TransferenciaController.getTransferenciaController().insereNoEndereco(null, movEnderecosItemID, movEnderecosItemsDetalheID, ultimoEnderecoDestinoIDLido, modeloUnitarioIDDestino, multiplicadorDestino);
						if (!inseriu) {
							TransferenciaController.getTransferenciaController().rollbackTran();
							super.enviarMensagem("erro.registrar.movimentacao");
							return;
						}	
						
						// Atualiza o operador da transferência
						if (!atualizaOperadorAbertura(idOS_aux)) {
							// Erro de atualização 
							TransferenciaController.getTransferenciaController().rollbackTran();
							// The operator is written inside the same transaction, so an error
							// here also undoes the movement.
							super.enviarMensagem("erro.atualizar.registro");
							return;
						}
						
						// Objeto criado e atualizado, salva OS se ainda não salva
						if (this.idOS==null) {
							// idOS is assigned only after every write of this reading has
							// succeeded. If anything earlier rolls back, the OS created in that
							// transaction is discarded and idOS stays null, so the next reading
							// creates it again.
							this.idOS = idOS_aux;
							// Atualiza o melhor possível o label
							atualizaLabelOS();
						}
						// Gravar tudo em definitivo!
						TransferenciaController.getTransferenciaController().commitTran();
						// ... atualiza labels
						ultimoProdutoIDLido = id;
						// In general movement the scanned id is kept, since the label shows no OS
						// total in this mode.
						ultimoProdutoEANLido = valor;
						atualizaLabelInfoUltimaLeitura(multiplicador);
						// Grade de progresso
						atualizaGrid();
						return;
					} else {
						// Movimentação de processo: traduz para o modelo unitário da OS
						unitarioDestino = traduzModeloUnitario(id, multiplicador);
						// A process movement works in the OS unit model. A product that does not
						// translate to it stops here, before any write.
						if (unitarioDestino == null) {
							return;
						}
						modeloUnitarioID = (Integer) unitarioDestino[0];
						multiplicadorUnitario = (BigDecimal) unitarioDestino[1];
						
						// Produto pertence à OS?
						switch (tipoProcesso) {
							// Types 35, 143 and 225 use TransferenciaController, 182 uses
							// RessuprimentoController. The switch below lists the same types and
							// must stay in step with this one.
							case 35:
							case 143:
							case 225:
								movEnderecosItemID = TransferenciaController.getTransferenciaController().getMovEnderecosItemID(idOS, modeloUnitarioID);
								if (movEnderecosItemID==null) {
									super.enviarMensagem("erro.produto.nao.percence.ordemservico");
									return;
								}
								if (TransferenciaController.getTransferenciaController().isEstoqueFixo(ultimoEnderecoDestinoIDLido) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(ultimoEnderecoDestinoIDLido)
										&& !TransferenciaController.getTransferenciaController().validaCadastroEnderecoAntigoModelo(ultimoEnderecoDestinoIDLido, id)) {
									super.enviarMensagem("erro.produtolido.nao.percence.endereco", new String[]{ultimoEnderecoDestinoEANLido});
									return;
								}
								break;
							case 182:
								movEnderecosItemID = RessuprimentoController.getRessuprimentoController().getMovEnderecosItemID(idOS, modeloUnitarioID);
								if (movEnderecosItemID==null) {
									super.enviarMensagem("erro.produto.nao.percence.ordemservico");
									return;
								}
								// Destino fixo deve ser o esperado pelo ressuprimento
								if (TransferenciaController.getTransferenciaController().isEstoqueFixo(ultimoEnderecoDestinoIDLido) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(ultimoEnderecoDestinoIDLido)) {
									// For type 182 a fixed destination must be the one the
									// replenishment expects. It is checked through the item this
									// movement originated from.
									Integer movEnderecosItemID_ressupr = TransferenciaController.getTransferenciaController().getMovEnderecosItemOrigemID(movEnderecosItemID);
									if (movEnderecosItemID_ressupr==null) {
										super.enviarMensagem("erro.obter.dados");
										return;
									}
									if (!RessuprimentoController.getRessuprimentoController().validaEnderecoDestinoProcesso(movEnderecosItemID_ressupr, processoIDOrigem, ultimoEnderecoDestinoIDLido, modeloUnitarioID)) {
										super.enviarMensagem("erro.ressuprimento.endereco.destino.diferente.esperado", new String[]{String.valueOf(processoIDOrigem)});
										return;
									}
								}
								break;
							default:
								break;
						}
						
						// Quantidade restante suficiente?
						if (!TransferenciaController.getTransferenciaController().validaQuantRestante(movEnderecosItemID, multiplicadorUnitario)) {
							super.enviarMensagem("erro.ler.mais.quantidade");
							return;
						}
						
						// Inicia transação
						if (!Local.getLocal().setAutoCommitOff()) { 
							super.enviarMensagem("erro.abertura.transacao");
							return;
						}
						
						// Obtem/insere produto
						if (TransferenciaController.getTransferenciaController().isProdutoRastreavel(id)) {
							movEnderecosItemsDetalheID = TransferenciaController.getTransferenciaController().getRastreabilidadePendenteID(movEnderecosItemID, id);
						}
						if (movEnderecosItemsDetalheID==null) {
							// Insere produto
							movEnderecosItemsDetalheID = TransferenciaController.getTransferenciaController().insereProdutoDetalhes(movEnderecosItemID, id, multiplicador, ultimoEnderecoOrigemIDLido, ultimoEnderecoDestinoIDLido);
						}
						
						// Erro ao inserir produto
						if (movEnderecosItemsDetalheID == null) {
							TransferenciaController.getTransferenciaController().rollbackTran();
							super.enviarMensagem("erro.registrar.leitura");
							return;
						}
						
						if (TransferenciaController.getTransferenciaController().isProdutoRastreavel(id)) {
							// Rastreabilidade
							JFRastreabilidade frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, produtoTipoChecagem);
							frame.showRastreabilidade(this);
							if (!frame.isTerminarOK()) {
								TransferenciaController.getTransferenciaController().rollbackTran();
								super.enviarMensagem("aviso.rastreabilidade.incompleta");
								return;
							}
							// Multiplicador informado na rastreabilidade
							multiplicador = frame.getMultiplicador();
							// As in the general path, the quantity from traceability replaces the
							// scanned one and the OS model translation is redone with it.
							unitarioDestino = traduzModeloUnitario(id, multiplicador);
							if (unitarioDestino == null) {
								TransferenciaController.getTransferenciaController().rollbackTran();
								return;
							}
							modeloUnitarioID = (Integer) unitarioDestino[0];
							multiplicadorUnitario = (BigDecimal) unitarioDestino[1];
						}
						
						boolean removeu;
						boolean inseriu;
						
						switch (tipoProcesso) {
							case 35:
							case 143:
							case 225:
								// Remove do endereço de origem
								removeu = TransferenciaController.getTransferenciaController().removeDoEndereco(processoIDOrigem, movEnderecosItemID, movEnderecosItemsDetalheID, ultimoEnderecoOrigemIDLido, modeloUnitarioID, multiplicadorUnitario);
								if (!removeu) {
									TransferenciaController.getTransferenciaController().rollbackTran();
									super.enviarMensagem("erro.registrar.movimentacao");
									return;
								}
								// Insere no endereço destino
								inseriu = TransferenciaController.getTransferenciaController().insereNoEndereco(processoIDOrigem, movEnderecosItemID, movEnderecosItemsDetalheID, ultimoEnderecoDestinoIDLido, modeloUnitarioID, multiplicadorUnitario);
								if (!inseriu) {
									TransferenciaController.getTransferenciaController().rollbackTran();
									super.enviarMensagem("erro.registrar.movimentacao");
									return;
								}
								break;
							case 182:
								// Remove do endereço de origem
								removeu = RessuprimentoController.getRessuprimentoController().removeDoEndereco(processoIDOrigem, movEnderecosItemID, movEnderecosItemsDetalheID, ultimoEnderecoOrigemIDLido, modeloUnitarioID, multiplicadorUnitario, false);
								if (!removeu) {
									TransferenciaController.getTransferenciaController().rollbackTran();
									super.enviarMensagem("erro.registrar.movimentacao");
									return;
								}
								// Insere no endereço destino
								inseriu = RessuprimentoController.getRessuprimentoController().insereNoEndereco(processoIDOrigem, movEnderecosItemID, movEnderecosItemsDetalheID, ultimoEnderecoDestinoIDLido, modeloUnitarioID, multiplicadorUnitario, true);
								if (!inseriu) {
									TransferenciaController.getTransferenciaController().rollbackTran();
									super.enviarMensagem("erro.registrar.movimentacao");
									return;
								}
								break;
							default:
								return;
						}
						
						// Atualiza o operador da transferência
						if (!atualizaOperadorAbertura(idOS)) {
							// Erro de atualização 
							TransferenciaController.getTransferenciaController().rollbackTran();
							super.enviarMensagem("erro.atualizar.registro");
							return;
						}
						// Gravar tudo em definitivo!
						TransferenciaController.getTransferenciaController().commitTran();
						// ... atualiza labels
						ultimoProdutoIDLido = modeloUnitarioID;
						ultimoProdutoEANLido = valor;
						atualizaLabelInfoUltimaLeitura(multiplicadorUnitario);
						// Grade de progresso
						atualizaGrid();
						return;
					}
				}
				
				// Produto não encontrado, seria um estoque?
				valor = valor.toUpperCase();
				// Only a value that matched no product is tried as an address, so a code
				// registered as both is always taken as a product. Upper-casing applies only to
				// the address lookup.
				id = TransferenciaController.getTransferenciaController().getEstoqueID(valor);
				// Tenta adicionar um '-' caso a área atenda a configuração
				if (id==null && Config.getConfig().getAreasEstoque().contains(valor.substring(0,1))) {
					// The lookup is retried with a hyphen after the first character when that
					// character is a configured area: "A0101" becomes "A-0101". valor is never
					// empty here, so substring(0,1) cannot fail.
					valor = valor.substring(0,1)+"-"+valor.substring(1,valor.length());
					id = TransferenciaController.getTransferenciaController().getEstoqueID(valor);
				}
				
				// Achou o endereço
				if (id!=null) {
					
					// Endereço está cadastrado?
					if (TransferenciaController.getTransferenciaController().isEstoqueFixo(id) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(id)) {
						// Endereço legado existe?
						if (TransferenciaController.getTransferenciaController().getEnderecoLegadoID(id)==null) {
							// Estoque não encontrado
							UtilMensagem.exibeMensagem(this, TITULO, "estoquesEnderecoID.nao.encontrado");
							// A fixed, non-entry address must also have a legacy address and pass
							// the model rule before it can be used as origin or destination.
							return;
						}
						// Valida se o modelo a escolher obedece as regras de restrição
						if (!TransferenciaController.getTransferenciaController().validaCadastroEnderecoAntigoModelo(id)) {
							// Erro: modelo de endereçamento antigo e novo diferentes
							super.enviarMensagem("atencao.modelo.enderecamento.antigonovo.diferente");
							return;
						}
					}
					// Guarda endereço curva
					String enderecoCurvaABC = TransferenciaController.getTransferenciaController().getEnderecoCurvaABC(id);
					
					// Movimentação Geral?
					if (processoIDOrigem==null) {
						// In general movement the first address must be fixed and becomes the
						// single origin. Later addresses set the destination.
						if (ultimoEnderecoOrigemIDLido==null) {
							// Estoque de origem deve ser fixo
							if (TransferenciaController.getTransferenciaController().isEstoqueFixo(id)) {
								// Retoma a última OS aberta do endereço
								if (idOS==null) {
									// Reading an origin with no OS loaded resumes that address's
									// last open OS. Its restrictions, mode and grid are reloaded
									// from it.
									Integer idOS_aux = TransferenciaController.getTransferenciaController().getUltimaOSAberta(id);
									if (idOS_aux!=null) {
										this.idOS=idOS_aux;
										// Atualiza a tela
										atualizaTela();
									}
								}
								if (TransferenciaController.getTransferenciaController().isEstoqueFixo(id) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(id)) {
									Integer modeloIDCadastrado = TransferenciaController.getTransferenciaController().getModeloIDCadastrado(id);
									if (modeloIDCadastrado==null) {
										super.enviarMensagem("erro.endereco.sem.enderecamento", new String[]{valor});
										return;
									}
									String modeloEANDescricaoCadastrado = TransferenciaController.getTransferenciaController().getModeloEANDescricao(modeloIDCadastrado);
									// Exibe o produto cadastrado no endereço
									UtilMensagem.exibeMensagem(this, TITULO, "info.produto.endereco.vinculado.atual", new String[]{valor+(enderecoCurvaABC==null? "" : "("+enderecoCurvaABC+")"), modeloEANDescricaoCadastrado});
								}
								// Besides getFrame, this is the only place enderecoOrigemUnicoID
								// is set. It is the origin used when the OS is created.
								enderecoOrigemUnicoID = id;
								enderecoOrigemUnicoEAN = valor;
								ultimoEnderecoOrigemIDLido = enderecoOrigemUnicoID;
								ultimoEnderecoOrigemEANLido = enderecoOrigemUnicoEAN;
							} else {
								// Erro: origem deve ser endereço fixo
								super.enviarMensagem("erro.develerendereco.fixo.origem");
								return;
							}
						} else {
							// Estoque de origem já lido
							if (!TransferenciaController.getTransferenciaController().isEstoqueFixo(id)) {
								// Já foi lido outro endereço móvel ou outro destino?
								if ((enderecoMovelID!=null || ultimoEnderecoDestinoIDLido!=null) && (enderecoMovelID==null || !enderecoMovelID.equals(id))) {
									// Only one mobile address is allowed. A different mobile, or a
									// mobile read after a destination was chosen, is rejected;
									// reading the same mobile again is accepted.
									if (enderecoMovelEAN!=null) {
										super.enviarMensagem("erro.endereco.diferente", new String[]{enderecoMovelEAN});
									} else {
										// Outro destino fixo já escolhido
										super.enviarMensagem("erro.develerendereco.fixo.destino");
									}
									return;
								}
								enderecoMovelID = id;
								enderecoMovelEAN = valor;
								ultimoEnderecoDestinoIDLido = enderecoMovelID;
								ultimoEnderecoDestinoEANLido = enderecoMovelEAN;
							} else {
								// Estoque destino fixo
								
								// Estoque destino fixo está cadastrado?
								if (TransferenciaController.getTransferenciaController().isEstoqueFixo(id) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(id)) {
									Integer modeloIDCadastrado = TransferenciaController.getTransferenciaController().getModeloIDCadastrado(id);
									if (modeloIDCadastrado==null) {
										super.enviarMensagem("erro.endereco.sem.enderecamento", new String[]{valor});
										return;
									}
									String modeloEANDescricaoCadastrado = TransferenciaController.getTransferenciaController().getModeloEANDescricao(modeloIDCadastrado);
									// Exibe o produto cadastrado no endereço
									UtilMensagem.exibeMensagem(this, TITULO, "info.produto.endereco.vinculado.atual", new String[]{valor+(enderecoCurvaABC==null? "" : "("+enderecoCurvaABC+")"), modeloEANDescricaoCadastrado});
								}
									
								// Once a mobile address was read, a fixed destination makes the
								// mobile the origin. Reading fixed A, mobile M, then fixed B moves
								// products from A to M, then from M to B.
								if (enderecoMovelID!=null) {
									ultimoEnderecoOrigemIDLido = enderecoMovelID;
									ultimoEnderecoOrigemEANLido = enderecoMovelEAN;
								}
								// A fixed address read after the origin always becomes the
								// destination, even if it is the origin itself. Product readings
								// then reject the equal pair.
								ultimoEnderecoDestinoIDLido = id;
								ultimoEnderecoDestinoEANLido = valor;
							}
						}
						// Atualiza o melhor possível o label
						atualizaLabelEnderecosAtuais();
						return;
						
					} else {
						// Pergunta se o endereço lido é origem ou destino
						String resultadoDialogo = UtilMensagem.exibeMensagemOrigemOuDestino(this, TITULO, "endereco.lido.informar.se.origem.ou.destino", new String[]{valor});
						// The dialog returns "Cancelar", "Orig.", or any other value for
						// destination.
						if (resultadoDialogo.equals("Cancelar")) {
							// Cancelar esta escolha
							return;
						} else if (resultadoDialogo.equals("Orig.")) {
							// Endereço origem
							// Sem endereço restrito de origem
							if (enderecoOrigemRestritoID==null) {
								ultimoEnderecoOrigemIDLido = id;
								ultimoEnderecoOrigemEANLido = valor;
								atualizaLabelEnderecosAtuais();
								return;
							} else {
 								// Endereço de origem certo?
								if (id.equals(enderecoOrigemRestritoID)) {
									ultimoEnderecoOrigemIDLido = id;
									ultimoEnderecoOrigemEANLido = valor;
									atualizaLabelEnderecosAtuais();
									return;
								} else {
									// Erro: deve ser lido o endereço de origem restrito
									UtilMensagem.exibeMensagem(this, TITULO, "deve.ler.endereco.origem", new String[]{enderecoOrigemRestritoEAN});
									return;
								}
							}
						} else {
							// Endereço destino
				        		if (ultimoEnderecoOrigemIDLido!=null
				        				&& TransferenciaController.getTransferenciaController().isEstoqueFixo(ultimoEnderecoOrigemIDLido) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(ultimoEnderecoOrigemIDLido) 
				        				&& TransferenciaController.getTransferenciaController().isEstoqueFixo(id) && !TransferenciaController.getTransferenciaController().isEstoqueEntrada(id)) {
				        			// Compara área de origem com área de destino
				        			String areaOrigem = TransferenciaController.getTransferenciaController().getArea(ultimoEnderecoOrigemIDLido);
				        			String areaDestino = TransferenciaController.getTransferenciaController().getArea(id);
				        			// Different areas only produce a warning; the destination is
				        			// still accepted.
				        			if (!areaOrigem.toUpperCase().equals(areaDestino.toUpperCase())) {
									    // Aviso: áreas de origem e destino diferentes
				        				UtilMensagem.exibeMensagem(this, TITULO, "atencao.destino.bloqueado", new String[]{valor});
				        			}
				        		}
				        		// Nestes processos o destino deve ser um endereço fixo
				        		if (tipoProcesso==182 || 
				        				tipoProcesso==35 ||
				        				tipoProcesso==143 ||
				        				tipoProcesso==225) {
				        			// For these process types the fixed-address check uses the
				        			// scanned text valor, not id.
				        			if (TransferenciaController.getTransferenciaController().getEstoqueFixoID(valor)==null) {
				        				// Erro: destino deve ser endereço fixo
										UtilMensagem.exibeMensagem(this, TITULO, "erro.develerendereco.fixo.destino");
										return;
				        			}
				        		}
				        		ultimoEnderecoDestinoIDLido = id;
				        		ultimoEnderecoDestinoEANLido = valor;
				        		// Atualiza o melhor possível o label
				        		atualizaLabelEnderecosAtuais();
				        		return;
						}
					}
					
				}
				// Produto ou endereço não encontrado
				// Mensagem de campo incorreto somente se antes já tivessem sido lidos os endereços de origem e destino
				if (ultimoEnderecoOrigemIDLido != null && ultimoEnderecoDestinoIDLido != null) {
					// Erro: produto ou endereço não encontrado
					UtilMensagem.exibeMensagem(this, TITULO, "erro.produtoouendereco.incorreto");
					return;
				} else {
					// ERRO: Endereços de origem e destino precisam ser lidos primeiro
					UtilMensagem.exibeMensagem(this, TITULO, "endereco.origem.destino.naolido");
				}
				break;

			// Listing mode only reads products and fills the grid with suggested addresses. It
			// writes nothing.
			case 2:
				
				// Acha o ID do produto lido
				id = TransferenciaController.getTransferenciaController().getModeloID(valor);
				
				// Produto encontrado
				if (id!=null) {
					// Produto encontrado, lista endereços
					ultimoProdutoIDLido = id;
					ultimoProdutoEANLido = valor;
					// Lista os endereços sugeridos para o produto
					TransferenciaController.getTransferenciaController().getEnderecosSugeridosToGrade(ultimoProdutoIDLido, gradeOS);
					atualizaLabelInfoUltimaLeitura();
					return;
				}
				
				// Produto não encontrado
				super.enviarMensagem("erro.naoencontrado.produto", new String[]{valor});
				break;
		}
	}

	/**
	 * Atualiza o label dos endereços atuais
	 */
	private void atualizaLabelEnderecosAtuais() {
		// Shows "De: X, Para: Y", with "?" for a side not yet read. The prompt names the next
		// expected reading; mode 0 leaves it unchanged. The last-reading label is cleared as well.
		jLabelInfoEnderecosAtuais.setText("De: " + (ultimoEnderecoOrigemEANLido==null? "?" : ultimoEnderecoOrigemEANLido) + ", Para: " + (ultimoEnderecoDestinoEANLido==null ? "?" : ultimoEnderecoDestinoEANLido));
		switch (tipoOperacao) {
			case 1:
				if (processoIDOrigem!=null) {
					if (ultimoEnderecoOrigemIDLido==null || ultimoEnderecoDestinoIDLido==null)
						jLabelEnderecoOuProduto.setText("End. Origem ou Destino (EAN):");
					else
						jLabelEnderecoOuProduto.setText("Produtos ou novo Endereço (EAN):");
				} else {
					if (enderecoOrigemUnicoID==null)
						jLabelEnderecoOuProduto.setText("End. Origem (EAN):");
					else {
						if (ultimoEnderecoDestinoIDLido==null)
							jLabelEnderecoOuProduto.setText("End. Destino (EAN):");
						else
							jLabelEnderecoOuProduto.setText("Produtos ou End. Destino (EAN):");
					}
				}
				break;
			case 2:
				jLabelEnderecoOuProduto.setText("Ler produto (EAN):");
				break;
		}
		jLabelInfoUltimaLeitura.setText("");
	}

	/**
	 * Grava no banco operador de abertura e data de abertura
	 * @return false = erro no registro, true = registro sem problemas
	 */
	private boolean atualizaOperadorAbertura(Integer idOS_aux) {
		// The flag stops the OS from being queried on every reading once operator and date are
		// known. This returns false only when writing the operator fails. A failed date write
		// leaves the flag false, so the write is retried on the next reading without failing this
		// one.
		if (!operadorAberturaPreenchido) {
			if (TransferenciaController.getTransferenciaController().getOperadorAbertura(idOS_aux)==null) {
				operadorAberturaPreenchido = TransferenciaController.getTransferenciaController().setOperadorAbertura(idOS_aux);
				return operadorAberturaPreenchido;
			} else {
				if (TransferenciaController.getTransferenciaController().getDataAbertura(idOS_aux)==null) {
					if (TransferenciaController.getTransferenciaController().setDataAbertura(idOS_aux)) {
						operadorAberturaPreenchido = true;
					}
				} else {
					operadorAberturaPreenchido = true;
				}
			}
		}
		return true;
	}

	@ActionExtension
	public void terminar() {
		// Libera registros retidos
		TransferenciaController.getTransferenciaController().rollbackTran();
		
		// Caso de transferência geral
		if (processoIDOrigem==null && tipoProcesso==null) {
			// For a general transfer, a complete OS is concluded with "F". Otherwise, after
			// confirmation and a captcha, it is concluded with "P" and reported as pending.
			if (TransferenciaController.getTransferenciaController().verificaConclusaoOS(idOS, true)) {
				// Fecha a OS de uma vez
				// Inicia transação
				if (!Local.getLocal().setAutoCommitOff()) { 
					super.enviarMensagem("erro.abertura.transacao");
					return;
				}
				if (TransferenciaController.getTransferenciaController().concluirOS(idOS, "F")) {
					TransferenciaController.getTransferenciaController().commitTran();
					// ... reseta labels
					resetLabels();
					UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluida");
					// Não mostra mais a mensagem de confirmação de saída do frame
					this.confirmarSaida = false;
					// Fecha o frame
					voltar();
				} else {
					TransferenciaController.getTransferenciaController().rollbackTran();
					UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
				}
			} else {
				if (UtilMensagem.exibeMensagemConfirmaSimNao(this, "Checagem", "erro.diferencas.checagem", null)) {
					// Captcha
					if (super.enviarMensagemCaptcha("Terminar com DIVERGÊNCIAS")) {
						// Conclui a OS como pendente
						// Inicia transação
						if (!Local.getLocal().setAutoCommitOff()) { 
							super.enviarMensagem("erro.abertura.transacao");
							return;
						}
						if (TransferenciaController.getTransferenciaController().concluirOS(idOS, "P")) {
							TransferenciaController.getTransferenciaController().commitTran();
							// ... reseta labels
							resetLabels();
							UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluidapendente");
							this.confirmarSaida = false;
							// Fecha o frame
							voltar();
						} else {
							TransferenciaController.getTransferenciaController().rollbackTran();
							UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
						}
					}
				}
			}
			return;
		}
		
		// Fecha a OS se estiver com tudo ok
		if (TransferenciaController.getTransferenciaController().verificaConclusaoOS(idOS, false)==false) {
			// An OS with a process origin can only be concluded when complete.
			UtilMensagem.exibeMensagem(this, TITULO, "movimentacao.incompleta");
			return;
		}
		
		// Inicia transação
		if (!Local.getLocal().setAutoCommitOff()) { 
			super.enviarMensagem("erro.abertura.transacao");
			return;
		}
		
		if (TransferenciaController.getTransferenciaController().concluirOS(idOS, "F")) {
			TransferenciaController.getTransferenciaController().commitTran();
			// ... reseta labels
			resetLabels();
			UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluida");
			// ... não mostra mais a mensagem de confirmação de saída do frame
			this.confirmarSaida = false;
			// Fecha o frame
			voltar();
		} else {
			TransferenciaController.getTransferenciaController().rollbackTran();
			UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
		}
	}

	// Limpa os campos de leitura
	@ActionExtension
	public void limparCampos() {
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}

	public void atualizaLabelInfoUltimaLeitura(BigDecimal multiplicadorUnit) {
		if (processoIDOrigem==null) {
			jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido + " (+"+multiplicadorUnit.intValue()+")");
		} else {
			// In process mode ultimoProdutoIDLido holds the OS unit model, which is what the
			// checked-quantity query expects. The text reads like "789 (+2) = 10". intValue
			// truncates, so 2.5 shows as +2.
			jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido + " (+"+multiplicadorUnit.intValue()+") = " + TransferenciaController.getTransferenciaController().getQuantidadeChecadaProduto(idOS, ultimoProdutoIDLido).intValue());
		}
	}

	/**
	 * Listing mode shows only the scanned code, with no quantity.
	 */
	public void atualizaLabelInfoUltimaLeitura() {
		jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido);
	}

	/**
	 * Reseta os dados das leituras e limpa o campo de leitura
	 */
	private void resetLabels() {
		// idOS, tipoOperacao and confirmarSaida are not cleared here. getFrame assigns them around
		// this call.
		operadorAberturaPreenchido = false;
		ultimoEnderecoOrigemEANLido = null;
		ultimoEnderecoOrigemIDLido = null;
		ultimoEnderecoDestinoEANLido = null;
		ultimoEnderecoDestinoIDLido = null;
		ultimoProdutoIDLido = null;
		ultimoProdutoEANLido = null;
		enderecoOrigemRestritoID = null;
		enderecoOrigemRestritoEAN = null;
		processoIDOrigem = null;
		tipoProcesso = null;
		enderecoMovelID = null;
		enderecoMovelEAN = null;
		enderecoOrigemUnicoID = null;
		enderecoOrigemUnicoEAN = null;
		// Limpa campo leitura
		limparCampos();
	}

	/**
	 * Atualiza o grid de registros conforme configuração atual
	 */
	private void atualizaGrid() {
		if (tipoOperacao==1) {
			TransferenciaController.getTransferenciaController().populaGridProgresso(gradeOS, idOS, tipoProcesso);
		} else {
			// In listing mode the grid shows a one-row placeholder query until a product is read
			// and its suggested addresses replace it.
			String querySelect = "*";
			String queryFrom = "(SELECT '(sugestões)' [dummy]) X";
			String queryWhere = "1=1";
			String queryOrderBy = "";
			sysEscopo = new SysEscopo("X", "Transferencia", null, querySelect, queryFrom, queryWhere, queryOrderBy);
			gradeOS.setSysEscopo(sysEscopo);
		}
	}

	/**
	 * Atualiza os dados da OS a partir do banco e a tela
	 */
	private void atualizaTela() {
		// Endereço de origem restrito
		enderecoOrigemRestritoID = TransferenciaController.getTransferenciaController().getOrigemRestrita(idOS);
		// Reloads the OS restrictions from the database. Called from getFrame and when an origin
		// reading resumes an OS.
		if (enderecoOrigemRestritoID==null) {
			enderecoOrigemRestritoEAN = null;
		} else {
			enderecoOrigemRestritoEAN = TransferenciaController.getTransferenciaController().getEstoqueEAN(enderecoOrigemRestritoID);
		}
		// Endereço móvel restrito
		enderecoMovelID = TransferenciaController.getTransferenciaController().getEstoqueMovelRestritoID(idOS);
		if (enderecoMovelID==null) {
			enderecoMovelEAN = null;
		} else {
			enderecoMovelEAN = TransferenciaController.getTransferenciaController().getEstoqueEAN(enderecoMovelID);
		}
		// Processo de origem
		processoIDOrigem = TransferenciaController.getTransferenciaController().getProcessoIDOrigem(idOS);
		if (processoIDOrigem==null) {
			tipoProcesso = null;
		} else {
			tipoProcesso = TransferenciaController.getTransferenciaController().getTipoProcesso(processoIDOrigem);
		}
		// Atualiza label OS
		atualizaLabelOS();
		// Atualiza label Endereços Atuais
		atualizaLabelEnderecosAtuais();
		// Atualiza grid
		atualizaGrid();
		
		// Default
		tipoOperacao = 0;
		// tipoOperacao is set to 0 just above so the Movimentar listener sees a change and runs
		// its label, grid and colour refresh. Without it, a frame reopened while already in mode 1
		// would keep the labels and grid of the previous OS.
		jRadioTipoGrid[0].doClick();
	}

	/**
	 * Atualiza labels [OS] e [Processo]
	 */
	private void atualizaLabelOS() {
		// Gives "[OS] 120, [Proc] 45", or "[OS] ?" before any OS exists.
		jLabelOS.setText("[OS] "+(idOS==null? "?" : idOS)+ (processoIDOrigem==null? "" : ", [Proc] "+processoIDOrigem));
	}
	
	/**
	 * Obtém o frame único preparado para a OS informada
	 * @param parentComponent
	 * @param idOS
	 * @return
	 */
	public static JFOSTransferenciaItems getFrame(JFGeneric parentComponent, Integer idOS) {
		// Returns the shared frame loaded for idOS. idOS must be set before atualizaTela, which
		// reads it. confirmarSaida is set last, after all loading.
		if (frame == null) {
			 frame = new JFOSTransferenciaItems();
		}
		frame.setLocationRelativeTo(parentComponent);
		frame.idOS = idOS;
		// Limpa os labels
		frame.resetLabels();
		
		// Origem restrita da OS define a origem única
		Integer id = TransferenciaController.getTransferenciaController().getOrigemRestrita(idOS);
		// A restricted origin becomes both the single origin and the current origin, so the
		// operator is not asked to read it.
		if (id!= null) {
			frame.enderecoOrigemRestritoID = id;
			frame.enderecoOrigemRestritoEAN = TransferenciaController.getTransferenciaController().getEstoqueEAN(frame.enderecoOrigemRestritoID);
			// Origem única segue a origem restrita
			frame.enderecoOrigemUnicoID = frame.enderecoOrigemRestritoID;
			frame.enderecoOrigemUnicoEAN = frame.enderecoOrigemRestritoEAN;
			// Evita pedir para o operador ler novamente a origem
			frame.ultimoEnderecoOrigemIDLido = frame.enderecoOrigemRestritoID;
			frame.ultimoEnderecoOrigemEANLido = frame.enderecoOrigemRestritoEAN;
		}
		// Rereads the restricted origin, the mobile address and the process, then switches to
		// Movimentar mode.
		frame.atualizaTela();
		
		// Pede confirmação ao sair do frame
		frame.confirmarSaida = true;
		return frame;
	}

}
