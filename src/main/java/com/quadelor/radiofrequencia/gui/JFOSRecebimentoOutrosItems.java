package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.RecebimentoOutrosController;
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
 * Screen for checking items of an "other entries" service order. It has two modes: checking, which
 * reads a pallet or address and then counts products into it, and destination search, which only
 * lists suggested addresses for a product. There is one shared instance, reused through getFrame.
 */
public class JFOSRecebimentoOutrosItems extends JFGeneric {
	
	private static final long serialVersionUID = 1L;
	private static JFOSRecebimentoOutrosItems frame = null;
	
	private JLabel jLabelOS;
	private JLabel jLabelEnderecoAtual;
	
	private Integer idOS;
	private SysEscopo sysEscopo;
	
	private JButton jButtonReiniciarOS;
	private JButton jButtonTerminar;
	private JButton jButtonTransferenciaRapida;
	
	private boolean operadorAberturaPreenchido;
	
	private Integer ultimoEnderecoIDLido;
	private String ultimoEnderecoEANLido;
	
	private Integer ultimoProdutoIDLido;
	private String ultimoProdutoEANLido;
	
	private Integer processoID;
	private Integer movEnderecosItemID;
	
	private int tipoOperacao; // 1 checagem 2 pesquisar destino
	
	private ButtonGroup buttonGroup;
	private JRadioButton[] jRadioTipoGrid;
	
	private boolean confirmarSaida;

	/**
	 * Construtor privado
	 */
	private JFOSRecebimentoOutrosItems() {
		super();
		
		initComponents();
		initAcoes();
		
		TITULO = "OUTRAS ENTRADAS";
		setTitle(TITULO);
		jButtonVoltar.setText("Voltar");
		jButtonReiniciarOS.setText("Reiniciar O.S.");
		jButtonTerminar.setText("Terminar");
		jButtonLimparCampos.setText("X");
		jButtonTransferenciaRapida.setText("Organizar");
	}
	
	/**
	 * Inicializa os componentes na tela
	 */
	public void initComponents() {
		int i = 0;
		int colSpan = 2;
		
		// jLabelOS
		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		getContentPane().add(jLabelOS,
					UtilGbc.getGridBagConstraints(0,i++, 0, null, colSpan, defaultInsetsLabels));		
		
		// jLabelEnderecoAtual
		jLabelEnderecoAtual = new JLabel();
		jLabelEnderecoAtual.setFont(defaultFonteNegrito);
		jLabelEnderecoAtual.setText("");
		getContentPane().add(jLabelEnderecoAtual,
					UtilGbc.getGridBagConstraints(0,i++, 0, null, colSpan, defaultInsetsLabels));		
		
		// jLabelInfoUltimaLeitura
		jLabelInfoUltimaLeitura = new JLabel();
		jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
		jLabelInfoUltimaLeitura.setText("");
		getContentPane().add(jLabelInfoUltimaLeitura,
					UtilGbc.getGridBagConstraints(0,i++, 0, null, colSpan, defaultInsetsLabels));
		
		// gradeOS
		gradeOS = new CadastroNavegacaoGrade();
		getContentPane().add(gradeOS,
					UtilGbc.getGridBagConstraints(0,i++, 0, 1.0, colSpan, defaultInsets));
		
		// jRadioTipoGrid
		jRadioTipoGrid = new JRadioButton[2];
		
		jRadioTipoGrid[0] = new JRadioButton();
		jRadioTipoGrid[0].setText("<html>Checagem</html>");
		jRadioTipoGrid[0].addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evento) { 
				if (tipoOperacao != 1) {
					tipoOperacao = 1;
					atualizaLabels();
					atualizaGrid();
					// Only check mode clears the last-read label when the mode changes.
					// Destination mode keeps it.
					jLabelInfoUltimaLeitura.setText("");
					jRadioTipoGrid[0].setBackground(Color.orange);
					jRadioTipoGrid[1].setBackground(null);
				}
				// Focus goes back to the scan field even when the selected mode is clicked again.
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
		
		jRadioTipoGrid[1] = new JRadioButton();
		jRadioTipoGrid[1].setText("<html>Pesquisar destinos</html>");
		jRadioTipoGrid[1].addActionListener(new java.awt.event.ActionListener() { 
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evento) { 
				if (tipoOperacao != 2) {
					tipoOperacao = 2;
					atualizaLabels();
					atualizaGrid();
					jRadioTipoGrid[0].setBackground(null);
					jRadioTipoGrid[1].setBackground(Color.orange);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
		buttonGroup = new ButtonGroup();
		buttonGroup.add(jRadioTipoGrid[0]);
		buttonGroup.add(jRadioTipoGrid[1]);
		
		getContentPane().add(jRadioTipoGrid[0],
					UtilGbc.getGridBagConstraints(0,i, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));
		
		getContentPane().add(jRadioTipoGrid[1],
					UtilGbc.getGridBagConstraints(1,i++, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));
		
		// jLabelEnderecoOuProduto
		jLabelEnderecoOuProduto = new JLabel(); 
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		jLabelEnderecoOuProduto.setText("Palete (EAN):");
		getContentPane().add(jLabelEnderecoOuProduto,
					UtilGbc.getGridBagConstraints(0,i++, 0, null, colSpan, defaultInsets));
		
		// painel de endereco e limpar campo
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		
		// jTextFieldEnderecoOuProduto
		jTextFieldEnderecoOuProduto = new JTextField(); 
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		p.add(jTextFieldEnderecoOuProduto,
				UtilGbc.getGridBagConstraints(0,0, 0, null, 1, defaultInsetsNoSpaces));
		
		// jButtonLimparCampos
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		p.add(jButtonLimparCampos,
				UtilGbc.getGridBagConstraints(1,0, 0, null, null, 1, defaultInsetsNoSpaces));
		
		getContentPane().add(p,
				UtilGbc.getGridBagConstraints(0,i++, 0, null, colSpan, defaultInsets));
		
		// jButtonVoltar
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		getContentPane().add(jButtonVoltar,
				UtilGbc.getGridBagConstraints(0,i, 2, null, 1, defaultInsets));
		
		// jButtonReiniciarOS
		jButtonReiniciarOS = new JButton();
		jButtonReiniciarOS.setFont(defaultFonte);
		getContentPane().add(jButtonReiniciarOS,
				UtilGbc.getGridBagConstraints(1,i++, 2, null, 1, defaultInsets));
		
		// jButtonTransferenciaRapida (criado, mas nao adicionado a tela)
		jButtonTransferenciaRapida = new JButton();
		
		// jButtonTerminar
		jButtonTerminar = new JButton();
		jButtonTerminar.setFont(defaultFonte);
		getContentPane().add(jButtonTerminar,
				UtilGbc.getGridBagConstraints(0,i++, 2, null, colSpan, defaultInsets));
		
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
            public void windowActivated(java.awt.event.WindowEvent e) {
                super.windowActivated(e);
                jTextFieldEnderecoOuProduto.requestFocusInWindow();
            }
		});
	}

	/**
	 * Inicializa as acoes de botoes e campos de tela
	 */
	public void initAcoes() {
		Acoes.setupAcao(this); // passa implementacao das acoes
		// preenchimento do campo endereco
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this, "actionRegistraLeitura"));
		// botao voltar
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		// botao reiniciar OS
		Acoes.setActionForJButton(jButtonReiniciarOS, Acoes.getAction(this, "actionReiniciarOS"));
		// botao terminar OS
		Acoes.setActionForJButton(jButtonTerminar, Acoes.getAction(this, "actionTerminar"));
		// limpar campo de endereco ou produto
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
		// botao organizar
		Acoes.setActionForJButton(jButtonTransferenciaRapida, Acoes.getAction(this, "actionTransferenciaRapida"));
	}

	/**
	 * Voltar
	 */
	@ActionExtension
	public void voltar() {
		// The captcha is asked only when exit confirmation is on and an address has already been
		// read in this session.
		if (confirmarSaida && ultimoEnderecoIDLido != null && !super.enviarMensagemCaptcha(jButtonVoltar.getText())) return; 
		JFOSRecebimentoOutros.getFrame(this).setVisible(true);
        setVisible(false);
	}
	
	/**
	 * Acao do botao Organizar; nao executa nada
	 */
	@ActionExtension
	public void transferenciaRapida() {
	}
	
	/**
	 * Obtem um UnitarioID
	 * 
	 * @param id
	 * @param multiplicador
	 * @return Modelo unitario
	 */
	private Object[] traduzModeloUnitario(Integer id, BigDecimal multiplicador) {
		// obter modelo unitario se houver
		Object[] traducao = RecebimentoOutrosController.getRecebimentoOutrosController().getModeloUnitarioID(idOS, id, multiplicador);
		
		if (traducao == null) {
			super.enviarMensagem("erro.obter.dados");
			return null;
		}
		
		return traducao;
	}
	
	/**
	 * Ler dados de tela e obter valores relacionados ao Local (endereco ou produto)
	 */
	@ActionExtension
	public void registraLeitura() {
		// The read is timed, with the scanned value in the timer's label.
		Cronometro.start(TITULO + ", leitura (" + jTextFieldEnderecoOuProduto.getText().trim() + ")");
		processaLeitura();
		Cronometro.stop();
	}
	
	public void processaLeitura() {
		// ler endereco ou produto
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		// The field is cleared before processing, so the next scan starts empty even when this
		// read fails.
		jTextFieldEnderecoOuProduto.setText("");
		
		if (valor != null && !valor.isEmpty()) {
			// evitar ler novamente o mesmo endereco
			if (ultimoEnderecoEANLido != null && valor.toLowerCase().equals(ultimoEnderecoEANLido.toLowerCase())) {
				super.enviarMensagem("aviso.mesmo.endereco.lido");
				return;
			}
			
			// obter ID do produto se houver
			Integer id = null;
			// multiplicador zero, para reiniciar
			// multiplicador maior que zero, contar itens no endereco
			// multiplicador padrao
			BigDecimal multiplicador = new BigDecimal(1); 
			
			switch (tipoOperacao) {
			case 1: // checagem de enderecos
				// Check-mode input can be "quantity*EAN". "3*789" counts 3 units of 789, and
				// "0*789" asks to restart that product's count. A leading "Q" or "q" keeps the
				// default of 1. A prefix that is not a number is rejected. So is a string with two
				// asterisks, or one like "3*" whose trailing empty part split drops.
				if (valor.contains("*")) {
					// ler a quantidade antes do asterisco, depois o ean
					String[] valores = valor.split("\\*");
					
					// registrar leituras incorretas
					if (valores.length != 2) {
						super.enviarMensagem("erro.produtoouendereco.incorreto");
						return;
					}
					
					try {
						if (!valores[0].toUpperCase().equals("Q")) multiplicador = new BigDecimal(valores[0]); 
						valor = valores[1];
					} catch (Exception cx) {
						super.enviarMensagem("erro.produtoouendereco.incorreto");
						return;
					}
				}
				
				// rollback pra garantir que nao tem nenhuma leitura residual antes de reiniciar contagem
				RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
				// checar se eh um produto
				id = RecebimentoOutrosController.getRecebimentoOutrosController().getModeloID(valor);
				if (id != null) {
					// verificar se eh pra reiniciar contagem
					if (multiplicador.compareTo(new BigDecimal(0)) == 0) {
						// encontrou produto
						if (super.enviarMensagemCaptcha("Reiniciar toda a contagem de [" + valor + "]")) {
							Integer modeloUnitarioID = RecebimentoOutrosController.getRecebimentoOutrosController().getModeloUnitarioID(idOS, id);
							movEnderecosItemID = RecebimentoOutrosController.getRecebimentoOutrosController().getMovEnderecosItemID(idOS, modeloUnitarioID);
							// If the order has no item for this product, nothing is written. The
							// product is still remembered, and the label then shows "= 0".
							if (movEnderecosItemID != null) {
								if (!Local.getLocal().setAutoCommitOff()) {
									super.enviarMensagem("erro.abertura.transacao");
									return;
								}
								
								// reiniciar contagem do item
								if (!RecebimentoOutrosController.getRecebimentoOutrosController().reiniciarContagemItem(movEnderecosItemID)) {
									RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
									super.enviarMensagem("erro.atualizar.registro");
									return;
								}
								
								// atualizar operador abertura
								if (!atualizaOperadorAbertura(idOS)) {
									RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
									super.enviarMensagem("erro.atualizar.registro");
									return;
								}
								
								// commitar
								RecebimentoOutrosController.getRecebimentoOutrosController().commitTran();
							}
							ultimoProdutoIDLido = id;
							ultimoProdutoEANLido = valor;
							atualizaLabelInfoUltimaLeitura();
						}
						return;
					} else
					// encontrou produto, verificar se eh pra contar
					if (multiplicador.compareTo(new BigDecimal(0)) > 0) {
						// A product can only be counted after a destination address has been read.
						if (ultimoEnderecoIDLido != null) {
							// obter origem de conferencia do modelo e verificar se eh do tipo T - leitura individual obrigatoria
							String produtoTipoChecagem = RecebimentoOutrosController.getRecebimentoOutrosController().getProdutoTipoChecagem(id);
							// Products whose check type is "t" must be read one unit at a time.
							// Any multiplier above 1 is rejected for them.
							if (produtoTipoChecagem != null && produtoTipoChecagem.toLowerCase().equals("t") && 
								multiplicador.compareTo(new BigDecimal(1)) > 0) { 
								super.enviarMensagem("aviso.produto.leitura.individual.obrigatoria");
								return;
							}
							
							// The array holds [modeloUnitarioID, multiplicadorUnitario]. A null
							// result has already been reported to the user.
							Object[] unitario = traduzModeloUnitario(id, multiplicador);
							if (unitario == null) return;
							Integer modeloUnitarioID = (Integer) unitario[0];
							BigDecimal multiplicadorUnitario = (BigDecimal) unitario[1];
							
							// obter movEnderecosItemID da OS
							movEnderecosItemID = RecebimentoOutrosController.getRecebimentoOutrosController().getMovEnderecosItemID(idOS, modeloUnitarioID);
							if (movEnderecosItemID == null) {
								super.enviarMensagem("erro.naoexiste.processo", new String[]{valor});
								return;
							}
							
							// testar se eh uma leitura de produto rastreavel
							Integer movEnderecosItemsDetalheID = null;
							if (RecebimentoOutrosController.getRecebimentoOutrosController().isProdutoRastreavel(id)) {
								// buscar numeroserie rastreado ainda nao concluido
								movEnderecosItemsDetalheID = RecebimentoOutrosController.getRecebimentoOutrosController().getRastreabilidadePendenteID(movEnderecosItemID, id);
							}
							
							// inicializar transacao
							if (!Local.getLocal().setAutoCommitOff()) {
								super.enviarMensagem("erro.abertura.transacao");
								return;
							}
	
							// sem detalhe pendente
							if (movEnderecosItemsDetalheID == null) {
								// gravar movenderecositemdetalhe
								movEnderecosItemsDetalheID =
								RecebimentoOutrosController.getRecebimentoOutrosController().insereProdutoDetalhes(id, multiplicador, ultimoEnderecoIDLido, movEnderecosItemID);
							}
							
							if (movEnderecosItemsDetalheID != null) {
								// tratar se rastreavel 
								if (RecebimentoOutrosController.getRecebimentoOutrosController().isProdutoRastreavel(id)) {
									// chamar controle de numero de serie e concluir rastreabilidade primeiro
									JFRastreabilidade frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, produtoTipoChecagem);
									frame.showRastreabilidade(this);
									// rollback em movimentar e movenderecositemdetalhe
									if (!frame.isTerminarOK()) {
										RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
										super.enviarMensagem("aviso.rastreabilidade.incompleta");
										return;
									}
									// atualizar dados do produto pois a operadora pode alterar a qtd de itens
									multiplicador = frame.getMultiplicador();
									// atualizar dados do modeloUnitario tendo em vista a possivel alteracao em frame.getMultiplicador()
									unitario = traduzModeloUnitario(id, multiplicador);
									if (unitario == null) {
										RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
										return;
									}
									multiplicadorUnitario = (BigDecimal) unitario[1];
								}
								
								// movimentar
								if (RecebimentoOutrosController.getRecebimentoOutrosController().insereNoEndereco(processoID, movEnderecosItemID, 
										movEnderecosItemsDetalheID, ultimoEnderecoIDLido, modeloUnitarioID, multiplicadorUnitario)) 
								{
									// The opening operator and date are written in the same
									// transaction as the movement. The commit happens only when
									// both succeed.
									if (atualizaOperadorAbertura(idOS)) {
										// commitar alteracoes
										RecebimentoOutrosController.getRecebimentoOutrosController().commitTran();
										
										ultimoProdutoIDLido = id;
										ultimoProdutoEANLido = valor;
										atualizaLabelInfoUltimaLeitura(multiplicadorUnitario);
									} else {
										// rollback em movimentar e movenderecositemdetalhe
										RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
										super.enviarMensagem("erro.atualizar.registro");
									}
								} else {
									// rollback em movimentar e movenderecositemdetalhe
									RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
									super.enviarMensagem("erro.atualizar.registro");
								}
							} else {
								// rollback em movimentar e movenderecositemdetalhe
								RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
								super.enviarMensagem("erro.atualizar.registro");
							}
						} else {
							super.enviarMensagem("erro.develerendereco.movel.destino");
						}
					} else {
						super.enviarMensagem("erro.multiplicador.invalido.maiorigual");
					}
				} else {
					// checar se eh um endereco
					id = RecebimentoOutrosController.getRecebimentoOutrosController().getEstoqueMovelID(valor, Config.getConfig().getAreasOrigemArmazenagem());
					if (id != null) {
						// verificar se o endereco esta disponivel para a OS
						if (RecebimentoOutrosController.getRecebimentoOutrosController().isEnderecoMovelDisponivel(id, idOS)) {
							// confirmacao se o endereco ja tem itens
							if (RecebimentoOutrosController.getRecebimentoOutrosController().isEnderecoMovelEmUsoRecebimentos(id) && 
								!super.enviarMensagemCaptcha("endereço " + valor + " possui itens, deseja acrescentar mais?"))
							{
								return;
							}
							// The new address becomes the destination for all later product reads.
							// The ID and the EAN are always set together.
							ultimoEnderecoIDLido = id;
							ultimoEnderecoEANLido = valor;
							jLabelInfoUltimaLeitura.setText("");
							atualizaLabels();
						} else {
							super.enviarMensagem("aviso.endereconaovazio");
						}
					} else {
						super.enviarMensagem("erro.produtoouendereco.incorreto");
					}
				}
				break;
			// Destination search is read-only and opens no transaction. The asterisk syntax is not
			// parsed here, so the multiplier stays 1.
			case 2: // pesquisar destinos
				// checar se eh um produto
				id = RecebimentoOutrosController.getRecebimentoOutrosController().getModeloID(valor);
				if (id != null) {
					Object[] unitario = RecebimentoOutrosController.getRecebimentoOutrosController().getModeloUnitarioID(idOS, id, multiplicador);
					BigDecimal multiplicadorUnitario = null;
					if (unitario != null) {
						multiplicadorUnitario = (BigDecimal) unitario[1];
					}
					else {
						super.enviarMensagem("erro.obter.dados");
						return;
					}
					
					// guardar o ultimo EAN
					ultimoProdutoEANLido = valor;
					ultimoProdutoIDLido = id;
					// atualiza labels
					atualizaLabelInfoUltimaLeitura(multiplicadorUnitario);
					// preencher grade de destinos
					RecebimentoOutrosController.getRecebimentoOutrosController().getEnderecosSugeridosToGrade(id, gradeOS);
					// emitir mensagem caso nao haja enderecos
					if (gradeOS.getSysEscopo().getSysRegistrosVisiveis().size() == 0) {
						UtilMensagem.exibeMensagemConfirmaSimNao(this, TITULO, "aviso.produto.sem.endereco.definido", new String[]{valor});
					}
				} else {
					super.enviarMensagem("erro.produto.incorreto");
				}
				
				break;
			}
		} else {
			super.enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
		}
	}

	/**
	 * Atualiza o label inferior com o ultimo produto lido, atualizado e dado como parametro
	 * 
	 * @param multiplicadorUnit
	 */
	public void atualizaLabelInfoUltimaLeitura(BigDecimal multiplicadorUnit) {
		switch (tipoOperacao) {
		case 1:
			// The label shows the units just added and the running total, for example "789 (+12) =
			// 48". intValue drops any fraction.
			jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido + " (+" + multiplicadorUnit.intValue() + 
											") = " + RecebimentoOutrosController.getRecebimentoOutrosController().
														getQuantidadeChecadaProduto(movEnderecosItemID).intValue());
			break;
		case 2:
			jLabelInfoUltimaLeitura.setText("Destinos para " + ultimoProdutoEANLido + " (+" + multiplicadorUnit.intValue() + "):");
			break;
		}
	}
	
	/**
	 * Atualiza o label inferior com o ultimo produto lido e recuperado do modelo id
	 */
	public void atualizaLabelInfoUltimaLeitura() {
		switch (tipoOperacao) {
		case 1:
			// movEnderecosItemID stays null when the restart found no item for the order, so the
			// label shows zero.
			if (movEnderecosItemID != null) {
				jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido + " = " + RecebimentoOutrosController.getRecebimentoOutrosController().
							getQuantidadeChecadaProduto(movEnderecosItemID).intValue());
			} else {
				jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido + " = 0");
			}
			break;
		case 2:
			jLabelInfoUltimaLeitura.setText("Destinos para [" + ultimoProdutoEANLido + "]:");
			break;
		}
	}
	
	/**
	 * Limpa campos de EAN
	 */
	@ActionExtension
	public void limparCampos() {
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
	
	/**
	 * Atualiza operador abertura para a OS se ainda nao foi
	 * 
	 * @param idOS_aux
	 * @return false se a gravacao do operador de abertura falhou
	 */
	private boolean atualizaOperadorAbertura(Integer idOS_aux) {
		// The flag avoids querying on every read until resetLabels clears it. When the operator is
		// missing, the flag follows the result of the write, which the method returns.
		// When only the date is missing, the flag is set only if the write succeeds, so it is
		// retried on the next read. The method then returns true either way.
		if (!operadorAberturaPreenchido) {
			// preencher operador ou data de abertura
			if (RecebimentoOutrosController.getRecebimentoOutrosController().getOperadorAbertura(idOS_aux) == null) {
				operadorAberturaPreenchido = RecebimentoOutrosController.getRecebimentoOutrosController().setOperadorAbertura(idOS_aux);
				return operadorAberturaPreenchido;
			} else
			if (RecebimentoOutrosController.getRecebimentoOutrosController().getDataAbertura(idOS_aux) == null) {
				if (RecebimentoOutrosController.getRecebimentoOutrosController().setDataAbertura(idOS_aux)) {
					operadorAberturaPreenchido = true;					
				}
			} else {
				operadorAberturaPreenchido = true;
			}
		}
		
		return true;
	}
	
	/**
	 * Reiniciar contagem de todos os produtos da OS corrente
	 */
	@ActionExtension
	public void reiniciarOS() {
		ArrayList<Map<String, Object>> rows = RecebimentoOutrosController.getRecebimentoOutrosController().getResultadoChecagem(idOS);
		// An empty result means nothing is divergent, so there is nothing to restart. A null
		// result does not stop here and goes on to the captcha.
		if (rows != null && rows.isEmpty()) {
			UtilMensagem.exibeMensagem(this, TITULO, "recebimento.reinicio.quantidades.ja.ok");
			return;
		}
		
		if (super.enviarMensagemCaptcha(jButtonReiniciarOS.getText())) {
			// When there is nothing to restart in the database, no transaction is opened. The
			// screen is still reset and the success message is still shown.
			if (!RecebimentoOutrosController.getRecebimentoOutrosController().isNadaAReiniciar(idOS)) {
				if (!Local.getLocal().setAutoCommitOff()) {
					super.enviarMensagem("erro.abertura.transacao");
					return;
				}
				
				if (RecebimentoOutrosController.getRecebimentoOutrosController().reiniciarOS(idOS)) {
					RecebimentoOutrosController.getRecebimentoOutrosController().commitTran();
				} else {
					RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
					UtilMensagem.exibeMensagem(this, TITULO, "erro.recebimento.reinicio.OS");
					return;
				}
			}
			resetLabels();
			jLabelInfoUltimaLeitura.setText("");
			UtilMensagem.exibeMensagem(this, TITULO, "recebimento.reinicio.ok");
		}
	}
	
	/**
	 * Finalizar contagem da OS corrente
	 */
	@ActionExtension
	public void terminar() {
		boolean cubagemOK = true;
		boolean checagemOk = false;
		boolean processoCarregado = false;
		boolean processoFaseOk = false;
		
		// verifica se a checagem da OS nao tem divergencias
		ArrayList<Map<String, Object>> resultado = RecebimentoOutrosController.getRecebimentoOutrosController().getResultadoChecagem(idOS);
		
		// A null or empty result counts as a check with no divergences. So in the else branch
		// below, resultado is always non-null and non-empty.
		if (resultado == null || resultado.isEmpty()) {
			checagemOk = true;
		}
		
		ArrayList<Integer> cubagens = RecebimentoOutrosController.getRecebimentoOutrosController().verificaCubagemOS(idOS);
		// verificaCubagemOS must return a list, not null. The list holds the models that lack
		// cubage.
		cubagemOK = cubagens.isEmpty();
		
		processoCarregado = RecebimentoOutrosController.getRecebimentoOutrosController().isProcessoBloqueado(processoID);
		processoFaseOk = RecebimentoOutrosController.getRecebimentoOutrosController().isFaseChecagemEntrada(processoID);
		
		// The three placeholders are the check status, the cubage status and the blocked-process
		// status, in that order.
		UtilMensagem.exibeMensagem(this, TITULO, "recebimentooutros.statusfinal", new String[] {
						checagemOk ? "Ok!" : "Atenção!", 
						cubagemOK ? "Ok!" : "Atenção!", 
						!processoCarregado ? "Ok!" : "Atenção!", 
					});
		
		// mostrar modelos sem cubagem
		if (!cubagemOK) {
			String modelos = "";
			
			for (Integer o : cubagens) {
				modelos = modelos + o.toString() + ", ";
			}
			
			// This drops the trailing ", ". It is only reached with at least one model, so [12,
			// 15] gives "12, 15".
			modelos = modelos.substring(0, modelos.length() - 2);
			UtilMensagem.exibeMensagem(this, TITULO, "erro.modelo.falta.cubagem", new String[]{modelos});
		}
		
		// processo carregado
		if (processoCarregado) {
			UtilMensagem.exibeMensagem(this, TITULO, "erro.processocarregado", new String[]{processoID.toString()});
			return;
		}
		
		// se OS estiver OK, concluir OS
		if (checagemOk) {
			// descartar transacao pendente
			RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
			
			// concluir OS
			if (!Local.getLocal().setAutoCommitOff()) {
				super.enviarMensagem("erro.abertura.transacao");
				return;
			}
			
			// "F" is passed only when there are no divergences. The divergence path below passes
			// "P".
			if (RecebimentoOutrosController.getRecebimentoOutrosController().concluirOS(idOS, "F")) {
				// avancar fase
				if (processoFaseOk) {
					if (!RecebimentoOutrosController.getRecebimentoOutrosController().carregaProcesso(processoID)) {
						RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
						UtilMensagem.exibeMensagem(this, TITULO, "erro.carregar.processo");
						return;
					}
					// A failed phase advance only shows a message. The process is still saved,
					// unloaded and committed.
					if (!RecebimentoOutrosController.getRecebimentoOutrosController().avancaFase(processoID)) {
						UtilMensagem.exibeMensagem(this, TITULO, "erro.avancodefase");
					}
					if (!RecebimentoOutrosController.getRecebimentoOutrosController().salvaProcesso(processoID)) {
						RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
						UtilMensagem.exibeMensagem(this, TITULO, "erro.salvar.processo");
						return;
					}
					if (!RecebimentoOutrosController.getRecebimentoOutrosController().descarregaProcesso(processoID)) {
						RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
						UtilMensagem.exibeMensagem(this, TITULO, "erro.descarregar.processo");
						return;
					}
				}
				RecebimentoOutrosController.getRecebimentoOutrosController().commitTran();
				UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluida");
				// resetar labels
				resetLabels();
				// Exit confirmation is turned off so that voltar returns without the captcha.
				confirmarSaida = false;
				voltar();
			} else {
				RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
				UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
			}
		} else {
			// fechamento com pendencia
			String divergencias = "";
			// Each divergent product is listed as "*" followed by its EAN description, one line
			// each.
			for (Map<String, Object> o : resultado) {
				divergencias = divergencias + "*" + RecebimentoOutrosController.getRecebimentoOutrosController().getModeloEANDescricao((Integer) o.get("Produto")) + "<br>";
			}
			// remover o ultimo <br>
			divergencias = divergencias.substring(0, divergencias.length() - 4);
			UtilMensagem.exibeMensagem(this, TITULO, "erro.diferencas.checagem.produtos", new String[]{ divergencias });
			
			// permitir fechar a OS informando diferencas
			if (UtilMensagem.exibeMensagemConfirmaSimNao(this, "Checagem", "erro.diferencas.checagem", null) && 
				super.enviarMensagemCaptcha("Terminar com DIVERGÊNCIAS"))
			{
				if (!Local.getLocal().setAutoCommitOff()) {
					super.enviarMensagem("erro.abertura.transacao");
					return;
				}
				
				if (RecebimentoOutrosController.getRecebimentoOutrosController().concluirOS(idOS, "P")) {
					RecebimentoOutrosController.getRecebimentoOutrosController().commitTran();
					UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluidapendente");
					// resetar labels
					resetLabels();
					confirmarSaida = false;
					voltar();
				} else { //erro salvar OS
					RecebimentoOutrosController.getRecebimentoOutrosController().rollbackTran();
					UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
				}
			}
		}
	}
	
	/**
	 * Reset de labels, campos de tela e variaveis de controle
	 */
	private void resetLabels() {
		// Address and product state are cleared together. atualizaLabels relies on
		// ultimoEnderecoEANLido being set whenever ultimoEnderecoIDLido is.
		ultimoEnderecoEANLido = null;
		ultimoEnderecoIDLido = null;
		ultimoProdutoEANLido = null;
		ultimoProdutoIDLido = null;
		operadorAberturaPreenchido = false;
		jLabelEnderecoAtual.setText("");
		jLabelInfoUltimaLeitura.setText("");
		atualizaLabels();
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
	
	/**
	 * Atualiza campos de tela
	 */
	private void atualizaLabels() {
		switch (tipoOperacao) {
		case 1:
			if (ultimoEnderecoIDLido == null) {
				jLabelEnderecoOuProduto.setText("Palete (EAN):");
			} else {
				jLabelEnderecoAtual.setText("Endereço de destino: " + ultimoEnderecoEANLido.toUpperCase());
				jLabelEnderecoOuProduto.setText("Código do produto ou novo endereço:");
			}
			break;
		case 2:
			jLabelEnderecoOuProduto.setText("Código do produto (EAN):");
			break;
		}
	}
	
	/**
	 * Atualiza dados de tela
	 */
	private void atualizaTela() {
		jLabelOS.setText("[OS] " + idOS);
		// Setting 0 makes the tipoOperacao != 1 guard pass on the click below. Without it,
		// reopening the screen in check mode would not refresh labels, grid or colours.
		tipoOperacao = 0;
		jRadioTipoGrid[0].doClick();
	}
	
	/**
	 * Preenche grade
	 */
	private void atualizaGrid() {
		String querySelect = "*";
		// This one-row placeholder query replaces whatever the grid showed before, such as the
		// destinations from a previous search.
		String queryFrom = "(SELECT '' [dummy]) X";
		String queryWhere = "1=1";
		String queryOrderBy = "";
		sysEscopo = new SysEscopo("X", "X", null, querySelect, queryFrom, queryWhere, queryOrderBy);
		gradeOS.setSysEscopo(sysEscopo);
		gradeOS.filtroReaplicar();
	}
	
	/**
	 * Fabrica a instancia da tela
	 * 
	 * @param parentComponent
	 * @param idOS
	 * @return Instancia singular
	 */
	public static JFOSRecebimentoOutrosItems getFrame(JFGeneric parentComponent, Integer idOS) {
		// There is only one instance. This overload takes a new order each time, so it always
		// reloads processoID and clears every read state through resetLabels. It also turns exit
		// confirmation on.
		if(frame==null) 
			frame = new JFOSRecebimentoOutrosItems();
		
		frame.setLocationRelativeTo(parentComponent);
		frame.idOS = idOS;
		frame.confirmarSaida = true;
		
		Cronometro.start(frame.TITULO + ", obter dados de tela");
		// obter processo da OS
		frame.processoID = RecebimentoOutrosController.getRecebimentoOutrosController().getProcessoID(idOS);
		frame.resetLabels();
		frame.atualizaTela();
		Cronometro.stop();
			
		return frame;
	}
	
	/**
	 * Fabrica a instancia da tela (obter frame)
	 * 
	 * @return Instancia singular
	 */
	public static JFOSRecebimentoOutrosItems getFrame() {
		// Returns the existing instance without resetting anything. It turns exit confirmation
		// off, so Voltar leaves without a captcha.
		if(frame==null) 
			frame = new JFOSRecebimentoOutrosItems();
		frame.confirmarSaida = false;
		return frame;
	}
}
