/*
 * Substitui a classe com.quadelor.sys.escopo.SysEscopo da biblioteca do fabricante, que não se
 * pode obter: a consulta de uma grade, SELECT … FROM … WHERE … [ORDER BY …], lida na conexão
 * registrada (ver README, "stubs/").
 */

package com.quadelor.sys.escopo;

import com.quadelor.Conexao;

import java.util.ArrayList;
import java.util.List;

public class SysEscopo {

	private final String sql;

	private final Object[] parametros;

	private List<String> rotulos = new ArrayList<String>();

	private List<SysRegistro> registros;

	private int registroAtual = -1;

	/** Told when the rows are discarded, so the grid showing them reloads. */
	private Runnable ouvinte;

	public SysEscopo(String tabela, String alias, String tipo, String select, String from, String where, Object[] params, String orderBy) {
		String sql = "SELECT " + select + " FROM " + from + " WHERE " + where;
		if (orderBy != null && !orderBy.trim().isEmpty())
			sql += " ORDER BY " + orderBy;
		this.sql = sql;
		this.parametros = params;
	}

	public SysEscopo(String tabela, String alias, String tipo, String select, String from, String where, String orderBy) {
		this(tabela, alias, tipo, select, from, where, null, orderBy);
	}

	/**
	 * The rows, read on first use after a load or an invalidation; empty when the query fails.
	 */
	public List<SysRegistro> getSysRegistrosVisiveis() {
		if (registros == null) {
			List<String> novosRotulos = new ArrayList<String>();
			ArrayList<Object[]> linhas = Conexao.getConexao().readRegistros(sql, parametros, novosRotulos);
			rotulos = novosRotulos;
			registros = new ArrayList<SysRegistro>();
			if (linhas != null) {
				for (Object[] linha : linhas)
					registros.add(new SysRegistro(linha, novosRotulos));
			}
			registroAtual = -1;
		}
		return registros;
	}

	public List<String> getRotulos() {
		getSysRegistrosVisiveis();
		return rotulos;
	}

	/**
	 * The row the grid has selected, or null.
	 */
	public SysRegistro getSysRegistro() {
		List<SysRegistro> visiveis = getSysRegistrosVisiveis();
		return registroAtual >= 0 && registroAtual < visiveis.size() ? visiveis.get(registroAtual) : null;
	}

	public void setRegistroAtual(int linha) {
		registroAtual = linha;
	}

	public void setOuvinte(Runnable ouvinte) {
		this.ouvinte = ouvinte;
	}

	/**
	 * Discards the cached rows; the grid showing this scope reads them again at once.
	 */
	public void invalidaSysRegistros() {
		registros = null;
		if (ouvinte != null)
			ouvinte.run();
	}

	public static class SysRegistro {

		private final Object[] valores;

		private final List<String> rotulos;

		SysRegistro(Object[] valores, List<String> rotulos) {
			this.valores = valores;
			this.rotulos = rotulos;
		}

		public Object getValor(int coluna) {
			return valores[coluna];
		}

		/**
		 * The value of the column with that label, or null.
		 */
		public Object getValorGrade(String coluna) {
			for (int c = 0; c < rotulos.size(); c++) {
				if (rotulos.get(c).equalsIgnoreCase(coluna))
					return valores[c];
			}
			return null;
		}

	}

}
