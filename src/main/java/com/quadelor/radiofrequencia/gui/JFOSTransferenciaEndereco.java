package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.TransferenciaEnderecoController;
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

/**
 * JFOSTransferenciaEndereco
 */
public class JFOSTransferenciaEndereco extends JFGeneric {
	private static final long serialVersionUID = 1L;
	/**
	 * Single shared instance, made on the first getFrame call; the private constructor keeps other
	 * classes from creating another.
	 */
	private static JFOSTransferenciaEndereco frame;

	// declaração de variáveis
	private Integer idOS;
	
	// declaração dos componentes
	private JLabel jLabelOS;
	/**
	 * Shares the last row with Voltar and opens the items screen with a null ID, meaning a new OS.
	 */
	private JButton jButtonCriarOS;
	
	
	/**
	 * Constructor
	 */
	private JFOSTransferenciaEndereco() {
		// Must run before initAcoes and the setText calls below, which use the components it
		// creates; reversing the order throws NullPointerException.
		initComponents();
		// configurar as Ações
		initAcoes();
		
		// configurar o título da janela/tela
		TITULO = "REMANEJAMENTO ENDER.";
		setTitle(TITULO);
		jLabelOS.setText("Ordens de Serviço de Transf. Ender.:");
		
		// configurar a mensagem padrão de Voltar
		jButtonVoltar.setText("Voltar");
		// configurar a mensagem padrão de Limpar (X)
		jButtonLimparCampos.setText("X");
		// configurar o texto do botão para Criar OS
		jButtonCriarOS.setText("Iniciar nova OS");
	}


	/**
	 * Inicializar todos os componentes da tela.
	 * 
	 * A tela é dividida em 5 linhas (0-4) e duas colunas(0 e 1)
	 */
	public void initComponents() {
		// Row counter for rows 0 to 4. The last row holds Voltar and Iniciar nova OS, so it
		// advances only after the second button.
		int i = 0; // linha
		int colSpan = 2; // total de colunas

		// jLabelOS  --> label para exibir:  Ordens de Serviço de Transf. Ender.
		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		// gradeOS  --> grade para listar as OS de Transferência de Endereço
		gradeOS = new CadastroNavegacaoGrade();
		getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, 1., colSpan, defaultInsets));

		// jLabelEnderecoOuProduto --> label para exibir: Informe o ID da Ordem de Serviço:
		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(defaultFonte);
		getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

		// Painel de : Campo Texto + Botao Limpar
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());

		// jTextFieldEnderecoOuProduto --> campo texto para inserir a leitura do código de barras da OS
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		p.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0, 0, 0, null, 1, defaultInsetsNoSpaces));

		// jButtonLimparCampos --> botão para limpar o formulário
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		p.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1, 0, 0, null, null, 1, defaultInsetsNoSpaces));
		
		// adicona o Painel no JFrame
		getContentPane().add(p, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));
		
		// jButtonVoltar --> botão para voltar para a tela de Inicio
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		// Column 0 of the last row, spanning one column. i is left unchanged so that
		// jButtonCriarOS shares this row.
		getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i, 2, null, 1, defaultInsets));
		// jButtonCriarOS --> botão para iniciar uma nova OS 
		jButtonCriarOS = new JButton();
		jButtonCriarOS.setFont(defaultFonte);
		// Column 1 of the same row; the i++ here closes it.
		getContentPane().add(jButtonCriarOS, UtilGbc.getGridBagConstraints(1, i++, 2, null, null, 1, defaultInsets));

		
		// On every activation the cursor returns to the text field, including after coming back
		// from the items screen, so the next scan needs no click.
		addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				super.windowActivated(e);
				 // coloca o Focus no campo texto
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
			}
		});
	}

	
	/**
	 * Inicializa as Ações para os botões
	 */
	public void initAcoes() {
		//  Configura as Acoes na tela
		Acoes.setupAcao(this);
		
		// configurar ação para o campo jTextFieldEnderecoOuProduto
		jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this, "actionRegistraLeitura"));
		
		// configurar ação para os botões
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionVoltar"));
		Acoes.setActionForJButton(jButtonLimparCampos, Acoes.getAction(this, "actionLimparCampos"));
		Acoes.setActionForJButton(jButtonCriarOS, Acoes.getAction(this, "actionCriarOS"));
	}

	
	/**
	 * Ação para: Voltar
	 */
	@ActionExtension
	public void voltar() {
		// exibe a tela JFInicio
		JFInicio.getFrame(this).setVisible(true);
		// esconde a tela JFOSTransferenciaEndereco
		setVisible(false);
	}
	
	
	/**
	 * Ação para: criarOS
	 */
	@ActionExtension
	public void criarOS() {
		// chama a função que limpar o label:  jLabelEnderecoOuProduto, campo texto: jTextFieldEnderecoOuProduto, e outros
		resetLabels();
		
		// exibir a tela JFOSTransferenciaEnderecoItems passando a tela atual: this e o ID da OS que é NULO, pois a OS será criada
		JFOSTransferenciaEnderecoItems.getFrame(this, null).setVisible(true);
		// esconde a tela: JFOSTransferenciaEndereco
		setVisible(false);
	}
	
	
	/**
	 * Ação para: registraLeitura - o enter no campo jTextFieldEnderecoOuProduto inicia a OS na tela JFOSTransferenciaEnderecoItems
	 */
	@ActionExtension
	public void registraLeitura() {
		// obter o valor digitado no campo texto
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		// The field is emptied before any check, so both accepted and rejected reads leave it
		// ready for the next scan.
		jTextFieldEnderecoOuProduto.setText("");		
		
		// validar o valor
		if (valor == null || valor.isEmpty()) {
			// exibe a mensagem -> mensagem.erro.campovazio
			super.enviarMensagem("erro.campovazio");
			// coloca o Focus no campo texto
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			
			return;
		}
		
		// zera o ID da OS
		idOS = null;
		// recuperar a OS escaneada.
		try {
			// Only plain numeric IDs are accepted, and a leading sign is allowed. Text, "120-3" or
			// a value beyond the int range ends the read with the OS-not-found message.
			idOS = Integer.parseInt(valor);
		} catch (Exception e) {
			// exibe a mensagem -> mensagem.atencao.OS.naoencontrada
			super.enviarMensagem("atencao.OS.naoencontrada");
			// coloca o Focus no campo texto
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			return;
		}
		
		// valida se OS existe
		if (TransferenciaEnderecoController.getTransferenciaEnderecoController().selecionarOS(idOS)) {
			// valida se OS está PENDENTE e se confirma a retomada de execução da mesma
			if (TransferenciaEnderecoController.getTransferenciaEnderecoController().getSituacaoOS(idOS).equals("P")) {
				// A pending OS opens only if the operator confirms. Declining returns with this
				// screen still showing and the field already empty.
				if (!super.enviarMensagemCaptcha("Retomar Ordem de Serviço PENDENTE")) {
					return;
				}
			}

			// chama a função que limpar o label:  jLabelEnderecoOuProduto, campo texto: jTextFieldEnderecoOuProduto, e outros
			resetLabels();
			
			// exibir a tela JFOSTransferenciaEnderecoItems passando a tela atual: this e o ID da OS
			JFOSTransferenciaEnderecoItems.getFrame(this, idOS).setVisible(true);
			// esconde a tela: JFOSTransferenciaEndereco
			setVisible(false);
		} else {
			// exibe a mensagem -> mensagem.atencao.OS.naoencontrada
			super.enviarMensagem("atencao.OS.naoencontrada");
			// atualizar a grade de OS
			atualizaGrade();
		}
	}
	
	
	/**
	 * Ação para: limparCampos 
	 */
	@ActionExtension
	public void limparCampos() {
		// chama a função que limpar o label:  jLabelEnderecoOuProduto, campo texto: jTextFieldEnderecoOuProduto, e outros
		resetLabels();
	}
	
	
	/**
	 * Resetar label corrente, limpar o campo texto e colocar o Focus no campo texto
	 */
	private void resetLabels() {
		// colocar o texto padrao no label
		jLabelEnderecoOuProduto.setText("Informe o ID da Ordem de Serviço:");
		// limpar o campo texto
		jTextFieldEnderecoOuProduto.setText("");		
		// coloca o Focus no campo texto
		jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
	
	
	/**
	 * Atualizar a grade de OS
	 */
	private void atualizaGrade() {
		// chamar o TransferenciaEnderecoController e atualizar a grade de OS
		TransferenciaEnderecoController.getTransferenciaEnderecoController().atualizaGridOS(gradeOS);		
	}
	
		
	/**
	 * Obter a instância única da tela
	 * 
	 * @param parentComponent -- JFGeneric
	 * @return JFOSTransferenciaEndereco
	 */
	public static JFOSTransferenciaEndereco getFrame(JFGeneric parentComponent) {
		// Created once. Each call, not only the first, re-centres the window on the parent, resets
		// the prompt and reloads the grid. The timer measures only the grid reload and is labelled
		// with TITULO, which the constructor has set by then.
		if (frame == null) {
			frame = new JFOSTransferenciaEndereco();
		}
		// seta a localização da tela relativa ao pai
		frame.setLocationRelativeTo(parentComponent);
		// limpa o campo texto e Label
		frame.resetLabels();
		
		// inicia o gerenciador de cronômetro de desempenho
		Cronometro.start(frame.TITULO + ", obter dados de tela");
		// atualizar a grade 
		frame.atualizaGrade();
		// encerra o gerenciador de cronometro 
		Cronometro.stop();
		
		return frame;
	}

}
