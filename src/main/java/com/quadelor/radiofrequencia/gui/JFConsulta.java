/*
 * Runs a lookup screen where one text field reads either a product code or a stock address, and
 * ENTER sends the reading to processaLeitura. That method asks ConsultaController to resolve the
 * reading and fill the results grid. Three radio buttons set tipoOperacao, which picks the query:
 * Saldo lists a product's addresses or an address's products, while Vazio and Parcial list empty
 * or partly empty addresses for a product. Each change of mode throws away the grid and adds a
 * fresh one in the same layout row. One shared instance is created lazily by getFrame, which
 * resets the screen and selects Saldo on every call.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.ConsultaController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class JFConsulta extends JFGeneric {
	private static final long serialVersionUID = 1L;

	/**
	 * Single shared instance, created on the first getFrame call and reused after voltar hides it.
	 */
	private static JFConsulta frame;

	private JLabel jLabelNomeElemento;
    
	/**
	 * Stays 0 until the first radio click, then holds 1 (Saldo), 2 (Vazio) or 3 (Parcial);
	 * processaLeitura branches on it.
	 */
	private int tipoOperacao;
	private ButtonGroup buttonGroup;
	private JRadioButton[] jRadioTipoGrid;
	
	private JFConsulta() {
		initComponents();
		initAcoes();
		
		TITULO = "CONSULTA";
		this.setTitle(TITULO);
        jButtonVoltar.setText("Voltar");
        jButtonLimparCampos.setText("X");
	}
	
    public void initComponents() {
    	// Next free layout row, incremented on each add, giving the name label row 0, grid row 1,
    	// radios row 2, field label row 3, field panel row 4 and the Voltar button row 5.
    	int i = 0;
    	int colSpan = 3;

    	/* DADOS DO FORM */

    	jLabelNomeElemento = new JLabel();
        jLabelNomeElemento.setFont(defaultFonteNegrito);
        this.getContentPane().add(jLabelNomeElemento,
                UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

        // The grid takes row 1, which is why every later rebuild passes the literal 1 to
        // recriaGrade.
        i = recriaGrade(i);
                
        jRadioTipoGrid = new JRadioButton[3];

        jRadioTipoGrid[0] = new JRadioButton();
        jRadioTipoGrid[0].setText("<html>Saldo</html>");
        jRadioTipoGrid[0].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only an actual change of mode clears the field and swaps the grid; clicking the
				// mode already active just returns focus to the field.
				if(tipoOperacao != 1) {
					tipoOperacao = 1;
					resetLabels();
					recriaGrade(1);
					
					jLabelEnderecoOuProduto.setText("Endereço ou Produto:");
					jRadioTipoGrid[0].setBackground(Color.orange);
					jRadioTipoGrid[1].setBackground(null);
					jRadioTipoGrid[2].setBackground(null);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
        jRadioTipoGrid[1] = new JRadioButton();
        jRadioTipoGrid[1].setText("<html>Vazio</html>");
        jRadioTipoGrid[1].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(tipoOperacao != 2) {
					tipoOperacao = 2;
					resetLabels();
					recriaGrade(1);
					
					jLabelEnderecoOuProduto.setText("Produto:");
					jRadioTipoGrid[0].setBackground(null);
					jRadioTipoGrid[1].setBackground(Color.orange);
					jRadioTipoGrid[2].setBackground(null);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
        jRadioTipoGrid[2] = new JRadioButton();
        jRadioTipoGrid[2].setText("<html>Parcial</html>");
        jRadioTipoGrid[2].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(tipoOperacao != 3) {
					tipoOperacao = 3;
					resetLabels();
					recriaGrade(1);
					
					jLabelEnderecoOuProduto.setText("Produto:");
					jRadioTipoGrid[0].setBackground(null);
					jRadioTipoGrid[1].setBackground(null);
					jRadioTipoGrid[2].setBackground(Color.orange);
				}
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
        // The group keeps one radio selected, and the orange background marks the active mode.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(jRadioTipoGrid[0]);
        buttonGroup.add(jRadioTipoGrid[1]);
        buttonGroup.add(jRadioTipoGrid[2]);
        this.getContentPane().add(jRadioTipoGrid[0], 
        		UtilGbc.getGridBagConstraints(0, i, 0, 0.0D, 0.0D, 1, defaultInsetsNoSpaces));
        this.getContentPane().add(jRadioTipoGrid[1], 
        		UtilGbc.getGridBagConstraints(1, i, 0, 0.0D, 0.0D, 1, defaultInsetsNoSpaces));
        this.getContentPane().add(jRadioTipoGrid[2], 
        		UtilGbc.getGridBagConstraints(2, i++, 0, 0.0D, 0.0D, 1, defaultInsetsNoSpaces));

        jLabelEnderecoOuProduto = new JLabel();
        jLabelEnderecoOuProduto.setFont(defaultFonte);
        jLabelEnderecoOuProduto.setText("Endereço ou Produto:");
        this.getContentPane().add(jLabelEnderecoOuProduto,
                UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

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

        // Puts focus back in the field each time the window is activated, so the next reading goes
        // straight into it.
        addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
    }
    
    public void initAcoes() {
        Acoes.setupAcao(this);
        Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
        jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), 
        		Acoes.getAction(this, "actionRegistraLeitura"));
        Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
    }
    
    /**
     * Adds a new grid at row i, spanning the three radio columns, and returns i + 1. It never
     * removes an old grid, so callers run resetLabels first to stop two grids sharing one cell.
     */
    private int recriaGrade(int i) {
        gradeOS = new CadastroNavegacaoGrade();
        this.getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0,
                1.0D, 3, defaultInsets));
        return i;
    }

	@ActionExtension
    public void voltar() {
    	// Only hides this frame, so the shared instance and its state survive until getFrame is
    	// called again.
    	JFInicio.getFrame(this).setVisible(true);
    	this.setVisible(false);
    }

	@ActionExtension
    public void limparCampos() {
    	jTextFieldEnderecoOuProduto.setText("");
    	jTextFieldEnderecoOuProduto.requestFocusInWindow();
    }

    @ActionExtension
    public void registraLeitura() {
		// The text is read before processaLeitura clears the field, so the timing label names the
		// reading.
		Cronometro.start(TITULO + ", leitura (" + jTextFieldEnderecoOuProduto.getText().trim() + ")");
		processaLeitura();
		Cronometro.stop();
    }

    public void processaLeitura() {
    	// Clears the field before any checks, so it is empty for the next reading even when this
    	// method returns early with an error.
    	String valor = jTextFieldEnderecoOuProduto.getText().trim();
    	jTextFieldEnderecoOuProduto.setText("");
    	
    	if(valor != null && !valor.isEmpty()) {
    		
    		
    		// A reading may be "quantity*code". For "3*789" the split gives ["3", "789"], so the
    		// multiplier becomes 3 and the code 789. "3*a*b" has three parts and "3*" has one,
    		// because split drops the trailing empty part, so both are rejected. "x*789" and
    		// "*789" fail when the BigDecimal is built and go to the catch.
    		BigDecimal multiplicador = new BigDecimal(1);
    		if(valor.contains("*")) {
        		String[] valores = valor.split("\\*");
        		if(valores.length != 2){
    				super.enviarMensagem("erro.produtoouendereco.incorreto");
    				return;
        		}
        		try {
        			valor = valores[1];
        			multiplicador = new BigDecimal(valores[0]);
        		} catch(Exception ex) {
    				super.enviarMensagem("erro.produtoouendereco.incorreto");
    				return;
        		}
    		}
    		
    		Integer id = null;
    		// The reading is first tried as a product; a null id sends it down the address branch.
    		id = ConsultaController.getConsultaController().getModeloID(valor);
    		
    		if(id != null) {
    			// Vazio and Parcial make the same controller call and differ only in the final
    			// flag, true for partly empty addresses.
    			if(tipoOperacao == 2 || tipoOperacao == 3) {
					if(tipoOperacao == 2) {
						jLabelNomeElemento.setText("Endereços Vazio:");
						ConsultaController.getConsultaController().getEnderecosVazioToGrade(id, multiplicador, gradeOS, false);
					} else if(tipoOperacao == 3) {
						jLabelNomeElemento.setText("Endereços Parcialmente Vazio:");
						ConsultaController.getConsultaController().getEnderecosVazioToGrade(id, multiplicador, gradeOS, true);
					}
    			} else {
	        		// In Saldo mode the title shows the code and, when present, its ABC curve, for
	        		// example "Endereços de [789(A)]:".
	        		String curvaABC = ConsultaController.getConsultaController().getModeloCurvaABC(id); 
					jLabelNomeElemento.setText("Endereços de [" + valor + 
							((curvaABC != null)?  "(" + curvaABC + ")" : "")  +
							"]:");
					ConsultaController.getConsultaController().getEnderecosDoProdutoToGrade(id, gradeOS);
    			}
    		} else {
    			// Address codes are compared in upper case, so a lower-case reading still matches.
    			valor = valor.toUpperCase();
    			id = ConsultaController.getConsultaController().getEstoqueID(valor);
    			
    			//se estiver no formato antigo (A1F1N01, por exemplo), transforma pro novo (A-1F1N01, nesse caso) e tenta novamente
    			if(id == null && Config.getConfig().getAreasEstoque().contains(valor.substring(0, 1))) {
    				valor = valor.substring(0, 1) + "-" + valor.substring(1, valor.length());
        			id = ConsultaController.getConsultaController().getEstoqueID(valor);
    			}

    			// Vazio and Parcial accept only products, so an address reading ends here with an
    			// error. The multiplier is not used on the address path.
    			if(tipoOperacao == 2 || tipoOperacao == 3) {
    				super.enviarMensagem("erro.deve.ler.produto");
    				return;
    			}

    			//se for fixo e não for entrada e não usa algoritmo antigo, envia alerta que o endereço é antigo e deve ser atualizado 
            	if(ConsultaController.getConsultaController().isEstoqueFixo(id) && 
        			!ConsultaController.getConsultaController().isEstoqueEntrada(id) && 
        			!ConsultaController.getConsultaController().validaCadastroEnderecoAntigoModelo(id)) {
    	    		super.enviarMensagem("atencao.modelo.enderecamento.antigonovo.diferente");
    	    	}
    			
        		// An unknown address empties the screen and puts a fresh, empty grid back at row
        		// 1.
        		if(id == null) {
        			UtilMensagem.exibeMensagem(this, TITULO, "erro.naolocalizado");
        			resetLabels();
        			recriaGrade(1);
        			return;
        		}
        		// The title shows the address and, when present, its ABC curve, for example
        		// "Produtos em [A-1F1N01(B)]:".
        		String enderecoCurvaABC = ConsultaController.getConsultaController().getEnderecoCurvaABC(id);
				jLabelNomeElemento.setText("Produtos em [" + valor + 
						((enderecoCurvaABC!=null)? "(" + enderecoCurvaABC + ")" : "")  +
						"]:");
				ConsultaController.getConsultaController().getProdutosDoEnderecoToGrade(id, gradeOS);
    		}
    	} else {
    		// An empty reading leaves the grid as it was and only reports the error.
    		super.enviarMensagem("erro.camposvazio.codigobarrasouendereco");
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
    	}
    }
    
    /**
     * Removes the grid and sets gradeOS to null, so recriaGrade has to run right after this before
     * anything else uses the grid. It also clears the field.
     */
    private void resetLabels() {
		jLabelNomeElemento.setText("Detalhes:");
		this.getContentPane().remove(gradeOS);
		gradeOS = null;
		limparCampos();
    }
    
	/**
	 * On creation the frame registers once as a message listener of the controller. Every call
	 * then centres the frame on the caller, resets it, adds a new grid and clicks Saldo.
	 */
	public static JFConsulta getFrame(JFGeneric parentComponent) {
		if(frame == null) {
			frame = new JFConsulta();
			ConsultaController.getConsultaController().addMensagemListener(frame);
		}
		
		frame.setLocationRelativeTo(parentComponent);
		frame.resetLabels();
		frame.recriaGrade(1);
		// On the first call tipoOperacao is 0, so this click switches to mode 1 and rebuilds
		// again. Later calls rebuild only if the last mode was 2 or 3; otherwise the click just
		// focuses the field.
		frame.jRadioTipoGrid[0].doClick();
		
		return frame;
	}
}
