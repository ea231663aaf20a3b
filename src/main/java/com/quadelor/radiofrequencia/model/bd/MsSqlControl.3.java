package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.sys.escopo.SysEscopo;

public class MsSqlControl {
	/**
	 * Shared by all instances. Opening and closing write this value as the operator, so it stays
	 * null until something assigns it.
	 */
	protected static Integer usuarioID = null;

	public void getMovElementosDoProdutosToGrade(Integer movEnderecosItemsDetalheID, CadastroNavegacaoGrade grade) {
		Cronometro.start();
		String alias = "Elementos do Produto";
		// When the item element has no date of its own, the date registered on the matching
		// element identification is used.
		String querySelect = "MovEndItemsElemento_ID, MEndIEQuant Quant, MEndIEIdent [Nr Série/Lote], ISNULL(MEndIEDataValidade, Validade) Vencimento, ISNULL(MEndIEDataFabricacao, Fabricacao) Fabrição";
		// The LEFT JOIN keeps elements whose model and identification have no registered element,
		// leaving their fallback dates null.
		String queryFrom = "MovEnderecosItemsDetalhes (NOLOCK) INNER JOIN MovEndItemsElementos (NOLOCK) ON MovEnderecosItemsDetalhe_ID=MEndIEItemsDetalheID LEFT JOIN (SELECT ETModeloID, ETIIdentificacao Idents, ETDataFabricacao Fabricacao, ETDataValidade Validade FROM Elementos (NOLOCK) INNER JOIN ElementosIdents (NOLOCK) ON Elemento_ID=ETIElementoID) X ON ETModeloID=MEIDModeloChecadoID AND Idents=MEndIEIdent";
		// A null detail ID becomes 0, so the grid gets a filter instead of failing on the
		// concatenation.
		String queryWhere = new StringBuilder("MovEnderecosItemsDetalhe_ID=").append(movEnderecosItemsDetalheID != null ? movEnderecosItemsDetalheID.intValue() : 0).toString();
		// Sorts by the first selected column, the element ID.
		String queryOrderBy = "1";
		SysEscopo se = new SysEscopo("MovElementos", alias, null, querySelect, queryFrom, queryWhere, null, queryOrderBy);
		grade.setSysEscopo(se);
		// Stack trace entry 1 is this method, so the timing label reads "MsSqlControl ->
		// getMovElementosDoProdutosToGrade".
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
	}
	
	public Integer getMovEnderecosItemID(Integer idOS, Integer modeloID) {
		return getMovEnderecosItemID(idOS, modeloID, false);
	}
	
	public Integer getMovEnderecosItemID(Integer idOS, Integer modeloID, boolean buscaComposicao) {
		// When buscaComposicao is false the loop reads WHILE 0=1 and never runs, so only @ModeloID
		// itself is looked up. When true it reads WHILE 0=0 and walks the composition chain from
		// @ModeloID to its component. It stops at the first model that has an item in status 'L'
		// for this OS, or when the model has no composition row.
		String query = new StringBuilder()
		.append("DECLARE @IdOS INT  \n")
		.append("DECLARE @ModeloID INT \n")
		.append("DECLARE @XZW VARCHAR(512) \n")
		.append("DECLARE @MovEnderecosItemID INT \n")
		.append("DECLARE @Componentes TABLE(ModeloID INT) \n")
		.append("SET NOCOUNT ON  \n")
		.append("SET @IdOS = ? \n")
		.append("SET @ModeloID = ? \n")
		.append(" \n")
		.append("WHILE 0=").append(buscaComposicao ? 0 : 1).append(" \n").append("  BEGIN \n")
		.append("  IF EXISTS(SELECT * FROM @Componentes WHERE ModeloID=@ModeloID) \n").append("    BEGIN \n")
		.append("    SET @XZW='Produto encontrado mais de uma vez na mesma composição. Não será possível completar a tarefa.' \n")
		.append("    RAISERROR(60001,11,1, @XZW) \n").append("    RETURN --1 \n").append("    END \n")
		.append("  INSERT @Componentes(ModeloID) VALUES(@ModeloID) \n")
		.append("  IF EXISTS(SELECT * FROM MovEnderecosItems (NOLOCK) WHERE MEndItemMovEnderecoID=@IdOS AND MEndItemModeloID=@ModeloID AND MEndItemStatus IN('L')) BREAK \n")
		.append("  SELECT @ModeloID=ModCompComponenteID FROM ModelosComposicaos (NOLOCK) WHERE ModCompModeloID=@ModeloID \n")
		.append("  IF @@ROWCOUNT=0 BREAK \n").append("  END \n").append(" \n")
		.append("SELECT @MovEnderecosItemID=MovEnderecosItem_ID \n")
		.append("  FROM MovEnderecosItems WITH(NOLOCK) \n")
		.append(" WHERE MEndItemMovEnderecoID = @IdOS \n")
		.append("   AND MEndItemModeloID = @ModeloID \n")
		.append("   AND ISNULL(MEndItemStatus,'') IN('L','P')\n")
		.append("IF @MovEnderecosItemID IS NULL\n")
		.append("  BEGIN\n")
		.append("  UPDATE MovEnderecosItems WITH(ROWLOCK) SET @MovEnderecosItemID=MovEnderecosItem_ID, MEndItemModeloID = @ModeloID WHERE MEndItemMovEnderecoID = @IdOS AND MEndItemModeloID IS NULL\n")
		.append("  END\n")
		.append("SELECT @MovEnderecosItemID").toString();
		
		Cronometro.start();
		// The parameters fill the two ? placeholders in order: the OS, then the model.
		Object result = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		// Conexao.ERRO is compared by identity, so a failed read and an empty read both yield
		// null.
		return result == null || result == Conexao.ERRO ? null : (Integer)result;
	}
	
	public Integer getMovEnderecosItemIDWithProcessoID(Integer idOS, Integer modeloID, Integer ProcessoID) {
		// Only items not yet checked beyond their quantity qualify. The least-checked one wins, so
		// repeated readings fill items in turn.
		String query = "SELECT TOP 1 MovEnderecosItem_ID \n" + 
				"  FROM MovEnderecosItems (NOLOCK) \n" + 
				"    INNER JOIN MovEnderecos (NOLOCK) ON MovEndereco_ID=MEndItemOSOrigemID\n" + 
				" WHERE MEndItemMovEnderecoID = ? \n" + 
				"   AND MEndItemModeloID = ? \n" + 
				"   AND MEndProcessoID = ? \n" + 
				"   AND ISNULL(MEndItemStatus,'') IN('L','P')\n" + 
				"   AND MEndItemQuant >= ISNULL(MEndItemQuantChecada,0)\n" + 
				"ORDER BY MEndItemQuantChecada";
		
		Cronometro.start();
		Object result = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID, ProcessoID}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		return result == null || result == Conexao.ERRO ? null : (Integer)result;		
	}
	
	public Integer getMovEnderecosItemIDWithMovEnderecosItemID(Integer idOS, Integer modeloID, Integer movEnderecosItemID) {
		// The same filters apply as with the process variant, but the item is fixed by its ID. The
		// result is either that ID or null.
		String query = "SELECT TOP 1 MovEnderecosItem_ID \n" + 
				"  FROM MovEnderecosItems (NOLOCK) \n" + 
				" WHERE MEndItemMovEnderecoID = ? \n" + 
				"   AND MEndItemModeloID = ? \n" + 
				"   AND MovEnderecosItem_ID = ? \n" + 
				"   AND ISNULL(MEndItemStatus,'') IN('L','P')\n" + 
				"   AND MEndItemQuant >= ISNULL(MEndItemQuantChecada,0)\n" + 
				"ORDER BY MEndItemQuantChecada";
		
		Cronometro.start();
		Object result = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID, movEnderecosItemID}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		return result == null || result == Conexao.ERRO ? null : (Integer)result;		
	}	
	
	public boolean isEtiquetaLida(Integer idOS, Integer volumesItemID) {
		String query = "SELECT MovEnderecosItemsDetalhe_ID FROM MovEnderecosItems (NOLOCK) INNER JOIN MovEnderecosItemsDetalhes (NOLOCK) ON MovEnderecosItem_ID=MEIDMovEnderecosItemID WHERE MendItemMovEnderecoID=? AND MEIDEstoquesCaixasVolItemID=?";
		Object[] parametros = {idOS, volumesItemID};
		Object o = Local.getLocal().readValorUnico(query, parametros, 0);
		// True only when a detail row for this label exists under the OS and its ID is positive.
		return o == null || o == Conexao.ERRO ? false : (Integer)o > 0;
	}	
	
	public String getNumeroNF(Integer idOS) {
		String query = "SELECT MEndNumNF \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Cronometro.start();
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		return o == null || o == Conexao.ERRO ? null : o.toString();
	}
	
	public String getModoContagem(Integer idOS) {
		String query = "SELECT MEndModo \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" + 
				" WHERE MovEndereco_ID = ?";

		Cronometro.start();
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());

		// The value is cast as read, so the column is expected to come back as a String.
		return o == null || o == Conexao.ERRO ? null : (String)o;
	}
		
	
	public boolean setSituacaoOS(Integer idOS, String status) {
		String query = "UPDATE MovEnderecos WITH(ROWLOCK)\n" + 
				"   SET MEndSituacao = ? \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, new Object[]{status, idOS});
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;
	}
	
	public boolean setSituacaoOSItens(Integer idOS, String status) {
		// Items with a null status or any status other than 'L' or 'P' are left unchanged.
		String query = "UPDATE MovEnderecosItems WITH(ROWLOCK)\n" + 
				"   SET MEndItemStatus = ? \n" + 
				" WHERE MEndItemMovEnderecoID = ? \n" + 
				"   AND ISNULL(MEndItemStatus,'') IN('L','P')";
		
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, new Object[]{status, idOS});
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;		
	}
	
	public boolean setSituacaoOSDetalhes(Integer idOS, String[] antigoStatus, String novoStatus) {
		// Status "P" is accepted without touching the database, and the method reports success.
		if (novoStatus.equals("P")) {
			return true;
		} else {
			String antigoStatus2 = "";
			// status values go into the SQL text as literals, so quotes are doubled
			for (String s : antigoStatus)
				antigoStatus2 = new StringBuilder(antigoStatus2).append("'").append(String.valueOf(s).replace("'", "''")).append("', ").toString();
			// Drops the trailing ", " so that {"A","B"} becomes 'A', 'B' for the IN list.
			if (antigoStatus2.length() > 2) antigoStatus2 = antigoStatus2.substring(0, antigoStatus2.length() - 2);
			// Only details that already have a checked quantity above zero change status, and only
			// on items in 'L', 'P' or 'F'.
			String query = new StringBuilder("UPDATE MovEnderecosItemsDetalhes WITH(ROWLOCK)\n")
				.append("   SET MEIDStatus = ? \n")
				.append(" WHERE MovEnderecosItemsDetalhe_ID IN \n")
				.append("       (SELECT MovEnderecosItemsDetalhe_ID \n")
				.append("          FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n")
				.append("               INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n")
				.append("         WHERE MEIDStatus IN(").append(antigoStatus2).append(") \n")
				.append("           AND ISNULL(MEIDQuantChecada,0) > 0 \n")
				.append("           AND MEndItemMovEnderecoID = ? \n")
				.append("           AND ISNULL(MEndItemStatus,'') IN('L','P','F') \n")
				.append("       )").toString();
					
			Object[] parametros = {novoStatus, idOS};		
			
			Cronometro.start();
			boolean o = Local.getLocal().executaSQL(query, parametros);
			Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
			return o;			
		}
	}

	public boolean setSituacaoSubOSDetalhes(Integer idOS, Integer idSubOS, String[] antigoStatus, String novoStatus) {
		if (novoStatus.equals("P")) {
			return true;
		} else {
			String antigoStatus2 = "";
			// status values go into the SQL text as literals, so quotes are doubled
			for (String s : antigoStatus)
				antigoStatus2 = new StringBuilder(antigoStatus2).append("'").append(String.valueOf(s).replace("'", "''")).append("', ").toString();
			if (antigoStatus2.length() > 2)
				antigoStatus2 = antigoStatus2.substring(0, antigoStatus2.length() - 2);
			// Unlike the whole-OS variant, this does not filter on checked quantity. It is limited
			// to items of sub-OS idSubOS whose status is 'L' or 'P'.
			String query = new StringBuilder("UPDATE MovEnderecosItemsDetalhes WITH(ROWLOCK)\n")
					.append("   SET MEIDStatus = ? \n")
					.append(" WHERE MovEnderecosItemsDetalhe_ID IN \n").append("       ( SELECT MovEnderecosItemsDetalhe_ID \n")
					.append("          FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n")
					.append("               INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n")
					.append("         WHERE MEIDStatus IN(").append(antigoStatus2).append(") \n")
					.append("           AND MEndItemMovEnderecoID = ? \n")
					.append("           AND MEndItemOSOrigemID = ? \n")
					.append("           AND ISNULL(MEndItemStatus,'') IN('L','P') \n").append("       )").toString();
			Object[] parametros = {novoStatus, idOS, idSubOS};
			Cronometro.start();
			boolean o = Local.getLocal().executaSQL(query, parametros);
			Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
			return o;
		}
	}
	
 	public boolean setSituacaoMovEnderecosItemsDetalhes(Integer movEnderecosItemDetalheID, String status) {
		String query = "UPDATE MovEnderecosItemsDetalhes WITH(ROWLOCK) \n" + 
				"   SET MEIDStatus = ? \n" + 
				" WHERE MovEnderecosItemsDetalhe_ID = ?";
		
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, new Object[]{status, movEnderecosItemDetalheID});
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;
	}
	
 	public boolean setQuantMovEnderecosItemsDetalhes(Integer movEnderecosItemDetalheID) {
		// The CASE keeps the sign of the stored checked quantity while replacing its size with the
		// sum of the element quantities. For example, -3 with elements summing 5 becomes -5, and 2
		// becomes 5. With no elements the SUM is NULL, so the quantity becomes NULL.
		String query = "DECLARE @QuantChecada DECIMAL(12,0) \n" + 
				"DECLARE @MovEnderecosItemID INT \n" + 
				"SET NOCOUNT ON \n" + 
				"UPDATE MovEnderecosItemsDetalhes WITH(ROWLOCK) \n" + 
				"   SET @MovEnderecosItemID=MEIDMovEnderecosItemID, @QuantChecada=MEIDQuantChecada, MEIDQuantChecada = CASE WHEN MEIDQuantChecada<0 THEN -1 ELSE 1 END * (SELECT SUM(MEndIEQuant) FROM MovEndItemsElementos (NOLOCK) WHERE MEndIEItemsDetalheID=MovEnderecosItemsDetalhe_ID) \n" + 
				" WHERE MovEnderecosItemsDetalhe_ID = ?\n" + 
				"EXEC dbo.MovEndItemsRecalculaQuantChecada @MovEnderecosItemID\n" + 
				"IF @QuantChecada < 0\n" + 
				"  BEGIN\n" + 
				"  UPDATE MovEnderecosItems WITH(ROWLOCK)\n" + 
				"    SET MEndItemQuantChecadaRessupr = dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) \n" + 
				"  WHERE MovEnderecosItem_ID = @MovEnderecosItemID\n" + 
				"  END";
		
 		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, new Object[]{movEnderecosItemDetalheID});
 		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;
	}

	public Integer getOperadorAbertura(Integer idOS) {
		String query = "SELECT MEndOperadorAberturaID \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" +
				" WHERE MovEndereco_ID = ?";
		
		Cronometro.start();
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0); 
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		return o == null || o == Conexao.ERRO ? null : (Integer)o;		
	}

	public boolean setOperadorAbertura(Integer idOS) {
		String query = "UPDATE MovEnderecos WITH(ROWLOCK)\n" + 
				"   SET MEndOperadorAberturaID = ?, \n" + 
				"       MEndDataAbertura = GETDATE() \n" + 
				" WHERE MovEndereco_ID = ?";
		
		// Stores the operator and the opening time together, so both always come from the same
		// call.
		Object[] parametros = {usuarioID, idOS}; 
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, parametros); 
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;		
	}	
	
	public Object getDataAbertura(Integer idOS) {
		String query = "SELECT MEndDataAbertura \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Cronometro.start();
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		// The opening date is passed on as the driver returns it, without conversion.
		return o == null || o == Conexao.ERRO ? null : o;
	}
	
	public boolean setDataAbertura(Integer idOS) {
		String query = "UPDATE MovEnderecos WITH(ROWLOCK)\n" + 
				"   SET MEndDataAbertura = GETDATE() \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, new Object[]{idOS});  
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;		
	}	
	
	public Integer getOperadorFechamento(Integer idOS) {
		String query = "SELECT MEndOperadorFechamentoID \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" +
				" WHERE MovEndereco_ID = ?";
		
 		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);  		
		return o == null || o == Conexao.ERRO ? null : (Integer)o;		
	}	
	
	public boolean setOperadorFechamento(Integer idOS) {
		String query = "UPDATE MovEnderecos WITH(ROWLOCK)\n" + 
				"   SET MEndOperadorFechamentoID = ?, \n" + 
				"       MEndDataFechamento = GETDATE() \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Object[] parametros = {usuarioID, idOS}; 
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, parametros); 
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;	
	}	
	
	public boolean isProdutoDaOrdemServico(Integer idOS, Integer modeloID) {
		String query = "SELECT MEndItemModeloID \n" + 
				"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
				" WHERE MEndItemMovEnderecoID = ? \n" + 
				"   AND MEndItemModeloID = ? \n" +
				"   AND ISNULL(MEndItemStatus,'') IN('L','P')";
		
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID}, 0);
		// Any returned value counts as a match, while a failed read counts as not part of the OS.
		return o == null || o == Conexao.ERRO ? false : true;		
	}
	
	public boolean isNadaAReiniciar(Integer idOS) {
		String query = "SELECT COUNT(*) \n" + 
				"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
				"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" + 
				" WHERE MEndItemMovEnderecoID = ? \n" + 
				"   AND ISNULL(MEIDStatus,'') NOT IN ('C')";
		
		Cronometro.start();
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		// A failed or empty read counts as nothing to restart. Details with status 'C' are
		// ignored; a null status counts as not 'C'.
		return o == null || o == Conexao.ERRO ? true : (Integer)o == 0 ? true : false;
	}	
}
