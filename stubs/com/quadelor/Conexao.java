/*
 * Substitui a classe com.quadelor.Conexao da biblioteca do fabricante, que não se pode obter:
 * só os membros que o programa chama, sobre JDBC (ver README, "stubs/").
 */

package com.quadelor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Conexao {

	/** Devolvido pelas leituras quando o SQL falha; os chamadores o comparam por identidade. */
	public static final Object ERRO = "ERRO";

	/** A conexão registrada com SysConexao.setSysConexao. */
	protected static Conexao conexao;

	protected String nome;
	protected String url;
	protected String usuario;
	protected String senha;
	protected Connection connection;

	public static Conexao getConexao() {
		return conexao;
	}

	public boolean ativaConexao() {
		try {
			connection = DriverManager.getConnection(url, usuario, senha);
			return true;
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	public boolean isClosed() {
		try {
			return connection == null || connection.isClosed();
		} catch (SQLException e) {
			return true;
		}
	}

	public String getNome() {
		return nome;
	}

	/**
	 * The server part of the URL, without the properties after the first ';'.
	 */
	public String getUrlServidor() {
		return url != null && url.indexOf(';') > 0 ? url.substring(0, url.indexOf(';')) : url;
	}

	/**
	 * Runs the batch with the parameters bound in order and gives the rows of its first result
	 * set, passing over the update counts before it; null when the batch returns no result set.
	 * The column labels go into rotulos when it is not null. Every read and write goes through
	 * here. A batch with no parameters runs as a plain statement: SQL Server runs a prepared one
	 * as a call of its own and drops the #tables created in it when the call returns, so the
	 * #tables of criaTabelaAuxiliar would be gone before the next batch reads them.
	 */
	protected ArrayList<Object[]> executa(String sql, Object[] parametros, List<String> rotulos) throws SQLException {
		boolean semParametros = parametros == null || parametros.length == 0;
		try (Statement ps = semParametros ? connection.createStatement() : connection.prepareStatement(sql)) {
			if (!semParametros) {
				for (int i = 0; i < parametros.length; i++) {
					Object p = parametros[i];
					if (p instanceof java.util.Date && !(p instanceof Timestamp))
						p = new Timestamp(((java.util.Date) p).getTime());
					((PreparedStatement) ps).setObject(i + 1, p);
				}
			}
			ArrayList<Object[]> linhas = null;
			boolean temResultado = semParametros ? ps.execute(sql) : ((PreparedStatement) ps).execute();
			// The later results are read too, so an error raised further on in the batch is seen.
			while (temResultado || ps.getUpdateCount() != -1) {
				if (temResultado && linhas == null) {
					linhas = new ArrayList<Object[]>();
					try (ResultSet rs = ps.getResultSet()) {
						ResultSetMetaData md = rs.getMetaData();
						int n = md.getColumnCount();
						if (rotulos != null) {
							for (int c = 1; c <= n; c++)
								rotulos.add(md.getColumnLabel(c));
						}
						while (rs.next()) {
							Object[] linha = new Object[n];
							for (int c = 1; c <= n; c++)
								linha[c - 1] = rs.getObject(c);
							linhas.add(linha);
						}
					}
				}
				temResultado = ps.getMoreResults();
			}
			return linhas;
		}
	}

	/**
	 * Every row with its column labels, for the grids; null on an SQL error.
	 */
	public ArrayList<Object[]> readRegistros(String sql, Object[] parametros, List<String> rotulos) {
		try {
			ArrayList<Object[]> linhas = executa(sql, parametros, rotulos);
			return linhas != null ? linhas : new ArrayList<Object[]>();
		} catch (SQLException e) {
			System.out.println(e.toString());
			return null;
		}
	}

	public Object readValorUnico(String sql, Object[] parametros, int coluna) {
		try {
			ArrayList<Object[]> linhas = executa(sql, parametros, null);
			if (linhas == null || linhas.isEmpty())
				return null;
			return linhas.get(0)[coluna];
		} catch (SQLException e) {
			System.out.println(e.toString());
			return ERRO;
		}
	}

	public Object[] readRegistroUnicoToArray(String sql, Object[] parametros) {
		try {
			ArrayList<Object[]> linhas = executa(sql, parametros, null);
			if (linhas == null || linhas.isEmpty())
				return null;
			return linhas.get(0);
		} catch (SQLException e) {
			System.out.println(e.toString());
			return null;
		}
	}

	public Map<String, Object> readRegistroUnicoToMap(String sql, Object[] parametros) {
		ArrayList<Map<String, Object>> registros = readRegistrosToArrayListOfMap(sql, parametros);
		if (registros == null || registros.isEmpty())
			return null;
		return registros.get(0);
	}

	public ArrayList<Object[]> readRegistrosToArrayListOfArray(String sql, Object[] parametros) {
		return readRegistros(sql, parametros, null);
	}

	public ArrayList<Map<String, Object>> readRegistrosToArrayListOfMap(String sql, Object[] parametros) {
		List<String> rotulos = new ArrayList<String>();
		ArrayList<Object[]> linhas = readRegistros(sql, parametros, rotulos);
		if (linhas == null)
			return null;
		ArrayList<Map<String, Object>> registros = new ArrayList<Map<String, Object>>();
		for (Object[] linha : linhas) {
			Map<String, Object> registro = new LinkedHashMap<String, Object>();
			for (int c = 0; c < linha.length; c++)
				registro.put(rotulos.get(c), linha[c]);
			registros.add(registro);
		}
		return registros;
	}

	public boolean executaSQL(String sql, Object[] parametros) {
		try {
			executa(sql, parametros, null);
			return true;
		} catch (SQLException e) {
			System.out.println(e.toString());
			return false;
		}
	}

	public boolean executaSQL(String sql) {
		return executaSQL(sql, null);
	}

	/**
	 * The same names are created again on each refresh, so an existing table is dropped first.
	 */
	public boolean criaTabelaAuxiliar(String nome, String[] colunas) {
		return executaSQL("DROP TABLE IF EXISTS " + nome) && executaSQL("CREATE TABLE " + nome + " (" + String.join(", ", colunas) + ")");
	}

	/**
	 * Opens a transaction; called again while one is open, it keeps that one.
	 */
	public boolean setAutoCommitOff() {
		try {
			if (connection.getAutoCommit())
				connection.setAutoCommit(false);
			return true;
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
	}

	public void commitStatements() {
		try {
			if (!connection.getAutoCommit()) {
				connection.commit();
				connection.setAutoCommit(true);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * With no transaction open it does nothing.
	 */
	public void rollbackStatements() {
		try {
			if (!connection.getAutoCommit()) {
				connection.rollback();
				connection.setAutoCommit(true);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

}
