/*
 * Swing window for the receiving step of one service order: the operator scans pallet locations
 * and product codes into one text field, and Enter runs registraLeitura, which passes the read to
 * processaLeitura. In "Checagem" mode a read either selects the destination location or records a
 * product quantity there, inside a transaction run through RecebimentoController and Local. In
 * "Pesquisar destinos" mode a product read fills the grid with suggested locations instead. Reads
 * share state through fields: the last location and product read, the current order item, the
 * mode, and whether the order's opening operator was already stamped. getFrame(parent, idOS) must
 * run first because it loads the order and process IDs, resets that state and clicks the first
 * mode. terminar then either finishes the order ("F") or, after confirmations, closes it with
 * divergences ("P").
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.RecebimentoController;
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
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * One instance is kept in the static frame field and reused for every order, so every per-order
 * field below is overwritten by getFrame(parent, idOS) rather than by construction.
 */
public class JFOSRecebimentoItems extends JFGeneric{
	
	private static final long serialVersionUID = 1L;		
		
	private static JFOSRecebimentoItems frame;
	
	private JLabel jLabelOS;
	private JLabel jLabelEnderecoAtual;	
	/**
	 * Service order being received; every controller query in this class is scoped by it.
	 */
	private Integer idOS;
	private SysEscopo sysEscopo;
	
	private JButton jButtonReiniciarOS;
	private JButton jButtonTerminar;
	private JButton jButtonTransferenciaRapida;
	
	/**
	 * Caches that the order's opening operator and date are already set, so
	 * atualizaOperadorAbertura stops querying after the first success; resetLabels clears it.
	 */
	private boolean operadorAberturaPreenchido;
	/**
	 * Destination location for product reads in mode 1: products are refused while it is null, and
	 * a non-null value makes voltar ask for confirmation.
	 */
	private Integer ultimoEnderecoIDLido;
	/**
	 * Compared case-insensitively with each new read so the same location scanned twice in a row
	 * is rejected.
	 */
	private String ultimoEnderecoEANLido;
	private Integer ultimoProdutoIDLido;
	private String ultimoProdutoEANLido;
	/**
	 * Loaded by getFrame from the order; used when inserting into a location and throughout
	 * terminar.
	 */
	private Integer processoID;
	/**
	 * Order item of the last product read; set in processaLeitura and read back by both
	 * atualizaLabelInfoUltimaLeitura overloads to fetch the checked total.
	 */
	private Integer movEnderecosItemID;
	//Qual tipo de operação do GRID: 1. CHECAGEM (PRODUTO X DESTINO), 2. PESQUISA DE DESTINOS DO PRODUTO
	private int tipoOperacao;
	
	private ButtonGroup buttonGroup;
	/**
	 * Index 0 selects mode 1 and index 1 selects mode 2.
	 */
	private JRadioButton[] jRadioTipoGrid;		
	
	/**
	 * True when opened for an order, false after a successful terminar or when reached through
	 * getFrame(); voltar only asks for a captcha when it is true.
	 */
	private boolean confirmarSaida;
					
	//****************************************************************************************************************	
	//****************************************************************************************************************	
	
	private JFOSRecebimentoItems(){		
		super.setTipoMovEndereco(TipoMovEndereco.RECEBIMENTO);		
		// initAcoes binds actions to components created in initComponents, so it has to run
		// afterwards.
		initComponents();
		initAcoes();
		
		TITULO = "RECEBIMENTO";
		setTitle(TITULO);
		
		jButtonVoltar.setText("Voltar");
		jButtonReiniciarOS.setText("Reiniciar O.S.");
		jButtonTerminar.setText("Terminar");
		jButtonLimparCampos.setText("X");
		jButtonTransferenciaRapida.setText("Organizar");
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	public void initComponents(){
					
		// i is the GridBag row counter: each i++ moves to a new row, and colSpan 2 makes
		// full-width rows span both columns used by the radio row.
		int i=0;
		int colSpan = 2;
					
		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));						
		
		jLabelEnderecoAtual = new JLabel();
		jLabelEnderecoAtual.setFont(defaultFonteNegrito);
		jLabelEnderecoAtual.setText("");
		getContentPane().add(jLabelEnderecoAtual, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));										
		
		jLabelInfoUltimaLeitura = new JLabel();		
		jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
		jLabelInfoUltimaLeitura.setText("");
		getContentPane().add(jLabelInfoUltimaLeitura, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));			
		
		// Grid that lists suggested destinations in mode 2; in mode 1 it only holds the
		// placeholder set by atualizaGrid.
		gradeOS = new CadastroNavegacaoGrade();
		getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, 1.0, colSpan, defaultInsets));		

		jRadioTipoGrid = new JRadioButton[2];				
		
		jRadioTipoGrid[0] = new JRadioButton();
		jRadioTipoGrid[0].setText("<html>Checagem</html>");
		jRadioTipoGrid[0].addActionListener(new ActionListener() {					
			@Override
			public void actionPerformed(ActionEvent evento) {
				// Setup only runs when the mode actually changes, so clicking the active option
				// just returns focus; atualizaTela sets tipoOperacao to 0 to force it.
				if (tipoOperacao != 1){
					tipoOperacao = 1;
					atualizaLabels();					
					atualizaGrid();	
					
					// The info line from mode 2 describes destinations, not a checked count, so it
					// is cleared when returning to checking.
					jLabelInfoUltimaLeitura.setText("");
					
					jRadioTipoGrid[0].setBackground(Color.orange);
					jRadioTipoGrid[1].setBackground(null);
				}
				// Focus goes back to the scan field so the next scanner read lands there.
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});			
		
		jRadioTipoGrid[1] = new JRadioButton();
		jRadioTipoGrid[1].setText("<html>Pesquisar destinos</html>");
		jRadioTipoGrid[1].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evento) {
				if (tipoOperacao != 2){
					tipoOperacao = 2;
					atualizaLabels();					
					atualizaGrid();
					
					jRadioTipoGrid[0].setBackground(null);
					jRadioTipoGrid[1].setBackground(Color.orange);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});	
		
		// Grouping makes the two modes mutually exclusive.
		buttonGroup = new ButtonGroup();
		buttonGroup.add(jRadioTipoGrid[0]);
		buttonGroup.add(jRadioTipoGrid[1]);
		// Both radios share row i, which is only incremented on the second one, at columns 0 and
		// 1, each spanning colSpan/2 = 1.
		getContentPane().add(jRadioTipoGrid[0], UtilGbc.getGridBagConstraints(0, i, 0, 0.0, 0.0, colSpan/2, defaultInsetsNoSpaces));		
		getContentPane().add(jRadioTipoGrid[1], UtilGbc.getGridBagConstraints(1, i++, 0, 0.0, 0.0, colSpan/2, defaultInsetsNoSpaces));		
		
		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		jLabelEnderecoOuProduto.setText("Palete (EAN):");
		getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));		
		
		// Nested panel keeps the scan field and its clear button on a single row.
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
		// Voltar and Reiniciar share one row; only the second add advances i.
		getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i, 2, null, 1, defaultInsets));
		
		jButtonReiniciarOS = new JButton();		
		jButtonReiniciarOS.setFont(defaultFonte);
		getContentPane().add(jButtonReiniciarOS, UtilGbc.getGridBagConstraints(1, i++, 2, null, 1, defaultInsets));
		
		jButtonTerminar = new JButton();		
		jButtonTerminar.setFont(defaultFonte);
		getContentPane().add(jButtonTerminar, UtilGbc.getGridBagConstraints(0, i++, 2, null, colSpan, defaultInsets));
		
		//Botão criado, mas não adicionado à tela
		jButtonTransferenciaRapida = new JButton();		
			
		// Every time the window is activated, for example after a dialog closes, focus returns to
		// the scan field.
		addWindowListener(
			new WindowAdapter() {
				@Override
				public void windowActivated(WindowEvent e) { 
					super.windowActivated(e);
					jTextFieldEnderecoOuProduto.requestFocusInWindow();
				}
			}
		);			
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	public void initAcoes(){
				
		Acoes.setupAcao(this);		
		// Enter in the scan field triggers registraLeitura, so a scanner that ends each code with
		// Enter submits it directly.
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this, "actionRegistraLeitura"));							
		
		// Each action name pairs with the @ActionExtension method of the same name without the
		// "action" prefix, e.g. actionTerminar with terminar.
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		Acoes.setActionForJButton(jButtonReiniciarOS, Acoes.getAction(this, "actionReiniciarOS"));
		Acoes.setActionForJButton(jButtonTerminar, Acoes.getAction(this, "actionTerminar"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
		Acoes.setActionForJButton(jButtonTransferenciaRapida, Acoes.getAction(this, "actionTransferenciaRapida"));
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	@ActionExtension
	public void voltar(){				
		// Confirmation is only asked while exit confirmation is on and a location has been read;
		// otherwise the window returns at once.
		if ((confirmarSaida) && (ultimoEnderecoIDLido != null))
			if (! super.enviarMensagemCaptcha(jButtonVoltar.getText()))
				return;
		// The order list form is shown before this one is hidden, so a window is always on screen.
		JFOSRecebimento.getFrame(this).setVisible(true);						
		this.setVisible(false);
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	@ActionExtension
	public void transferenciaRapida(){
		
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	private Object[] traduzModeloUnitario(Integer id, BigDecimal multiplicador){				
		// Converts the product ID and quantity into this order's unit model; callers read element
		// 0 as the unit model ID and element 1 as the converted quantity. On null the generic
		// error is shown here and null is returned so the caller only has to stop.
		Object[] traducao = RecebimentoController.getRecebimentoController().getModeloUnitarioID(idOS, id, multiplicador);			
		if (traducao == null){ enviarMensagem("erro.obter.dados");
			return null;		
		}
		return traducao;
	}

	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	@ActionExtension
	public void registraLeitura(){
		// Times each read, labelled with the raw scanned text.
		Cronometro.start(TITULO+", leitura ("+jTextFieldEnderecoOuProduto.getText().trim()+")");		
		processaLeitura();
		Cronometro.stop();
	}	
	
	//****************************************************************************************************************	
	//****************************************************************************************************************

	public void processaLeitura(){
		
		// The field is cleared immediately, so the next scan starts empty even when this read is
		// rejected.
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		jTextFieldEnderecoOuProduto.setText("");
		
		if ((valor == null) || (valor.isEmpty())){
			enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			return;
		}
		
		// Checked before the mode switch, so rereading the current location is refused in both
		// modes.
		if ((ultimoEnderecoEANLido != null) && (valor.toLowerCase().equals(ultimoEnderecoEANLido.toLowerCase()))){
			enviarMensagem("aviso.mesmo.endereco.lido");		
			return;
		}
					
		Integer id = null;		
		String produtoTipoChecagem;
		// A plain scan counts one unit unless a prefix changes it.
		BigDecimal multiplicador = new BigDecimal(1);
		BigDecimal multiplicadorUnitario;
		Integer modeloUnitarioID;
		Object[] unitario;
		Integer movEnderecosItemsDetalheID;
		JFRastreabilidade frame;
		
		switch (tipoOperacao) {
			case 1: // 1. CHECAGEM (PRODUTO X DESTINO)
						
				/*---------------------------------------------------------------------------------------------------------*/
				// LEITURA MULTIPLICADA
				// <valor> : codigo de barras / endereco
				// Q*<valor> : QUALQUER QUANTIDADE
				// <multiplicador>*<valor> : quantidade * codigo de barras
				
				if (valor.contains("*")){
					// Splits on a literal asterisk. For example "12*789..." gives multiplier 12
					// and code "789...". "a*b*c" has three parts and "abc*" has one part (trailing
					// empty parts are dropped), so both are refused.
					String[] valores = valor.split("\\*");
					if (valores.length != 2){
						enviarMensagem("erro.produtoouendereco.incorreto");
						return;
					}					
					
					try {
						// A "Q" prefix in any case leaves the multiplier at 1 at this point; the
						// traceability form can replace it later.
						if (! valores[0].toUpperCase().equals("Q"))
							multiplicador = new BigDecimal(valores[0]);
						valor = valores[1];
					}
					catch (Exception e) {
						enviarMensagem("erro.produtoouendereco.incorreto");
						return;
					}					
				}
				/*---------------------------------------------------------------------------------------------------------*/
				
				RecebimentoController.getRecebimentoController().rollbackTran();
				
				//VALIDAÇÃO SE LEITURA ESTA CORRETA					
				id = RecebimentoController.getRecebimentoController().getModeloID(valor);
				//o código lido corresponde a um PRODUTO:
				if (id != null){						
					//NÚMERO MULTIPLICADOR == 0, REINICIAR CONTAGENS
					if (multiplicador.compareTo(new BigDecimal(0)) == 0){
						
						// Zero means reset the product's count, which is refused once storage of
						// the order has started.
						if (RecebimentoController.getRecebimentoController().isArmazenagemIniciada(idOS)){
							enviarMensagem("erro.armazenagem.iniciada");
							return;
						}
						
						//Caixa de diálogo para reiniciar a contagem do MODELO
						if (enviarMensagemCaptcha("Reiniciar toda a contagem de ["+valor+"]")){						
							// The two-argument lookup is used here because no quantity conversion
							// is needed to find the item.
							modeloUnitarioID = RecebimentoController.getRecebimentoController().getModeloUnitarioID(idOS, id);
							movEnderecosItemID = RecebimentoController.getRecebimentoController().getMovEnderecosItemID(idOS, modeloUnitarioID);
							// When the product has no item in this order nothing is written, but
							// it still becomes the last product and the info line shows "= 0".
							if(movEnderecosItemID != null){	
								// Reset and opening stamp share one transaction: a failure in
								// either rolls both back before the error is shown.
								if (! Local.getLocal().setAutoCommitOff()){
									enviarMensagem("erro.abertura.transacao");
									return;
								}
								if (! RecebimentoController.getRecebimentoController().reiniciarContagemItem(movEnderecosItemID)){
									RecebimentoController.getRecebimentoController().rollbackTran();									
									enviarMensagem("erro.atualizar.registro");
									return;
								}
								if (! atualizaOperadorAbertura(idOS)){
									RecebimentoController.getRecebimentoController().rollbackTran();
									enviarMensagem("erro.atualizar.registro");
									return;
								}
								RecebimentoController.getRecebimentoController().commitTran();
							}
							// Updated only after the captcha is accepted, whether or not an item
							// existed.
							ultimoProdutoIDLido = id;
							ultimoProdutoEANLido = valor;	
							atualizaLabelInfoUltimaLeitura();						
						}
						
						// A zero-multiplier read never reaches the insertion path, whether or not
						// it was confirmed.
						return;
					}
					//POSITIVO == ENTRADA DE MERCADORIA
					//NEGATIVO == SAIDA (NAO PERMITIDO)
					else if (multiplicador.compareTo(new BigDecimal(0)) > 0){	
						
						// Products are only accepted after a destination location has been read.
						if (ultimoEnderecoIDLido != null){											
							//VALIDAR SE PODE LER PRODUTO INDIVIDUALMENTE OU JA ESTA CHECADO
							produtoTipoChecagem = RecebimentoController.getRecebimentoController().getProdutoTipoChecagem(id);
							// A checking type of "t" (any case) forbids quantities above 1. For
							// example "5*EAN" is refused, while "EAN" or "1*EAN" pass; a null type
							// passes too.
							if ((produtoTipoChecagem != null) && (produtoTipoChecagem.toLowerCase().equals("t")) && (multiplicador.compareTo(new BigDecimal(1)) > 0)){
								enviarMensagem("aviso.produto.leitura.individual.obrigatoria");
								return;
							}
							
							unitario = traduzModeloUnitario(id, multiplicador);			
							if (unitario == null)
								return;
							modeloUnitarioID = (Integer) unitario[0];
							multiplicadorUnitario = (BigDecimal) unitario[1];
							
							// A missing item means the scanned product is not part of this order,
							// and the code is named in the message.
							movEnderecosItemID = RecebimentoController.getRecebimentoController().getMovEnderecosItemID(idOS, modeloUnitarioID);							
							if (movEnderecosItemID == null){ enviarMensagem("erro.naoexiste.processo", new String[]{valor});
								return;
							}
							
							//EXISTE RASTREABILIDADE PENDENTE?
							movEnderecosItemsDetalheID = null;
							// For traceable products a pending detail of the same item is reused
							// instead of inserting a new one.
							if (RecebimentoController.getRecebimentoController().isProdutoRastreavel(id))
								movEnderecosItemsDetalheID = RecebimentoController.getRecebimentoController().getRastreabilidadePendenteID(movEnderecosItemID, id);
							//------------------------------------------------------------------------------------------------------------
							if (! Local.getLocal().setAutoCommitOff()){
								enviarMensagem("erro.abertura.transacao");
								return;
							}
							if (movEnderecosItemsDetalheID == null)
								movEnderecosItemsDetalheID = RecebimentoController.getRecebimentoController().insereProdutoDetalhes(id, multiplicador, ultimoEnderecoIDLido, movEnderecosItemID);
							if (movEnderecosItemsDetalheID != null){
								//ACIONA FORM. RASTREABILIDADE
								if (RecebimentoController.getRecebimentoController().isProdutoRastreavel(id)){																
									// The traceability form gets the detail ID and checking type;
									// its outcome is read back through isTerminarOK and
									// getMultiplicador once showRastreabilidade returns.
									frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, produtoTipoChecagem);									
									frame.showRastreabilidade(this);									
									//Verificação se foi cadastrado corretamente
									if (! frame.isTerminarOK()){
										RecebimentoController.getRecebimentoController().rollbackTran();										
										enviarMensagem("aviso.rastreabilidade.incompleta");
										return;
									}
									//Possibilidade do usuário alterar o valor do multiplicador passado anteriormente do FORM de rastreabilidade
									multiplicador = frame.getMultiplicador();
									//Necessario atualizar a variavel multiplicadorUnitario
									unitario = traduzModeloUnitario(id, multiplicador);			
									// Only the converted quantity is taken from this second
									// translation; the unit model ID from the first one is kept.
									if (unitario == null){ RecebimentoController.getRecebimentoController().rollbackTran();
										return;
									}					
									multiplicadorUnitario = (BigDecimal) unitario[1];
								}
								// Inserts the converted quantity at the last location. The last
								// product is only updated after the commit, so the label's total
								// reflects saved data, e.g. "EAN (+12) = 36".
								if (RecebimentoController.getRecebimentoController().insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, ultimoEnderecoIDLido, modeloUnitarioID, multiplicadorUnitario)){
									if (! atualizaOperadorAbertura(idOS)){
										RecebimentoController.getRecebimentoController().rollbackTran();
										enviarMensagem("erro.atualizar.registro");
										return;
									}
									RecebimentoController.getRecebimentoController().commitTran();
									ultimoProdutoIDLido = id;
									ultimoProdutoEANLido = valor;									
									atualizaLabelInfoUltimaLeitura(multiplicadorUnitario);																	
								} else { RecebimentoController.getRecebimentoController().rollbackTran();
									enviarMensagem("erro.registrar.movimentacao"); return; }						
							} else { RecebimentoController.getRecebimentoController().rollbackTran();
								enviarMensagem("erro.atualizar.registro"); return; }
						} else { enviarMensagem("erro.develerendereco.movel.destino"); return; }
					} else { enviarMensagem("erro.multiplicador.invalido.maiorigual"); return; }
				}
				//o código lido corresponde a um ENDERECO:
				else {							
					// A code that is not a product is tried as a mobile location within the origin
					// areas from Config.
					id = RecebimentoController.getRecebimentoController().getEstoqueMovelID(valor, Config.getConfig().getAreasOrigemArmazenagem());
					if (id != null){
						// The location must be available for this order. If it already holds
						// receiving items, adding more needs a captcha.
						if (RecebimentoController.getRecebimentoController().isEnderecoMovelDisponivel(id, idOS)){							
							//validar se endereco nao possui itens ja alocados
							if ((RecebimentoController.getRecebimentoController().isEnderecoMovelEmUsoRecebimentos(id)) &&
								(! enviarMensagemCaptcha("endereço "+valor+" possui itens, deseja acrescentar mais?")))
								return;
							
							// An accepted location becomes the destination for every later product
							// read until another location is scanned; the previous product line is
							// cleared.
							ultimoEnderecoIDLido = id;
							ultimoEnderecoEANLido = valor; 
							jLabelInfoUltimaLeitura.setText("");
							atualizaLabels();
						}
						else { enviarMensagem("aviso.endereconaovazio"); return; }
					} else { enviarMensagem("erro.produtoouendereco.incorreto"); return; }
				}							
				break;
			case 2: // 2. PESQUISA DE DESTINOS DO PRODUTO

				// The asterisk prefix is not parsed in this mode, so "12*EAN" is looked up
				// literally and the multiplier stays 1.
				id = RecebimentoController.getRecebimentoController().getModeloID(valor);
				if (id != null){					
					unitario = RecebimentoController.getRecebimentoController().getModeloUnitarioID(idOS, id, multiplicador);
					multiplicadorUnitario = null;
					
					if (unitario != null){
						multiplicadorUnitario = (BigDecimal) unitario[1];								
						ultimoProdutoEANLido = valor;
						ultimoProdutoIDLido = id;
						atualizaLabelInfoUltimaLeitura(multiplicadorUnitario);
						
						// Replaces the grid's placeholder with the suggested destinations of the
						// product.
						RecebimentoController.getRecebimentoController().getEnderecosSugeridosToGrade(id, gradeOS);					
						
						// With no visible rows the operator is told that the product has no
						// destination defined; the reply does not change anything.
						if (gradeOS.getSysEscopo().getSysRegistrosVisiveis().size() == 0)
							UtilMensagem.exibeMensagemConfirmaSimNao(this, TITULO, "aviso.produto.sem.endereco.definido", new String[]{valor});
						
					} else { enviarMensagem("erro.obter.dados"); return; }
											
				} else { enviarMensagem("erro.produto.incorreto"); return; }				
				break;
		}
		
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************

	public void atualizaLabelInfoUltimaLeitura(BigDecimal multiplicadorUnit){
		switch (tipoOperacao) {						
			// Shows the units just added and the product's checked total; intValue drops decimals,
			// so 2.5 appears as 2. It relies on movEnderecosItemID set by the same read.
			case 1:	jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido+" (+"+multiplicadorUnit.intValue()+") = "+RecebimentoController.getRecebimentoController().getQuantidadeChecadaProduto(movEnderecosItemID).intValue());
					break;
			// In mode 2 the label only names the product and the unit quantity whose destinations
			// follow.
			case 2: jLabelInfoUltimaLeitura.setText("Destinos de ["+ultimoProdutoEANLido+"] (+"+multiplicadorUnit.intValue()+"):");
				break;
		}		
	}
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	public void atualizaLabelInfoUltimaLeitura(){
		// Used after a zero-multiplier reset: shows the total without "(+n)", and shows 0 without
		// a query when no order item was found.
		switch (tipoOperacao) {						
			case 1:	if (movEnderecosItemID != null)				
						jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido+" = "+RecebimentoController.getRecebimentoController().getQuantidadeChecadaProduto(movEnderecosItemID).intValue());
					else
						jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido+" = 0");
					break;
			case 2: jLabelInfoUltimaLeitura.setText("Destinos de ["+ultimoProdutoEANLido+"]:");
					break;
		}		
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	@ActionExtension
	public void limparCampos(){
		// Only the typed text is cleared; the last location and product stay selected.
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	private boolean atualizaOperadorAbertura(Integer idOS_aux){
		// Once the flag is set the method returns true without touching the database. Otherwise it
		// sets the opening operator when none exists and returns that result, so a failure here
		// rolls back the caller. It sets only the opening date when the operator exists but the
		// date is missing, and otherwise just marks the flag. It returns false only when
		// setOperadorAbertura fails; a failed setDataAbertura leaves the flag false, so the next
		// read tries again.
		if (! operadorAberturaPreenchido){
			if (RecebimentoController.getRecebimentoController().getOperadorAbertura(idOS_aux) == null){
				operadorAberturaPreenchido = RecebimentoController.getRecebimentoController().setOperadorAbertura(idOS_aux);
				return operadorAberturaPreenchido;
			}
			else if (RecebimentoController.getRecebimentoController().getDataAbertura(idOS_aux) == null){				
				if (RecebimentoController.getRecebimentoController().setDataAbertura(idOS_aux)){
					operadorAberturaPreenchido = true;
				}
			}
			else
				operadorAberturaPreenchido = true;
		}
		return true;
	}		
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	@ActionExtension
	public void reiniciarOS() {
		
		//Sem divergências na checagem: nada a reiniciar
		ArrayList<Map<String, Object>> rows = RecebimentoController.getRecebimentoController().getResultadoChecagem(idOS);
		// A non-null empty checking result means there are no divergences, so nothing is reset; a
		// null result still goes on to the captcha.
		if ((rows != null) && (rows.isEmpty())){
			UtilMensagem.exibeMensagem(this, TITULO, "recebimento.reinicio.quantidades.ja.ok");
			return;
		}
		
		if (enviarMensagemCaptcha(jButtonReiniciarOS.getText())){
										
			// When the controller reports nothing to reset, the database is left alone but the
			// screen is still reset and success is shown.
			if (! RecebimentoController.getRecebimentoController().isNadaAReiniciar(idOS)){
				
				if (! Local.getLocal().setAutoCommitOff()){
					enviarMensagem("erro.abertura.transacao");
					return;
				}
				if (! RecebimentoController.getRecebimentoController().reiniciarOS(idOS)){					
					RecebimentoController.getRecebimentoController().rollbackTran();
					UtilMensagem.exibeMensagem(this, TITULO, "erro.recebimento.reinicio.OS");
					return;
				}
				RecebimentoController.getRecebimentoController().commitTran();
			}			
			// Clears the selected location, so the operator has to scan a destination again.
			resetLabels();
			jLabelInfoUltimaLeitura.setText("");
			UtilMensagem.exibeMensagem(this, TITULO, "recebimento.reinicio.ok");
		}
	}

	//****************************************************************************************************************	
	//****************************************************************************************************************

	@ActionExtension
	public void terminar(){		
		
		// terminar first gathers four status flags, shows them in one message, and only then
		// decides how to finish.
		boolean cubagemOK = true;
		boolean checagemOk = false;		
		boolean processoCarregado = false;
		boolean processoFaseOk = false;
		//VERDADEIRO CASO TODAS RASTREABILIDADES ESTEJAM OK
		boolean rastreabilidadeOk = false;
		
		ArrayList<Map<String, Object>> resultado = RecebimentoController.getRecebimentoController().getResultadoChecagem(idOS);
		// A null or empty checking result counts as OK.
		if ((resultado == null) || (resultado.isEmpty())) checagemOk = true;
		
		ArrayList<Object[]> modelosRastreabilidades = RecebimentoController.getRecebimentoController().verificaResultadoTotalRastreabilidade(idOS);
		if ((modelosRastreabilidades == null) || (modelosRastreabilidades.isEmpty()))
			rastreabilidadeOk = true;
				
		ArrayList<Integer> cubagens = RecebimentoController.getRecebimentoController().verificaCubagemOS(idOS);
		// The list holds model IDs without cubage. It only affects the status message and the
		// warning below; it does not block finishing.
		cubagemOK = cubagens.isEmpty();		
		
		// A process that is already loaded stops terminar right after the messages.
		processoCarregado = RecebimentoController.getRecebimentoController().isProcessoBloqueado(processoID);
		Integer faseAtual = RecebimentoController.getRecebimentoController().getProcessoFaseID(processoID);
		
		// The phase is accepted when it is one of the four receiving phases taken from Config.
		if ((faseAtual.equals(Config.getConfig().getProcFaseID_Receb_Checagem())) ||
			(faseAtual.equals(Config.getConfig().getProcFaseID_Receb_Pendencia())) ||
			(faseAtual.equals(Config.getConfig().getProcFaseID_Receb_LibPendencia())) ||
			(faseAtual.equals(Config.getConfig().getProcFaseID_Receb_EstPendencia())))
			processoFaseOk = true;
		
		//-----------------------------------------------------------------------------------------------------------------------------------
		UtilMensagem.exibeMensagem(
				this,
				TITULO,
				"recebimento.statusfinal",
				new String[]{
					(checagemOk)?"Ok!":"Atenção!",
					(cubagemOK)?"Ok!":"Atenção!",
					(processoCarregado || (! processoFaseOk))?"Atenção!":"Ok!",
					(rastreabilidadeOk)?"Ok!":"Atenção!"
				}
		);
		//-----------------------------------------------------------------------------------------------------------------------------------
		
		if (! cubagemOK){
			// Joins the IDs, e.g. [12, 15] becomes "12, 15, " and loses its last two characters to
			// give "12, 15"; this only runs when the list is non-empty.
			String modelos = "";
			for (Integer o : cubagens)
				modelos += o.toString()+", ";
			modelos = modelos.substring(0, modelos.length()-2);
			UtilMensagem.exibeMensagem(this, TITULO, "erro.modelo.falta.cubagem", new String[]{modelos});
		}
				
		// A loaded process stops here, before any transaction is opened.
		if (processoCarregado){ UtilMensagem.exibeMensagem(this, TITULO, "erro.processocarregado", new String[]{processoID.toString()});
			return;
		}
		
		// Full finish: load, update checked quantities, possibly advance phase, save, unload and
		// conclude "F", all in one transaction. Any failure rolls everything back and shows its
		// own message.
		if ((checagemOk) && (rastreabilidadeOk)){
			
			RecebimentoController.getRecebimentoController().rollbackTran();
			
			if (! Local.getLocal().setAutoCommitOff()){
				enviarMensagem("erro.abertura.transacao");				
				return;
			}									
			
			if (! RecebimentoController.getRecebimentoController().carregaProcesso(processoID)){
				RecebimentoController.getRecebimentoController().rollbackTran();
				UtilMensagem.exibeMensagem(this, TITULO, "erro.carregar.processo");
				return;
			}
			if (! RecebimentoController.getRecebimentoController().atualizaProcItemQuantChecada(processoID, idOS)){
				RecebimentoController.getRecebimentoController().rollbackTran();
				UtilMensagem.exibeMensagem(this, TITULO, "erro.atualizar.registro");
				return;
			}			
			// The phase is only advanced from checking or pending; the other two accepted phases
			// are kept.
			if ((processoFaseOk) && (! faseAtual.equals(Config.getConfig().getProcFaseID_Receb_LibPendencia())) && (! faseAtual.equals(Config.getConfig().getProcFaseID_Receb_EstPendencia())))
				if (! RecebimentoController.getRecebimentoController().avancaFase(processoID)){
					RecebimentoController.getRecebimentoController().rollbackTran();
					UtilMensagem.exibeMensagem(this, TITULO, "erro.avancodefase");
					return;
				}
			if (! RecebimentoController.getRecebimentoController().salvaProcesso(processoID)){
				RecebimentoController.getRecebimentoController().rollbackTran();
				UtilMensagem.exibeMensagem(this, TITULO, "erro.salvar.processo");
				return;
			}
			if (! RecebimentoController.getRecebimentoController().descarregaProcesso(processoID)){
				RecebimentoController.getRecebimentoController().rollbackTran();
				UtilMensagem.exibeMensagem(this, TITULO, "erro.descarregar.processo");
				return;
			}
			
			if (! RecebimentoController.getRecebimentoController().concluirOS(idOS, "F")){
				RecebimentoController.getRecebimentoController().rollbackTran();
				UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
				return;
			}
			RecebimentoController.getRecebimentoController().commitTran();

			UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluida");
			
			resetLabels();
			// Cleared before voltar so leaving after a finished order asks no captcha.
			confirmarSaida = false;
			voltar();
		}
		else {
			
			String divergencias = "";
			
			// Traceability gaps are listed only when quantities match; each entry shows elements 0
			// and 3 of the controller's row.
			if ((checagemOk) && (! rastreabilidadeOk)){
				StringBuilder rastreabilidades = new StringBuilder();
				for (Object[] objeto : modelosRastreabilidades)
					rastreabilidades.append("#["+objeto[0]+" - "+objeto[3]+"]<br>");
				
				divergencias = UtilMensagem.getMensagem("erro.modelo.falta.rastreabilidade").replace("${0}", rastreabilidades.toString())+"<br>"; 
			}
			// Each divergent row's "Produto" value is turned into an EAN description line starting
			// with "*".
			if (resultado != null)
				for (Map<String, Object> o : resultado)
					divergencias += "*" + RecebimentoController.getRecebimentoController().getModeloEANDescricao((Integer) o.get("Produto")) + "<br>";				
			// Removes the trailing "<br>", which is four characters long.
			divergencias = divergencias.substring(0, divergencias.length()-4);
			
			UtilMensagem.exibeMensagem(this, TITULO, "erro.diferencas.checagem.produtos", new String[]{divergencias});
			// Closing with divergences needs both a yes answer and a captcha.
			if (UtilMensagem.exibeMensagemConfirmaSimNao(this, "Checagem", "erro.diferencas.checagem", null)){								
				if (enviarMensagemCaptcha("Terminar com DIVERGÊNCIAS")){
										
					if (! Local.getLocal().setAutoCommitOff()){
						enviarMensagem("erro.abertura.transacao");
						return;
					}
					
					// The order is concluded as "P". The process moves to the pending phase only
					// from checking; other phases are left as they are.
					if (RecebimentoController.getRecebimentoController().concluirOS(idOS, "P")){
						
						if (faseAtual.equals(Config.getConfig().getProcFaseID_Receb_Checagem())){
							if (! RecebimentoController.getRecebimentoController().avancaFase(processoID, Config.getConfig().getProcFaseID_Receb_Pendencia())){
								RecebimentoController.getRecebimentoController().rollbackTran();
								UtilMensagem.exibeMensagem(this, TITULO, "erro.avancodefase");
								return;
							}
						}						
						RecebimentoController.getRecebimentoController().commitTran();
												
						//OS CONCLUIDA, ENVIAR MENSAGEM
						UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluidapendente");
						
						resetLabels();
						confirmarSaida = false;
						voltar();
					}
					else {
						RecebimentoController.getRecebimentoController().rollbackTran();
						UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
					}										
				}
			}			
		}				
	}

	//****************************************************************************************************************	
	//****************************************************************************************************************
		
	private void resetLabels(){
		// Clears the last location and product and the opening flag, so the next order checks its
		// opening operator again.
		ultimoEnderecoIDLido = null;
		ultimoEnderecoEANLido = null;
		ultimoProdutoIDLido = null;
		ultimoProdutoEANLido = null;
		operadorAberturaPreenchido = false;
		
		jLabelEnderecoAtual.setText("");		
		jLabelInfoUltimaLeitura.setText("");		
		// With the location cleared, mode 1 prompts for a pallet again.
		atualizaLabels();		
		
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();			
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
		
	private void atualizaLabels(){
		switch (tipoOperacao) {
			case 1:	//PRODUTO X ENDERECO
					// Without a location only the prompt changes; the destination label is cleared
					// elsewhere, by resetLabels.
					if (ultimoEnderecoIDLido == null)
						jLabelEnderecoOuProduto.setText("Palete (EAN):");
					else {
						jLabelEnderecoAtual.setText("Endereço de destino: "+ultimoEnderecoEANLido.toUpperCase());
						jLabelEnderecoOuProduto.setText("Código do produto ou novo endereço:");
					}
					break;
			// Mode 2 only changes the prompt; the destination label keeps its text.
			case 2: jLabelEnderecoOuProduto.setText("Código do produto (EAN):");
				break;
		}
	}
		
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	private void atualizaTela(){
		// Header shows the order and the invoice number fetched for it.
		jLabelOS.setText("[OS] "+idOS+" [Num. Nota] "+RecebimentoController.getRecebimentoController().getNumeroNF(idOS));
		
		// Setting 0 makes the first radio's listener see a change, so doClick runs the full mode-1
		// setup: labels, grid and colours.
		tipoOperacao = 0;
		jRadioTipoGrid[0].doClick();
	}

	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	private void atualizaGrid(){
		
		// Placeholder query returning one constant row with an empty dummy column, so switching
		// mode always replaces earlier destination results.
		String querySelect = "*";
		String queryFrom = "(SELECT '' [dummy]) X";
		String queryWhere = "1=1";
		String queryOrderBy = "";
		sysEscopo = new SysEscopo("X", "X", null, querySelect, queryFrom, queryWhere, queryOrderBy);
		gradeOS.setSysEscopo(sysEscopo);
		// Re-runs the new scope so the grid shows the placeholder at once.
		gradeOS.filtroReaplicar();
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	public static JFOSRecebimentoItems getFrame(JFGeneric parentComponent, Integer idOS){
		// The instance is created on first use and then reused for later orders.
		if (frame == null)
			frame = new JFOSRecebimentoItems();
		
		frame.setLocationRelativeTo(parentComponent);		
				
		frame.idOS = idOS;
		frame.confirmarSaida = true;
		
		Cronometro.start(frame.TITULO+", obter dados de tela");		
		// The process ID is loaded before atualizaTela, because every later read and terminar
		// depend on it.
		frame.processoID = RecebimentoController.getRecebimentoController().getProcessoID(idOS);				
		frame.resetLabels();
		frame.atualizaTela();
		Cronometro.stop();
				
		return frame;		
	}
	
	//****************************************************************************************************************	
	//****************************************************************************************************************
	
	public static JFOSRecebimentoItems getFrame(){
		// Returns the existing window without loading an order: idOS keeps the value set by the
		// last getFrame(parent, idOS), or null if that never ran.
		if (frame == null)
			frame = new JFOSRecebimentoItems();		
		
		// Turned off so voltar skips the captcha when the window is reached this way.
		frame.confirmarSaida = false;
				
		return frame;		
	}	
	
}
