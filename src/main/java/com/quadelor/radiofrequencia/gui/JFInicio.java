/*
 * Builds the start menu frame of the radio-frequency client: three GridBag panels act as a main
 * menu and two submenus, and only one is the frame's content pane at a time. The constructor
 * builds the widgets, binds each button to an action, sets the labels, then hides buttons
 * according to the user's access groups. Submenu and back buttons swap the content pane between
 * panels; every other button opens another screen's shared frame and hides this one. A single
 * instance is kept in a static field and handed out by getFrame, which returns null if the
 * permission check failed.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.Constants;
import com.quadelor.radiofrequencia.Security.GruposAcesso;
import com.quadelor.radiofrequencia.controller.DefaultController;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.bd.Local;
import com.quadelor.radiofrequencia.util.UtilGbc;
import com.quadelor.swing.Acoes;
import com.quadelor.swing.ActionExtension;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JFInicio extends JFGeneric {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared instance, volatile so that the double-checked locking in getFrame sees a fully built
	 * frame. It is assigned only at the end of a successful constructor.
	 */
	private static volatile JFInicio frame;
	private JButton jButtonEntradasSaidas;
	private JButton jButtonConsulta;
	private JButton jButtonRecebimento;
	private JButton jButtonRecebimentoOutros;
	private JButton jButtonCriacaoArmazenagem;
	private JButton jButtonArmazenagem;
	private JButton jButtonSeparacaoSaida;
	private JButton jButtonTransferencia;
	private JButton jButtonAjusteEstoque;
	private JButton jButtonRessuprimento;
	private JButton jButtonDefinirEnderecamento;
	private JButton jButtonTransferenciaEndereco;
	private JButton jButtonManutencao;
	private JButton jButtonInventario;
	/**
	 * Index 0 is the main menu, 1 the entries/exits submenu and 2 the maintenance submenu; the
	 * navigation methods test panels by these indexes.
	 */
	private JPanel[] panels;
	private int alturaBotao;

	/**
	 * Private so instances come only through getFrame. initComponents must run before initAcoes,
	 * because initAcoes binds actions to the buttons it creates, including jButtonVoltar.
	 */
	private JFInicio() {
		TITULO = "Rádio Frequência";
		setTitle(TITULO);
		this.initComponents();
		initAcoes();
		// Labels are set after the actions are bound, so they are the last text applied to each
		// button.
		jButtonEntradasSaidas.setText("Entradas/Saídas >");
		jButtonRecebimento.setText("Recebimento");
		jButtonRecebimentoOutros.setText("Recebimento (outras entradas)");
		jButtonSeparacaoSaida.setText("Separação Saída");
		jButtonCriacaoArmazenagem.setText("Armazenagem (criar)");
		jButtonArmazenagem.setText("Armazenagem (executar)");
		jButtonTransferencia.setText("Transferência (Saldo)");
		jButtonAjusteEstoque.setText("Ajuste de Estoque");
		jButtonRessuprimento.setText("Ressuprimento");
		jButtonDefinirEnderecamento.setText("Definir Endereçamento");
		jButtonTransferenciaEndereco.setText("Remanejamento de Endereço");
		jButtonConsulta.setText("Consulta");
		jButtonManutencao.setText("Manutenção >");
		jButtonVoltar.setText("< Voltar");
		jButtonInventario.setText("Contagem/Inventário");
		// On failure the constructor returns before frame is assigned, so getFrame yields null and
		// the next getFrame call tries to build a new instance.
		if (!aplicaPermissoes()) {
			super.enviarMensagem("erro.definir.permissoes");
			return;
		}
		frame = this;
	}

	/**
	 * Creates every button with the shared font and lays them out one per row, with a row counter
	 * i that restarts at 0 for each panel. It ends by showing panel 0.
	 */
	public void initComponents() {
		alturaBotao = 16;
		panels = new JPanel[3];
		for (int p = 0; p < panels.length; p++) {
			panels[p] = new JPanel();
			panels[p].setLayout(new GridBagLayout());
		}
		jButtonEntradasSaidas = new JButton();
		jButtonEntradasSaidas.setFont(defaultFonte);
		jButtonCriacaoArmazenagem = new JButton();
		jButtonCriacaoArmazenagem.setFont(defaultFonte);
		jButtonArmazenagem = new JButton();
		jButtonArmazenagem.setFont(defaultFonte);
		jButtonTransferencia = new JButton();
		jButtonTransferencia.setFont(defaultFonte);
		jButtonRessuprimento = new JButton();
		jButtonRessuprimento.setFont(defaultFonte);
		jButtonManutencao = new JButton();
		jButtonManutencao.setFont(defaultFonte);
		jButtonConsulta = new JButton();
		jButtonConsulta.setFont(defaultFonte);
		jButtonRecebimento = new JButton();
		jButtonRecebimento.setFont(defaultFonte);
		jButtonRecebimentoOutros = new JButton();
		jButtonRecebimentoOutros.setFont(defaultFonte);
		jButtonSeparacaoSaida = new JButton();
		jButtonSeparacaoSaida.setFont(defaultFonte);
		jButtonAjusteEstoque = new JButton();
		jButtonAjusteEstoque.setFont(defaultFonte);
		jButtonDefinirEnderecamento = new JButton();
		jButtonDefinirEnderecamento.setFont(defaultFonte);
		jButtonTransferenciaEndereco = new JButton();
		jButtonTransferenciaEndereco.setFont(defaultFonte);
		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		jButtonInventario = new JButton();
		jButtonInventario.setFont(defaultFonte);
		// The main panel gets rows 0 to 7 for its buttons and row 8 for the footer.
		int i = 0, panelIndex = 0;
		panels[panelIndex].add(jButtonEntradasSaidas, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		panels[panelIndex].add(jButtonRecebimento, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		panels[panelIndex].add(jButtonCriacaoArmazenagem, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null,
				defaultInsetsButton));
		panels[panelIndex].add(jButtonArmazenagem, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		panels[panelIndex].add(jButtonTransferencia, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		panels[panelIndex].add(jButtonRessuprimento, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		panels[panelIndex].add(jButtonConsulta, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		panels[panelIndex].add(jButtonManutencao, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		// Footer text: the branch id in brackets followed by the server URL, e.g. "[3] " plus the
		// URL.
		JLabel url = new JLabel("[" + DefaultController.getInstance().getFilialID() + "] " + Local.getLocal().getUrlServidor());
		url.setHorizontalAlignment(SwingConstants.LEFT);
		JLabel jLabelVersion = new JLabel("v" + Constants.VERSION);
		jLabelVersion.setHorizontalAlignment(SwingConstants.RIGHT);
		JPanel bottom = new JPanel();
		bottom.setLayout(new GridBagLayout());
		// getHeight is still 0 here because the label has not been laid out yet.
		bottom.add(url, UtilGbc.getGridBagConstraints(0, 0, jLabelVersion.getHeight(), 0.D, null, defaultInsetsNoSpaces));
		bottom.add(jLabelVersion, UtilGbc.getGridBagConstraints(1, 0, jLabelVersion.getHeight(), 0.D, null, defaultInsetsNoSpaces));
		// The footer uses weight 0 and a bottom inset of 2, keeping the side insets of the
		// buttons.
		panels[panelIndex].add(bottom, UtilGbc.getGridBagConstraints(0, i++, jLabelVersion.getHeight(), 0.D, null, new Insets(0,
				defaultInsetsButton.left, 2, defaultInsetsButton.right)));
		// Panel 1, the entries/exits submenu, holds two buttons in rows 0 and 1.
		panelIndex++;
		i = 0;
		panels[panelIndex].add(jButtonRecebimentoOutros, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		panels[panelIndex].add(jButtonSeparacaoSaida, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		// Panel 2, the maintenance submenu, holds four buttons in rows 0 to 3.
		panelIndex++;
		i = 0;
		panels[panelIndex].add(jButtonAjusteEstoque, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		panels[panelIndex].add(jButtonDefinirEnderecamento, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		panels[panelIndex].add(jButtonTransferenciaEndereco, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		panels[panelIndex].add(jButtonInventario, UtilGbc.getGridBagConstraints(0, i++, alturaBotao, 1.D, null, defaultInsetsButton));
		// Starts on the main menu. The back button is placed only when a submenu is opened.
		this.iniciaVoltar();
	}

	public void initAcoes() {
		// Each action name is the matching @ActionExtension method name with an "action" prefix
		// and its first letter capitalised, e.g. "actionIniciaConsulta" for iniciaConsulta.
		Acoes.setupAcao(this);
		Acoes.setActionForJButton(jButtonEntradasSaidas, Acoes.getAction(this, "actionIniciaEntradasSaidas"));
		Acoes.setActionForJButton(jButtonRecebimento, Acoes.getAction(this, "actionIniciaOrdemServicoRecebimento"));
		Acoes.setActionForJButton(jButtonRecebimentoOutros, Acoes.getAction(this, "actionIniciaOrdemServicoRecebimentoOutros"));
		Acoes.setActionForJButton(jButtonCriacaoArmazenagem, Acoes.getAction(this, "actionIniciaCriacaoArmazenagem"));
		Acoes.setActionForJButton(jButtonArmazenagem, Acoes.getAction(this, "actionIniciaOrdemServicoArmazenagem"));
		Acoes.setActionForJButton(jButtonTransferencia, Acoes.getAction(this, "actionIniciaOrdemServicoTransferencia"));
		Acoes.setActionForJButton(jButtonAjusteEstoque, Acoes.getAction(this, "actionIniciaOrdemServicoAjusteEstoque"));
		Acoes.setActionForJButton(jButtonRessuprimento, Acoes.getAction(this, "actionIniciaOrdemServicoRessuprimento"));
		Acoes.setActionForJButton(jButtonSeparacaoSaida, Acoes.getAction(this, "actionIniciaOrdemServicoSeparacaoSaida"));
		Acoes.setActionForJButton(jButtonDefinirEnderecamento, Acoes.getAction(this, "actionIniciaDefinirEnderecamento"));
		Acoes.setActionForJButton(jButtonTransferenciaEndereco, Acoes.getAction(this, "actionIniciaTransferenciaEndereco"));
		Acoes.setActionForJButton(jButtonConsulta, Acoes.getAction(this, "actionIniciaConsulta"));
		Acoes.setActionForJButton(jButtonManutencao, Acoes.getAction(this, "actionIniciaManutencao"));
		Acoes.setActionForJButton(jButtonVoltar, Acoes.getAction(this, "actionIniciaVoltar"));
		Acoes.setActionForJButton(jButtonInventario, Acoes.getAction(this, "actionIniciaOrdemServicoInventario"));
	}

	/**
	 * Shows panel 1 and hides the others. The single back button moves onto the panel, because a
	 * Swing component has one parent and add detaches it from wherever it was.
	 */
	@ActionExtension
	public void iniciaEntradasSaidas() {
		for (JPanel p : panels) {
			if (p == panels[1]) {
				// The row is the panel's current component count, hidden buttons included. On a
				// first visit the count is 2, so the back button goes to row 2. If the button is
				// still in this panel from an earlier visit, it counts itself and is re-added at
				// row 3; empty rows take no space, so the layout looks the same.
				p.add(
						jButtonVoltar,
						UtilGbc.getGridBagConstraints(0, p.getComponents().length, alturaBotao, 1.D, null, defaultInsetsButton));
				p.setVisible(true);
				setContentPane(p);
			} else {
				p.setVisible(false);
			}
		}
	}

	/**
	 * Same as iniciaEntradasSaidas but for panel 2. There the back button lands in row 4 on a
	 * first visit.
	 */
	@ActionExtension
	public void iniciaManutencao() {
		for (JPanel p : panels) {
			if (p == panels[2]) {
				p.add(
						jButtonVoltar,
						UtilGbc.getGridBagConstraints(0, p.getComponents().length, alturaBotao, 1.D, null, defaultInsetsButton));
				p.setVisible(true);
				setContentPane(p);
			} else {
				p.setVisible(false);
			}
		}
	}

	/**
	 * Each screen button follows this pattern: it shows the target screen's shared frame, placed
	 * relative to this one, and hides this menu. The target screen is left to bring the menu back.
	 */
	@ActionExtension
	public void iniciaConsulta() {
		JFConsulta.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaOrdemServicoRecebimento() {
		JFOSRecebimento.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaOrdemServicoRecebimentoOutros() {
		JFOSRecebimentoOutros.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaCriacaoArmazenagem() {
		JFCriacaoArmazenagem.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaOrdemServicoArmazenagem() {
		JFOSArmazenamento.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaOrdemServicoSeparacaoSaida() {
		JFOSSeparacaoSaida.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaOrdemServicoTransferencia() {
		JFOSTransferencia.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaOrdemServicoAjusteEstoque() {
		JFAjusteEstoque.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaOrdemServicoRessuprimento() {
		JFOSRessuprimento.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaDefinirEnderecamento() {
		JFEnderecamento.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaTransferenciaEndereco() {
		JFOSTransferenciaEndereco.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@ActionExtension
	public void iniciaOrdemServicoInventario() {
		JFOSInventario.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	/**
	 * Sets each button's visibility from the user's access groups in Config. A submenu button is
	 * shown when any group used inside that submenu is granted, e.g. Manutenção needs at least one
	 * of inventory, stock adjustment, address relocation or addressing. Returns false if any check
	 * throws, and the constructor treats that as a failed start.
	 */
	public boolean aplicaPermissoes() {
		try {
			jButtonEntradasSaidas.setVisible(Config.getConfig().checkPermission(GruposAcesso.RECEBIMENTO)
					|| Config.getConfig().checkPermission(GruposAcesso.SAIDA));
			jButtonManutencao.setVisible(Config.getConfig().checkPermission(GruposAcesso.INVENTARIO)
					|| Config.getConfig().checkPermission(GruposAcesso.AJUSTE_ESTOQUE)
					|| Config.getConfig().checkPermission(GruposAcesso.REMANEJAMENTO_ENDERECO)
					|| Config.getConfig().checkPermission(GruposAcesso.ENDERECAMENTO));
			jButtonRecebimento.setVisible(Config.getConfig().checkPermission(GruposAcesso.RECEBIMENTO));
			jButtonRecebimentoOutros.setVisible(Config.getConfig().checkPermission(GruposAcesso.RECEBIMENTO));
			jButtonCriacaoArmazenagem.setVisible(Config.getConfig().checkPermission(GruposAcesso.RECEBIMENTO)
					|| Config.getConfig().checkPermission(GruposAcesso.ARMAZENAGEM));
			jButtonArmazenagem.setVisible(Config.getConfig().checkPermission(GruposAcesso.ARMAZENAGEM));
			jButtonTransferencia.setVisible(Config.getConfig().checkPermission(GruposAcesso.TRANSFERENCIA_SALDO));
			jButtonRessuprimento.setVisible(Config.getConfig().checkPermission(GruposAcesso.RESSUPRIMENTOC)
					|| Config.getConfig().checkPermission(GruposAcesso.RESSUPRIMENTOR));
			jButtonSeparacaoSaida.setVisible(Config.getConfig().checkPermission(GruposAcesso.SAIDA));
			jButtonAjusteEstoque.setVisible(Config.getConfig().checkPermission(GruposAcesso.AJUSTE_ESTOQUE));
			jButtonDefinirEnderecamento.setVisible(Config.getConfig().checkPermission(GruposAcesso.ENDERECAMENTO));
			jButtonTransferenciaEndereco.setVisible(Config.getConfig().checkPermission(GruposAcesso.REMANEJAMENTO_ENDERECO));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Shows panel 0 and hides both submenus. It is called at the end of initComponents and by the
	 * back button. The back button stays on the hidden submenu until a submenu is opened again.
	 */
	@ActionExtension
	public void iniciaVoltar() {
		for (JPanel p : panels) {
			if (p == panels[0]) {
				p.setVisible(true);
				setContentPane(p);
			} else {
				p.setVisible(false);
			}
		}
	}

	/**
	 * Double-checked locking: the unsynchronized test avoids the lock once the frame exists, and
	 * the second test inside the lock stops two threads from building two frames. The constructor
	 * publishes itself through frame, so the new instance's return value is not used.
	 */
	public static JFInicio getFrame(JFGeneric parentComponent) {
		if (frame == null) {
			synchronized (JFInicio.class) {
				if (frame == null) {
					new JFInicio();
				}
			}
		}
		// A null result means the permission check failed; callers must handle it.
		if (frame == null) {
			return null;
		}
		// Runs on every call, so the menu is re-centred over whichever screen asks for it.
		frame.setLocationRelativeTo(parentComponent);
		return frame;
	}
}
