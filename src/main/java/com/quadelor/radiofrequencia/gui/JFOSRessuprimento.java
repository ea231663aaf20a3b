/*
 * Lists the replenishment service orders and lets the operator open one by typing or scanning its
 * ID. A single frame is built on first use, and each getFrame call centers it, restores the prompt
 * and reloads the grid through RessuprimentoController, without timing. ENTER in the input field
 * runs registraLeitura, which parses the ID, checks with the controller that the order can be
 * selected and confirms resuming a pending one. It then requires validaDadosProcesso to pass
 * before it resets its own prompt, hides itself and shows JFOSRessuprimentoItems. The back button
 * returns to JFInicio and the X button clears the input.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.controller.RessuprimentoController;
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

public class JFOSRessuprimento extends JFGeneric
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared instance, created only by getFrame since the constructor is private.
	 */
	private static JFOSRessuprimento frame;

	/**
	 * ID from the last read, nulled before parsing so a failed parse leaves no stale value.
	 */
	private Integer idOS;
	private JLabel jLabelOS;
	
	private JFOSRessuprimento()
	{
		// Components must exist before initAcoes binds actions to them and before the texts below
		// are set.
		initComponents();
		initAcoes();
		
		TITULO = "RESSUPRIMENTO";
		this.setTitle(TITULO);

		this.jLabelOS.setText("Ordens de Serviço de Ressuprimento:");
		this.jButtonVoltar.setText("Voltar");
		this.jButtonLimparCampos.setText("X");
	}

	public void initComponents()
	{
		// Rows advance by one per add: title 0, grid 1, prompt 2, input panel 3, back button 4.
		int i = 0;
		int colSpan = 2;
		
		jLabelOS = new JLabel();
		jLabelOS.setFont(this.defaultFonteNegrito);
		getContentPane().add(jLabelOS, UtilGbc.getGridBagConstraints(0,i++,0,null,colSpan,this.defaultInsetsLabels));
		gradeOS = new CadastroNavegacaoGrade();
		getContentPane().add(gradeOS, UtilGbc.getGridBagConstraints(0,i++,0,1.0,colSpan,this.defaultInsets));

		jLabelEnderecoOuProduto = new JLabel();
		jLabelEnderecoOuProduto.setFont(this.defaultFonte);
		getContentPane().add(jLabelEnderecoOuProduto, UtilGbc.getGridBagConstraints(0,i++,0,null,colSpan,this.defaultInsets));

		// Nested panel so the input field and the X button share one row.
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		jTextFieldEnderecoOuProduto = new JTextField();
		jTextFieldEnderecoOuProduto.setFont(defaultFonte);
		p.add(jTextFieldEnderecoOuProduto, UtilGbc.getGridBagConstraints(0,0,0,null,1,this.defaultInsetsNoSpaces));
		jButtonLimparCampos = new JButton();
		jButtonLimparCampos.setFont(defaultFonte);
		p.add(jButtonLimparCampos, UtilGbc.getGridBagConstraints(1,0,0,null,null,1,this.defaultInsetsNoSpaces));
		getContentPane().add(p, UtilGbc.getGridBagConstraints(0,i++,0,null,colSpan,this.defaultInsets));

		jButtonVoltar = new JButton();
		jButtonVoltar.setFont(defaultFonte);
		getContentPane().add(jButtonVoltar, UtilGbc.getGridBagConstraints(0,i++,2,null,colSpan,this.defaultInsets));
		
		// Focus returns to the input field every time the window is activated, ready for the next
		// scan.
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowActivated(WindowEvent e)
			{
				super.windowActivated(e);
				jTextFieldEnderecoOuProduto.requestFocusInWindow();

			}
		});

		
	}

	public void initAcoes()
	{
		Acoes.setupAcao(this);

		// INPUTMAP - association of Action to a KeyStroke, when JComponent has focus
		this.jTextFieldEnderecoOuProduto.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), Acoes.getAction(this,"actionRegistraLeitura"));		// LEITURA
		
		// ActionListener - adds action when the JComponent is clicked
		Acoes.setActionForJButton(this.jButtonVoltar, Acoes.getAction(this,"actionVoltar"));
		Acoes.setActionForJButton(this.jButtonLimparCampos, Acoes.getAction(this,"actionLimparCampos"));
	}

	@Override
	@ActionExtension
	public void voltar()
	{
		// Shows the start frame and hides this one without disposing it, so the shared instance is
		// kept.
		JFInicio.getFrame(this).setVisible(true);
		this.setVisible(false);
	}

	@Override
	@ActionExtension
	public void limparCampos()
	{
		resetLabels();
	}
	
	@Override
	@ActionExtension
	public void registraLeitura()
	{
		// Trimmed first, so " 7 " becomes order 7 and input that is only spaces falls through to
		// the empty-field message.
		String valor = jTextFieldEnderecoOuProduto.getText().trim();

		// Emptied before validation, so the field is clear after every outcome.
		this.jTextFieldEnderecoOuProduto.setText("");
		if (valor != null && !valor.isEmpty()) 
		{
			this.idOS = null;
			try 
			{
				this.idOS = Integer.parseInt(valor);
			} 
			catch (Exception e) 
			{
				// Non-numeric text or a number outside int range, e.g. "12a" or "99999999999", is
				// reported as an order not found.
				this.enviarMensagem("atencao.OS.naoencontrada");
				this.jTextFieldEnderecoOuProduto.requestFocusInWindow();
				return;
			}

			// OS ?
			if (RessuprimentoController.getRessuprimentoController().selecionarOS(this.idOS)) 
			{
				// OS Pendente?
				if (RessuprimentoController.getRessuprimentoController().getSituacaoOS(this.idOS).equals("P")) 
				{
					// Only situation "P" needs confirmation. Refusing returns before the data
					// check and leaves this frame showing.
					if (!this.enviarMensagemCaptcha("Retomar Ordem de Serviço PENDENTE"))
						return;
				}

				// Checked after the pending confirmation. A failed check shows the error and keeps
				// this frame open without opening the items.
				if (!RessuprimentoController.getRessuprimentoController().validaDadosProcesso(this.idOS))
				{
					this.enviarMensagem("erro.ressuprimento.falta.endereco.destino.anexo.movimentos");
					return;
				}
					

				// The prompt is reset before leaving, so this frame is clean when it is shown
				// again.
				this.resetLabels();
				JFOSRessuprimentoItems.getFrame(this, idOS).setVisible(true);
				this.setVisible(false);
			} 
			else 
			{
				this.enviarMensagem("atencao.OS.naoencontrada");
				// After an ID the controller did not select, the grid is reloaded.
				this.atualizaGrade();
			}
			return;

		}
		// Only reached for empty trimmed input.
		this.enviarMensagem("erro.campovazio");
		this.jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
	
	private void resetLabels()
	{
		// Restores the prompt, empties and focuses the field. Used by the X button, before opening
		// items, and by getFrame.
		this.jLabelEnderecoOuProduto.setText("Informe o ID da Ordem de Serviço:");
		this.jTextFieldEnderecoOuProduto.setText("");
		this.jTextFieldEnderecoOuProduto.requestFocusInWindow();
	}
	
	private void atualizaGrade()
	{
		RessuprimentoController.getRessuprimentoController().atualizaGrade(this.gradeOS);
	}

	public static JFOSRessuprimento getFrame(JFGeneric parentComponent)
	{
		if (frame == null)
			frame = new JFOSRessuprimento();
		
        // Center frame on its parent component
        frame.setLocationRelativeTo(parentComponent);
        
        // Runs on every call, so a returning operator sees a fresh prompt and a reloaded grid.
        frame.resetLabels();
        
    	frame.atualizaGrade();

		return frame;
	}
}
