package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.TransferenciaController;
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

/*
 * JFOSTransferencia
 */
public class JFOSTransferencia extends JFGeneric {
	private static final long serialVersionUID = 1L;
	/**
	 * Single shared instance, made on the first getFrame call; the private constructor keeps other
	 * classes from creating another.
	 */
	private static JFOSTransferencia frame;
	
	/**
	 * Cleared to null before each parse, so a rejected read never reuses the previous OS.
	 */
	private Integer idOS;
	
	// declaração dos componentes
	private JLabel jLabelOS;
	/**
	 * Sits beside Voltar in the last row and opens the items screen with no OS ID.
	 */
	private JButton jButtonCriarOS;
	

	/**
	 * Constructor
	 */
	private JFOSTransferencia() {
		// Must run first. initAcoes and the setText calls below use the components created here
		// and would throw NullPointerException otherwise.
		initComponents();
		// configurar as Ações
		initAcoes();
		
		// configurar o título da janela/tela
		TITULO = "TRANSFERÊNCIA";
		setTitle(TITULO);
		jLabelOS.setText("Ordens de Serviço de Transferência:");
		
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
		// Row counter for rows 0 to 4. The last row holds two buttons, so it advances only after
		// the second one.
		int i = 0; // linha
		int colSpan = 2; // total de colunas

		// jLabelOS  --> label para exibir:  Ordens de Serviço de Transferência
		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsetsLabels));

		// gradeOS  --> grade para listar as OS de Transferência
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
		// Voltar takes column 0 of the last row and spans one column. i is not advanced, so the
		// next button lands on the same row.
		getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i, 2, null, 1, defaultInsets));
		// jButtonCriarOS --> botão para iniciar uma nova OS 
		jButtonCriarOS = new JButton();
		jButtonCriarOS.setFont(defaultFonte);
		// Column 1 of the same row; the i++ here closes the row.
		getContentPane().add(jButtonCriarOS, UtilGbc.getGridBagConstraints(1, i++, 2, null, null, 1, defaultInsets));

		
		// Each activation puts the cursor back in the text field, so a scan made after returning
		// from the items screen goes straight into it.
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
		// esconde a tela JFOSTransferencia
		setVisible(false);
	}
	
	
	/**
	 * Ação para: criarOS
	 */
	@ActionExtension
	public void criarOS() {
		// chama a função que limpar o label:  jLabelEnderecoOuProduto, campo texto: jTextFieldEnderecoOuProduto, e outros
		resetLabels();
		
		// ID da OS nulo, pois a OS será criada
		Integer modeloProcesso = null;
		
		// exibir a tela JFOSTransferenciaItems passando a tela atual: this e o ID da OS que é NULO
		JFOSTransferenciaItems.getFrame(this, modeloProcesso).setVisible(true);
		// esconde a tela: JFOSTransferencia
		setVisible(false);
	}
	
	
	/**
	 * Ação para: registraLeitura - o enter no campo jTextFieldEnderecoOuProduto inicia a OS na tela JFOSTransferenciaItems
	 */
	@ActionExtension
	public void registraLeitura() {
		// Enter on the field reaches the logic through this wrapper. processaLeitura is public
		// and can also be called directly.
		processaLeitura();
	}


	/**
	 * Lê o ID da OS digitado e inicia a OS na tela JFOSTransferenciaItems
	 */
	public void processaLeitura() {
		// obter o valor digitado no campo texto
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		// Cleared before validation, so any read, good or bad, leaves the field empty for the next
		// scan.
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
			// Only plain numeric IDs are read here. There is no processo-volume form, so "120-3"
			// fails to parse and is reported as an OS not found.
			idOS = Integer.parseInt(valor);
		} catch (Exception e) {
			// exibe a mensagem -> mensagem.atencao.OS.naoencontrada
			super.enviarMensagem("atencao.OS.naoencontrada");
			// coloca o Focus no campo texto
			jTextFieldEnderecoOuProduto.requestFocusInWindow();
			return;
		}
		
		// valida se OS existe
		if (TransferenciaController.getTransferenciaController().selecionarOS(idOS)) {
			// valida se OS está PENDENTE e se confirma a retomada de execução da mesma
			if (TransferenciaController.getTransferenciaController().getSituacaoOS(idOS).equals("P")) {
				// A pending OS opens only after confirmation, and declining keeps this screen
				// showing. The prompt label is not reset before switching; the field is already
				// empty from the read above.
				if (!super.enviarMensagemCaptcha("Retomar Ordem de Serviço PENDENTE")) {
					return;
				}
			}
			
			// exibir a tela JFOSTransferenciaItems passando a tela atual: this e o ID da OS
			JFOSTransferenciaItems.getFrame(this, idOS).setVisible(true);
			// esconde a tela: JFOSTransferencia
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
		// chamar o TransferenciaController e atualizar a grade de OS 
		TransferenciaController.getTransferenciaController().atualizaGridOS(gradeOS);		
	}
	
	
	/**
	 * Obter a instância única da tela
	 * 
	 * @param parentComponent -- JFGeneric
	 * @return JFOSTransferencia
	 */
	public static JFOSTransferencia getFrame(JFGeneric parentComponent) {
		// Created once. Every call re-centres the window, resets the prompt and reloads the grid.
		// The timer wraps only the grid reload and is labelled with TITULO, which the constructor
		// has already set.
		if (frame == null) {
			frame = new JFOSTransferencia();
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
