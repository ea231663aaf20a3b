package com.quadelor.radiofrequencia.util;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Dá o foco ao campo quando o diálogo que o contém é exibido, para que o operador possa digitar
 * sem clicar nele.
 */
public class RequestFocusListener implements AncestorListener {

	@Override
	public void ancestorAdded(AncestorEvent e) {
		e.getComponent().requestFocusInWindow();
	}

	@Override
	public void ancestorRemoved(AncestorEvent e) {
	}

	@Override
	public void ancestorMoved(AncestorEvent e) {
	}

}
