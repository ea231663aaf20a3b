package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.SeparacaoSaidaController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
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
 * JFOSSeparacaoSaida
 */
public class JFOSSeparacaoSaida extends JFGeneric {
	private static final long serialVersionUID = 1L;
	/**
	 * Single shared instance, made on the first getFrame call; the private constructor keeps other
	 * classes from creating another.
	 */
	private static JFOSSeparacaoSaida frame;
	
	// declaração dos componentes
	private JLabel jLabelOS;
	/**
	 * Set by each read and cleared to null before parsing, so a read that fails to parse never
	 * carries over the previous OS.
	 */
	private Integer idOS;


	/**
	 * Constructor
	 */
	private JFOSSeparacaoSaida() {
		// initComponents must run first. initAcoes and the setText calls below use the fields it
		// creates and would throw NullPointerException if run before it.
		initComponents();
		
		// configurar as Ações
		initAcoes();
		
		// configurar o título da janela/tela
		TITULO = "SEPARAÇÃO-SAÍDA";
		jLabelOS.setText("Ordens de Serviço - Separação:");
		setTitle(TITULO);
		
		// configurar a mensagem padrão de Voltar
		jButtonVoltar.setText("Voltar");
		// configurar a mensagem padrão de Limpar (X)
		jButtonLimparCampos.setText("X");
	}


	/**
	 * Inicializar todos os componentes da tela
	 */
	public void initComponents() {
		// Row counter, advanced on each add. It gives rows 0 to 4: title, grid, prompt, field
		// panel, Voltar.
		int i = 0; // linha
		int colSpan = 2; // total de colunas

		// jLabelOS  --> label para exibir:  Ordens de Serviço - Separação
		jLabelOS = new JLabel();
		jLabelOS.setFont(defaultFonteNegrito);
		getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0, i++, 0, null, colSpan, defaultInsets));

		// gradeOS  --> grade para listar as OS de Separação
		gradeOS = new CadastroNavegacaoGrade();
		getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0, i++, 0, 1., colSpan, defaultInsetsLabels));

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
		getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0, i++, 2, null, colSpan, defaultInsets));

		// Each time the window is activated the cursor goes back to the text field. A scan made
		// after returning from another screen lands there without a click.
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
	}

	
	/**
	 * Ação para: Voltar
	 */
	@ActionExtension
	public void voltar() {
		// exibe a tela JFInicio
		JFInicio.getFrame(this).setVisible(true);
		
		// esconde a tela JFOSSeparacaoSaida
		setVisible(false);
	}
	
	
	/**
	 * Ação para: registraLeitura - o enter no campo jTextFieldEnderecoOuProduto inicia a OS na tela JFOSSeparacaoSaidaItems
	 */
	@ActionExtension
	public void registraLeitura() {
		// obter o valor digitado no campo texto
		String valor = jTextFieldEnderecoOuProduto.getText().trim();
		// The field is cleared before any check, so every read, accepted or rejected, leaves it
		// empty for the next scan.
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
		
		// Reads in the form processo-volume: "120-3" gives process 120, volume 3, and the
		// controller maps the pair to an OS ID. With any part count other than two, idOS stays
		// null and is passed to selecionarOS as is. "120-" splits into one part because trailing
		// empty strings are dropped.
		if (valor.contains("-")) {
			// leitura no formato: processo-volume
			String[] valores = valor.split("\\-");
			// validar o valor escaneado
			if (valores.length == 2) {
				// recupera o no processo ID e o no VOLUME
				Integer processoId;
				Integer nrVolume;
				// A non-numeric part, or an empty leading part as in "-3", is reported as an OS not
				// found.
				try {
					processoId = Integer.valueOf(valores[0]);
					nrVolume = Integer.valueOf(valores[1]);
				} catch (NumberFormatException e) {
					// exibe a mensagem -> mensagem.atencao.OS.naoencontrada
					super.enviarMensagem("atencao.OS.naoencontrada");
					// coloca o Focus no campo texto
					jTextFieldEnderecoOuProduto.requestFocusInWindow();
					return;
				}
				// Obtem o ID da OS com base nos valores do processo ID e do volume
				idOS = SeparacaoSaidaController.getSeparacaoSaidaController().getVolumesItemsMovEnderecoID(processoId, nrVolume);
			}
			
		} else {
			// recuperar a OS escaneada.
			try {
				// A plain numeric OS ID, where a leading sign is accepted. Text, or a value beyond
				// the int range, is reported as an OS not found.
				idOS = Integer.parseInt(valor);
			} catch (Exception e) {
				// exibe a mensagem -> mensagem.atencao.OS.naoencontrada
				super.enviarMensagem("atencao.OS.naoencontrada");
				// coloca o Focus no campo texto
				jTextFieldEnderecoOuProduto.requestFocusInWindow();
				return;
			}
		}
		
		// validar OS
		if (SeparacaoSaidaController.getSeparacaoSaidaController().selecionarOS(idOS)) {
			// valida se OS está PENDENTE e se confirma a retomada de execução da mesma
			if (SeparacaoSaidaController.getSeparacaoSaidaController().getSituacaoOS(idOS).equals("P")) {
				// A pending OS opens only after the operator confirms. Declining leaves this
				// screen showing, with the field already empty.
				if (!super.enviarMensagemCaptcha("Retomar Ordem de Serviço PENDENTE")) {
					return;
				}
			}

			// chama a função que limpar o label:  jLabelEnderecoOuProduto, campo texto: jTextFieldEnderecoOuProduto, e outros
			resetLabels();
			
			// exibir a tela JFOSSeparacaoSaidaItems passando a tela atual: this e o ID da OS
			JFOSSeparacaoSaidaItems.getFrame(this, idOS).setVisible(true);
			// esconde a tela: JFOSSeparacaoSaida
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
		// chamar o SeparacaoSaidaController e atualizar a grade de OS
		SeparacaoSaidaController.getSeparacaoSaidaController().atualizaGradeChecagem(gradeOS);		
	}
	
	
	/**
	 * Obter a instância única da tela
	 * 
	 * @param parentComponent -- JFGeneric
	 * @return JFOSSeparacaoSaida
	 */
	public static JFOSSeparacaoSaida getFrame(JFGeneric parentComponent) {
		// Created once. Every call, not just the first, re-centres the window on the parent,
		// resets the prompt and reloads the grid, so the list is current each time the screen is
		// shown.
		if (frame == null) {
			frame = new JFOSSeparacaoSaida();
		}
		// seta a localização da tela relativa ao pai
		frame.setLocationRelativeTo(parentComponent);
		// limpa o campo texto e Label
		frame.resetLabels();
		// atualizar a grade 
		frame.atualizaGrade();
		return frame;
	}
	
}
