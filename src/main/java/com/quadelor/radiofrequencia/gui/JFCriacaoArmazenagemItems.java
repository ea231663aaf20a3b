/*
 * Runs a Swing screen that moves stock out of one movable origin address into destination
 * addresses while building storage orders (OS). The static getFrame reuses one instance. It loads
 * the origin's EAN, resets the reading state, selects Movimentar and asks whether the whole origin
 * moves at once (modoSeparacao 0) or product by product (1). Each Enter in the text field passes
 * through registraLeitura into processaLeitura, which branches on tipoOperacao and modoSeparacao
 * and drives CriacaoArmazenagemController. The last destination, product, sub-order and target
 * order sit in fields that the label and grid refresh methods read. Database writes are grouped in
 * one transaction opened by Local.setAutoCommitOff and ended by commitTran or rollbackTran.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.ArmazenamentoController;
import com.quadelor.radiofrequencia.controller.CriacaoArmazenagemController;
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class JFCriacaoArmazenagemItems extends JFGeneric {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared instance created lazily by getFrame; each getFrame call reinitialises its origin and
	 * reading state instead of building a new window.
	 */
	private static JFCriacaoArmazenagemItems frame;

	/**
	 * Target order for the current destination: taken from getNovaOS when the destination has
	 * exactly one row, or adopted after the first successful product move while still null;
	 * cleared by resetLabels.
	 */
	private Integer idNovaOS;
	/**
	 * Area and street of that order; null shows as "?" in the destination label and lets a product
	 * read fill them from the product's registered areas.
	 */
	private String areaSeparacao;
	private Integer ruaDestino;
	/**
	 * Sub-order picked for the current product read; reset to null at the start of every read and
	 * used by the quantity labels when querying the checked total.
	 */
	private Integer idSubOS;

	private ButtonGroup buttonGroup;
	private JRadioButton[] jRadioOperacoes;
	/**
	 * Set to 0 by atualizaTela and to 1 or 2 by the radio listeners; it picks the branch in
	 * processaLeitura, atualizaGrid and the label methods.
	 */
	private int tipoOperacao;// 0=indefinido, 1=movimentar, 2=pesquisarDestinos, 3=enderecosDisponiveis,
	private JLabel jLabelDe, jLabelPara;
	
	/**
	 * Origin fixed by getFrame for the whole session; its EAN is upper-cased in the header, so it
	 * has to resolve to a non-null value.
	 */
	private Integer enderecoMovelOrigemID;
	private String enderecoMovelOrigemEAN;
	/**
	 * Destination most recently accepted; product reads in mode 1 require it, and voltar asks for
	 * confirmation while it is set and differs from the origin.
	 */
	private Integer ultimoEnderecoDestinoIDLido;
	private String ultimoEnderecoDestinoEANLido;
	private Integer ultimoProdutoIDLido;
	private String ultimoProdutoEANLido;
	/**
	 * Set during a product read when the order's area or street came from the product, so the
	 * order row is updated and the header relabelled.
	 */
	private boolean atualizarAreaRuaOS;
	/**
	 * Process of the chosen sub-order, passed to both stock moves (removeDoEndereco and
	 * insereNoEndereco).
	 */
	private Integer processoID;
	/**
	 * Chosen by defineModoSeparacao on every getFrame call; resetLabels puts it back to 0 just
	 * before that question.
	 */
	private int modoSeparacao=0; //0= origem inteira, 1= produtos selecionados de um unico endereco
	
	/**
	 * Private so instances come only through getFrame; components come first because initAcoes
	 * binds keys on the text field built in initComponents.
	 */
	private JFCriacaoArmazenagemItems() {
		initComponents();
		initAcoes();
		TITULO = "NOVO ARMAZ";
		setTitle(TITULO);
		jButtonVoltar.setText("Voltar");
		jButtonLimparCampos.setText("X");
	}

	/**
	 * Stacks rows top to bottom using the running counter linha, with the grid between the
	 * information labels and the input controls.
	 */
	public void initComponents() {
		// gridbag
		int linha = 0;
		// Single-widget rows span both columns so they line up with the two radios that share one
		// row.
		int colSpan = 2;
		jLabelDe = new JLabel();
		jLabelDe.setFont(defaultFonteNegrito);
		jLabelDe.setText("");
		getContentPane().add(jLabelDe, UtilGbc.getGridBagConstraints(0, linha++, 0, null, colSpan, defaultInsetsLabels));
		jLabelPara = new JLabel();
		jLabelPara.setFont(defaultFonteNegrito);
		jLabelPara.setText("");
		getContentPane().add(jLabelPara, UtilGbc.getGridBagConstraints(0, linha++, 0, null, colSpan, defaultInsetsLabels));
		jLabelInfoUltimaLeitura = new JLabel();
		jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
		jLabelInfoUltimaLeitura.setText("");
		getContentPane().add(jLabelInfoUltimaLeitura, UtilGbc.getGridBagConstraints(0, linha++, 0, null, colSpan, defaultInsetsLabels));
		// gradeOS
		gradeOS = new CadastroNavegacaoGrade();
		getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, linha++, 0, 1.0, colSpan, defaultInsets));

		//jRadioButton
		jRadioOperacoes = new JRadioButton[2];
		jRadioOperacoes[0] = new JRadioButton();
		jRadioOperacoes[0].setText("<html>Movimentar</html>");
		jRadioOperacoes[0].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evento) {
				// Labels and grid refresh only when the operation actually changes; clicking the
				// selected option again just re-enables and focuses the field.
				if(tipoOperacao!=1) {
					tipoOperacao=1;
					jLabelInfoUltimaLeitura.setText("");
					atualizaLabelEnderecosAtuais();
					atualizaGrid();
					jRadioOperacoes[0].setBackground(Color.orange);
					jRadioOperacoes[1].setBackground(null);
				}
				if (!jTextFieldEnderecoOuProduto.isEnabled())
					jTextFieldEnderecoOuProduto.setEnabled(true);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
		jRadioOperacoes[1] = new JRadioButton();
		jRadioOperacoes[1].setText("<html>Pesquisar destinos</html>");
		jRadioOperacoes[1].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evento) {
				// Same pattern as Movimentar; the orange background marks the active option.
				if(tipoOperacao!=2) {
					tipoOperacao=2;
					jLabelInfoUltimaLeitura.setText("");
					atualizaLabelEnderecosAtuais();
					atualizaGrid();
					jRadioOperacoes[0].setBackground(null);
					jRadioOperacoes[1].setBackground(Color.orange);
				}
				if (!jTextFieldEnderecoOuProduto.isEnabled())
					jTextFieldEnderecoOuProduto.setEnabled(true);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
		buttonGroup = new ButtonGroup();
		buttonGroup.add(jRadioOperacoes[0]);
		buttonGroup.add(jRadioOperacoes[1]);
		// Both radios sit on one row; only the second add advances linha.
		getContentPane().add(jRadioOperacoes[0], UtilGbc.getGridBagConstraints(0, linha, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));
		getContentPane().add(jRadioOperacoes[1], UtilGbc.getGridBagConstraints(1, linha++, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));
		
		//jLabel
		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		jLabelEnderecoOuProduto.setText("Endereço:");
		getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, linha++, 0, null, colSpan, defaultInsets));

		//jTextField
		JPanel painelCampo = new JPanel();
		painelCampo.setLayout(new GridBagLayout());
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		painelCampo.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		painelCampo.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));
		getContentPane().add(painelCampo, UtilGbc.getGridBagConstraints(0, linha++, 0, null, colSpan, defaultInsets));

		//jButton
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, linha++, GridBagConstraints.HORIZONTAL, null, colSpan, defaultInsets));

		//window listener
		addWindowListener(new WindowAdapter() {
			// Returning to the window puts focus back in the text field so the next read lands
			// there.
			@Override
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
	}

	public void initAcoes() {
		Acoes.setupAcao(this);
		// getInputMap() with no condition is the focused map, so Enter submits a read only while
		// the text field has focus.
		InputMap jTextFieldInputMap = jTextFieldEnderecoOuProduto.getInputMap();
		jTextFieldInputMap.put(KeyStroke.getKeyStroke("ENTER"),	Acoes.getAction(this, "actionRegistraLeitura"));
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
	}

	@ActionExtension
	public void voltar() {
		// The captcha confirmation is asked only when a destination other than the origin was read
		// and the grid still shows rows; otherwise the screen returns to the storage-creation
		// screen at once.
		if(ultimoEnderecoDestinoIDLido!=null && ultimoEnderecoDestinoIDLido!=enderecoMovelOrigemID
				&& gradeOS.getSysEscopo().getSysRegistrosVisiveis().size()>0) {
			if(!super.enviarMensagemCaptcha(jButtonVoltar.getText()))
				return;
		}
		JFCriacaoArmazenagem.getFrame(this, false).setVisible(true);
		setVisible(false);
	}

	@ActionExtension
	public void registraLeitura() {
		// Times the whole read, tagging the measurement with the screen title and the raw text
		// read.
		Cronometro.start(TITULO+", leitura ("+jTextFieldEnderecoOuProduto.getText().trim()+")");
		processaLeitura();
		Cronometro.stop();
	}

	public void processaLeitura() {
		// The field is cleared before validation so a rejected read never stays in the box; trim()
		// never returns null, so only the empty check matters.
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		jTextFieldEnderecoOuProduto.setText("");
		if (valor==null || valor.isEmpty()){
			super.enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			return;
		}
		Integer id=null;		
		// Per-read flags start clean so values from an earlier product cannot leak into this one.
		atualizarAreaRuaOS = false;
		idSubOS = null;
		switch (tipoOperacao) {
		case 1:
			// Movimentar first discards any transaction left open by an earlier read.
			CriacaoArmazenagemController.getCriacaoArmazenagemController().rollbackTran();
			BigDecimal multiplicador = new BigDecimal(1);
			// Quantity prefix: "3*7891234" gives multiplicador 3 and valor "7891234"; "3*" splits
			// into one part and "a*b" fails BigDecimal, so both are rejected; text without "*"
			// keeps multiplicador 1.
			if(valor.contains("*")){//multiplicador
				String[] valores = valor.split("\\*");
				if(valores.length!=2){
					super.enviarMensagem("erro.produtoouendereco.incorreto");
					return;
				} else {
					try{
						valor = valores[1];
						multiplicador = new BigDecimal(valores[0]);
					} catch (Exception e) {
						super.enviarMensagem("erro.produtoouendereco.incorreto");
						return;
					}
				}
			}
			// Zero or negative multipliers such as "0*7891234" are rejected before any lookup.
			if(multiplicador.compareTo(new BigDecimal(0))<=0){
				super.enviarMensagem("erro.multiplicador.invalido");
				return;
			}
			// The text is tried as a product first; only when that fails is it tried as a movable
			// address further down.
			id = CriacaoArmazenagemController.getCriacaoArmazenagemController().getModeloID(valor);
			if (id != null) {//leu um produto
				// In whole-origin mode a product read only prompts the user to read a destination.
				if(modoSeparacao==0){//origem inteira
					super.enviarMensagem("criar.armazenagem.origem.ler.destino");
					return;
				}else{//produtos separados
					//pega identificador subOS e quantidade y modUnit que resta conferir y destino
					Integer modeloUnitarioID=null;
					BigDecimal multiplicadorUnitario=null;
					// Rows from getSubOSsModelo are read as [0] sub-order id, [2] unit model id,
					// [3] quantity still to move; no rows means the origin lacks the product, and
					// several make the user pick one.
					if(ultimoEnderecoDestinoIDLido!=null){//leu destino			
						BigDecimal quantRestante = null;
						ArrayList<Object[]> subOSs = CriacaoArmazenagemController.getCriacaoArmazenagemController().getSubOSsModelo(enderecoMovelOrigemID, id);
						if(subOSs==null || subOSs.isEmpty()){
							super.enviarMensagem("erro.endereco.nao.contem.produto", new String[]{valor,enderecoMovelOrigemEAN});
							return;
						}else if (subOSs.size()!=1) {	
							Integer ask = UtilMensagem.exibeMensagemAskSubOS(this, TITULO, subOSs);
							if(ask==null)
								return;
							idSubOS=ask;
							for(Object[] registro:subOSs)
								if(((Integer)registro[0]).equals(idSubOS)){
									modeloUnitarioID=(Integer)registro[2];
									quantRestante=(BigDecimal)registro[3];
									break;
								}
							processoID = ArmazenamentoController.getArmazenamentoController().getProcessoID(idSubOS);
						}else{
							idSubOS=(Integer)subOSs.get(0)[0];
							modeloUnitarioID=(Integer)subOSs.get(0)[2];
							quantRestante=(BigDecimal)subOSs.get(0)[3];
							processoID = ArmazenamentoController.getArmazenamentoController().getProcessoID(idSubOS);
						}
						// Converts the read quantity into units of the unit model; e.g. remaining
						// 10 against multiplicadorUnitario 12 is refused, while 10 against 10
						// passes.
						multiplicadorUnitario = CriacaoArmazenagemController.getCriacaoArmazenagemController().GetModCompQuant(id, modeloUnitarioID, multiplicador);
						if(modeloUnitarioID==null || multiplicadorUnitario==null){
							super.enviarMensagem("erro.obter.dados");
							return;
						} else if (quantRestante==null || quantRestante.compareTo(multiplicadorUnitario)<0){
							super.enviarMensagem("erro.ler.mais.quantidade");
							return;
						}
					} else {//nao leu destino
						super.enviarMensagem("erro.develerendereco.movel.destino");
						return;
					}
					//ok subOS, modeloUnitario e multiplicadorUnitario, destino
					ArrayList<Object[]> areasRuasUltimoModeloLido = CriacaoArmazenagemController.getCriacaoArmazenagemController().getAreasRuasModelo(id);
					// Works on copies, so the order's area and street fields change only after the
					// whole move commits.
					String areaSeparacao_aux = areaSeparacao;
					Integer ruaDestino_aux = ruaDestino;
					// When the order already has an area, the product fits if any row has no area,
					// or the same area with a matching or missing street; otherwise the user sees
					// both, e.g. [A-3] against [B-1] [B-2], and may cancel.
					if(areaSeparacao_aux!=null && areasRuasUltimoModeloLido!=null && !areasRuasUltimoModeloLido.isEmpty()){//pergunta?
						boolean compativel = false;
						for(Object[] registro:areasRuasUltimoModeloLido){
							if(areaSeparacao_aux==null || registro[0]==null
								|| (areaSeparacao_aux!=null && registro[0]!=null && areaSeparacao_aux.equals(registro[0].toString())
									&& (ruaDestino_aux==null || registro[1]==null || ruaDestino_aux.equals((Integer)registro[1])))){
								compativel=true;
								break;	
							}
						}
						if(!compativel) {
							String areaRuaOS="["+areaSeparacao_aux+"-"+ruaDestino_aux+"]";
							String areaRuaModelo = "";
							for(Object[] registro:areasRuasUltimoModeloLido)
								areaRuaModelo+="["+registro[0].toString()+"-"+registro[1]+"] ";
							areaRuaModelo=areaRuaModelo.trim();
							if(!UtilMensagem.exibeMensagemConfirmaOkCancel(this, TITULO, "areas.ruas.incompativeis",
									new String[]{ultimoEnderecoDestinoEANLido, areaRuaOS, valor, areaRuaModelo}))
								return;
						}
					}
					// Fills only the missing parts: a single registered row is taken silently and
					// several make the user choose; either way atualizarAreaRuaOS marks the order
					// for update.
					if(areasRuasUltimoModeloLido!=null && areasRuasUltimoModeloLido.size()==1){//nao pergunta setta se nao tem
						if(areaSeparacao_aux==null){
							areaSeparacao_aux=areasRuasUltimoModeloLido.get(0)[0].toString();
							atualizarAreaRuaOS=true;
						}
						if(ruaDestino_aux==null){
							ruaDestino_aux=(Integer)areasRuasUltimoModeloLido.get(0)[1];
							atualizarAreaRuaOS=true;
						}
					} else if(areasRuasUltimoModeloLido!=null && areasRuasUltimoModeloLido.size()>1
							&& (areaSeparacao_aux==null || ruaDestino_aux==null)){//pergunta se nao tem
						Object[] areaRua = UtilMensagem.exibeMensagemAskAreaRua(this, TITULO, areasRuasUltimoModeloLido);
						if(areaRua==null)
							return;
						else if(areaSeparacao_aux==null || ruaDestino_aux==null){
							if(areaSeparacao_aux==null){
								areaSeparacao_aux=areaRua[0].toString();
								atualizarAreaRuaOS=true;
							}
							if(ruaDestino_aux==null){
								ruaDestino_aux=(Integer)areaRua[1];
								atualizarAreaRuaOS=true;
							}
						}
					}					
					// Steps inside the transaction: find or create the order, update its area and
					// street if needed, record the product, record the withdrawal, take from the
					// origin, put into the destination, then check the origin; any false or null
					// result rolls back.
					if(Local.getLocal().setAutoCommitOff()) {
						Integer idNovaOS_aux = idNovaOS;
						// The order falls back from the remembered id to one matching destination,
						// area and street, then to a newly created order.
						if(idNovaOS_aux==null){
							idNovaOS_aux = CriacaoArmazenagemController.getCriacaoArmazenagemController().getNovaOSID(ultimoEnderecoDestinoIDLido, areaSeparacao_aux, ruaDestino_aux);
							if(idNovaOS_aux==null){
								idNovaOS_aux = CriacaoArmazenagemController.getCriacaoArmazenagemController().criaOSArmazenagem(ultimoEnderecoDestinoIDLido, areaSeparacao_aux, ruaDestino_aux);
								if(idNovaOS_aux==null){
									CriacaoArmazenagemController.getCriacaoArmazenagemController().rollbackTran();
									super.enviarMensagem("erro.criar.OS");
									return;
								}
							}
						}
						if(idNovaOS_aux!=null && atualizarAreaRuaOS){
							if(!CriacaoArmazenagemController.getCriacaoArmazenagemController().atualizaAreaRuaOS(idNovaOS_aux, areaSeparacao_aux, ruaDestino_aux)){
								CriacaoArmazenagemController.getCriacaoArmazenagemController().rollbackTran();
								UtilMensagem.exibeMensagem(this, TITULO, "erro.atualizar.registro");
								return;
							}
						}
						if(CriacaoArmazenagemController.getCriacaoArmazenagemController().insereProduto(idNovaOS_aux, areaSeparacao_aux, ruaDestino_aux, ultimoEnderecoDestinoIDLido, modeloUnitarioID, multiplicadorUnitario, idSubOS)) {
							Integer movEnderecosItemsDetalheID = CriacaoArmazenagemController.getCriacaoArmazenagemController().insereRetirada(idSubOS, modeloUnitarioID, id, enderecoMovelOrigemID, multiplicador);
							if(movEnderecosItemsDetalheID!=null) {
								// abs() passes the unit quantity as a positive amount to both
								// stock moves.
								if(CriacaoArmazenagemController.getCriacaoArmazenagemController().removeDoEndereco(processoID, null, movEnderecosItemsDetalheID, enderecoMovelOrigemID, modeloUnitarioID, multiplicadorUnitario.abs())) {
									if(CriacaoArmazenagemController.getCriacaoArmazenagemController().insereNoEndereco(processoID, null, ultimoEnderecoDestinoIDLido, modeloUnitarioID, multiplicadorUnitario.abs())) {
										// Fields adopt the working values only where still unset,
										// and only after every write succeeded, just before
										// commit.
										if(CriacaoArmazenagemController.getCriacaoArmazenagemController().verificaSeparacaoRealizada(enderecoMovelOrigemID)) {
											if(idNovaOS==null)
												idNovaOS = idNovaOS_aux;
											if(areaSeparacao==null)
												areaSeparacao = areaSeparacao_aux;
											if(ruaDestino==null)
												ruaDestino = ruaDestino_aux;
											if(atualizarAreaRuaOS)
												atualizaLabelEnderecosAtuais();
											CriacaoArmazenagemController.getCriacaoArmazenagemController().commitTran();
											ultimoProdutoEANLido = valor;
											// Stores the unit model rather than the read product
											// id, because the checked-quantity label below queries
											// by ultimoProdutoIDLido.
											ultimoProdutoIDLido = modeloUnitarioID;
											atualizaGrid();
											atualizaLabelInfoUltimaLeitura(multiplicadorUnitario);
											return;
										} else {
											// A failed origin check rolls back and returns without
											// the generic error that the other failures fall
											// through to.
											CriacaoArmazenagemController.getCriacaoArmazenagemController().rollbackTran();
											return;
										}
									} else {
										CriacaoArmazenagemController.getCriacaoArmazenagemController().rollbackTran();
									}
								} else {
									CriacaoArmazenagemController.getCriacaoArmazenagemController().rollbackTran();
								}
							} else {
								CriacaoArmazenagemController.getCriacaoArmazenagemController().rollbackTran();
							}
						} else {
							CriacaoArmazenagemController.getCriacaoArmazenagemController().rollbackTran();
						}
					} else {
						super.enviarMensagem("erro.abertura.transacao");
						return;
					}
					// Reached after any rollback in the chain above, except the origin check.
					super.enviarMensagem("erro.registrar.movimentacao");
					return;
				}
			}
			// Only addresses in the configured origin storage areas are accepted as movable
			// addresses.
			id = CriacaoArmazenagemController.getCriacaoArmazenagemController().getEstoqueMovelID(valor,
					Config.getConfig().getAreasOrigemArmazenagem());
			if (id != null) {// leu um endereco móvel
				// An address with an unfinished order is refused before any mode-specific
				// handling.
				if(CriacaoArmazenagemController.getCriacaoArmazenagemController().isExisteOSIncompleta(id)) {
					super.enviarMensagem("criar.armazenagem.existe.OSIncompleta", new String[] {valor});
					return;
				}
				// Whole-origin mode: after confirmation, any checked row whose quant is below
				// quantChecada (e.g. 5 against 7) is listed as a divergence and stops the move.
				if (modoSeparacao==0) {
					if(!super.enviarMensagemCaptcha("Usar endereço "+valor+" como destino"))
						return;
					//checagem de divergencias entre quantidade e quantidade checada
					ArrayList<Object[]> resultado = CriacaoArmazenagemController.getCriacaoArmazenagemController().getResultadoChecagemByEnderecoId(id);
					if(resultado!=null && !resultado.isEmpty()) {
						StringBuilder divergencias = new StringBuilder();
						for(Object[] registro:resultado) {
							BigDecimal quant = (BigDecimal)registro[3];
							BigDecimal quantChecada = (BigDecimal)registro[4];
							if(quant.compareTo(quantChecada)<0) {
								divergencias.append("*O.S "+registro[0]+" - "+CriacaoArmazenagemController.getCriacaoArmazenagemController()
										.getModeloEANDescricao((Integer)registro[2])+"<br>");
							}
						}
						if(divergencias.length()>0) {
							UtilMensagem.exibeMensagem(this, TITULO, "erro.diferencas.checagem.produtos", new String[] {divergencias.toString()});
							return;
						}
					}
					if(!Local.getLocal().setAutoCommitOff()) {
						super.enviarMensagem("erro.abertura.transacao");
						return;
					}
					// The destination is stored before geraOSDaOrigem, which reads it; resetLabels
					// runs before voltar, so the destination is cleared and voltar skips its
					// confirmation.
					ultimoEnderecoDestinoIDLido = id;
					ultimoEnderecoDestinoEANLido = valor;
					if(geraOSDaOrigem()){
						//perguntou origem inteira, verifica se foi separado a origem inteira
						if(CriacaoArmazenagemController.getCriacaoArmazenagemController().verificaSeparacaoRealizada(enderecoMovelOrigemID)){
							//foi separado.. commit e sai
							CriacaoArmazenagemController.getCriacaoArmazenagemController().commitTran();
							resetLabels();
							super.enviarMensagem("criar.armazenagem.origem.inteira.sucesso", new String[] {valor});
							voltar();
						} else {//nao foi separado tudo..rollback
							CriacaoArmazenagemController.getCriacaoArmazenagemController().rollbackTran();
							super.enviarMensagem("erro.registrar.movimentacao");
						}
					} else {
						CriacaoArmazenagemController.getCriacaoArmazenagemController().rollbackTran();
						super.enviarMensagem("erro.registrar.movimentacao");
					}
					return;
				}
				// Product-by-product mode: the origin itself cannot be chosen as a destination.
				if (id.equals(enderecoMovelOrigemID)) {
					super.enviarMensagem("aviso.mesmo.endereco.lido");
					return;
				}
				// A destination with exactly one open order adopts its id, area and street; none
				// or several leave them null for the next product read to resolve.
				ArrayList<Object[]> rows = CriacaoArmazenagemController.getCriacaoArmazenagemController().getNovaOS(id);
				if (rows != null && rows.size() == 1) {
					idNovaOS=(Integer)rows.get(0)[0];
					areaSeparacao = rows.get(0)[1]==null?null:rows.get(0)[1].toString();
					ruaDestino = (Integer)rows.get(0)[2];
				} else {//rows vazio ou com mais de 1 linha
					idNovaOS = null;
					areaSeparacao = null;
					ruaDestino = null;
				}
				ultimoEnderecoDestinoIDLido = id;
				ultimoEnderecoDestinoEANLido = valor;
				atualizaLabelEnderecosAtuais();
			} else {//nao leu nem produto nem endereco
				// Text that is neither a product nor an address gets a different message depending
				// on whether a destination was already read.
				if(ultimoEnderecoDestinoIDLido==null) {
					super.enviarMensagem("erro.develerendereco.movel.destino");
					return;
				} else {
					super.enviarMensagem("erro.produtoouendereco.incorreto");
					return;
				}
			}
			break;
		case 2:
			// Search mode accepts only products and fills the grid with the areas and streets
			// registered for the product.
			id = CriacaoArmazenagemController.getCriacaoArmazenagemController().getModeloID(valor);
			if (id != null) {
				ultimoProdutoIDLido = id;
				ultimoProdutoEANLido = valor;
				atualizaLabelInfoUltimaLeitura();
				CriacaoArmazenagemController.getCriacaoArmazenagemController().getAreasRuasToGrade(ultimoProdutoIDLido, gradeOS);
				if(gradeOS.getSysEscopo().getSysRegistrosVisiveis().size()==0){
					UtilMensagem.exibeMensagem(this, TITULO, "aviso.produto.sem.endereco.definido", new String[]{valor});
				}
			} else {
				super.enviarMensagem("erro.deve.ler.produto");
			}
			break;
		}
	}
	
	/**
	 * Reuses the destination's first order row, or creates an order with no area and street, then
	 * asks the controller to build it from the whole origin; false means creation or generation
	 * failed.
	 */
	private boolean geraOSDaOrigem() {
		Integer novaOSID;
		ArrayList<Object[]> row = CriacaoArmazenagemController.getCriacaoArmazenagemController().getNovaOS(ultimoEnderecoDestinoIDLido);
		if (row == null || row.isEmpty()){//nao tem, cria uma nova OS
			novaOSID = CriacaoArmazenagemController.getCriacaoArmazenagemController().criaOSArmazenagem(ultimoEnderecoDestinoIDLido, null, null);
			if(novaOSID==null)
				return false;
		} else
			novaOSID=(Integer)row.get(0)[0];
		return CriacaoArmazenagemController.getCriacaoArmazenagemController().geraOSDaOrigem(novaOSID, enderecoMovelOrigemID, ultimoEnderecoDestinoIDLido);
	}

	/**
	 * Header for the current operation; in Movimentar it shows the last product with the checked
	 * quantity of its unit model on the current order and sub-order, truncated by intValue.
	 */
	public void atualizaLabelInfoUltimaLeitura() {
		switch (tipoOperacao) {
		case 1:
			jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido+" = "+CriacaoArmazenagemController.getCriacaoArmazenagemController()
					.getQuantidadeChecadaProdutoUnitario(idNovaOS, idSubOS, ultimoProdutoIDLido).intValue());
			break;
		case 2:
			jLabelInfoUltimaLeitura.setText("Destinos para ["+ultimoProdutoEANLido+"]:");
			break;
		case 3:
			jLabelInfoUltimaLeitura.setText("Endereços móveis já abertos:");
			break;
		}
	}
	
	/**
	 * Same as the Movimentar header plus the amount just added, e.g. "7891234 (+6) = 18".
	 */
	public void atualizaLabelInfoUltimaLeitura(BigDecimal multiplicadorUnit) {
		jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido+" (+"+multiplicadorUnit.intValue()+") = "+CriacaoArmazenagemController.getCriacaoArmazenagemController().getQuantidadeChecadaProdutoUnitario(idNovaOS, idSubOS, ultimoProdutoIDLido).intValue());
	}

	/**
	 * Yes keeps whole-origin mode 0; no switches to product-by-product mode 1.
	 */
	private void defineModoSeparacao() {
		if(UtilMensagem.exibeMensagemConfirmaSimNao(this, TITULO, "criar.armazenagem.origem.inteira", null))
			modoSeparacao=0;
		else
			modoSeparacao=1;
	}
	
	/**
	 * Movimentar shows the origin's progress; search mode swaps in a query over a one-row derived
	 * table, which replaces the previous rows until a product is read.
	 */
	private void atualizaGrid() {
		switch (tipoOperacao) {
		case 1:
			CriacaoArmazenagemController.getCriacaoArmazenagemController().populaGridProgresso(enderecoMovelOrigemID, gradeOS);
			break;
		case 2:
			String querySelect = "*";
			String queryFrom = "(SELECT '' [dummy]) X";
			String queryWhere = "1=1";
			String queryOrderBy = "";
			Object[] params = null;
			Cronometro.start();
			SysEscopo sysEscopo = new SysEscopo("CriacaoArmazenagemItems", "X", null, querySelect, queryFrom, queryWhere, params, queryOrderBy);
			gradeOS.setSysEscopo(sysEscopo);
			// Index 1 of the stack trace is the running method, so the timing entry reads as this
			// class plus atualizaGrid.
			Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());
			break;
		case 3:
			CriacaoArmazenagemController.getCriacaoArmazenagemController().populaGridDestinosDisponiveis(gradeOS);
			break;
		}		
	}
	
	/**
	 * An unknown destination, area or street shows "?"; the prompt asks for a destination until
	 * one is read, then for products or another address.
	 */
	private void atualizaLabelEnderecosAtuais() {
		jLabelDe.setText("[De] "+enderecoMovelOrigemEAN.toUpperCase());
		jLabelPara.setText("[Para] "+(ultimoEnderecoDestinoEANLido==null?"?"
				:(ultimoEnderecoDestinoEANLido.toUpperCase()+" (Área "+(areaSeparacao==null?"?":areaSeparacao)+", Rua "+(ruaDestino==null?"?":ruaDestino)+")"))
				);
		switch (tipoOperacao) {
		case 1:
			if(ultimoEnderecoDestinoIDLido==null) {
				jLabelEnderecoOuProduto.setText("End. Móvel Destino (EAN):");
			} else {
				jLabelEnderecoOuProduto.setText("Produtos ou novo endereço:");
			}
			break;
		case 2:
			jLabelEnderecoOuProduto.setText("Ler produto (EAN):");
			break;
		}
	}
	
	@ActionExtension
	public void limparCampos() {
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}

	/**
	 * tipoOperacao goes to 0 first so the simulated click on Movimentar counts as a change and
	 * refreshes labels and grid.
	 */
	private void atualizaTela() {
		resetLabels();
		tipoOperacao=0;
		jRadioOperacoes[0].doClick();
	}
	
	/**
	 * Clears destination, product and order state and returns to whole-origin mode; areaSeparacao
	 * and ruaDestino keep their values.
	 */
	private void resetLabels() {
		ultimoEnderecoDestinoEANLido=null;
		ultimoEnderecoDestinoIDLido=null;
		ultimoProdutoEANLido=null;
		ultimoProdutoIDLido=null;
		idNovaOS=null;
		jLabelInfoUltimaLeitura.setText("");
		modoSeparacao=0;
		atualizaLabelEnderecosAtuais();
		limparCampos();
	}
	
	/**
	 * The order of steps matters: the origin EAN is loaded before atualizaTela writes it into the
	 * header, and resetLabels sets mode 0 before defineModoSeparacao asks for the real mode.
	 */
	public static JFCriacaoArmazenagemItems getFrame(JFGeneric parentComponent, Integer enderecoMovelID) {
		if (frame == null) {
			frame = new JFCriacaoArmazenagemItems();
		}
		frame.setLocationRelativeTo(parentComponent);
		frame.enderecoMovelOrigemID=enderecoMovelID;
		frame.enderecoMovelOrigemEAN=CriacaoArmazenagemController.getCriacaoArmazenagemController().getEstoqueEAN(enderecoMovelID);
		frame.atualizaTela();
		frame.defineModoSeparacao();
		return frame;
	}
}
