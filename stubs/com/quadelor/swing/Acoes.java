/*
 * Substitui a classe com.quadelor.swing.Acoes da biblioteca do fabricante, que não se pode obter:
 * uma Action por método @ActionExtension da janela (ver README, "stubs/").
 */

package com.quadelor.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

public class Acoes {

	private static final Map<Object, Map<String, Action>> acoes = new WeakHashMap<Object, Map<String, Action>>();

	/**
	 * Makes one Action named "action" + the capitalised method name for each @ActionExtension
	 * method of the owner, and puts each Action under itself in the ActionMap of every component
	 * the owner holds, so an Action put in an InputMap fires.
	 */
	public static void setupAcao(final Object owner) {
		Map<String, Action> doOwner = new HashMap<String, Action>();
		for (final Method metodo : owner.getClass().getMethods()) {
			if (!metodo.isAnnotationPresent(ActionExtension.class))
				continue;
			String nome = "action" + Character.toUpperCase(metodo.getName().charAt(0)) + metodo.getName().substring(1);
			doOwner.put(nome, new AbstractAction(nome) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						metodo.invoke(owner);
					} catch (InvocationTargetException ex) {
						if (ex.getCause() instanceof RuntimeException)
							throw (RuntimeException) ex.getCause();
						if (ex.getCause() instanceof Error)
							throw (Error) ex.getCause();
						throw new RuntimeException(ex.getCause());
					} catch (IllegalAccessException ex) {
						throw new RuntimeException(ex);
					}
				}
			});
		}
		synchronized (acoes) {
			acoes.put(owner, doOwner);
		}
		if (owner instanceof Container)
			registraNoActionMap((Container) owner, doOwner);
	}

	private static void registraNoActionMap(Container container, Map<String, Action> doOwner) {
		if (container instanceof JComponent) {
			for (Action acao : doOwner.values())
				((JComponent) container).getActionMap().put(acao, acao);
		}
		for (Component filho : container.getComponents()) {
			if (filho instanceof Container)
				registraNoActionMap((Container) filho, doOwner);
		}
	}

	public static Action getAction(Object owner, String nome) {
		synchronized (acoes) {
			Map<String, Action> doOwner = acoes.get(owner);
			return doOwner != null ? doOwner.get(nome) : null;
		}
	}

	public static void setActionForJButton(JButton botao, Action acao) {
		botao.setAction(acao);
	}

}
