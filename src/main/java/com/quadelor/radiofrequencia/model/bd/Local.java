/*
 * Lazily opens a single static SysConexao under the default connection name and hands it out. It
 * reuses that connection while it stays open. getLocal returns null when opening fails.
 */
package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.jbusiness.sys.SysConexao;
import com.quadelor.jbusiness.sys.SysRuntime;

public class Local {

	private static SysConexao sysConexao;

	public static SysConexao getLocal() {
		if (!init()) {
			return null;
		}
		return sysConexao;
	}

	private static boolean init() {
		try {

			// An open connection is reused, so only the first call or a call after closing goes on
			// to reconnect.
			if ((sysConexao != null) && (!sysConexao.isClosed())) {
				return true;
			}

			System.out.println("Radio Frequencia - abrindo conex\u00e3o...");

			String nomeConexaoPadrao = SysRuntime.getNomeConexaoPadrao();
			sysConexao = SysConexao.getSysConexao(nomeConexaoPadrao);

			if(!sysConexao.ativaConexao()) {
				return false;
			}

			if ((sysConexao != null) && (!sysConexao.isClosed())) {
                // On success, the connection's name is saved as the default and the connection is
                // registered globally through SysConexao.setSysConexao.
                SysRuntime.saveNomeConexaoPadrao(sysConexao.getNome());
                SysConexao.setSysConexao(sysConexao);
				System.out.println("Radio Frequencia - Conex\u00e3o OK (" + sysConexao.getUrlServidor() + ")");
				return true;
			} else {
				System.out.println("Radio Frequencia - Erro na conex\u00e3o.");
			}

		} catch (Exception e) {
			// Any exception is printed and makes init return false, so getLocal returns null.
			System.out.println(e.toString());
		}

		return false;
	}

	public static void quitApp() {
	}

}
