/*
 * Substitui a classe com.quadelor.jbusiness.sys.SysConexao da biblioteca do fabricante, que não se
 * pode obter: uma conexão JDBC por perfil nomeado, lido de resource/conexao.properties sob a pasta
 * de execução. O usuarioId do perfil faz as vezes do login do fabricante (ver README, "stubs/").
 */

package com.quadelor.jbusiness.sys;

import com.quadelor.Conexao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SysConexao extends Conexao {

	/** One connection per profile name. */
	protected static final Map<String, SysConexao> conexoes = new HashMap<String, SysConexao>();

	protected Integer usuarioId;

	protected SysConexao(String nome) {
		Properties perfis = SysRuntime.getPerfis();
		this.nome = nome;
		this.url = perfis.getProperty(nome + ".url");
		this.usuario = perfis.getProperty(nome + ".usuario", "");
		this.senha = perfis.getProperty(nome + ".senha", "");
		String id = perfis.getProperty(nome + ".usuarioId");
		this.usuarioId = id != null ? Integer.valueOf(id.trim()) : null;
	}

	public static SysConexao getSysConexao(String nome) {
		synchronized (conexoes) {
			SysConexao sysConexao = conexoes.get(nome);
			if (sysConexao == null) {
				sysConexao = new SysConexao(nome);
				conexoes.put(nome, sysConexao);
			}
			return sysConexao;
		}
	}

	public static void setSysConexao(SysConexao sysConexao) {
		conexao = sysConexao;
	}

	public Integer getUsuarioId() {
		return usuarioId;
	}

	/**
	 * The ids of the user's groups; null on an SQL error.
	 */
	public ArrayList<Integer> getGrupos(Integer usuarioId) {
		try {
			ArrayList<Integer> grupos = new ArrayList<Integer>();
			ArrayList<Object[]> linhas = executa("SELECT UGGrupoID FROM UsuariosGrupos WHERE UGUsuarioID = ?", new Object[] { usuarioId }, null);
			if (linhas != null) {
				for (Object[] linha : linhas)
					grupos.add(((Number) linha[0]).intValue());
			}
			return grupos;
		} catch (SQLException e) {
			System.out.println(e.toString());
			return null;
		}
	}

}
