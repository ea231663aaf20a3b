/*
 * Drives a barcode-reading screen that moves product quantities for one O.S between stock
 * addresses and then concludes the O.S. getFrame loads the O.S into the single shared frame, and
 * atualizaTela switches it to Separação mode. Each scan, sent by ENTER, goes through
 * registraLeitura. The first scan must confirm the O.S's mobile address. After that, Separação
 * moves units from a fixed origin address into the mobile address, and Checagem moves them from
 * the mobile address to a destination address in area "S". Every write runs between Local's
 * setAutoCommitOff and a controller commit or rollback. The ultimo* fields carry the addresses and
 * product read so far from one scan to the next. terminar checks completeness, concludes the O.S
 * and returns through voltar to JFOSSeparacaoSaida.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.SeparacaoSaidaController;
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
 * The reading mode is held in tipoOperacao: 0 means none selected, 1 is Separação, 2 is Checagem
 * and 3 is Origem. Only modes 1 and 2 process scans in registraLeitura; Origem only hides the
 * input row.
 */
public class JFOSSeparacaoSaidaItems extends JFGeneric {
	private static final long serialVersionUID = 1L;
	/**
	 * One instance is reused for every O.S. getFrame creates it on first use and overwrites the
	 * per-O.S fields on every call.
	 */
	private static JFOSSeparacaoSaidaItems frame;
	
	private JButton jButtonTerminar;
	private Integer idOS; // Número da O.S
	/**
	 * getFrame resets this to null, and atualizaTela then prints "?" in its place in the header.
	 */
	private Integer subOSOrigemID;
	private ButtonGroup buttonGroup;
	private JRadioButton[] jRadioOperacoes;
	/**
	 * Each radio handler checks this value so that its setup runs only when the mode actually
	 * changes.
	 */
	private int tipoOperacao;
	private int modoSeparacao = 0; // 0 - Origem / 1 - Destino
	private JLabel jLabelOS;
	private JLabel jLabelDePara; // [De] endereço de origem [Para] endereço de destino
	
	/**
	 * getFrame sets this and terminar clears it once the O.S is concluded. While it is set, voltar
	 * checks the O.S before leaving.
	 */
	private boolean confirmarSaida;
	/**
	 * Remembers that the opening operator and date are already recorded, so
	 * atualizaOperadorAbertura stops querying them. getFrame clears it for each O.S.
	 */
	private boolean operadorAberturaPreenchido;
	
	private Integer processoID;
	
	/**
	 * Origin and destination of the next move. In Separação the destination mirrors the mobile
	 * address, and in Checagem the origin mirrors it. The other end is read from a scan.
	 */
	private Integer ultimoEnderecoOrigemIDLido;
	private String ultimoEnderecoOrigemEANLido;
	private Integer ultimoEnderecoDestinoIDLido;
	private String ultimoEnderecoDestinoEANLido;
	
	/**
	 * Set only after a move has been committed. A non-null ID makes voltar treat the O.S as partly
	 * worked and ask for confirmation.
	 */
	private Integer ultimoProdutoIDLido;
	private String ultimoProdutoEANLido;
	
	private Integer volumesItemID;
	/**
	 * Volumes item of the last label that selected a grid row. Scanning the same label again skips
	 * the row selection and goes on to label processing.
	 */
	private Integer ultimoVolumesItemID;
	
	/**
	 * While false, every scan is handled as confirmation of the mobile address. getFrame clears it
	 * for each O.S.
	 */
	private boolean enderecoMovelConfirmado;
	/**
	 * Item of the O.S matched by the last product scan. registraLeitura assigns it and
	 * atualizaLabelInfoUltimaLeitura reads it for the running total.
	 */
	private Integer movEnderecosItemID;
	/**
	 * Grid row id of the item in use. It narrows the item lookup for product scans, and
	 * atualizaGrid reselects it when returning to Separação.
	 */
	private Integer ultimoMovEnderecosItemID;
	
	/**
	 * Loaded from the O.S by atualizaTela, or stored by confirmarEnderecoMovel when the O.S had
	 * none yet.
	 */
	private Integer enderecoMovelID;
	private String enderecoMovelEAN;
	
	/**
	 * The movement type is set before the components are built. TITULO is assigned before use
	 * because the message calls show it as their title.
	 */
	private JFOSSeparacaoSaidaItems() {
		setTipoMovEndereco(TipoMovEndereco.SEPARACAO_SAIDA);
		initComponents();
		initAcoes();
		tipoOperacao = 0;
		TITULO = "SEPARAÇÃO-SAÍDA";
		this.setTitle(TITULO);
		
		this.enderecoMovelConfirmado = false;
		
		jButtonVoltar.setText("Voltar");
		jButtonLimparCampos.setText("X");
		jButtonTerminar.setText("Terminar");
	}
	
	/**
	 * Lays out one GridBag row per counter value i, each spanning colSpan 3 columns. The exception
	 * is the three radios, which share one row at columns 0 to 2.
	 */
	public void initComponents() {
		int i = 0;
		int colSpan = 3;
		
		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		this.getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		
		jLabelDePara = new JLabel();
		jLabelDePara.setFont(defaultFonteNegrito);
		jLabelDePara.setText("");
		this.getContentPane().add(jLabelDePara, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		
		jLabelInfoUltimaLeitura = new JLabel();
		jLabelInfoUltimaLeitura.setFont(defaultFonteNegrito);
		jLabelInfoUltimaLeitura.setText("");
		this.getContentPane().add(jLabelInfoUltimaLeitura, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
		
		gradeOS = new CadastroNavegacaoGrade();
		this.getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, 1.0, colSpan, defaultInsets));
		
		// The three mode buttons: index 0 is Separação (mode 1), 1 is Checagem (mode 2) and 2 is
		// Origem (mode 3).
		jRadioOperacoes = new JRadioButton[3];
		
		jRadioOperacoes[0] = new JRadioButton();
		jRadioOperacoes[0].setText("<html>Separação</html>");
		jRadioOperacoes[0].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// In Separação the origin is cleared so that a fixed origin must be scanned again,
				// and the destination is preset to the mobile address.
				if (JFOSSeparacaoSaidaItems.this.tipoOperacao != 1) {
					tipoOperacao = 1;
					jLabelInfoUltimaLeitura.setText("");
					ultimoEnderecoOrigemEANLido = null;											
					ultimoEnderecoOrigemIDLido = null;											
					ultimoEnderecoDestinoEANLido = enderecoMovelEAN;
					ultimoEnderecoDestinoIDLido = enderecoMovelID;
					atualizaLabelEnderecosAtuais();
					// The grid is reloaded for the new mode before the input is cleared. In mode
					// 1, atualizaGrid reselects the remembered row.
					atualizaGrid();
					limparCampos();
					jRadioOperacoes[0].setBackground(Color.orange);
					jRadioOperacoes[1].setBackground(null);
					jRadioOperacoes[2].setBackground(null);					
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
		
		jRadioOperacoes[1] = new JRadioButton();
		jRadioOperacoes[1].setText("<html>Checagem</html>");
		jRadioOperacoes[1].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (JFOSSeparacaoSaidaItems.this.tipoOperacao != 2) {
					// Leaving Separação stores the selected grid row so that atualizaGrid can
					// select it again when Separação is chosen later.
					if (tipoOperacao == 1)
						ultimoMovEnderecosItemID = gradeOS.getId();
					tipoOperacao = 2;
					jLabelInfoUltimaLeitura.setText("");
					// In Checagem the mobile address is the origin, and a destination must be read
					// before any product.
					ultimoEnderecoOrigemEANLido = enderecoMovelEAN;
					ultimoEnderecoOrigemIDLido = enderecoMovelID;
					ultimoEnderecoDestinoEANLido = null;
					ultimoEnderecoDestinoIDLido = null;
					atualizaLabelEnderecosAtuais();
					atualizaGrid();
					limparCampos();
					jRadioOperacoes[0].setBackground(null);
					jRadioOperacoes[1].setBackground(Color.orange);
					jRadioOperacoes[2].setBackground(null);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
		
		jRadioOperacoes[2] = new JRadioButton();
		jRadioOperacoes[2].setText("<html>Origem</html>");
		jRadioOperacoes[2].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Origem keeps the addresses already read and does not clear the field.
				// atualizaLabelEnderecosAtuais hides the input row for this mode.
				if (JFOSSeparacaoSaidaItems.this.tipoOperacao != 3) {
					if (tipoOperacao == 1)
						ultimoMovEnderecosItemID = gradeOS.getId();
					tipoOperacao = 3;
					jLabelInfoUltimaLeitura.setText("");
					atualizaGrid();
					atualizaLabelEnderecosAtuais();
					
					jRadioOperacoes[0].setBackground(null);
					jRadioOperacoes[1].setBackground(null);
					jRadioOperacoes[2].setBackground(Color.orange);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
		
		// The ButtonGroup keeps only one mode selected. The orange background set by each handler
		// marks the active mode.
		buttonGroup = new ButtonGroup();
		buttonGroup.add(jRadioOperacoes[0]);
		buttonGroup.add(jRadioOperacoes[1]);
		buttonGroup.add(jRadioOperacoes[2]);
		this.getContentPane().add(jRadioOperacoes[0], UtilGbc.getGridBagConstraints(0, i, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));
		this.getContentPane().add(jRadioOperacoes[1], UtilGbc.getGridBagConstraints(1, i, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));
		this.getContentPane().add(jRadioOperacoes[2], UtilGbc.getGridBagConstraints(2, i++, 0, 0.0, 0.0, 1, defaultInsetsNoSpaces));
		
		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		jLabelEnderecoOuProduto.setText("Endereço:");
		this.getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));
		
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		p.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));
		
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);		
		p.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));
		this.getContentPane().add(p, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));
		
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		this.getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i, 2, null, 1, defaultInsets));
		
		jButtonTerminar = new JButton();
		jButtonTerminar.setFont(defaultFonte);
		this.getContentPane().add(jButtonTerminar, UtilGbc.getGridBagConstraints(1, i++, 2, null, 2, defaultInsets));
		
		// Focus returns to the text field whenever the window is activated, so that scanner input
		// lands there.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
	}
	
	public void initAcoes() {
		Acoes.setupAcao(this);
		
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this, "actionRegistraLeitura"));
		
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		Acoes.setActionForJButton(jButtonTerminar, Acoes.getAction(this, "actionTerminar"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
	}
	
	@ActionExtension
	public void voltar() {
		// confirmarSaida is set by getFrame and cleared only after terminar concludes the O.S.
		// While it is set, leaving checks the O.S first: a finished O.S is concluded without
		// status messages, and partial work, or a finished O.S whose conclusion failed, asks for
		// confirmation.
		if (this.confirmarSaida) {
			// Verifica se todos os items da O.S foram separados
			if (SeparacaoSaidaController.getSeparacaoSaidaController().verificaConclusaoOS(this.idOS)) {
				// terminar(false) skips the status and success messages. When it succeeds it
				// clears confirmarSaida and calls voltar itself, so the return below keeps the
				// parent frame from being shown a second time.
				this.terminar(false);	
				if (!this.confirmarSaida)
					return;
			}
			// Work is partial when a product was moved in this session or the controller reports
			// collection checking already recorded for the O.S.
			if (ultimoProdutoIDLido != null || SeparacaoSaidaController.getSeparacaoSaidaController().existeChecagemColeta(this.idOS) ) {
				if (!super.enviarMensagemCaptcha("O.S com itens separados/checados parcial. Deseja sair sem terminar?"))
					return;
			}
		}
		// The parent list frame is shown first, then this frame is hidden.
		JFOSSeparacaoSaida.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	/**
	 * Handles one scan in a fixed order: empty input, empty grid, mobile-address confirmation, the
	 * rule for a pending label, "process-volume" labels, a "N*EAN" multiplier, and finally the
	 * action for the current mode. Any step that rejects the scan shows a message and returns.
	 */
	@ActionExtension
	public void registraLeitura() {
		// The field is cleared before validation, so the next scan starts empty even when this one
		// is rejected.
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		jTextFieldEnderecoOuProduto.setText("");
		if (valor == null || valor.isEmpty()) {
			super.enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			return;
		}
		Integer id = null;
		
		BigDecimal multiplicador = new BigDecimal(1);
		
		// When the grid's id at index 0 is not positive, the scan is refused with the empty-grid
		// message.
		if (gradeOS != null && gradeOS.getId(0) <= 0) {
			super.enviarMensagem("erro.separacaosaida.grade.vazia");
			return;
		}
		
		// Until the mobile address is confirmed, any scan is taken as that address, and the read
		// ends here whether or not it matched.
		if (!this.enderecoMovelConfirmado) {
			if (this.confirmarEnderecoMovel(valor))
				this.atualizaLabelEnderecosAtuais();
			return;
		}

		Object[] traducao = null;
		Integer movEnderecosItemsDetalheID = null;
		
		// A scan with exactly one "-" and digits on both sides is a volume label. For example,
		// "1234-2" gives process 1234 and volume 2.
		String [] valores = valor.split("\\-");
		
		// Dados da etiqueta pendente de leitura
		Integer processoId = null;
		Integer nrVolume = null;
		Integer modeloId = null;
		BigDecimal quantChecada = null;
		BigDecimal quantVolume = null;
		
		// Etiqueta pendente de leitura
		Object [] registroFalta = SeparacaoSaidaController.getSeparacaoSaidaController().faltaEtiqueta(idOS);
		// Layout of registroFalta: 0 is the process, 1 the volume number, 2 the model, 3 and 4 are
		// texts shown in the message, 5 is the checked quantity and 6 the volume quantity. Null
		// means no label is pending.
		if (registroFalta != null) {
			processoId = (Integer) registroFalta[0];
			nrVolume = (Integer) registroFalta[1];
			modeloId = (Integer) registroFalta[2];
			quantChecada = (BigDecimal) registroFalta[5];
			quantVolume = (BigDecimal) registroFalta[6];
		}
		
		Object [] etiqueta = null;
		Integer processoIdEtiquetaLida = null;
		Integer nrVolumeEtiquetaLida = null;
				
		// Both parts must be all digits, so "12-A" or "A-12" is not a label and goes on as a
		// product or an address.
		if (valores.length == 2 && valores[0].matches("[0-9]+") && valores[1].matches("[0-9]+")) {
			processoIdEtiquetaLida = Integer.valueOf(valores[0]);
			nrVolumeEtiquetaLida = Integer.valueOf(valores[1]);
		}
		
		// Exige a leitura da etiqueta pendente antes de continuar
		if (processoIdEtiquetaLida == null && nrVolume != null && quantChecada.compareTo(quantVolume) >= 0 || (nrVolumeEtiquetaLida != null && nrVolume != null && nrVolumeEtiquetaLida.compareTo(nrVolume) != 0)) {
			super.enviarMensagem("erro.develeretiqueta", new String [] {processoId+"", nrVolume+"", "EAN: "+registroFalta[3], (String)registroFalta[4]});
			return;
		}
		
		// A label read while none is pending only locates its item in the grid. etiqueta[0] is the
		// volumes item compared with the last one, and etiqueta[1] feeds the item lookup together
		// with the label's process.
		if (processoIdEtiquetaLida != null && nrVolumeEtiquetaLida != null && nrVolume == null) {
			etiqueta = SeparacaoSaidaController.getSeparacaoSaidaController().getEnderecoModeloByEtiqueta(idOS, processoIdEtiquetaLida, nrVolumeEtiquetaLida);
			// A label for a different volumes item than the last one selects the grid row and ends
			// the read. A repeated label falls through to label processing.
			if (ultimoVolumesItemID == null || ultimoVolumesItemID.compareTo((Integer)etiqueta[0]) != 0) {
				ultimoVolumesItemID = (Integer)etiqueta[0];
				ultimoMovEnderecosItemID = SeparacaoSaidaController.getSeparacaoSaidaController().getMovEnderecosItemIDWithProcessoID(idOS, (Integer)etiqueta[1], processoIdEtiquetaLida);
				if (ultimoMovEnderecosItemID != null)
					gradeOS.selectSysRegistroId(ultimoMovEnderecosItemID);
				// A grid id of 0 means no row is selected.
				if (gradeOS.getId() == 0)
					super.enviarMensagem("erro.separacaosaida.grade.naolocalizou.item");
				return;
			}
		}
		
		// Processa etiqueta
		if (valores.length == 2 && processoIdEtiquetaLida != null) {
			// With a pending label, the label's process and volume must match it, and the volume
			// must be exactly full before the label is linked. For example, 8 checked of 10 gives
			// the incomplete-check message.
			if (processoId != null && nrVolume != null) {
				if (processoId != null && processoId.compareTo(processoIdEtiquetaLida) != 0) {
					super.enviarMensagem("erro.separacaosaida.etiqueta.processo.incorreto", new String [] {processoId+""});
					return;
				}
				if (nrVolume != null && nrVolume.compareTo(nrVolumeEtiquetaLida) != 0) {
					super.enviarMensagem("erro.separacaosaida.etiqueta.nrvolume.incorreto", new String [] {nrVolume+""});
					return;
				}
				if (quantChecada != null && quantChecada.compareTo(quantVolume) == 0) {
					if (!SeparacaoSaidaController.getSeparacaoSaidaController().setVinculoEtiquetaChecagem(idOS, processoId, nrVolume, modeloId)) {
						super.enviarMensagem("erro.separacaosaida.etiqueta.concluida");
						return;
					}
				} else {
					super.enviarMensagem("erro.checagem.saida.incompleta");
					return;
				}
				// Atualiza grade
				Integer row = gradeOS.getSelectedRow();
				gradeOS.getSysEscopo().invalidaSysRegistros();
				if (gradeOS != null && gradeOS.getId() == 0)
					gradeOS.selectSysRegistroId(gradeOS.getId(row));
				return;
			} else {
				// Without a pending label the scan only reports whether a grid row is selected.
				// Nothing is recorded.
				if (gradeOS.getId() == 0)
					super.enviarMensagem("erro.separacaosaida.grade.naolocalizou.item");
				else
					super.enviarMensagem("aviso.etiquetalida.sem.item.checado");
			}
			return;
		}
		
		// Processa * para saber o multiplicador
		if (valor.contains("*")) {
			valores = valor.split("\\*");
			if (valores.length != 2) {
				super.enviarMensagem("erro.produtoouendereco.incorreto");
				return;
			} else {
				try {
					valor = valores[1];
					multiplicador = new BigDecimal(valores[0]);
				} catch(Exception e) {
					super.enviarMensagem("erro.produtoouendereco.incorreto");
					return;
				}				
			}
		}
		
		// Zero or negative multipliers, such as "0*EAN", are refused here. Decimals such as "1.5*"
		// pass this check.
		if (multiplicador.compareTo(new BigDecimal(0)) <= 0) {
			super.enviarMensagem("erro.multiplicador.invalido");
			return;
		}
		
		// Any transaction still open is discarded, so each read starts without leftover
		// uncommitted changes. Mode 0 and mode 3 have no case below, so the scan does nothing in
		// those modes.
		SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
		switch (tipoOperacao) {
			case 0: // Modo selecionar evento
				// Não faz nada
			break;
			
			case 1: { // Modo Separação
				// Processa EAN modelo
				id = SeparacaoSaidaController.getSeparacaoSaidaController().getModeloID(valor);
				if (id != null) {
					if (this.ultimoEnderecoOrigemIDLido == null) {
						super.enviarMensagem("erro.develerendereco.fixo.origem");
						return;
					}
											
					// A pending label fixes the model. Scanning a different product is refused
					// until the label's volume is dealt with.
					if (modeloId != null && id.compareTo(modeloId) != 0) {
						super.enviarMensagem("erro.etiqueta.produto.incorreto");
						return;
					}
					// With a pending label the multiplier cannot exceed the room left in the
					// volume: volume 10 with 7 checked allows at most 3. Without one, only single
					// units are accepted.
					if (quantVolume != null && quantChecada != null) {
						if (multiplicador.compareTo(quantVolume.subtract(quantChecada)) > 0) {
							super.enviarMensagem("erro.multiplicador.etiqueta.quant");
							return;
						}							
					} else {
						if (multiplicador.compareTo(new BigDecimal(1)) != 0) {
							super.enviarMensagem("erro.multiplicador.etiqueta.quant");
							return;
						}							
					}
					
					// Resyncs the remembered item with the current grid selection. Null or 0 means
					// no row is selected, so the product cannot be assigned.
					if (this.ultimoMovEnderecosItemID == null || this.ultimoMovEnderecosItemID == 0 || this.ultimoMovEnderecosItemID.compareTo(gradeOS.getId()) != 0) {
						this.ultimoMovEnderecosItemID = gradeOS.getId();
						if (this.ultimoMovEnderecosItemID == null || this.ultimoMovEnderecosItemID == 0) {
							super.enviarMensagem("erro.separacaosaida.grade.item.nao.selecionado");
							return;
						}
					}

					// Verficar se o endereço de origem possui o produto em modelo_unitario
					traducao = SeparacaoSaidaController.getSeparacaoSaidaController().getModeloUnitarioIDEndereco(this.ultimoEnderecoOrigemIDLido, id, multiplicador);
					if (traducao == null) {
						super.enviarMensagem("erro.produtolido.nao.percence.endereco", new String [] {ultimoEnderecoOrigemEANLido});
						return;
					}
					
					// Localiza o item da O.S correspondente ao produto lido
					movEnderecosItemID = SeparacaoSaidaController.getSeparacaoSaidaController().getMovEnderecosItemIDWithMovEnderecosItemID(this.idOS, id, this.ultimoMovEnderecosItemID);
					if (movEnderecosItemID == null) {
						super.enviarMensagem("aviso.modelo.diferente.previsto");
						return;
					}

					// The multiplier must not exceed what is still to be moved. For example, with
					// 2 remaining, "3*EAN" gets the read-more message.
					BigDecimal qtdRestante = SeparacaoSaidaController.getSeparacaoSaidaController().getQuantidadeRestanteProduto(movEnderecosItemID, this.tipoOperacao);
					if (multiplicador.compareTo(qtdRestante) <= 0) {
						// Opens a transaction. Every failure below rolls it back before returning,
						// and the commit comes only after every step has succeeded.
						if (!Local.getLocal().setAutoCommitOff()) {
							super.enviarMensagem("erro.abertura.transacao");
							return;
						}
						
						// For traceable products a pending detail record is reused before a new
						// one is inserted, linking origin, mobile address, item, mode and
						// volumesItemID.
						if (SeparacaoSaidaController.getSeparacaoSaidaController().isProdutoRastreavel(id))
							movEnderecosItemsDetalheID = SeparacaoSaidaController.getSeparacaoSaidaController().getRastreabilidadePendenteID(movEnderecosItemID, id);
							
						if (movEnderecosItemsDetalheID == null)
							movEnderecosItemsDetalheID = SeparacaoSaidaController.getSeparacaoSaidaController().insereProdutoDetalhes(id, multiplicador, ultimoEnderecoOrigemIDLido, enderecoMovelID, movEnderecosItemID, this.tipoOperacao, volumesItemID);

						if (movEnderecosItemsDetalheID != null) {
							// The traceability dialog must finish with OK, otherwise the whole
							// move is rolled back. The quantity it returns replaces the multiplier
							// for the move.
							if (SeparacaoSaidaController.getSeparacaoSaidaController().isProdutoRastreavel(id)) {
								JFRastreabilidade frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, null);
								frame.showRastreabilidade(this);
								if (!frame.isTerminarOK()) {
									SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
									super.enviarMensagem("aviso.rastreabilidade.incompleta");
									return;
								}
								multiplicador = frame.getMultiplicador();
							}

							// The units are removed from the origin and added to the mobile
							// address, and the opening operator is then recorded, all in the same
							// transaction.
							if (!SeparacaoSaidaController.getSeparacaoSaidaController().removeDoEndereco(this.processoID, movEnderecosItemID, movEnderecosItemsDetalheID, this.ultimoEnderecoOrigemIDLido, id, multiplicador)) {
								SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
								super.enviarMensagem("erro.registrar.movimentacao");
								return;
							}

							if (!SeparacaoSaidaController.getSeparacaoSaidaController().insereNoEndereco(this.processoID, movEnderecosItemID, movEnderecosItemsDetalheID, this.enderecoMovelID, id, multiplicador)) {
								SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
								super.enviarMensagem("erro.registrar.movimentacao");
								return;
							}
							if (!this.atualizaOperadorAbertura(this.idOS)) {
								SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
								super.enviarMensagem("erro.atualizar.registro");
								return;
							}
							SeparacaoSaidaController.getSeparacaoSaidaController().commitTran();	
	
							// Remembered only after the commit, so voltar's partial-work check and
							// the info label reflect moves that were saved.
							ultimoProdutoIDLido = id;
							ultimoProdutoEANLido = valor;
							this.atualizaLabelInfoUltimaLeitura(multiplicador);
							gradeOS.getSysEscopo().invalidaSysRegistros();
							this.atualizaLabelEnderecosAtuais();
						} else {
							SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
							super.enviarMensagem("erro.registrar.leitura");
							return;
						}						
					} else {
						super.enviarMensagem("erro.ler.mais.quantidade");
						return;
					}
					return;
				}
				// Not a model, so the scan is handled as a fixed origin address and uppercased
				// before lookup.
				valor = valor.toUpperCase();
				// Processa EAN Endereço				
				id = SeparacaoSaidaController.getSeparacaoSaidaController().getEstoqueFixoID(valor, Config.getConfig().getAreasOrigemSaida());
				// Tenta uma segunda vez com "-"
				if (id == null) {
					// The lookup is retried with a "-" after the first character when that
					// character is a stock area, so "A123" becomes "A-123".
					if (Config.getConfig().getAreasEstoque().contains(valor.substring(0, 1))) {
						valor = valor.substring(0, 1)+"-"+valor.substring(1, valor.length());
						id = SeparacaoSaidaController.getSeparacaoSaidaController().getEstoqueFixoID(valor, Config.getConfig().getAreasOrigemSaida());
					}
				}
				if (id != null) {
					// A fixed address that is not an entry address must also have a legacy address
					// id, or it is refused.
					if (SeparacaoSaidaController.getSeparacaoSaidaController().isEstoqueFixo(id) && !SeparacaoSaidaController.getSeparacaoSaidaController().isEstoqueEntrada(id)) {
						if (SeparacaoSaidaController.getSeparacaoSaidaController().getEnderecoLegadoID(id) == null) {
							UtilMensagem.exibeMensagem(this, TITULO, "estoquesEnderecoID.nao.encontrado");
							return;
						}
					}
					// A new origin is accepted only when it differs from both the mobile address
					// and the current origin. Reading the same one again only shows a warning.
					if (!id.equals(this.enderecoMovelID) && !id.equals(this.ultimoEnderecoOrigemIDLido)) {
						this.ultimoEnderecoOrigemIDLido = id;
						this.ultimoEnderecoOrigemEANLido = valor;
						jLabelInfoUltimaLeitura.setText("");
						this.atualizaLabelEnderecosAtuais();
					} else {
						super.enviarMensagem("aviso.mesmo.endereco.lido");
						return;
					}					
				} else {
					// With no origin yet, the message lists the allowed origin areas joined by
					// "/". For example, areas A and B give "A/B".
					if (this.ultimoEnderecoOrigemIDLido == null) {					
						String parametros = "";
						for (String s : Config.getConfig().getAreasOrigemSaida())
							parametros += s+"/";
						parametros = parametros.substring(0, parametros.length()-1);
						super.enviarMensagem("erro.develer.endereco.areas", new String[] { parametros });
					} else {
						super.enviarMensagem("erro.produtoouendereco.incorreto");
					}
				}
			} break;
				
			case 2: { // Modo Checagem
				// Processa EAN modelo
				id = SeparacaoSaidaController.getSeparacaoSaidaController().getModeloID(valor);
				if (id != null) {
					// With modoSeparacao 0, products are refused in Checagem. A destination scan
					// unloads the whole origin instead.
					if (modoSeparacao == 0) {
						super.enviarMensagem("separacaosaida.origem.ler.destino");
						return;
					}
					if (ultimoEnderecoDestinoIDLido == null) {
						super.enviarMensagem("erro.develerendereco.fixo.destino.primeiro");
						return;
					}

					// Obtém o produto da O.S em modelo_unitario
					traducao = SeparacaoSaidaController.getSeparacaoSaidaController().getModeloUnitarioID(this.idOS, id, multiplicador);
					if (traducao == null) {
						super.enviarMensagem("erro.obter.dados");
						return;
					}
					// Verifica se o produto pertence a O.S
					movEnderecosItemID = SeparacaoSaidaController.getSeparacaoSaidaController().getMovEnderecosItemIDWithMovEnderecosItemID(this.idOS, id, this.ultimoMovEnderecosItemID);
					if (movEnderecosItemID == null) {
						super.enviarMensagem("erro.produto.nao.percence.ordemservico");
						return;
					}

					if (movEnderecosItemID != null) {
						if (!Local.getLocal().setAutoCommitOff()) {
							super.enviarMensagem("erro.abertura.transacao");
							return;
						}
						if (SeparacaoSaidaController.getSeparacaoSaidaController().isEstoqueFixo(this.ultimoEnderecoDestinoIDLido)) { 
							SeparacaoSaidaController.getSeparacaoSaidaController().isEstoqueEntrada(this.ultimoEnderecoDestinoIDLido);
						}

						// The same remaining-quantity rule applies as in Separação, but without
						// the pending-label or single-unit limits, so any positive multiplier up
						// to the remaining quantity is accepted.
						BigDecimal qtdRestanteUnitaria = SeparacaoSaidaController.getSeparacaoSaidaController().getQuantidadeRestanteProduto(movEnderecosItemID, this.tipoOperacao);
						if (multiplicador.compareTo(qtdRestanteUnitaria) <= 0) {
							if (!Local.getLocal().setAutoCommitOff()) {
								super.enviarMensagem("erro.abertura.transacao");
								return;
							}
							if (SeparacaoSaidaController.getSeparacaoSaidaController().isProdutoRastreavel(id))
								movEnderecosItemsDetalheID = SeparacaoSaidaController.getSeparacaoSaidaController().getRastreabilidadePendenteID(movEnderecosItemID, id);
								
							if (movEnderecosItemsDetalheID == null)
								movEnderecosItemsDetalheID = SeparacaoSaidaController.getSeparacaoSaidaController().insereProdutoDetalhes(id, multiplicador, this.enderecoMovelID, this.ultimoEnderecoDestinoIDLido, movEnderecosItemID, tipoOperacao, null);
							if (movEnderecosItemsDetalheID != null) {
								if (SeparacaoSaidaController.getSeparacaoSaidaController().isProdutoRastreavel(id)) {
									JFRastreabilidade frame = JFRastreabilidade.getFrame(this, movEnderecosItemsDetalheID, null);
									frame.showRastreabilidade(this);
									if (!frame.isTerminarOK()) {
										SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
										super.enviarMensagem("aviso.rastreabilidade.incompleta");
										return;
									}
									multiplicador = frame.getMultiplicador();
								}
								// The move runs in the opposite direction to Separação: out of the
								// mobile address and into the destination read.
								if (!SeparacaoSaidaController.getSeparacaoSaidaController().removeDoEndereco(this.processoID, movEnderecosItemID, movEnderecosItemsDetalheID, this.enderecoMovelID, id, multiplicador)) {
									SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
									super.enviarMensagem("erro.registrar.movimentacao");
									return;
								}

								if (!SeparacaoSaidaController.getSeparacaoSaidaController().insereNoEndereco(this.processoID, movEnderecosItemID, movEnderecosItemsDetalheID, this.ultimoEnderecoDestinoIDLido, id, multiplicador)) {
									SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
									super.enviarMensagem("erro.registrar.movimentacao");
									return;
								}

								if (!this.atualizaOperadorAbertura(this.idOS)) {
									SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
									super.enviarMensagem("erro.atualizar.registro");
									return;
								}

								SeparacaoSaidaController.getSeparacaoSaidaController().commitTran();
								ultimoProdutoIDLido = id;
								ultimoProdutoEANLido = valor;
								this.atualizaLabelInfoUltimaLeitura(multiplicador);
								gradeOS.getSysEscopo().invalidaSysRegistros();
							} else {
								SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
								super.enviarMensagem("erro.registrar.leitura");
								return;
							}
						} else {
							SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
							super.enviarMensagem("erro.ler.mais.quantidade");
							return;
						}
					} else {
						super.enviarMensagem("erro.produto.nao.percence.ordemservico");
						return;
					}
					return;
				}
				// Not a model, so the scan is taken as a destination address, which must belong to
				// area "S".
				valor = valor.toUpperCase();
				// Processa EAN Endereço de destino
				ArrayList<String> areasDestinoSaida = new ArrayList<String>();
				areasDestinoSaida.add("S");
				id = SeparacaoSaidaController.getSeparacaoSaidaController().getEstoqueFixoID(valor, areasDestinoSaida);
				// Tenta uma segunda vez com "-"
				if (id == null) {
					// The same "-" retry as for origins, still limited to area "S".
					if (Config.getConfig().getAreasEstoque().contains(valor.substring(0, 1))) {
						valor = valor.substring(0, 1)+"-"+valor.substring(1, valor.length());
						id = SeparacaoSaidaController.getSeparacaoSaidaController().getEstoqueFixoID(valor, areasDestinoSaida);
					}
				}
				if (id != null) {
					// Whole-origin unload. The operator confirms the address, and if collection
					// checking returns any rows a second confirmation is needed. The whole origin
					// is then moved to this destination in one transaction.
					if (modoSeparacao == 0) {
						boolean checagemColetaOK = true;
						if (!super.enviarMensagemCaptcha("Usar endereço "+valor+" como destino")) {
							return;
						}
						
						ArrayList<Map<String, Object>> resultado = SeparacaoSaidaController.getSeparacaoSaidaController().getResultadoChecagemColeta(idOS);
						if (resultado != null && !resultado.isEmpty()) {
							StringBuilder divergencias = new StringBuilder();
							for (Map<String, Object> o : resultado) {
								divergencias.append("*O.S "+idOS+" - "+o.get("EAN")+"<br>");
							}
							if (divergencias.length() > 0) {
								checagemColetaOK = false;
								if (!enviarMensagemCaptcha("Separação/checagem incompleta. Deseja descarregar a O.S mesmo faltando itens?"))
									return;
							}
						}
						
						if (!Local.getLocal().setAutoCommitOff()) {
							super.enviarMensagem("erro.abertura.transacao");
							return;
						}
						this.ultimoEnderecoDestinoIDLido = id;
						this.ultimoEnderecoDestinoEANLido = valor;
						// On success the read state and grid are reset. terminar runs only when
						// collection checking returned no rows.
						if (SeparacaoSaidaController.getSeparacaoSaidaController().descarregaSeparacaoDaOrigem(this.idOS, this.ultimoEnderecoOrigemIDLido, this.ultimoEnderecoDestinoIDLido)) {
							SeparacaoSaidaController.getSeparacaoSaidaController().commitTran();
							this.resetLabels();
							gradeOS.getSysEscopo().invalidaSysRegistros();
							this.atualizaLabels();
							super.enviarMensagem("separacaosaida.origem.inteira.sucesso", new String [] {valor});
							if (checagemColetaOK) {						
								this.terminar();
							}
						} else {
							SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
							super.enviarMensagem("erro.registrar.movimentacao");
							return;							
						}
						return;						
					} else {
						// With modoSeparacao not 0, the scan only selects the destination, using
						// the same legacy-id and repeated-address checks as origins.
						if (SeparacaoSaidaController.getSeparacaoSaidaController().isEstoqueFixo(id) && !SeparacaoSaidaController.getSeparacaoSaidaController().isEstoqueEntrada(id)) {
							if (SeparacaoSaidaController.getSeparacaoSaidaController().getEnderecoLegadoID(id) == null) {
								UtilMensagem.exibeMensagem(this, TITULO, "estoquesEnderecoID.nao.encontrado");
								return;
							}
						}
					
						if (!id.equals(this.enderecoMovelID) && !id.equals(this.ultimoEnderecoDestinoIDLido)) {
							this.ultimoEnderecoDestinoIDLido = id;
							this.ultimoEnderecoDestinoEANLido = valor;
							jLabelInfoUltimaLeitura.setText("");
							this.atualizaLabelEnderecosAtuais();
						} else {
							super.enviarMensagem("aviso.mesmo.endereco.lido");
							return;
						}					
					}
				} else {					
					// With no destination yet, the allowed area is reported as "S".
					if (this.ultimoEnderecoDestinoIDLido == null) {
						String parametros = "S";
						super.enviarMensagem("erro.develer.endereco.areas", new String[] { parametros });
					} else {
						super.enviarMensagem("erro.produtoouendereco.incorreto");
					}
				}								
			} break;
		}		
	}
	
	/**
	 * In modes 1 and 2 the label reads "EAN (+n) = total". For example, "789 (+3) = 7" after
	 * moving 3 of a total of 7. Both numbers are truncated by intValue, and the total comes from
	 * the controller for the field movEnderecosItemID.
	 */
	public void atualizaLabelInfoUltimaLeitura(BigDecimal multiplicadorUnit) {
		switch (tipoOperacao) {
			case 0: // Modo selecionar opção
			break;
			
			case 1: { // Modo Separação
				jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido+" (+"+multiplicadorUnit.intValue()+") = "+
						SeparacaoSaidaController.getSeparacaoSaidaController().getQuantidadeChecadaProdutoUnitario(this.movEnderecosItemID, this.tipoOperacao).intValue());
			} break;
				
			case 2: { // Modo Checagem
				jLabelInfoUltimaLeitura.setText(ultimoProdutoEANLido+" (+"+multiplicadorUnit.intValue()+") = "+
						SeparacaoSaidaController.getSeparacaoSaidaController().getQuantidadeChecadaProdutoUnitario(this.movEnderecosItemID, this.tipoOperacao).intValue());
			} break;
			
			case 3: { // Modo Origem
				jLabelInfoUltimaLeitura.setText("Endereços de ["+ultimoProdutoEANLido+"]:");
			} break;
			
			case 4: { // Modo Destino			
				jLabelInfoUltimaLeitura.setText("Endereços para ["+ultimoProdutoEANLido+"]:");
			} break;
		}
	}
	
	/**
	 * Returns true only when the scan confirms the mobile address. If the O.S has none yet, the
	 * first valid scan is stored on the O.S in its own transaction. If it has one, the scan must
	 * be that same address.
	 */
	public boolean confirmarEnderecoMovel(String valor) {
		ArrayList<String> areasSeparacao = Config.getConfig().getAreasDestinoSaida(); 
		Integer id = SeparacaoSaidaController.getSeparacaoSaidaController().getEstoqueMovelID(valor, areasSeparacao);
		if (id != null) {
			if (enderecoMovelID == null) {
				if (!Local.getLocal().setAutoCommitOff()) {
					super.enviarMensagem("erro.abertura.transacao");
					return false;
				}
				if (!SeparacaoSaidaController.getSeparacaoSaidaController().atualizaMEndEnderecoID(this.idOS, id)) {
					SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
					return false;
				}
				SeparacaoSaidaController.getSeparacaoSaidaController().commitTran();
				this.enderecoMovelID = id;
				this.enderecoMovelEAN = valor;
				this.enderecoMovelConfirmado = true;
				return true;
			} else {
				// A different mobile address than the one on the O.S is refused, and confirmation
				// stays false.
				if (this.enderecoMovelID.equals(id)) {
					this.enderecoMovelID = id;
					this.enderecoMovelEAN = valor;
					this.enderecoMovelConfirmado = true;
					return true;
				} else {
					super.enviarMensagem("erro.deveconfirmarendereco.movel");
				}
			}										
		} else {
			// With no mobile address yet, the message lists the accepted areas joined by "/".
			if (enderecoMovelID == null) {
				String parametros = "";
				for (String s : areasSeparacao)
					parametros += s+"/";
				parametros = parametros.substring(0, parametros.length()-1);
				super.enviarMensagem("erro.develer.endereco.movel.areas", new String[] { parametros });
				return false;
			} else {
				super.enviarMensagem("erro.deveconfirmarendereco.movel");
			}
		}
		return false;
	}
	
	/**
	 * Runs inside the caller's open transaction, and a false result makes the caller roll back.
	 * Only a failed operator update returns false. A missing opening date is set when possible,
	 * but its failure still returns true, and the flag then stays false so the next move tries
	 * again.
	 */
	private boolean atualizaOperadorAbertura(Integer idOS) {
		if (!this.operadorAberturaPreenchido) {
			// Atualiza Data e Operador responsável pela abertura da Saida
			if (SeparacaoSaidaController.getSeparacaoSaidaController().getOperadorAbertura(idOS) == null) {
				this.operadorAberturaPreenchido = SeparacaoSaidaController.getSeparacaoSaidaController().setOperadorAbertura(idOS);
				return this.operadorAberturaPreenchido;
			} else {
				if (SeparacaoSaidaController.getSeparacaoSaidaController().getDataAbertura(idOS) == null) {
					if (SeparacaoSaidaController.getSeparacaoSaidaController().setDataAbertura(idOS))
						this.operadorAberturaPreenchido = true;
				} else {
					this.operadorAberturaPreenchido = true;
				}
			}
		}
		return true;
	}
	
	/**
	 * The button path, which always shows the status and success messages.
	 */
	@ActionExtension
	public void terminar(){
		terminar(true);
	}
	
	/**
	 * warning only controls the status and success messages. The cubagem, incomplete-check and
	 * confirmation dialogs appear either way. When verificaConclusaoOS is true both checks pass;
	 * otherwise each passes when its result list is null or empty.
	 */
	public void terminar(boolean warning) {
		boolean checagemColeta = false;
		boolean checagemSaida = false;
		
		if (SeparacaoSaidaController.getSeparacaoSaidaController().verificaConclusaoOS(this.idOS)) {
			checagemColeta = true;
			checagemSaida = true;
		} else {
			// Verifica se a coleta foi efetuada integralmente
			ArrayList<Map<String, Object>> resultado1 = SeparacaoSaidaController.getSeparacaoSaidaController().getResultadoChecagemColeta(this.idOS);
			if (resultado1 == null || resultado1.isEmpty())
				checagemColeta = true;

			// Verifica se a saída foi conferida integralmente
			ArrayList<Map<String, Object>> resultado2 = SeparacaoSaidaController.getSeparacaoSaidaController().getResultadoChecagemSaida(this.idOS);
			if (resultado2 == null || resultado2.isEmpty())
				checagemSaida = true;
		}
		
		boolean cubagemOK = true;
		// Verifica se há modelos sem cubagem na O.S
		ArrayList<Integer> cubagens = SeparacaoSaidaController.getSeparacaoSaidaController().verificaCubagemOS(idOS);
		if (cubagens.isEmpty()) {
			cubagemOK = true;
		} else {
			cubagemOK = false;
		}
		
		if (warning)
			UtilMensagem.exibeMensagem(this, TITULO, "separacaosaida.statusfinal", new String [] {(checagemColeta ? "Ok!" : "Atenção!"), (checagemSaida ? "Ok!" : "Atenção!"), (cubagemOK ? "Ok!" : "Atenção!")});
		
		if (!cubagemOK) {
			String modelos = "";
			for (Integer o : cubagens) {
				modelos += (o.toString()+", ");
			}
			modelos = modelos.substring(0, modelos.length()-2);
			
			UtilMensagem.exibeMensagem(this, TITULO, "erro.modelo.falta.cubagem", new String [] {modelos});
		} if (!checagemColeta) {
			if (!checagemSaida) {
				UtilMensagem.exibeMensagem(this, TITULO, "erro.coleta.incompleta");
				return;
			} else {
				if (!super.enviarMensagemCaptcha("Separação/checagem incompleta. Deseja concluir a O.S mesmo faltando itens?"))
					return;
			}
		} 
		
		if (!checagemSaida) {
			UtilMensagem.exibeMensagem(this, TITULO, "erro.checagem.saida.incompleta");
			return;
		}
		
		// Leftover changes are rolled back before a new transaction is opened for concluirOS with
		// "F". A failed conclusion is rolled back and leaves confirmarSaida set.
		SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
		
		if (!Local.getLocal().setAutoCommitOff()) {
			super.enviarMensagem("erro.abertura.transacao");
			return;
		}
		
		if (!SeparacaoSaidaController.getSeparacaoSaidaController().concluirOS(this.idOS, "F")) {
			SeparacaoSaidaController.getSeparacaoSaidaController().rollbackTran();
			UtilMensagem.exibeMensagem(this, TITULO, "erro.concluir.os");
			return;
		}
		SeparacaoSaidaController.getSeparacaoSaidaController().commitTran();
		if (warning)
			UtilMensagem.exibeMensagem(this, TITULO, "ordemdeservicoconcluida");
		// Clearing confirmarSaida before voltar lets it skip its checks and return straight to the
		// list.
		this.resetLabels();
		confirmarSaida = false;
		this.voltar();		
	}
	
	/**
	 * Shows the input row, then sets the [De]/[Para] line and the prompt for the current mode. The
	 * prompt asks for the mobile address, then the fixed address, then products. Origem hides the
	 * input row.
	 */
	private void atualizaLabelEnderecosAtuais() {
		// Exibe todos
		jLabelEnderecoOuProduto.setVisible(true);
		jTextFieldEnderecoOuProduto.setVisible(true);
		jButtonLimparCampos.setVisible(true);
		
		switch (tipoOperacao) {

			case 1: { // Modo Separação
				if (!this.enderecoMovelConfirmado) {
					jLabelDePara.setText("[De] ? [Para] "+(enderecoMovelEAN == null ? "?" : enderecoMovelEAN.toUpperCase()));
					if (this.enderecoMovelID == null) {						
						jLabelEnderecoOuProduto.setText("End. Móvel (EAN):");
					} else {
						jLabelEnderecoOuProduto.setText("Confirmar End. Móvel "+this.enderecoMovelEAN+" (EAN):");
					}
				} else {
					// This branch runs only after confirmation, when enderecoMovelEAN has been set
					// by confirmarEnderecoMovel or atualizaTela.
					jLabelDePara.setText("[De] "+(ultimoEnderecoOrigemEANLido == null ? "?" : ultimoEnderecoOrigemEANLido.toUpperCase())+" [Para] "+enderecoMovelEAN.toUpperCase());
		 
					if (this.ultimoEnderecoOrigemIDLido == null) {
						jLabelEnderecoOuProduto.setText("End. Fixo Origem (EAN):");
					} else {
						jLabelEnderecoOuProduto.setText("Produtos ou novo end./etiqueta (EAN):");
					}
				}
			} break;

			case 2: { // Modo Checagem
				if (!this.enderecoMovelConfirmado) {
					jLabelDePara.setText("[De] "+(enderecoMovelEAN == null ? "?" : enderecoMovelEAN.toUpperCase())+" [Para] ?");
					if (this.enderecoMovelID == null) {						
						jLabelEnderecoOuProduto.setText("End. Móvel (EAN):");
					} else {
						jLabelEnderecoOuProduto.setText("Confirmar End. Móvel "+this.enderecoMovelEAN+" (EAN):");
					}
				} else {
					jLabelDePara.setText("[De] "+enderecoMovelEAN.toUpperCase()+" [Para] "+(ultimoEnderecoDestinoEANLido == null ? "?" : ultimoEnderecoDestinoEANLido.toUpperCase()));
						if (this.ultimoEnderecoDestinoIDLido == null) {
							jLabelEnderecoOuProduto.setText("End. Fixo Destino (EAN):");
						} else {
							jLabelEnderecoOuProduto.setText("Produtos ou novo endereço:");
						}
				}
			} break;					
			
			case 3: { // Modo Origem
				jLabelEnderecoOuProduto.setVisible(false);
				jTextFieldEnderecoOuProduto.setVisible(false);
				jButtonLimparCampos.setVisible(false);								
			} break;
		}
	}
	
	@ActionExtension
	public void limparCampos() {
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
	
	/**
	 * Clears the addresses and product read so far. It keeps the mobile address and its
	 * confirmation state.
	 */
	private void resetLabels() {
		ultimoEnderecoOrigemIDLido = null;
		ultimoEnderecoOrigemEANLido = null;
		ultimoEnderecoDestinoIDLido = null;
		ultimoEnderecoDestinoEANLido = null;
		ultimoProdutoIDLido = null;
		ultimoProdutoEANLido = null;
		jLabelInfoUltimaLeitura.setText("");
		limparCampos();
	}
	
	/**
	 * Repopulates the grid for the current mode. In Separação it reselects the remembered item, or
	 * the first row when nothing is selected.
	 */
	private void atualizaGrid() {
		SeparacaoSaidaController.getSeparacaoSaidaController().populaGradeProdutos(this.idOS, gradeOS, this.tipoOperacao);
		if (this.tipoOperacao == 1) {
			if (ultimoMovEnderecosItemID != null)
				gradeOS.selectSysRegistroId(ultimoMovEnderecosItemID);
			if (gradeOS != null && gradeOS.getId() == 0)
				gradeOS.selectSysRegistroId(gradeOS.getId(0));
		}
	}
	
	/**
	 * The header shows, for example, "[OS] 12 [OS Origem] ?" and leaves out the origin part in
	 * Checagem. The mobile address is then reloaded from the O.S, so a value stored earlier by
	 * confirmarEnderecoMovel is shown again.
	 */
	private void atualizaTela() {
		jLabelOS.setText("[OS] "
				+ idOS
				+ (tipoOperacao == 2 ? ""
						: " [OS Origem] "
								+ (subOSOrigemID == null ? "?"
										: subOSOrigemID)));
		// Exibe endereço móvel atualizado
		Integer enderecoMovel = SeparacaoSaidaController.getSeparacaoSaidaController().getMEndEnderecoID(this.idOS); 
		if (enderecoMovel == null) {
			this.enderecoMovelID = null;
			this.enderecoMovelEAN = null;
		} else {
			this.enderecoMovelID = enderecoMovel;
			this.enderecoMovelEAN = SeparacaoSaidaController.getSeparacaoSaidaController().getEstoqueEAN(enderecoMovel);
		} 
		resetLabels();
		
		// Forcing mode 0 lets doClick pass the Separação handler's mode-change check, so its grid
		// and address setup always runs.
		tipoOperacao = 0;
		jRadioOperacoes[0].doClick();
		this.atualizaLabels();
		
		jTextFieldEnderecoOuProduto.requestFocusInWindow();			
	}
	
	/**
	 * Derives the origin and destination from the mobile address for the current mode, as the
	 * radio handlers do, but without reloading the grid.
	 */
	private void atualizaLabels() {
		if (tipoOperacao == 1) {
			jLabelInfoUltimaLeitura.setText("");
			this.ultimoEnderecoOrigemEANLido = null;
			this.ultimoEnderecoOrigemIDLido = null;
			this.ultimoEnderecoDestinoEANLido = this.enderecoMovelEAN;
			this.ultimoEnderecoDestinoIDLido = this.enderecoMovelID;
		} else if (tipoOperacao == 2) {
			jLabelInfoUltimaLeitura.setText("");
			this.ultimoEnderecoOrigemEANLido = this.enderecoMovelEAN;
			this.ultimoEnderecoOrigemIDLido = this.enderecoMovelID;
			this.ultimoEnderecoDestinoEANLido = null;
			this.ultimoEnderecoDestinoIDLido = null;
		}
		atualizaLabelEnderecosAtuais();
	}
	
	/**
	 * Creates the frame on the first call, then resets the per-O.S state. Because
	 * enderecoMovelConfirmado is cleared, the first scan must confirm the mobile address again
	 * even when the O.S already has one.
	 */
	public static JFOSSeparacaoSaidaItems getFrame(JFGeneric parentComponent, Integer idOS) {
		if (frame == null)
			frame = new JFOSSeparacaoSaidaItems();
		frame.setLocationRelativeTo(parentComponent);
		frame.idOS = idOS;
		frame.subOSOrigemID = null;
		frame.ultimoMovEnderecosItemID = null;
		frame.enderecoMovelConfirmado = false;
		frame.operadorAberturaPreenchido = false;
		frame.confirmarSaida = true;
		// modoSeparacao is reset only when the frame was left in Checagem.
		if (frame.tipoOperacao == 2)
			frame.modoSeparacao = 0;		
		// Called last because it reads idOS and the fields reset above.
		frame.atualizaTela();
		return frame;
	}	
	
}
