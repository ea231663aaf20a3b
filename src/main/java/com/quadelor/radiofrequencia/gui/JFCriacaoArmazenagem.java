/*
 * Runs the screen that starts a storage task by reading a mobile address EAN. The grid lists
 * origin addresses filled by CriacaoArmazenagemController. On ENTER, registraLeitura asks the
 * controller to select the read origin. A non-null id opens JFCriacaoArmazenagemItems for that id
 * and hides this frame; otherwise an error is shown and the grid reloaded. One instance is created
 * lazily and shared. Each getFrame call reloads the grid and labels under a Cronometro timing, and
 * the novo flag decides whether the field is cleared.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.CriacaoArmazenagemController;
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

public class JFCriacaoArmazenagem extends JFGeneric {
	private static final long serialVersionUID = 1L;

	/**
	 * Single shared instance, created on the first getFrame call.
	 */
	private static JFCriacaoArmazenagem frame;
    
    private JLabel jLabelUltimoEnderecOrigem;
    private JLabel jLabelSubOS;
    
	private JFCriacaoArmazenagem() {
		initComponents();
		initAcoes();
		
		TITULO = "NOVO ARMAZ";
		this.setTitle(TITULO);
        jButtonVoltar.setText("Voltar");
        jButtonLimparCampos.setText("X");
	}
	
    public void initComponents() {
    	// Rows run as follows: two title labels at 0 and 1, grid at 2, field label at 3, field
    	// panel at 4 and the button at 5. Unlike the lookup screen, the grid here is built once
    	// and refilled in place.
    	int i = 0;
    	int colSpan = 2;

    	/* DADOS DO FORM */

        jLabelUltimoEnderecOrigem = new JLabel();
        jLabelUltimoEnderecOrigem.setFont(defaultFonteNegrito);
        this.getContentPane().add(jLabelUltimoEnderecOrigem,
                UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

        jLabelSubOS = new JLabel();
        jLabelSubOS.setFont(defaultFonteNegrito);
        this.getContentPane().add(jLabelSubOS,
                UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));
        
        gradeOS = new CadastroNavegacaoGrade();
        this.getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0,
                1.0D, colSpan, defaultInsets));
        
        // The text of this label and of the two title labels is set later by atualizaLabels, so
        // they stay empty until getFrame runs.
        jLabelEnderecoOuProduto = new JLabel();
        jLabelEnderecoOuProduto.setFont(defaultFonte);
        this.getContentPane().add(jLabelEnderecoOuProduto,
                UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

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
        this.getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i++, 2,
                null, colSpan, defaultInsets));

        // Returns focus to the field whenever the window is activated, ready for the next scan.
        addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
    }
    
    public void initAcoes() {
        Acoes.setupAcao(this);
        jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), 
        		Acoes.getAction(this, "actionRegistraLeitura"));
        Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
        Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
    }

	@ActionExtension
    public void voltar() {
    	JFInicio.getFrame(this).setVisible(true);
    	this.setVisible(false);
    }

    @ActionExtension
    public void registraLeitura() {
    	// The field is cleared before the lookup, so it is empty again whichever branch follows.
    	String valor = jTextFieldEnderecoOuProduto.getText().trim();
    	jTextFieldEnderecoOuProduto.setText("");
    	
    	if(valor != null && !valor.isEmpty()) {
    		Integer id = CriacaoArmazenagemController.getCriacaoArmazenagemController().selecionarEnderecoOrigem(valor);
    		if(id != null) {
    			// Passes the selected origin id to the items screen and hides this one, which
    			// stays available for reuse through getFrame.
    			JFCriacaoArmazenagemItems.getFrame(this, id).setVisible(true);
    			this.setVisible(false);
    		} else {
    			super.enviarMensagem("erro.naoencontrado.endereco");
    			// After a failed read the grid is refilled from the controller.
    			atualizaGrade();
    		}
    	} else {
    		super.enviarMensagem("erro.campovazio");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
    	}
    }
    
	@ActionExtension
    public void limparCampos() {
    	jTextFieldEnderecoOuProduto.setText("");
    	jTextFieldEnderecoOuProduto.requestFocusInWindow();
    }

    /**
     * Only the field is cleared here; the label texts come from atualizaLabels.
     */
    private void resetLabels() {
    	limparCampos();
    }

	private void atualizaLabels() {
		jLabelUltimoEnderecOrigem.setText("Endereços Móveis a organizar:");
		jLabelSubOS.setText("");
		jLabelEnderecoOuProduto.setText("Endereço móvel (EAN):");
	}
	
	private void atualizaGrade() {
		CriacaoArmazenagemController.getCriacaoArmazenagemController().populaGridOrigensDisponiveis(gradeOS);
	}
	
	public static JFCriacaoArmazenagem getFrame(JFGeneric parentComponent) {
		// Defaults novo to true, so the field is cleared.
		return getFrame(parentComponent, true);
	}
    
	public static JFCriacaoArmazenagem getFrame(JFGeneric parentComponent, boolean novo) {
    	if(frame == null) {
    		frame = new JFCriacaoArmazenagem();
    	}
    	
    	// With novo false, any text in the field is kept; the grid and labels are reloaded either
    	// way.
    	if(novo) {
			frame.resetLabels();
    	}
        
    	frame.setLocationRelativeTo(parentComponent);
    	// The timing covers the grid reload and the label update together.
    	Cronometro.start(frame.TITULO + ", obter dados de tela");
    	frame.atualizaGrade();
    	frame.atualizaLabels();
		Cronometro.stop();
    	return frame;
	}
}
