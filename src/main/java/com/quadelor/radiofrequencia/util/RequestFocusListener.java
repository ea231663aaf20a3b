package com.quadelor.radiofrequencia.util;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Dá o foco ao campo quando o diálogo que o contém é exibido, para que o operador possa digitar
 * sem clicar nele. O JOptionPane leva o foco para o botão inicial logo depois de exibido, então o
 * campo o toma de volta na primeira vez que outro componente do diálogo o recebe.
 */
public class RequestFocusListener implements AncestorListener {

	private PropertyChangeListener ouvinteFoco;

	@Override
	public void ancestorAdded(AncestorEvent e) {
		final JComponent campo = e.getComponent();
		final Window janela = SwingUtilities.getWindowAncestor(campo);
		final KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		removeOuvinteFoco();
		ouvinteFoco = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evento) {
				Object dono = evento.getNewValue();
				if (dono instanceof Component && dono != campo && SwingUtilities.getWindowAncestor((Component) dono) == janela) {
					removeOuvinteFoco();
					campo.requestFocusInWindow();
				}
			}
		};
		kfm.addPropertyChangeListener("focusOwner", ouvinteFoco);
		campo.requestFocusInWindow();
	}

	@Override
	public void ancestorRemoved(AncestorEvent e) {
		removeOuvinteFoco();
	}

	@Override
	public void ancestorMoved(AncestorEvent e) {
	}

	private void removeOuvinteFoco() {
		if (ouvinteFoco != null)
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("focusOwner", ouvinteFoco);
		ouvinteFoco = null;
	}

}
