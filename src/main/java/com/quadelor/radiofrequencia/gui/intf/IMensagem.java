/*
 * Declares sending keyed messages, with or without parameters, and captcha messages that return a
 * boolean, with or without an access code.
 */
package com.quadelor.radiofrequencia.gui.intf;

public interface IMensagem {

	public void enviarMensagem(String chave);
	
	public boolean enviarMensagemCaptcha(String mensagem);

	public boolean enviarMensagemCaptcha(String mensagem, String codigoAcesso);

	public void enviarMensagem(String chave, String[] parametros);
}
