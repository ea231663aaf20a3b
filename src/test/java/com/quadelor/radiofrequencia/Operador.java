package com.quadelor.radiofrequencia;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadelor.radiofrequencia.util.MyCaptcha;
import com.quadelor.radiofrequencia.util.UtilMensagem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Drives the screens as their user does, on the event thread, and answers every message, question
 * and captcha the program opens: messages with Ok, captchas with the right code, questions with
 * the answers queued by responde (the first option when none is queued). Every dialog's text is
 * kept in mensagens.
 */
public class Operador {

	public final List<String> mensagens = Collections.synchronizedList(new ArrayList<String>());

	private final ConcurrentLinkedDeque<String> respostas = new ConcurrentLinkedDeque<String>();

	private final Map<Window, Boolean> atendidos = Collections.synchronizedMap(new WeakHashMap<Window, Boolean>());

	private final List<CountDownLatch> pendentes = Collections.synchronizedList(new ArrayList<CountDownLatch>());

	private final AtomicReference<Throwable> erro = new AtomicReference<Throwable>();

	public Operador() {
		Thread vigia = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(25);
					SwingUtilities.invokeAndWait(this::atendeDialogos);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "operador");
		vigia.setDaemon(true);
		vigia.start();
	}

	/** Answers for the next questions: "Sim", "Não", "Ok", "Cancelar", "Orig.", "Dest.", a text to type; for a captcha "Cancelar" or "Errado". */
	public void responde(String... novas) {
		Collections.addAll(respostas, novas);
	}

	/**
	 * Runs the action on the event thread and waits for it, or for a window that is not a message to
	 * open. Inside such a window (the traceability dialog) it waits for this action alone, or for
	 * another such window.
	 */
	public void executa(Runnable acao) {
		List<Window> abertas = alheias();
		CountDownLatch fim = new CountDownLatch(1);
		pendentes.add(fim);
		SwingUtilities.invokeLater(() -> {
			try {
				acao.run();
			} catch (Throwable t) {
				erro.compareAndSet(null, t);
			} finally {
				fim.countDown();
			}
		});
		if (abertas.isEmpty())
			aguarda();
		else
			aguardaNoDialogo(fim, abertas);
	}

	private void aguardaNoDialogo(CountDownLatch fim, List<Window> abertas) {
		long limite = System.currentTimeMillis() + 30000;
		try {
			while (!fim.await(25, TimeUnit.MILLISECONDS)) {
				List<Window> novas = alheias();
				novas.removeAll(abertas);
				if (!novas.isEmpty())
					break;
				if (System.currentTimeMillis() > limite)
					throw new AssertionError("a ação não terminou; mensagens: " + mensagens);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		Throwable t = erro.getAndSet(null);
		if (t != null)
			throw new AssertionError("a ação lançou " + t, t);
	}

	/** The showing modal windows that are not messages. */
	private List<Window> alheias() {
		List<Window> abertas = new ArrayList<Window>();
		naTela(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && achaOpcoes(w) == null)
					abertas.add(w);
			}
		});
		return abertas;
	}

	/** Waits for the actions under way, or for a window that is not a message to open. */
	public void aguarda() {
		long limite = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				synchronized (pendentes) {
					pendentes.removeIf(l -> l.getCount() == 0);
					if (pendentes.isEmpty())
						break;
				}
				if (!alheias().isEmpty())
					break;
				if (System.currentTimeMillis() > limite)
					throw new AssertionError("a ação não terminou; mensagens: " + mensagens);
				pendentes.get(0).await(25, TimeUnit.MILLISECONDS);
			}
			SwingUtilities.invokeAndWait(() -> {
			});
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Throwable t = erro.getAndSet(null);
		if (t != null)
			throw new AssertionError("a ação lançou " + t, t);
	}

	/** Presses the button. */
	public void clica(AbstractButton botao) {
		executa(botao::doClick);
	}

	/** Types the text in the field and presses ENTER, through the key binding the screen made. */
	public void le(JTextField campo, String texto) {
		executa(() -> {
			campo.setText(texto);
			KeyStroke enter = KeyStroke.getKeyStroke("ENTER");
			Object chave = campo.getInputMap(JComponent.WHEN_FOCUSED).get(enter);
			Action acao = chave != null ? campo.getActionMap().get(chave) : null;
			assertNotNull(acao, "ENTER não está ligado ao campo");
			SwingUtilities.notifyAction(acao, enter, new KeyEvent(campo, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'), campo, 0);
		});
	}

	/** Closes the window as its close button does. */
	public void fecha(Window janela) {
		executa(() -> janela.dispatchEvent(new WindowEvent(janela, WindowEvent.WINDOW_CLOSING)));
	}

	/** The showing window of that class. */
	public <T extends Window> T tela(Class<T> classe) {
		AtomicReference<T> achada = new AtomicReference<T>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (classe.isInstance(w) && w.isShowing())
						achada.set(classe.cast(w));
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		assertNotNull(achada.get(), classe.getSimpleName() + " não está na tela");
		return achada.get();
	}

	/** The showing button (or radio button) with that text in the window. */
	public AbstractButton botao(Window janela, String texto) {
		List<AbstractButton> achados = new ArrayList<AbstractButton>();
		naTela(() -> {
			for (Component c : componentes(janela))
				if (c instanceof AbstractButton && c.isShowing() && texto.equals(((AbstractButton) c).getText()))
					achados.add((AbstractButton) c);
		});
		assertTrue(!achados.isEmpty(), "sem o botão \"" + texto + "\" em " + janela.getName());
		return achados.get(0);
	}

	/** The texts of the showing labels of the window, joined. */
	public String rotulos(Window janela) {
		StringBuilder texto = new StringBuilder();
		naTela(() -> {
			for (Component c : componentes(janela))
				if (c instanceof JLabel && c.isShowing())
					texto.append(' ').append(((JLabel) c).getText());
		});
		return limpa(texto.toString());
	}

	/** The showing text fields of the window, in the order they were added (fields that are private to a screen or dialog). */
	public List<JTextField> campos(Window janela) {
		List<JTextField> campos = new ArrayList<JTextField>();
		naTela(() -> {
			for (Component c : componentes(janela))
				if (c instanceof JTextField && c.isShowing())
					campos.add((JTextField) c);
		});
		return campos;
	}

	/** The component and all it holds, in the order they were added. */
	private static List<Component> componentes(Component c) {
		List<Component> todos = new ArrayList<Component>();
		todos.add(c);
		if (c instanceof Container) {
			for (Component filho : ((Container) c).getComponents())
				todos.addAll(componentes(filho));
		}
		return todos;
	}

	/** Runs on the event thread and waits. */
	public static void naTela(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The message's text as shown, with its parameters. */
	public static String texto(String chave, String... parametros) {
		String mensagem = UtilMensagem.getMensagem(chave);
		assertNotNull(mensagem, "falta a mensagem " + chave);
		for (int i = 0; i < parametros.length; i++)
			mensagem = mensagem.replace("${" + i + "}", parametros[i]);
		return limpa(mensagem);
	}

	/** Fails unless the message was shown. */
	public void viu(String chave, String... parametros) {
		String esperado = texto(chave, parametros);
		assertTrue(mensagens.contains(esperado), "esperava \"" + esperado + "\"; vistas: " + mensagens);
	}

	/** The last dialog's text. */
	public String ultima() {
		synchronized (mensagens) {
			return mensagens.isEmpty() ? null : mensagens.get(mensagens.size() - 1);
		}
	}

	private static String limpa(String html) {
		return html.replaceAll("(?i)<br>", " ").replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim();
	}

	private void atendeDialogos() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing() || atendidos.containsKey(w))
				continue;
			JOptionPane opcoes = achaOpcoes(w);
			if (opcoes == null)
				continue;
			atendidos.put(w, Boolean.TRUE);
			atende((JDialog) w, opcoes);
		}
	}

	private void atende(JDialog dialogo, JOptionPane painel) {
		StringBuilder texto = new StringBuilder();
		MyCaptcha captcha = null;
		List<JTextField> campos = new ArrayList<JTextField>();
		Object mensagem = painel.getMessage();
		for (Object parte : mensagem instanceof Object[] ? (Object[]) mensagem : new Object[] { mensagem }) {
			if (parte instanceof String)
				texto.append(parte);
			else if (parte instanceof Component) {
				if (parte instanceof MyCaptcha)
					captcha = (MyCaptcha) parte;
				for (Component c : componentes((Component) parte)) {
					if (c instanceof JLabel)
						texto.append(' ').append(((JLabel) c).getText());
					if (c instanceof JTextField)
						campos.add((JTextField) c);
				}
			}
		}
		String lido = limpa(texto.toString());
		if (captcha != null) {
			mensagens.add("captcha: " + lido.replaceAll("\\s*Digite '\\d+':", ""));
			String resposta = respostas.peek();
			if ("Cancelar".equals(resposta) || "Errado".equals(resposta))
				respostas.poll();
			if ("Cancelar".equals(resposta)) {
				aperta(dialogo, "Cancelar");
				return;
			}
			String codigo = lido.replaceAll(".*Digite '(\\d+)'.*", "$1");
			campos.get(0).setText("Errado".equals(resposta) ? "0" : codigo);
			aperta(dialogo, "Ok");
			return;
		}
		mensagens.add(lido);
		List<String> botoes = new ArrayList<String>();
		for (Component c : componentes(dialogo))
			if (c instanceof JButton)
				botoes.add(((JButton) c).getText());
		botoes.remove("");
		if (botoes.size() <= 1 && campos.isEmpty()) {
			aperta(dialogo, botoes.isEmpty() ? "Ok" : botoes.get(0));
			return;
		}
		String resposta = respostas.poll();
		if (!campos.isEmpty()) {
			String[] valores = resposta != null ? resposta.split("\\|", -1) : new String[0];
			for (int i = 0; i < campos.size() && i < valores.length; i++)
				campos.get(i).setText(valores[i]);
			aperta(dialogo, "Ok");
			return;
		}
		aperta(dialogo, resposta != null ? resposta : botoes.get(0));
	}

	private static JOptionPane achaOpcoes(Component janela) {
		for (Component c : componentes(janela))
			if (c instanceof JOptionPane)
				return (JOptionPane) c;
		return null;
	}

	private static void aperta(Component janela, String rotulo) {
		for (Component c : componentes(janela)) {
			if (c instanceof JButton && rotulo.equals(((JButton) c).getText())) {
				((JButton) c).doClick();
				return;
			}
		}
		throw new AssertionError("sem botão \"" + rotulo + "\"");
	}

}
