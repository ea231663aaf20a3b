/*
 * Drives the storage (armazenagem) entry screen: a reused window that lists available service
 * orders in a grid and reads a pallet code typed or scanned into a text field. Pressing Enter runs
 * registraLeitura, which asks ArmazenamentoController for the order matching the code and asks for
 * confirmation when its situation is "P". It then opens JFOSArmazenamentoItems for that order and
 * hides itself. getFrame builds the window on first use, optionally clears it, reloads the grid
 * under a Cronometro timing and sets the label texts. Voltar returns to JFInicio while no order id
 * is held.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.ArmazenamentoController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.radiofrequencia.util.UtilGbc;
import com.quadelor.swing.Acoes;
import com.quadelor.swing.ActionExtension;

import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class JFOSArmazenamento extends JFGeneric {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Single instance reused by both getFrame overloads and created on the first request, so its
	 * fields keep their values between visits unless resetLabels runs.
	 */
	private static JFOSArmazenamento frame;
	
	private JLabel jLabelOS;  //OS
	/**
	 * Order id held by the screen: voltar chooses its branch on it, resetLabels sets it back to
	 * null, and registraLeitura looks up an order only while it is null.
	 */
	private Integer idOS = null;
	
	private JFOSArmazenamento() {		
		// initComponents must run before initAcoes, because initAcoes binds keys and actions to
		// the field and buttons created there and would hit null otherwise.
		initComponents();
		initAcoes();
		// TITULO is set here because getFrame uses it to label the Cronometro timing.
		TITULO = "ARMAZENAGEM";
		setTitle(TITULO);
		
		jButtonVoltar.setText("Voltar");
		jButtonLimparCampos.setText("X");
	}

	@Override
	public void initComponents() {
	
		// Each component takes the next row through linha++: label 0, grid 1, prompt 2, input
		// panel 3, and the Voltar button row 4, which needs no further increment.
		int linha = 0;

		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, linha++, 0, null, 2, defaultInsetsLabels));
		
		gradeOS = new CadastroNavegacaoGrade(); 
		getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, linha++, 0, 1.0, 2, defaultInsets));
		
		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, linha++, 0, null, 2, defaultInsets));
		
		// A nested panel keeps the input field and the clear button side by side on a single row
		// of the outer layout.
		JPanel painel = new JPanel();
		painel.setLayout(new GridBagLayout());
		
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		painel.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));
		
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		painel.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));
		
		getContentPane().add(painel, UtilGbc.getGridBagConstraints(0, linha++, 0, null, 1, defaultInsets));
		
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, linha, 2, null, 1, defaultInsets));
		
		// Focus returns to the input field each time the window is activated, so a scan goes
		// straight into it after switching back from another window.
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
		
	}
	
	@Override
	public void initAcoes() {
		
		Acoes.setupAcao(this);
		
		// Enter in the input field triggers the registraLeitura action; the Voltar and X buttons
		// get their actions the same way below.
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this,"actionRegistraLeitura"));
		
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this,"actionVoltar"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this,"actionLimparCampos"));
	}

	@ActionExtension()
	public void voltar() {
		
			// With an order id held, Voltar clears it and refreshes the labels and grid in place;
			// otherwise it shows JFInicio and hides this window.
			if (idOS != null){
				resetLabels();
				atualizaLabels();
				atualizaGrade();
			}else {
				JFInicio.getFrame(this).setVisible(true);
				setVisible(false);
			}
	}
	
	@ActionExtension
	public void registraLeitura() {

			//este método vai servir para entrar na janela JFOSArmazenamentoItems;
			String valor = jTextFieldEnderecoOuProduto.getText().trim();
			// The field is emptied before validation, so the next reading starts blank even when
			// this one is rejected.
			jTextFieldEnderecoOuProduto.setText("");
			
			if (valor == null || valor.isEmpty()){
				enviarMensagem("erro.campovazio");
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
				return;
			}
			
			if (idOS == null){
				//procura palete
				Integer id = ArmazenamentoController.getArmazenamentoController().selecionarOS(valor);
				// A code that matches no order shows an error and reloads the grid, so the list
				// reflects the controller's current data.
				if (id == null){
					enviarMensagem("erro.naoencontrado.endereco");
					atualizaGrade();
					return;
				}
				
				// Situation "P" is treated as a pending order, as the confirmation text says.
				// Resuming it needs enviarMensagemCaptcha to return true; otherwise the screen
				// stays as it is.
				if (ArmazenamentoController.getArmazenamentoController().getSituacaoOS(id).equals("P")){
					if (!enviarMensagemCaptcha("Retomar Ordem de Servi\u00e7o PENDENTE")){
						
						return;
					}
				}
				
				//abrir janela JFOSArmazenamentoItems
				JFOSArmazenamentoItems.getFrame(this, id).setVisible(true);
				setVisible(false);
			}
	}

	/**
	 * Valores para ser limpo o campo de entrada de texto
	 */
	@ActionExtension
	public void limparCampos() {
		
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
	
	private void resetLabels() {
		// Clearing idOS puts voltar back on its exit branch and lets registraLeitura look up a new
		// order.
		idOS = null;
		limparCampos();
	}
	
	private void atualizaLabels(){
		jLabelOS.setText("Ordens de Servi\u00e7o de Armazenagem:");
		jLabelEnderecoOuProduto.setText("Palete (EAN):");
	}
	
	private void atualizaGrade() {
		
		ArmazenamentoController.getArmazenamentoController().populaGridOSDisponiveis(gradeOS);
	}
	
	public static JFOSArmazenamento getFrame(JFGeneric parentComponent) {
		
		// Defaults to novo = true, so callers of this overload get a cleared screen.
		return JFOSArmazenamento.getFrame(parentComponent, true);
	}
	
	public static JFOSArmazenamento getFrame(JFGeneric parentComponent, boolean novo) {

		if (frame == null) {
			frame = new JFOSArmazenamento();
		}
		// Passing novo = false keeps the held order id and the field text from the previous visit.
		if (novo) {
			frame.resetLabels();
		}
		
		frame.setLocationRelativeTo(parentComponent);

		// Cronometro start and stop bracket only the grid reload, labelled with the window title.
		Cronometro.start(frame.TITULO + ", obter dados de tela");
		frame.atualizaGrade();
		Cronometro.stop();

		frame.atualizaLabels();
		
		return frame;
	}
}
