/*
 * Forwards every IMensagem call unchanged to the JFGeneric frame given at construction, returning
 * the frame's captcha answer as is, so code holding only an IMensagem shows messages on that
 * frame.
 */
package com.quadelor.radiofrequencia.gui;

import com.quadelor.radiofrequencia.gui.intf.IMensagem;

/**
 * Encaminha as mensagens para a tela alvo.
 *
 */
public class MessageHandler implements IMensagem {
  /**
   * Fixed by the constructor; if it is null, each call throws NullPointerException.
   */
  private JFGeneric targetFrame;

  public MessageHandler(JFGeneric targetFrame) {
    this.targetFrame = targetFrame;
  }

  @Override
  public void enviarMensagem(String chave) {
    targetFrame.enviarMensagem(chave);
  }

  @Override
  public void enviarMensagem(String chave, String[] parametros) {
    targetFrame.enviarMensagem(chave, parametros);
  }

  @Override
  public boolean enviarMensagemCaptcha(String mensagem) {
    return targetFrame.enviarMensagemCaptcha(mensagem);
  }

  @Override
  public boolean enviarMensagemCaptcha(String mensagem1, String mensagem2) {
    return targetFrame.enviarMensagemCaptcha(mensagem1, mensagem2);
  }
}
