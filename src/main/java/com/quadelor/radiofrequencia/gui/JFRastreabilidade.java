/*
 * Runs a screen that reads lot or serial numbers for one movement item detail and registers
 * product quantities against them through RastreabilidadeController. getFrame reuses a single
 * static instance, loads the detail's model and checked quantity, resets the per-read state and
 * refreshes labels and grid; showRastreabilidade then opens it in a dialog. Each Enter in the
 * input field goes through registraLeitura to processaLeitura: a lot/serial read is confirmed and
 * kept in ultimoNrSerieLoteLido, and a later product barcode read inserts a quantity against that
 * lot. terminar compares checked and expected totals before disposing the dialog, and isTerminarOK
 * and getMultiplicador expose the outcome.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.Conversion;
import com.quadelor.jbusiness.gui.Panel;
import com.quadelor.jbusiness.sys.SysRuntime;
import com.quadelor.radiofrequencia.controller.RastreabilidadeController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.radiofrequencia.util.UtilGbc;
import com.quadelor.radiofrequencia.util.UtilMensagem;
import com.quadelor.swing.Acoes;
import com.quadelor.swing.ActionExtension;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.MaskFormatter;

public class JFRastreabilidade extends JFGeneric {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared instance reused by getFrame; set to null whenever the dialog is disposed, so the next
	 * getFrame call builds a new screen.
	 */
	private static JFRastreabilidade frame;
	
	/**
	 * Set true only when terminar passes every check; reset to false by getFrame and at the start
	 * of each terminar call.
	 */
	private boolean terminou = false;
	private boolean isRecebimento;
	private boolean isAjusteEstoque;
	//Marca se tipo movEndereco = SEPARACAO_SAIDA
	private boolean isSaida;
	
	/**
	 * getFrame sets this to false; when true, a product read whose quantity equals the remaining
	 * quantity calls terminar directly.
	 */
	private boolean fecharAutomatico;
	
	private JDialog dialog;
	private Painel painel;
	
	private JLabel jLabelModeloAtual;
	private JLabel jLabelNrSerieLoteAtual;
	private JLabel jLabelProdutoNrSerieLote;
	
	private JLabel jLabelDataFabricacao;
	private JLabel jLabelDataValidade;
	private JFormattedTextField jfTextFieldDataFabricacao;
	private JFormattedTextField jfTextFieldDataValidade;
	private MaskFormatter mascaraData;

	private JButton jButtonTerminar;
	private JButton jButtonVoltar;
	private JButton jButtonLimparCampos;
	
	private JTextField jTextFieldEnderecoOuProduto;
	
	private final Font defaultFonteNegrito = ViewConstants.defaultFonteNegrito;
	private final Insets defaultInsetsLabels = ViewConstants.defaultInsetsLabel;
	private final Insets defaultInsetsNoSpaces = ViewConstants.defaultInsetsNoSpaces;
	private final Font defaultFonte = ViewConstants.defaultFonte;
	private final Insets defaultInsets = ViewConstants.defaultInsets;
	
	/**
	 * Used as the dialog title and as the prefix of the timing label in registraLeitura.
	 */
	private String TITULO;

	private CadastroNavegacaoGrade gradeOS;

	private Integer modeloID;
	/**
	 * Loaded from the checked quantity of the result record in getFrame and replaced by the
	 * element-registered quantity when terminar accepts a difference; shown in the model label.
	 */
	private BigDecimal multiplicador;
	private String tipoChecagem;
	/**
	 * Last confirmed lot/serial; product reads are refused while it is null, and each inserted
	 * quantity is bound to it.
	 */
	private String ultimoNrSerieLoteLido;
	private Integer movEnderecosItemsDetalheID;
	private boolean isProdutoRastreavelUnitario;
	
	/**
	 * Set by voltar so that the next terminar call asks whether to leave instead of validating
	 * quantities.
	 */
	private boolean confirmarSaida;
	private JFGeneric previousFrame;

	
	/**
	 * initComponents must run before initAcoes, because Painel creates the text field and buttons
	 * that initAcoes binds; calling them the other way round dereferences null fields.
	 */
	private JFRastreabilidade(JFGeneric parentComponent) {
		this.previousFrame = parentComponent;

		initComponents();
		initAcoes();
		
		this.TITULO = "RASTREABILIDADE";

		jButtonVoltar.setText("Voltar");
		jButtonTerminar.setText("Terminar");
		jButtonLimparCampos.setText("X");
	}
	
	public void initComponents() {
		painel = new Painel();
		getContentPane().add(painel);
	}
	
	public void initAcoes() {
		// Must run after Painel has created the input field and the three buttons, since every
		// binding below uses them.
		Acoes.setupAcao(this);
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"),
				Acoes.getAction(this, "actionRegistraLeitura"));
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		Acoes.setActionForJButton(jButtonTerminar, Acoes.getAction(this, "actionTerminar"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
	}
	
	/**
	 * Goes through terminar with confirmarSaida set, so the dialog closes only if the user
	 * confirms, and terminou stays false.
	 */
	@ActionExtension
	public void voltar() {
		this.confirmarSaida = true;
		
		//SOMENTE FECHA LEITURA SE TERMINAR
		terminar();
	}
	
	/**
	 * Dates are cleared only when the parent movement is RECEBIMENTO; in other movement types
	 * typed dates survive between reads. Focus always returns to the input field.
	 */
	@ActionExtension
	public void limparCampos() {
		//limpa datas apenas no RECEBIMENTO
		if(this.previousFrame != null && 
		   this.previousFrame.getTipoMovEndereco() != null &&
		   this.previousFrame.getTipoMovEndereco().compareTo(TipoMovEndereco.RECEBIMENTO)==0) {
			
			jfTextFieldDataFabricacao.setValue(null);
			jfTextFieldDataValidade.setValue(null);
			
		}
		jTextFieldEnderecoOuProduto.setText("");
		
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
	
	@ActionExtension
	public void registraLeitura() {
		
		// The text is read for the timing label before processaLeitura clears the field.
		Cronometro.start(TITULO + ", leitura (" + jTextFieldEnderecoOuProduto.getText().trim() + ")");
		// Cronometro.stop also runs when processaLeitura leaves early, since each of its exits is
		// a normal return.
		this.processaLeitura();
		Cronometro.stop();
	}
	
	/**
	 * Reads the detail's result record: index 2 is the checked quantity, 4 the quantity registered
	 * in elements, 5 the total registered, 6 the expected total. Example: checked 10, elements 7,
	 * total 7, expected 10 gives a remainder of 3, so the user must confirm, the detail quantity
	 * is updated and multiplicador becomes 7. With checked 10 and elements 10 the remainder is 0
	 * and the screen closes without asking.
	 */
	@ActionExtension
	public boolean terminar() {
		
		// Cleared first so that any failed attempt leaves isTerminarOK false.
		this.terminou = false;
		
		BigDecimal quantChecada = null;
		BigDecimal quantRestante = null;
		BigDecimal quantEltoChecado = null;
		BigDecimal quantEltoChecadoTotal = null;
		
		if(this.confirmarSaida) {
			this.confirmarSaida = false;
			
			// Returns false even when the user accepts leaving; the dialog and the shared instance
			// are discarded and the read lots are not summed.
			if(this.enviarMensagemCaptcha("A leitura dos números de lote/série serão PERDIDAS! Deseja sair sem Terminar?")) {
			
				dialog.dispose();
				dialog = null;
				frame = null;
				//fecha leitura de numero lote/serie ao aceitar sair da tela
			}
			
			return false;
		}
		
		//NAO SAI SE NAO TIVER SOMATORIO DE NUMEROS DE LOTES/SERIE
		Object[] registro = RastreabilidadeController.getRastreabilidadeController().getResultadoRastreabilidade(movEnderecosItemsDetalheID);
		if(registro == null) {
			enviarMensagem("aviso.rastreabilidade.erro.leitura");
			return false;
		}
		
		quantChecada = (BigDecimal) registro[2];
		BigDecimal quantEsperadaTotal = (BigDecimal) registro[6];
		if(quantChecada == null)
			quantChecada = new BigDecimal(0);
		quantEltoChecado = (BigDecimal) registro[4];
		quantEltoChecadoTotal = (BigDecimal) registro[5];
		
		if(quantEltoChecado == null)
			quantEltoChecado = new BigDecimal(0);
		if(quantEltoChecadoTotal == null)
			quantEltoChecadoTotal = new BigDecimal(0);
		// In stock adjustment the expected total is taken as the element quantity, so the
		// remaining total becomes element quantity minus total registered.
		if(isAjusteEstoque)
			quantEsperadaTotal = quantEltoChecado;
		
		BigDecimal quantRestanteTotal = quantEsperadaTotal.subtract(quantEltoChecadoTotal);
		
		// Fewer checked than registered in elements, e.g. checked 10 and elements 12: a negative
		// remaining total is an error, otherwise that remaining total is used as the remainder.
		if(quantChecada.compareTo(quantEltoChecado) < 0 ) { 
			if(quantRestanteTotal.compareTo(new BigDecimal(0)) < 0) {
				enviarMensagem("erro.rastreabilidade.diferencas.checagem");
				return false;
			}else {
				quantRestante = quantRestanteTotal;
			}
		}else {
			quantRestante = quantChecada.subtract(quantEltoChecado);
		}
		
		// Asks for confirmation on any nonzero remainder, and also when elements exceed the
		// checked quantity even if the remaining total is zero; nothing registered in elements
		// means the reading is incomplete.
		if((quantRestante != null && quantRestante.compareTo(new BigDecimal(0)) != 0) || (quantChecada.compareTo(quantEltoChecado) < 0)) {
			if(quantEltoChecado != null && quantEltoChecado.compareTo(new BigDecimal(0)) != 0) {
				if(!enviarMensagemCaptcha("Quantidade checada diferente do esperado! Deseja terminar mesmo assim?"))
					return false;
				
				// The detail quantity is updated before multiplicador is replaced; if the update
				// fails the screen stays open and terminou stays false.
				if (!RastreabilidadeController.getRastreabilidadeController().setQuantMovEnderecosItemsDetalhes(movEnderecosItemsDetalheID)) {
					enviarMensagem("erro.atualizar.registro");
					return false;
				}
				
				// From here getMultiplicador returns the quantity actually registered in elements
				// instead of the checked quantity.
				this.multiplicador = quantEltoChecado;
			}else {
				enviarMensagem("aviso.rastreabilidade.incompleta");
				return false;
			}
		}

		terminou = true;
		
		// Dispose and clear both references so the next getFrame builds a new instance and dialog.
		dialog.dispose();
		dialog = null;
		frame = null;
		
		return true;
	}
	
	/**
	 * Clears the current lot label, then the input field (and dates in receiving) through
	 * limparCampos, which also refocuses the input.
	 */
	private void resetLabels() {
		jLabelNrSerieLoteAtual.setText("");
		
		limparCampos();
	}
	
	/**
	 * The model label shows the EAN and multiplicador. Unitary-tracked products always ask for a
	 * serial/lot; lot products ask for a lot until one is read, then for a product or a new lot.
	 */
	private void atualizaLabels() {
		jLabelModeloAtual.setText("EAN/Quant: " + RastreabilidadeController.getRastreabilidadeController().getModeloEAN(modeloID) + "/" + multiplicador);
		if(ultimoNrSerieLoteLido != null && !ultimoNrSerieLoteLido.isEmpty())
			jLabelNrSerieLoteAtual.setText("Nr Série/Lote: " + ultimoNrSerieLoteLido);

		if(!isProdutoRastreavelUnitario) {
			if(ultimoNrSerieLoteLido != null)
				jLabelProdutoNrSerieLote.setText("Produto ou novo Lote:");
			else
				jLabelProdutoNrSerieLote.setText("Nr Lote:");
		}else
			jLabelProdutoNrSerieLote.setText("Nr Série/Lote:");
	}
	
	/**
	 * Fills gradeOS with the elements already registered for the current detail.
	 */
	private void atualizaGrade() {
		RastreabilidadeController.getRastreabilidadeController().getMovElementosDoProdutosToGrade(movEnderecosItemsDetalheID, gradeOS);
	}

	public  boolean isTerminarOK() {
		return terminou;
	}
	
	public BigDecimal getMultiplicador() {
		return multiplicador;
	}
	
	/**
	 * previousFrame, used by limparCampos, comes from the call that built the instance, while the
	 * movement-type flags below come from this call's parentComponent. Returns null after a
	 * message when the detail has no result record, leaving the new ID on the shared instance.
	 */
	public static JFRastreabilidade getFrame(JFGeneric parentComponent, Integer movEnderecosItemsDetalheID, String tipoChecagem) {
		if(frame == null)
			frame = new JFRastreabilidade(parentComponent);

		frame.movEnderecosItemsDetalheID = movEnderecosItemsDetalheID;
		Object[] registro = RastreabilidadeController.getRastreabilidadeController().getResultadoRastreabilidade(movEnderecosItemsDetalheID);
		if(registro == null) {
			frame.enviarMensagem("aviso.rastreabilidade.erro.leitura");
			return null;
		}
		
		frame.modeloID = (Integer) registro[0];
		frame.multiplicador = (BigDecimal) registro[2];
		frame.isProdutoRastreavelUnitario = RastreabilidadeController.getRastreabilidadeController().isProdutoRastreavelUnitario(frame.modeloID);
		frame.terminou = false;
		frame.tipoChecagem = tipoChecagem;
		frame.ultimoNrSerieLoteLido = null;
		frame.isRecebimento = parentComponent != null && parentComponent.getTipoMovEndereco() != null && parentComponent.getTipoMovEndereco().compareTo(TipoMovEndereco.RECEBIMENTO)==0;
		frame.isAjusteEstoque = parentComponent != null && parentComponent.getTipoMovEndereco() != null && parentComponent.getTipoMovEndereco().compareTo(TipoMovEndereco.AJUSTE_ESTOQUE)==0;
		frame.isSaida = parentComponent != null && parentComponent.getTipoMovEndereco() != null && parentComponent.getTipoMovEndereco().compareTo(TipoMovEndereco.SEPARACAO_SAIDA)==0;
		frame.fecharAutomatico = false;
		// resetLabels must run before atualizaLabels: it blanks the lot label, and since
		// ultimoNrSerieLoteLido is now null atualizaLabels leaves it blank.
		frame.resetLabels();
		frame.atualizaLabels();
		frame.atualizaGrade();
		
		return frame;
	}
	
	/**
	 * Validates the dates and an optional "quantity*code" prefix, then classifies the code as a
	 * model barcode (insert quantity), a stock identification (only messages) or a lot/serial
	 * (confirm and keep as current).
	 */
	public void processaLeitura() {

		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		// The field is emptied before any validation, so a rejected read never stays in the field.
		jTextFieldEnderecoOuProduto.setText("");
		
		if(valor == null || valor.isEmpty()) {
			
			enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			return;
		}
		
		Date dFabricacao = null;
		Date dValidade = null;
		
		//Datas só são consideradas quando completas (dd/MM/yyyy)
		if(jfTextFieldDataFabricacao.getText().matches("^(0[1-9]|[12][0-9]|3[01])/(0[1-9]|1[012])/[12][0-9]{3}$"))
			dFabricacao = Conversion.toDateTimeInicial(jfTextFieldDataFabricacao.getText());
		if(jfTextFieldDataValidade.getText().matches("^(0[1-9]|[12][0-9]|3[01])/(0[1-9]|1[012])/[12][0-9]{3}$"))
			dValidade = Conversion.toDateTimeInicial(jfTextFieldDataValidade.getText());
		
		// Exactly one complete date is an error; incomplete masks (still holding the '_'
		// placeholder) fail the pattern and count as no date.
		if((dFabricacao != null && dValidade == null) || (dFabricacao == null && dValidade != null)) {
			enviarMensagem("erro.camposvazio.datafabricacaovalidade");
			return;
		}

		if(dFabricacao != null && dValidade != null && dFabricacao.after(dValidade)) {
			enviarMensagem("aviso.rastreabilidade.data.fabricacao.maior");
			return;
		}
			
		// Example: "3*7891234" gives quantity 3 and code "7891234". "1*2*3" splits into three
		// parts and "123*" into one, both rejected; "*123" splits into "" and "123", and new
		// BigDecimal("") throws, so it is rejected too.
		BigDecimal multiplicador = new BigDecimal(1);
		if(valor.contains("*")) {
			String[] valores = valor.split("\\*");
			
			if(valores.length != 2) {
				enviarMensagem("erro.valor.invalido");
				return;
			}
			
			try {
				multiplicador = new BigDecimal(valores[0]);
				valor = valores[1];
			}catch(Exception e) {
				enviarMensagem("erro.valor.invalido");
				return;
			}
		}
		
		// Zero is rejected; a negative quantity needs confirmation because it removes that amount
		// from the current lot.
		if(multiplicador.compareTo(new BigDecimal(0)) <= 0) {
			if(multiplicador.compareTo(new BigDecimal(0)) == 0) {
				enviarMensagem("erro.multiplicador.invalido");
				return;
			}

			//Solicita confirmação para remoção da quantidade registrada
			if(!enviarMensagemCaptcha("Quantidade negativa. Deseja remover essa quantidade do lote?"))
				return;
		}else {
			//NAO PERMITIDO MULTIPLICADOR MAIOR QUE 1 PARA CHECAGEM DO TIPO "T"
			if(tipoChecagem != null && tipoChecagem.toLowerCase().equals("t") && multiplicador.compareTo(new BigDecimal(1)) > 0) {
				enviarMensagem("aviso.produto.leitura.individual.obrigatoria");
				return;
			}
		}
		
		Integer id = null;
		//modelo --------------------------------------------------------------------------------
		id = RastreabilidadeController.getRastreabilidadeController().getModeloID(valor);
		if(id!= null) {
			
			//CONFERENCIA DO PRODUTO LIDO COM O DA TELA ATUAL
			if(id.compareTo(this.modeloID) != 0) {
				enviarMensagem("aviso.modelo.diferente.previsto");
				return;
			}
			
			//O lote/série deve ser lido antes do produto
			if(ultimoNrSerieLoteLido == null) {
				enviarMensagem("aviso.rastreabilidade.develerLote");
				return;
			}
			
			// Defaults to 1 so that negative quantities and stock adjustments skip the limit
			// check; with the default, the automatic close fires only for a quantity of exactly 1.
			BigDecimal quantRestante = new BigDecimal("1");
			if(multiplicador.compareTo(new BigDecimal(0))>0 && !isAjusteEstoque) {
				quantRestante = this.quantRestante(multiplicador);
				if(quantRestante == null)
					return;
			}
			
			// Inserts the quantity, possibly negative, against the current lot using the dates
			// currently in the date fields.
			Integer movEIDEltoId = RastreabilidadeController.getRastreabilidadeController()
					.insereMovEndItemsElementos(movEnderecosItemsDetalheID, ultimoNrSerieLoteLido, multiplicador, dFabricacao, dValidade);
			
			if(movEIDEltoId == null) {
				enviarMensagem("erro.registrar.movimentacao");
				return;
			}
			
			if(movEnderecosItemsDetalheID != null) {
				if(fecharAutomatico && quantRestante != null && quantRestante.compareTo(multiplicador)==0) {
					this.terminar();
					return;
				}
				
				// After a successful insert the grid is refreshed and the inserted element is
				// selected; the current lot stays set for further product reads.
				gradeOS.getSysEscopo().invalidaSysRegistros();
				gradeOS.selectSysRegistroId(movEIDEltoId);
			}else {
				UtilMensagem.exibeMensagem(this, TITULO, "erro.naolocalizado");
				resetLabels();
			}
			return;
		}
		//Estoque Identificação ---------------------------------------------------------------------------------------------------
		id = RastreabilidadeController.getRastreabilidadeController().getEstoqueID(valor);
		// Stock identifications are never registered here; the message tells which read is
		// expected next based on product type and whether a lot was read.
		if(id!= null && id.intValue() > 0) {
			if(isProdutoRastreavelUnitario)
				enviarMensagem("aviso.rastreabilidade.develerNrSerie");
			else if(ultimoNrSerieLoteLido == null)
				enviarMensagem("aviso.rastreabilidade.develerLote");
			else
				enviarMensagem("erro.deve.ler.produto");
			return;
		}
		
		// Re-reading the current lot, ignoring case, means the product is expected next.
		if(ultimoNrSerieLoteLido != null && ultimoNrSerieLoteLido.equalsIgnoreCase(valor)) {
			enviarMensagem("erro.deve.ler.produto");
			return;
		}
		
		boolean existElemento = false;
		// Outside receiving, an existing element's stored dates (indices 1 and 2) replace whatever
		// dates were typed.
		if(!this.isRecebimento) {
			Object[] registro = RastreabilidadeController.getRastreabilidadeController().getDadosElementoIdents(modeloID, valor);
			if(registro != null) {
				existElemento = true;
				dFabricacao = (Date) registro[1];
				dValidade = (Date) registro[2];
			}
		}
		
		//(isRecebimento || !(ElementoIdentificacao de OS ou Inventario)) --> EXIGIR DATA SE FOR LEITURA NOVA
		if((isRecebimento || !existElemento) && (dFabricacao == null || dValidade == null) && !isProdutoRastreavelUnitario) {
			if(this.isRecebimento) {
				if(!enviarMensagemCaptcha("Datas de fabricação/validade não informada! Continuar sem informar as datas?"))
					return;
			}else {
				enviarMensagem("aviso.rastreabilidade.data.inexistente");
				return;
			}
		}

		//Fora do recebimento, identificação inexistente exige confirmação para inclusão
		if((!isRecebimento && !existElemento) && !enviarMensagemCaptcha("Identificação inexistente! Inclusão do " + (isProdutoRastreavelUnitario ? "nr de série" : "nr de lote") + "?"))
			return;

		// Absent dates are shown as empty strings in the confirmation message.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		String sDtFabricacao = dFabricacao == null ? "" : df.format(dFabricacao);
		String sDtValidade = dValidade == null ? "" : df.format(dValidade);
		
		if(!UtilMensagem.exibeMensagemConfirmaSimNao(this, "Rastreabilidade", "aviso.rastreabilidade.confirmacao.lote", new String[] {valor, sDtFabricacao, sDtValidade}))
			return;
		
		// The lot becomes current only after the final confirmation; its dates are not stored here
		// but taken from the date fields at the next product read.
		ultimoNrSerieLoteLido = valor;
		
		atualizaLabels();
				
	}

	/**
	 * Returns the quantity left after adding multiplicador, or null after showing a message when
	 * the read must be refused. Index 7 of the record is the component factor. Example: checked
	 * 10, elements 4, quantity 3, expected total 20, total registered 8, factor 2: 10 >= 7 and 12
	 * - 6 >= 0, so it returns 3. With quantity 7, 10 >= 11 fails and 12 - 14 < 0 gives an error.
	 */
	public BigDecimal quantRestante(BigDecimal multiplicador) {
		BigDecimal quantRestante = null;
		BigDecimal quantEltoChecado = null;
		BigDecimal quantEltoChecadoTotal = null;

		//Não se pode inserir uma quantidade total superior a quantidade restante esperada
		Object[] registro = RastreabilidadeController.getRastreabilidadeController().getResultadoRastreabilidade(movEnderecosItemsDetalheID);
		if(registro != null) {
			BigDecimal quantComp = (BigDecimal) registro[7];
			BigDecimal quantChecada = (BigDecimal) registro[2];
			if(quantChecada == null)
				quantChecada = new BigDecimal(0);
			BigDecimal quantEsperadaTotal = (BigDecimal) registro[6];
			quantEltoChecado = (BigDecimal) registro[4];
			quantEltoChecadoTotal = (BigDecimal) registro[5];
			if(quantEltoChecado == null)
				quantEltoChecado = new BigDecimal(0);
			if(quantEltoChecadoTotal == null)
				quantEltoChecadoTotal = new BigDecimal(0);
			
			BigDecimal quantRestanteTotal = quantEsperadaTotal.subtract(quantEltoChecadoTotal);
			
			if((quantChecada.compareTo(quantEltoChecado.add(multiplicador)) >= 0) &&
			   // A QUANTIDADE DE COMPONENTES INSERIDA NAO DEVE SER MAIOR QUE A QUANTIDADE ESPERADA TOTAL AINDA NAO INSERIDA
			   (quantRestanteTotal.subtract(multiplicador.multiply(quantComp)).compareTo(new BigDecimal(0)) >= 0)
			) {
				quantRestante = quantChecada.subtract(quantEltoChecado.add(multiplicador));
			}else {
				// In separation for exit any excess over the checked quantity is refused, even if
				// the expected total still has room.
				if(this.isSaida) {
					//AVISAR SAIDA QUANTIDADE INCORRETA
					enviarMensagem("erro.rastreabilidade.diferencas.checagem");
					return null;
				}else if(quantRestanteTotal.subtract(multiplicador.multiply(quantComp)).compareTo(new BigDecimal(0)) < 0){
					//Total recebido não pode ser superior ao total esperado
					if(this.isRecebimento)
						enviarMensagem("erro.rastreabilidade.diferencas.checagem");
					else
						enviarMensagem("erro.ler.mais.quantidade");
					return null;
				}else {
					// Checked quantity is exceeded but the expected total is not, so the remainder
					// is measured against the expected total.
					quantRestante = quantRestanteTotal.subtract(multiplicador.multiply(quantComp));
				}
			}
		}else {
			enviarMensagem("aviso.rastreabilidade.erro.leitura");
			return null;
		}
		
		return quantRestante;
	}
	
	public void showRastreabilidade(JFGeneric parent) {
		painel.showRastreabilidade(parent);
	}
	
	/**
	 * Inner panel that creates the widgets and assigns them to the outer class's fields; built by
	 * the outer initComponents.
	 */
	class Painel extends Panel {
		
		Painel() {
			super();
			initComponents();
		}
		
		public void initComponents() {
			
			setLayout(new GridBagLayout());
			
			// Row counter for the main grid; each add that uses i++ moves down one row.
			int i = 0;
			
			int colSpan = 2;
			
			setLayout(new GridBagLayout());
			
			jLabelModeloAtual = new JLabel();
			jLabelModeloAtual.setFont(defaultFonteNegrito);
			jLabelModeloAtual.setText("");
			add(jLabelModeloAtual, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

			jLabelNrSerieLoteAtual = new JLabel();
			jLabelNrSerieLoteAtual.setFont(defaultFonteNegrito);
			jLabelNrSerieLoteAtual.setText("");
			add(jLabelNrSerieLoteAtual, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

			gradeOS = new CadastroNavegacaoGrade();
			add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, 1.0, 3, defaultInsets));

			JPanel pDatas = new JPanel();

			pDatas.setLayout(new GridBagLayout());

			jLabelDataFabricacao = new JLabel("Data Fabricação:");
			jLabelDataFabricacao.setFont(defaultFonte);
			pDatas.add(jLabelDataFabricacao, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));

			jLabelDataValidade = new JLabel("Data Validade:");
			jLabelDataValidade.setFont(defaultFonte);
			pDatas.add(jLabelDataValidade, UtilGbc.getGridBagConstraints(1, 0, 0, null, 1, defaultInsetsNoSpaces));

			// Selecting all text on focus lets a newly typed date overwrite the previous one.
			FocusAdapter focusAdapter = new FocusAdapter() {
				public void focusGained(FocusEvent evt) {
					((JFormattedTextField) evt.getSource()).selectAll();
				}
			};
			
			MaskFormatter mascaraDataValidade;
			// Each date field gets its own formatter with '_' as placeholder, which keeps
			// half-typed dates from matching the pattern checked in processaLeitura.
			try {
	            mascaraData = new MaskFormatter("##/##/####");
	            //Caracter que vai preenchendo a maskara
	            //Padrão é espaço em branco
	            mascaraData.setPlaceholderCharacter('_');
	            mascaraDataValidade = new MaskFormatter("##/##/####");
	            mascaraDataValidade.setPlaceholderCharacter('_');
	        } catch (ParseException e) {
	            e.printStackTrace();
	            enviarMensagem("aviso.rastreabilidade.erro.leitura");
	            return;
	        }

			jfTextFieldDataFabricacao = new JFormattedTextField(mascaraData);
			jfTextFieldDataFabricacao.setFont(new Font("Arial", Font.PLAIN, 11));
			jfTextFieldDataFabricacao.addFocusListener(focusAdapter);

			pDatas.add(jfTextFieldDataFabricacao, UtilGbc.getGridBagConstraints(0, 1, 0, null, 1, defaultInsetsNoSpaces));

			jfTextFieldDataValidade = new JFormattedTextField(mascaraDataValidade);
			jfTextFieldDataValidade.setFont(new Font("Arial", Font.PLAIN, 11));
			jfTextFieldDataValidade.addFocusListener(focusAdapter);

			pDatas.add(jfTextFieldDataValidade, UtilGbc.getGridBagConstraints(1, 1, 0, null, 1, defaultInsetsNoSpaces));

			
			
			
			add(pDatas, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));
			
			jLabelProdutoNrSerieLote = new JLabel("Nr Série/Lote:");
			jLabelProdutoNrSerieLote.setFont(defaultFonte);
			add(jLabelProdutoNrSerieLote, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

			JPanel p = new JPanel();
			p.setLayout(new GridBagLayout());
			jTextFieldEnderecoOuProduto = new JTextField();
			jTextFieldEnderecoOuProduto.setFont(defaultFonte);
			p.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(2, 0, 0, null, 1, defaultInsetsNoSpaces));
			jButtonLimparCampos = new JButton();
			jButtonLimparCampos.setFont(defaultFonte);
			p.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(3, 0, 0, null, null, 1, defaultInsetsNoSpaces));
			add(p, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));
			
			jButtonVoltar = new JButton();
			jButtonVoltar.setFont(defaultFonte);
			// Voltar and Terminar share row i; the row advances only after Terminar.
			add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i, 2, null, 1, defaultInsets));
			
			jButtonTerminar = new JButton();
			jButtonTerminar.setFont(defaultFonte);
			add(jButtonTerminar, UtilGbc.getGridBagConstraints(1, i++, 2, null, 1, defaultInsets));
			
		}

		/**
		 * Bindings for these widgets are made by the outer initAcoes.
		 */
		protected void initAcoes() {

		}

		/**
		 * Stores the dialog in the outer field that terminar disposes, sized from Config.
		 */
		public void showRastreabilidade(JFGeneric parent) {
			
			dialog = getDialog(parent, TITULO);
			dialog.setSize(new Dimension(Config.getConfig().getTelaWidth(), Config.getConfig().getTelaHeight()));
			dialog.setResizable(false);
			dialog.setLocationRelativeTo(null);
			dialog.setIconImage(SysRuntime.getLogo());
			
			// Closing the window goes through voltar, so it asks for confirmation instead of
			// closing directly. On activation focus goes to the manufacture date in receiving and
			// to the input field otherwise.
			dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
					voltar();
				}
				
				public void windowActivated(WindowEvent e) {
					super.windowActivated(e);
					if(isRecebimento)
						jfTextFieldDataFabricacao.requestFocusInWindow();
					else
						jTextFieldEnderecoOuProduto.requestFocusInWindow();
				}
				
			});
			
			dialog.setVisible(true);
		}
	}

}
