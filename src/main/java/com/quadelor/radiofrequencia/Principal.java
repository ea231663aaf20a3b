/*
 * Starts the application by setting up Swing defaults, the shared runtime and the default
 * controller, then shows the main frame. Principal works as a lazily created singleton. instance
 * is set only when the constructor reaches its end with a controller, so a null from getPrincipal
 * means startup failed.
 */
package com.quadelor.radiofrequencia;

import com.quadelor.Execucao;
import com.quadelor.jbusiness.sys.SysRuntime;
import com.quadelor.radiofrequencia.controller.DefaultController;
import com.quadelor.radiofrequencia.gui.JFInicio;

import javax.swing.UIManager;

public class Principal {
	
	// controle da iniciação do aplicativo
	private static volatile Principal instance = null;
	
	private Principal() {
		try {
			
			// alterando apenas o LookAndFeel para o do sistema.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			
			// Button captions for every later JOptionPane dialog, in Portuguese.
			UIManager.put("OptionPane.cancelButtonText", "Cancelar");
			UIManager.put("OptionPane.noButtonText", "Não");
			UIManager.put("OptionPane.okButtonText", "Ok");
			UIManager.put("OptionPane.yesButtonText", "Sim");
	
			// Inicializando o ambiente de execução
			SysRuntime.getSysRuntime();
			// Builds the program name from the constants, giving "Radio Frequencia v1.6.5k".
			Execucao.setNomePrograma((new StringBuilder(String.valueOf(Constants.TITULO))).append(" v").append(Constants.VERSION).toString());
			SysRuntime.setNomeDicionario(Constants.DICIONARIO);
			
			// Inicializando o controlador padrão
 			DefaultController defaultController = DefaultController.getInstance();
			
			// sem controlador a aplicação não é inicializada
			if (defaultController == null)
				return;
			
			// Published only after every step succeeded; any earlier return or exception leaves
			// instance null.
			instance = this;
		} catch (Exception e) {
			// Failures are printed rather than rethrown, so callers see only a null instance.
			System.out.println(e.toString());
			return;
		}
	}
	
	/**
	 * Prints the banner on every call, then uses double-checked locking on the volatile field, so
	 * the constructor runs at most once while it keeps succeeding.
	 */
	public static Principal getPrincipal() {
		
		System.out.println("[" + Constants.TITULO + " v" + Constants.VERSION + "]");

		if (instance == null) {
			synchronized(Principal.class) {
				if (instance == null) {
					Principal principal = new Principal();
					// Still null means the constructor did not publish itself; the discarded
					// object's finalize is invoked and any Throwable is printed.
					if (instance == null) {
						try {
							principal.finalize();
						} catch (Throwable error) {
							error.printStackTrace();
						}
					}
				}
			}
		}

		return instance;
	}
	
	public static void main(String[] args) {

		// Any argument means the UI is never started: exactly "-v" prints the version, anything
		// else prints usage, and both return.
		if (args != null && args.length > 0) {
			if (args.length == 1 && args[0].equals("-v")) {
				System.out.println(Constants.TITULO + " v" + Constants.VERSION);
			}
			else {
				System.out.println ("Parâmetros:");
				System.out.println("[-v] Mostra versão atual e sai.");
			}
			
			return;
		}
		
		if (getPrincipal() != null) {
			JFInicio mainFrame = JFInicio.getFrame(null);
			SysRuntime.setMainFrame(mainFrame);
			mainFrame.setVisible(true);
		} else {
			// Startup failure ends the process with exit status 1.
			System.out.println ("Erro ao inicializar a aplicação.");
			System.exit(1);
		}
	}
	
}
