package com.quadelor.radiofrequencia;

import com.quadelor.jbusiness.sys.SysConexao;
import com.quadelor.jbusiness.sys.SysRuntime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test-only connection: handed out by the stub's registry under the default profile's name, it
 * records every batch the program sends and answers the ones the test scripted, found by a
 * fragment of their SQL; the others go to the stand-in database. Commits and rollbacks are
 * recorded too, as the batches "COMMIT" and "ROLLBACK".
 */
public class Roteiro extends SysConexao {

	/** One batch the program sent, with its parameters. */
	public static class Consulta {
		public final String sql;
		public final List<Object> parametros;

		Consulta(String sql, Object[] parametros) {
			this.sql = sql;
			this.parametros = parametros != null ? Arrays.asList(parametros.clone()) : new ArrayList<Object>();
		}
	}

	/** The answer to the batches whose SQL holds a fragment. */
	public class Resposta {
		private final String fragmento;
		private List<String> rotulos = new ArrayList<String>();
		private List<Object[]> linhas = new ArrayList<Object[]>();

		Resposta(String fragmento) {
			this.fragmento = normaliza(fragmento);
		}

		public Resposta colunas(String... nomes) {
			rotulos = Arrays.asList(nomes);
			return this;
		}

		public Roteiro devolve(Object[]... novasLinhas) {
			linhas = Arrays.asList(novasLinhas);
			return Roteiro.this;
		}

		/** One row of one column. */
		public Roteiro valor(Object valor) {
			return devolve(new Object[] { valor });
		}
	}

	public final List<Consulta> consultas = new ArrayList<Consulta>();

	private final List<Resposta> respostas = new ArrayList<Resposta>();

	private Roteiro() {
		super(SysRuntime.getNomeConexaoPadrao());
	}

	/** Puts a new scripted connection in the registry, in place of the default profile's. */
	public static Roteiro instala() {
		Roteiro roteiro = new Roteiro();
		synchronized (conexoes) {
			conexoes.put(roteiro.getNome(), roteiro);
		}
		return roteiro;
	}

	/** The later a fragment is scripted, the earlier it is tried. */
	public synchronized Resposta quando(String fragmento) {
		Resposta resposta = new Resposta(fragmento);
		respostas.add(0, resposta);
		return resposta;
	}

	@Override
	protected ArrayList<Object[]> executa(String sql, Object[] parametros, List<String> rotulos) throws SQLException {
		Resposta resposta = null;
		synchronized (this) {
			consultas.add(new Consulta(sql, parametros));
			for (Resposta r : respostas) {
				if (normaliza(sql).contains(r.fragmento)) {
					resposta = r;
					break;
				}
			}
		}
		if (resposta == null)
			return super.executa(sql, parametros, rotulos);
		if (rotulos != null) {
			for (int c = 0; c < (resposta.linhas.isEmpty() ? resposta.rotulos.size() : resposta.linhas.get(0).length); c++)
				rotulos.add(c < resposta.rotulos.size() ? resposta.rotulos.get(c) : "c" + c);
		}
		ArrayList<Object[]> copia = new ArrayList<Object[]>();
		for (Object[] linha : resposta.linhas)
			copia.add(linha.clone());
		return copia;
	}

	@Override
	public void commitStatements() {
		registra("COMMIT");
		super.commitStatements();
	}

	@Override
	public void rollbackStatements() {
		registra("ROLLBACK");
		super.rollbackStatements();
	}

	private synchronized void registra(String fim) {
		consultas.add(new Consulta(fim, null));
	}

	/** Fails unless the transaction of the last batch sent with the fragment ended in a commit. */
	public synchronized void confirmou(String fragmento) {
		for (int i = consultas.lastIndexOf(ultima(fragmento)) + 1; i < consultas.size(); i++) {
			if (consultas.get(i).sql.equals("ROLLBACK"))
				throw new AssertionError("\"" + fragmento + "\" foi desfeito");
			if (consultas.get(i).sql.equals("COMMIT"))
				return;
		}
		throw new AssertionError("\"" + fragmento + "\" não foi confirmado");
	}

	/** Fragments and SQL are compared with their runs of blanks made one space. */
	static String normaliza(String sql) {
		return sql.replaceAll("\\s+", " ").trim();
	}

	/** The batches sent so far whose SQL holds the fragment. */
	public synchronized List<Consulta> enviadas(String fragmento) {
		List<Consulta> achadas = new ArrayList<Consulta>();
		for (Consulta c : consultas) {
			if (normaliza(c.sql).contains(normaliza(fragmento)))
				achadas.add(c);
		}
		return achadas;
	}

	/** The last batch sent whose SQL holds the fragment; fails when there is none. */
	public Consulta ultima(String fragmento) {
		List<Consulta> achadas = enviadas(fragmento);
		if (achadas.isEmpty())
			throw new AssertionError("nenhum SQL com \"" + fragmento + "\" foi enviado");
		return achadas.get(achadas.size() - 1);
	}

}
