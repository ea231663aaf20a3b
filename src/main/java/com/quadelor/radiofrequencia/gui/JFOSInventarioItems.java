/*
 * Drives a Swing window for counting stock against one service order: the operator scans a
 * location code, then product codes, each typed into one field and submitted with Enter to
 * registraLeitura. Each scan is tried first as a product, which needs a location already read, and
 * otherwise as a location found from the order's street, area and branch, or as a fixed location.
 * The last location and product read are kept in fields that drive the labels, the prompt and the
 * confirmations. Database changes go through InventarioController, and multi-step ones are wrapped
 * by turning autocommit off on Local and then committing or rolling back. One shared frame is
 * reused, and getFrame must be called to bind it to an order and reset its state before it is
 * shown.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.InventarioController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.radiofrequencia.model.MovEndereco;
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

public class JFOSInventarioItems extends JFGeneric {

	private static final long serialVersionUID = 1L;
	/**
	 * Single shared instance, created lazily by getFrame and reused for every order.
	 */
	private static JFOSInventarioItems frame;

	/**
	 * Order being counted; when null, fecharOS skips the confirmation and the closing step.
	 */
	private Integer idOS;
	/**
	 * Item row of the order for the product in the current scan, looked up or created in
	 * registraLeitura.
	 */
	private Integer movEnderecosItemID;
	/**
	 * Grid row selected in Contagem view, saved when switching to Origem so atualizaGrid can
	 * select it again on return.
	 */
	private Integer ultimoMovEnderecosItemID;	//usado pela funcao atualizaGrid()
	/**
	 * Counting mode loaded per order; "n" in any case rejects products that are not already items
	 * of the order.
	 */
	private String  modoContagem;
	
	private JLabel  jLabelOS;
	private JLabel  jLabelInfoEnderecoAtual;
	/**
	 * Last location scanned; while null, product scans are refused and the prompt asks for a fixed
	 * location.
	 */
	private Integer ultimoEnderecoIDLido;
	private String  ultimoEnderecoEANLido;
	/**
	 * Set after a successful product scan and cleared by a new location or a reset; while set,
	 * Voltar asks for confirmation.
	 */
	private Integer ultimoProdutoIDLido;
	private String  ultimoProdutoEANLido;

	private JButton jButtonFecharOS;
	private JButton jButtonReiniciarOS;

	private ButtonGroup       buttonGroup;
	private JRadioButton[]    jRadioOperacoes;
	/**
	 * Grid view passed to the controller: 1 for Contagem, 2 for Origem, set by the radio
	 * listeners.
	 */
	private int               tipoOperacao;
	
	/**
	 * Private so that instances come only from getFrame; button captions are set after
	 * initComponents has created the buttons.
	 */
	private JFOSInventarioItems() {
		super();
		initComponents();
		initAcoes();
		TITULO = "CONTAGEM/INVENTÁRIO";
		setTitle(TITULO);

		jButtonVoltar.setText("Voltar");
		jButtonLimparCampos.setText("X");
		jButtonFecharOS.setText("Terminar");
		jButtonReiniciarOS.setText("Reiniciar O.S.");
	}

	public void initComponents() {
		// Row counter for the GridBag layout; each i++ moves the next component to a new row,
		// while a component placed with plain i shares its row with the next one.
		int i=0;
		int colSpan = 2;
		
		/*OS*/
		jLabelOS = new JLabel(); 
		jLabelOS.setFont(defaultFonteNegrito);
		this.getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		
		jLabelInfoEnderecoAtual = new JLabel(); 
		jLabelInfoEnderecoAtual.setFont(defaultFonteNegrito);
		jLabelInfoEnderecoAtual.setText("");
		this.getContentPane().add(jLabelInfoEnderecoAtual, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		
		jLabelInfoUltimaLeitura = new JLabel(); 
		jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
		jLabelInfoUltimaLeitura.setText("");
		this.getContentPane().add(jLabelInfoUltimaLeitura, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		
		gradeOS = new CadastroNavegacaoGrade();
		this.getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, 1.0, colSpan, defaultInsets));

		/*Radio Button*/
		jRadioOperacoes = new JRadioButton[2];
		jRadioOperacoes[0] = new JRadioButton();
		jRadioOperacoes[0].setText("<html>Contagem</html>");
		// Switching to Contagem reloads the grid in that view, clears the scan field, highlights
		// this option and returns focus for the next scan.
		jRadioOperacoes[0].addActionListener(new ActionListener() {		public void actionPerformed(ActionEvent evento) {
			tipoOperacao = 1;
			atualizaGrid();
			limparCampos();
			jRadioOperacoes[0].setBackground(Color.orange);
			jRadioOperacoes[1].setBackground(null);
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
		}});
		jRadioOperacoes[1] = new JRadioButton();
		jRadioOperacoes[1].setText("<html>Origem</html>");
		jRadioOperacoes[1].addActionListener(new ActionListener() {		public void actionPerformed(ActionEvent evento) {
			// The Contagem selection is saved only when leaving Contagem, so repeated clicks on
			// Origem do not overwrite it with an Origem row.
			if (tipoOperacao == 1) {
				ultimoMovEnderecosItemID = gradeOS.getId();
			}
			tipoOperacao = 2;
			atualizaGrid();
			limparCampos();
			jRadioOperacoes[0].setBackground(null);
			jRadioOperacoes[1].setBackground(Color.orange);
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
		}});

		buttonGroup = new ButtonGroup();
		buttonGroup.add(jRadioOperacoes[0]);
		buttonGroup.add(jRadioOperacoes[1]);
		
		this.getContentPane().add(jRadioOperacoes[0], UtilGbc.getGridBagConstraints(0, i, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces)); 			
		this.getContentPane().add(jRadioOperacoes[1], UtilGbc.getGridBagConstraints(1, i++, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces)); 			


		/*Endereço de leitura ou produto*/
		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		jLabelEnderecoOuProduto.setText("Endereço:");
	    this.getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));
				
	    // The scan field and the clear button share one panel so they sit in a single row spanning
	    // both columns.
	    JPanel p = new JPanel();
	    p.setLayout(new GridBagLayout());
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		p.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces)); 			

		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		p.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));
		
	    this.getContentPane().add(p, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

	    /*Botoes Fixos*/
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		this.getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i, 2, null, 1, defaultInsets));

		jButtonReiniciarOS = new JButton();
		jButtonReiniciarOS.setFont(defaultFonte);
		this.getContentPane().add(jButtonReiniciarOS, UtilGbc.getGridBagConstraints(1, i++, 2, null, 1, defaultInsets));
		
		jButtonFecharOS = new JButton();
		jButtonFecharOS.setFont(defaultFonte);
		this.getContentPane().add(jButtonFecharOS, UtilGbc.getGridBagConstraints(0, i++, 2, null, colSpan, defaultInsets));
		
		// Each time the window is activated, focus returns to the scan field so scanner input
		// lands there without a click.
		this.addWindowListener (new WindowAdapter () {
		    @Override
		    public void windowActivated(WindowEvent e) {		
		    	super.windowActivated(e);
		    	jTextFieldEnderecoOuProduto.requestFocusInWindow();
		    }
		});
		
	}
		
	public void initAcoes() {
		// Actions are set up for this frame before the lookups below fetch them by name; Enter in
		// the scan field submits the read and each button gets its own action.
		Acoes.setupAcao(this);

		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this, "actionRegistraLeitura"));
		
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		Acoes.setActionForJButton(jButtonReiniciarOS, Acoes.getAction(this, "actionReiniciarOS"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
		Acoes.setActionForJButton(jButtonFecharOS, Acoes.getAction(this, "actionFecharOS"));
	}

	@ActionExtension
	public void voltar() {
		// Leaving after a product read needs a confirmation; declining it keeps the frame open.
		if (ultimoProdutoIDLido != null)
			if (!super.enviarMensagemCaptcha(jButtonVoltar.getText())) {
				return;
			}
		JFInicio.getFrame(this).setVisible(true);
		this.setVisible(false);
	}
	
	
	@ActionExtension
	public void reiniciarOS() {
		// Nothing happens unless the operator confirms. When the controller reports nothing to
		// restart, only the screen state is cleared and the success message shown, without opening
		// a transaction.
		if (super.enviarMensagemCaptcha(jButtonReiniciarOS.getText())) {
			if (InventarioController.getInventarioController().isNadaAReiniciar(idOS)) {
				resetLabels();
				atualizaGrid();
				jLabelInfoUltimaLeitura.setText("");
				atualizaLabelEnderecosAtuais();
				UtilMensagem.exibeMensagem(this, TITULO, "recebimento.reinicio.ok");
				return;
				
			}
			/*Abertura de transacao*/
			if (!Local.getLocal().setAutoCommitOff()) {
				super.enviarMensagem("erro.abertura.transacao");
				return;
			}

			// The restart runs with autocommit off so a failure rolls back all its changes; on
			// success the read state and labels are cleared just as in the early path.
			if (InventarioController.getInventarioController().reiniciarOS(idOS)) {
				InventarioController.getInventarioController().commitTran();
				resetLabels();
				atualizaGrid();
				jLabelInfoUltimaLeitura.setText("");
				atualizaLabelEnderecosAtuais();
				UtilMensagem.exibeMensagem(this, TITULO, "recebimento.reinicio.ok");
			}
			else { /*Rollback*/
				InventarioController.getInventarioController().rollbackTran();
				UtilMensagem.exibeMensagem(this, TITULO, "erro.recebimento.reinicio.OS");
			}
		}
	}
	
	@ActionExtension
	public void fecharOS() {
		// With an order bound, closing needs a confirmation and a recorded closing operator, and
		// the frame stays open if either fails. Without an order it simply returns to the start
		// screen.
		if (idOS != null) {
			if (!super.enviarMensagemCaptcha(jButtonFecharOS.getText())) {
				return;
			}
		
			if (!InventarioController.getInventarioController().setOperadorFechamento(idOS)) {
				return;
			}			
		}
			
		JFInicio.getFrame(this).setVisible(true);
		this.setVisible(false);
	}
	@ActionExtension
	public void registraLeitura() {
		String valor;  //endereço ou produto
		
		// The field is emptied at once, so the next scan starts clean even when this one is
		// rejected.
		valor = jTextFieldEnderecoOuProduto.getText().trim();
		jTextFieldEnderecoOuProduto.setText("");
		
		if (valor == null || valor.isEmpty()) {
			super.enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			return;
		}

		Integer id = null; //id do produto ou estoque
		BigDecimal multiplicador = new BigDecimal(1);
		Integer movEnderecosItemsDetalheID=null;
		
		
		// An optional quantity prefix is split off: "3*789" gives multiplicador 3 and code "789".
		// "2*3*4" and "789*" (split drops the trailing empty part) fail the two-part check, while
		// "abc*789" and "*789" fail in the BigDecimal constructor.
		if (valor.contains("*")) { 
			String valores[] = valor.split("\\*");
			if (valores.length != 2) {
				super.enviarMensagem("erro.produtoouendereco.incorreto");
				return;
			}
			
			try {
				valor = valores[1];
				multiplicador = new BigDecimal(valores[0]);
			}
			catch (Exception e) {
				super.enviarMensagem("erro.produtoouendereco.incorreto");
				return;
			}
		}
		
		/*É produto?*/
		id = InventarioController.getInventarioController().getModeloID(valor);
		if (id != null) {
			if (ultimoEnderecoIDLido == null) {
				UtilMensagem.exibeMensagem(this, TITULO, "erro.develerendereco");
				return;
			}

			//verifica se o produto já foi lido
			movEnderecosItemID = InventarioController.getInventarioController().getMovEnderecosItemID(idOS, id); 
			
			// A zero multiplier on an existing item, once confirmed, resets that item's count in
			// its own transaction; the read then goes on and records a detail with multiplier
			// zero. Declining the confirmation skips the reset but not the read.
			if (movEnderecosItemID != null && multiplicador.compareTo(new BigDecimal(0)) == 0 && super.enviarMensagemCaptcha("Reiniciar toda a contagem de [" +valor + "]")) {
				/*Abertura de transacao*/
				if (!Local.getLocal().setAutoCommitOff()) {
					super.enviarMensagem("erro.abertura.transacao");
					return;
				}
	
				if (!InventarioController.getInventarioController().reiniciarContagemItem(movEnderecosItemID)) {
					/*Rollback*/
					InventarioController.getInventarioController().rollbackTran();
					super.enviarMensagem("erro.atualizar.registro");
					return;
				}
				else {
					InventarioController.getInventarioController().commitTran();
				}
			}
			
			// Products not in the order are refused in mode "n"; otherwise an item is created at
			// the last location and read back to get its id.
			if (movEnderecosItemID == null) {
				//PRODUTO NÃO PERTENCE A ORDEM DE SERVIÇO
				if (this.modoContagem != null && this.modoContagem.equalsIgnoreCase("n")) {
					super.enviarMensagem("erro.produto.nao.percence.ordemservico");
					return;
				}
					
				//PRODUTO PERTENCE A ORDEM DE SERVIÇO
				if (!InventarioController.getInventarioController().criaMovEnderecosItems(idOS, ultimoEnderecoIDLido, id)) {
					super.enviarMensagem("erro.atualizar.registro");
					return;
				}
				//retornar id salvo no bd 
				movEnderecosItemID = InventarioController.getInventarioController().getMovEnderecosItemID(idOS, id); 

				if (movEnderecosItemID == null) {
					super.enviarMensagem("erro.atualizar.registro");
					return;
				}
			}

			// For traceable products, a pending detail that the controller finds for this item and
			// product is reused; otherwise a new detail is inserted with the multiplier and the
			// last location.
			if (InventarioController.getInventarioController().isProdutoRastreavel(id)) {
				movEnderecosItemsDetalheID = InventarioController.getInventarioController().getRastreabilidadePendenteID(movEnderecosItemID, id);
			}

			if (movEnderecosItemsDetalheID == null) {
				//Inserir leitura
				movEnderecosItemsDetalheID = InventarioController.getInventarioController().insereProdutoDetalhes(movEnderecosItemID, id, multiplicador, ultimoEnderecoIDLido);
			}
			
			if (movEnderecosItemsDetalheID != null) {
				if (InventarioController.getInventarioController().isProdutoRastreavel(id)) {
					//Chama tela Rastreabilidade
					JFRastreabilidade frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, null);
					frame.showRastreabilidade(this);
					if (!frame.isTerminarOK()) {
						super.enviarMensagem("aviso.rastreabilidade.incompleta");
						return;
					}
					multiplicador = frame.getMultiplicador();
				}
				
				ultimoProdutoIDLido  = id;
				ultimoProdutoEANLido = valor;
				atualizaLabelInfoUltimaLeitura();
				atualizaGrid();
				return;
			}
			else {
				super.enviarMensagem("erro.atualizar.registro");
				return;
			}
		}

		// Location codes are compared in upper case.
		valor = valor.toUpperCase();
		
		/*É endereço?*/
		int rua = 0;
		String area = "";
		int osFilialId = 0;

		//Recuperar endereço através da os
		MovEndereco movEndereco = InventarioController.getInventarioController().selecionarOS(this.idOS);
		// A non-positive street or branch and a blank area are passed on as 0 or an empty string.
		// Without an order record no location is found on this path.
		if (movEndereco != null) {
			if (movEndereco.getRua() > 0) {
				rua = movEndereco.getRua(); 
			}
			if (!"".equals(movEndereco.getArea().trim())) {
				area = movEndereco.getArea();
			}
			if (movEndereco.getFilialId() > 0) {
				osFilialId = movEndereco.getFilialId();
			}
				
			id = InventarioController.getInventarioController().getEstoqueIDPorRuaArea(valor, rua, area, osFilialId);
		}
		else {
			id = null;
		}
			
		//Caso não seja válido, buscar por endereço fixo (ou seja que comece com uma área válida
		if (id == null && Config.getConfig().getAreasEstoque().contains(valor.substring(0, 1))) {
			valor = valor.substring(0, 1) + "-" + valor.substring(1, valor.length());
			id = InventarioController.getInventarioController().getEstoqueFixoID(valor);
		}


		// Only fixed locations are accepted, and each must also pass the old/new addressing model
		// check before it becomes current.
		if (id != null && InventarioController.getInventarioController().isEstoqueFixo(id)) {
			//É um endereco fixo
			if (!InventarioController.getInventarioController().validaCadastroEnderecoAntigoModelo(id)) {
				super.enviarMensagem("atencao.modelo.enderecamento.antigonovo.diferente");
				return;
			}
			
			// A new location clears the last product, so Voltar no longer asks for confirmation.
			ultimoEnderecoIDLido  = id;
			ultimoEnderecoEANLido = valor;
			ultimoProdutoIDLido   = null;
			ultimoProdutoEANLido  = null;
			
			//atualiza labels
			atualizaLabelEnderecosAtuais();
	
			//recuperar produtos do estoque
			//recuperar saldo de itens do endereço
			atualizaGrid();

			return;
			
		}
		
		// The message shown depends on whether a location had already been read before this scan.
		if (ultimoEnderecoIDLido != null) 
			UtilMensagem.exibeMensagem(this, TITULO, "erro.produtoouendereco.incorreto");
		else
			UtilMensagem.exibeMensagem(this, TITULO, "erro.naopertence.endereco");
	}
	
	private void atualizaLabelEnderecosAtuais() {
		// The prompt shows what may be scanned next: before any location only a fixed location
		// code, afterwards products or another location.
		jLabelInfoEnderecoAtual.setText("Endereço: " + (ultimoEnderecoEANLido == null ? "?" : ultimoEnderecoEANLido));
		if (ultimoEnderecoIDLido == null)
			jLabelEnderecoOuProduto.setText("Endereço Fixo (EAN):");
		else
			jLabelEnderecoOuProduto.setText("Produtos ou Endereço (EAN):");
	}

	@ActionExtension
	public void limparCampos() {
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
    
    public void atualizaLabelInfoUltimaLeitura() {
		jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido);
	}

	private void resetLabels() {
		// Clears the current location and product, so the next product scan is refused until a
		// location is read.
		ultimoEnderecoIDLido = null;
		ultimoEnderecoEANLido = null;
		ultimoProdutoIDLido = null;
		ultimoProdutoEANLido = null;
		jLabelInfoEnderecoAtual.setText("");
		jLabelInfoUltimaLeitura.setText("");
		limparCampos();
	}
    
	private void atualizaGrid() {
		// The controller fills gradeOS with the order's rows for the current view.
		InventarioController.getInventarioController().getProdutosToGrade(this.idOS, gradeOS, tipoOperacao);
		
		if (gradeOS == null) {
			String querySelect="*", queryFrom="(SELECT '' [dummy]) X", queryWhere="1=1", queryOrderBy="";
			SysEscopo sysEscopo = new SysEscopo("X", "X", null, querySelect, queryFrom, queryWhere, queryOrderBy);
			gradeOS.setSysEscopo(sysEscopo);
		}
		else if (tipoOperacao == 1) {
			// In Contagem view the row saved when leaving it is selected again; if the grid still
			// reports no selection (id 0), the id it gives for index 0 is selected.
			if (ultimoMovEnderecosItemID != null)
				gradeOS.selectSysRegistroId(ultimoMovEnderecosItemID);
			
			if (gradeOS != null && gradeOS.getId() == 0)
				gradeOS.selectSysRegistroId(gradeOS.getId(0));
		}
	}

	private void atualizaTela() {
		atualizaLabelEnderecosAtuais();
		// doClick on the Contagem option runs its listener, which sets tipoOperacao to 1, loads
		// the grid and clears the field.
		tipoOperacao = 0;
		jRadioOperacoes[0].doClick();
	}
	
	/**
	 * Binds the shared frame to an order: the counting mode is loaded, the read state reset and
	 * the screen put in Contagem view, with that loading timed by Cronometro under the window
	 * title.
	 */
	public static JFOSInventarioItems getFrame(JFGeneric parentComponent, Integer idOS) {
		if (frame == null) {
			frame = new JFOSInventarioItems();
		}	
		
		frame.setLocationRelativeTo(parentComponent);
		frame.idOS = idOS;
		Cronometro.start(frame.TITULO + ", obter dados de tela");
		
		frame.modoContagem = InventarioController.getInventarioController().getModoContagem(idOS);
		frame.resetLabels();
		frame.atualizaTela();
		Cronometro.stop();
		return frame;
	}
}
