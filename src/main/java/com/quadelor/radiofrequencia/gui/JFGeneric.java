/*
 * Base frame for the screens. init sets a GridBagLayout, a fixed size from Config, a centred
 * position and the logo icon, and routes the window's close button to exitForm. The class shares
 * fonts, insets and the widget fields that each screen creates in its own initComponents, and
 * declares empty hooks for screens to override. It shows messages and captcha confirmations
 * through UtilMensagem under the program title.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.jbusiness.gui.JOptionPane;
import com.quadelor.jbusiness.sys.SysRuntime;
import com.quadelor.radiofrequencia.Constants;
import com.quadelor.radiofrequencia.controller.DefaultController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.gui.intf.IMensagem;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.util.UtilMensagem;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class JFGeneric extends JFrame implements IMensagem {

	private static final long serialVersionUID = 1L;

	protected String TITULO;

	protected JFGeneric previousFrame;

	/**
	 * Set and read only through the accessors below; nothing in this class assigns it, so it is
	 * null until a screen calls setTipoMovEndereco.
	 */
	protected TipoMovEndereco tipoMovEndereco;

	protected enum TipoMovEndereco {
		RECEBIMENTO, CRIA_ARMAZENAGEM, ARMAZENAGEM, RASTREABILIDADE, TRANSF_SALDO, RECEBIMENTO_OUTRAS_MOVIMENTACOES, AJUSTE_ESTOQUE, SEPARACAO_SAIDA;
	}

	protected static final Insets defaultInsets = ViewConstants.defaultInsets;

	protected static final Insets defaultInsetsNoSpaces = ViewConstants.defaultInsetsNoSpaces;

	protected static final Insets defaultInsetsLabels = ViewConstants.defaultInsetsLabel;

	protected static final Insets defaultInsetsTextField = ViewConstants.defaultInsetsTextField;

	protected static final Insets defaultInsetsButton = ViewConstants.defaultInsetsButton;

	protected static final Font defaultFonteNegrito = ViewConstants.defaultFonteNegrito;

	protected static final Font defaultFonte = ViewConstants.defaultFonte;
	
	// LINHA: Grade itens
	protected CadastroNavegacaoGrade gradeOS;

	/**
	 * These widget fields are null until a subclass's initComponents creates them;
	 * getJButtonLimparCampos returns null before that.
	 */
	protected JButton jButtonVoltar;

	protected JButton jButtonLimparCampos;

	protected JLabel jLabelEnderecoOuProduto;

	protected JTextField jTextFieldEnderecoOuProduto;

	protected JLabel jLabelInfoUltimaLeitura;

	/**
	 * Runs before the subclass constructor body, so every screen already has its layout, size and
	 * close handling when its own initComponents starts.
	 */
	protected JFGeneric() {
		init();
	}

	protected void init() {
		// The close button does nothing by itself; only the exitForm confirmations can end the
		// program.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		getContentPane().setLayout(new GridBagLayout());
		setSize(Config.getConfig().getTelaWidth(), Config.getConfig()
				.getTelaHeight());
		setResizable(false);
		setLocationRelativeTo(null);
		setIconImage(SysRuntime.getLogo());

		// WindowListener
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				exitForm();
			}
		});
	}

	/**
	 * Hooks that the screens override. The screen's own constructor calls initComponents and
	 * initAcoes after init, so init never calls them.
	 */
	public void initComponents() {
	}

	public void initAcoes() {
	}

	public void voltar() {
	}

	public void limparCampos() {
	}

	public void registraLeitura() {
	}

	public void atualizaLabelInfoUltimaLeitura() {
	}

	public JButton getJButtonLimparCampos() {
		return jButtonLimparCampos;
	}

	protected void exitForm() {
		// 2 = opcoes sim/nao, 0 = sim
		if (JOptionPane.showConfirmDialog(this, "Deseja fechar o sistema?",
				"Fechamento do Sistema", 2) != 0) {
			return;
		}

		// A captcha follows the yes/no dialog; declining either one leaves the frame open and the
		// program running.
		if (!enviarMensagemCaptcha("Fechar sistema")) {
			return;
		}

		// The controller's quitApp runs before dispose, and System.exit then ends the whole JVM,
		// including any other open screens.
		DefaultController.getInstance().quitApp();

		dispose();

		System.exit(0);
	}

	protected void setTipoMovEndereco(TipoMovEndereco tipoMovEndereco) {
		this.tipoMovEndereco = tipoMovEndereco;
	}

	protected TipoMovEndereco getTipoMovEndereco() {
		return tipoMovEndereco;
	}

	@Override
	public void enviarMensagem(String chave) {
		enviarMensagem(chave, null);
	}

	@Override
	public void enviarMensagem(String chave, String[] parametros) {
		// Messages always use the program's title, Constants.TITULO, not the screen's TITULO.
		UtilMensagem
				.exibeMensagemConfirma(this, Constants.TITULO, chave, parametros);
	}

	@Override
	public boolean enviarMensagemCaptcha(String mensagem) {
		return enviarMensagemCaptcha(null, mensagem);
	}

	@Override
	public boolean enviarMensagemCaptcha(String mensagem1, String mensagem2) {
		return UtilMensagem.exibeMensagemConfirmaCaptcha(this,
				Constants.TITULO, mensagem1, mensagem2);
	}

}
