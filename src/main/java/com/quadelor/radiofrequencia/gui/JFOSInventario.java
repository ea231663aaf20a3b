/*
 * Drives the counting/inventory entry screen: a reused window that lists inventory orders in a
 * grid and reads an order id typed into a text field. Enter runs registraLeitura, which parses the
 * text as an integer and asks InventarioController for the matching MovEndereco. It asks for
 * confirmation when the order's situation is "P", then opens JFOSInventarioItems for that id and
 * hides itself. getFrame creates the window on first use and, on every call, resets the prompt and
 * field and reloads the grid under a Cronometro timing. Voltar returns to JFInicio.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.InventarioController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.radiofrequencia.model.MovEndereco;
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

public class JFOSInventario extends JFGeneric {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Single instance created on the first getFrame call; its state survives between visits, which
	 * is why getFrame resets it each time.
	 */
	private static JFOSInventario frame;
	
	/**
	 * Id of the last order read; it is set to null before each parse, so a failed read leaves no
	 * stale id.
	 */
	private Integer idOS;
	
	private JLabel jLabelOS;  //OS

	private JFOSInventario() {		
		// initAcoes must follow initComponents, because it binds actions to the field and buttons
		// built there.
		initComponents();
		initAcoes();
		TITULO = "CONTAGEM/INVENT\u00c1RIO";
		setTitle(TITULO);
		
		// The heading text is set only once, here; getFrame resets only the prompt label.
		jLabelOS.setText("Ordens de Contagem/Invent\u00e1rio:");
		
		jButtonVoltar.setText("Voltar");
		jButtonLimparCampos.setText("X");
	}

	@Override
	public void initComponents() {
	
		int linha = 0;
		// colSpan 2 makes every row span both grid columns; rows run label 0, grid 1, prompt 2,
		// input panel 3, button 4.
		int colSpan = 2;

		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, linha++, 0, null, colSpan, defaultInsetsLabels));
		
		gradeOS = new CadastroNavegacaoGrade();
		getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, linha++, 0, 1.0, colSpan, defaultInsets));
		
		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, linha++, 0, null, colSpan, defaultInsets));
		
		JPanel painel = new JPanel();
		painel.setLayout(new GridBagLayout());
		
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		painel.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));
		
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		painel.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));
		
		getContentPane().add(painel, UtilGbc.getGridBagConstraints(0, linha++, 0, null, colSpan, defaultInsets));
		
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, linha++, 2, null, colSpan, defaultInsets));
		
		// Focus returns to the input field whenever the window is activated, so typing goes
		// straight into it.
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
		// are bound the same way below.
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this,"actionRegistraLeitura"));
		
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this,"actionVoltar"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this,"actionLimparCampos"));
	}

	@ActionExtension()
	public void voltar() {
			JFInicio.getFrame(this).setVisible(true);
			setVisible(false);
	}
	
	@ActionExtension
	public void registraLeitura() {

			//este método vai servir para entrar na janela JFOSInventarioItems;
			String valor = jTextFieldEnderecoOuProduto.getText().trim();
			// The field is emptied first, so a rejected reading leaves it ready for the next one.
			jTextFieldEnderecoOuProduto.setText("");

			if (valor == null || valor.isEmpty()){
				enviarMensagem("erro.campovazio");
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
				return;
			}
			
			idOS = null;
			try{
				idOS = Integer.parseInt(valor);				
			}catch(Exception ex){
				// Non-numeric input matches no order, so the user is warned. For example, "0042" parses
				// to 42, but "12A" ends here.
				enviarMensagem("atencao.OS.naoencontrada");
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
				return;
			}

			// A numeric id that matches no order gives the same warning as non-numeric input and
			// also reloads the grid.
			MovEndereco movInventario = InventarioController.getInventarioController().selecionarOS(idOS);
			if (movInventario == null){
				enviarMensagem("atencao.OS.naoencontrada");
				atualizaGrade();
				return;
			}
			
			// Situation "P" is treated as a pending order; resuming it needs enviarMensagemCaptcha
			// to return true, otherwise the screen stays as it is.
			if (InventarioController.getInventarioController().getSituacaoOS(idOS).equals("P")){
				if (!enviarMensagemCaptcha("Retomar Ordem de Servi\u00e7o PENDENTE")){
					return;
				}
			}
			
			JFOSInventarioItems.getFrame(this, idOS).setVisible(true);
			setVisible(false);
	}


	/**
	 * Valores para ser limpo o campo de entrada de texto
	 */
	@ActionExtension
	public void limparCampos() {
		// Clearing also restores the prompt text, since resetLabels sets the label as well as
		// emptying the field.
		resetLabels();
	}
	
	private void resetLabels() {
		jLabelEnderecoOuProduto.setText("Informe o ID da Ordem de Servi\u00e7o:");
		jTextFieldEnderecoOuProduto.setText("");
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}

	private void atualizaGrade(){
		InventarioController.getInventarioController().atualizaGrade(gradeOS);
	}
	
	public static JFOSInventario getFrame(JFGeneric parentComponent) {

		if (frame == null) {
			frame = new JFOSInventario();
		}
		frame.setLocationRelativeTo(parentComponent);

		// Every call resets the prompt and field, so input from an earlier visit never carries
		// over.
		frame.resetLabels();
		
		// Cronometro start and stop bracket only the grid reload, labelled with the window title.
		Cronometro.start(frame.TITULO + ", obter dados de tela");
		frame.atualizaGrade();
		Cronometro.stop();
		
		return frame;
	}
}
