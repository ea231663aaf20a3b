package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.sys.escopo.SysEscopo;

import java.math.BigDecimal;

public class MsSqlControl {

	/**
	 * These are static, so they are shared by every instance. They are bound as SQL parameters or
	 * concatenated into query text, so they must be set before any call.
	 */
	protected static Integer usuarioID = null;
	protected static Integer filialID = null;

	/**
	 * Builds one T-SQL batch that posts a stock exit for the model at the address, links it to the
	 * detail row and returns the new MovEstoques ID. Returns null when no value comes back or the
	 * read reports Conexao.ERRO. A null quant throws before any SQL runs.
	 */
	public Integer removeDoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID
			, Integer estoqueID, Integer modeloID, BigDecimal quant, boolean atualizaEnderecoAntigo){

		StringBuilder query = new StringBuilder();
	    query.append("DECLARE @XZW VARCHAR(255) \n");
	    query.append("DECLARE @UsuarioID INT \n");
	    query.append("DECLARE @ProcessoID INT \n");
	    query.append("DECLARE @MovEnderecosItemID INT \n");
	    query.append("DECLARE @EstoqueID INT \n");
	    query.append("DECLARE @FilialID INT \n");
	    query.append("DECLARE @MovEstoqueStatusPrevistoID INT \n");
	    query.append("DECLARE @MovEstoqueStatusEfetivadoID INT \n");
	    query.append("DECLARE @ModeloID INT \n");
	    query.append("DECLARE @IsRastreavel BIT\n"); 
	    query.append("DECLARE @Quant DECIMAL(12,5) \n");
	    query.append("DECLARE @DateNow DATETIME \n");
	    query.append("DECLARE @IsEstoqueEntrada BIT \n");
	    query.append("DECLARE @MovEnderecosItemsDetalheID INT \n");
	    query.append("DECLARE @EstoquesEnderecoID INT \n");
	    query.append("DECLARE @NewMovEstoqueID INT \n");
	    query.append("DECLARE @MEndItemEstoquesCaixasItemID INT \n");
	    query.append("DECLARE @IsFixo BIT \n");
	    query.append("DECLARE @CFOPID INT \n");
	    query.append("SET NOCOUNT ON \n");
	    query.append("SET @UsuarioID = ? \n");
	    query.append("SET @ProcessoID = ? \n");
	    query.append("SET @MovEnderecosItemID = ? \n");
	    query.append("SET @EstoqueID = ? \n");
	    query.append("SET @FilialID = ? \n");
	    query.append("SET @MovEstoqueStatusPrevistoID = ? \n");
	    query.append("SET @MovEstoqueStatusEfetivadoID = ? \n");
	    query.append("SET @ModeloID = ? \n");
	    query.append("SET @Quant = ? \n");
	    query.append("SET @DateNow = GETDATE() \n");
	    query.append("SET @MovEnderecosItemsDetalheID = ? \n");
	    query.append("SELECT @IsEstoqueEntrada = EstIsEntrada, \n");
	    query.append("       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n");
	    query.append("  FROM Estoques WITH(NOLOCK) \n");
	    query.append(" WHERE Estoque_ID = @EstoqueID \n");
	    // Fixed addresses that are not entry stock must resolve an old address, or the batch stops
	    // with an error. If the stock is not found, @IsFixo stays null and the check is skipped.
	    query.append("IF ISNULL(@IsEstoqueEntrada,0) = 0 AND @IsFixo = 1 \n");
	    query.append("BEGIN \n");
	    query.append("  SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n");
	    query.append("  IF @EstoquesEnderecoID IS NULL \n");
	    query.append("  BEGIN \n");
	    query.append("    SET @XZW='Endereço antigo não encontrado.' \n");
	    query.append("    RAISERROR(60001,11,1, @XZW) \n");
	    query.append("    RETURN \n");
	    query.append("  END \n");
	    query.append("END \n");
	    query.append("IF @MovEnderecosItemID IS NOT NULL\n");
	    query.append("BEGIN\n");
	    // Without a process ID, it is taken from the item's own movement and then from its origin
	    // OS.
	    query.append("  SELECT @ProcessoID=COALESCE(@ProcessoID, (SELECT MEndProcessoID FROM MovEnderecos (NOLOCK) WHERE MovEndereco_ID=MEndItemMovEnderecoID), (SELECT MEndProcessoID FROM MovEnderecos (NOLOCK) WHERE MovEndereco_ID=MEndItemOSOrigemID)) \n");
	    query.append("    FROM MovEnderecosItems (NOLOCK) \n");
	    query.append("   WHERE MovEnderecosItem_ID=@MovEnderecosItemID\n");
	    // The box item lookup and the old balance update below are emitted only together.
	    // @MEndItemEstoquesCaixasItemID is set only when this flag is true.
	    if(atualizaEnderecoAntigo){
		    query.append("  SELECT @MEndItemEstoquesCaixasItemID = COALESCE(MEndItemEstoquesCaixasItemID, (SELECT TOP 1 EstoquesCaixasItem_ID FROM EstoquesCaixasItems (NOLOCK) WHERE ECxIProcessoID=@ProcessoID AND ECxIModeloID=@ModeloID))\n");
		    query.append("    FROM MovEnderecosItems (NOLOCK) \n");
		    query.append("   WHERE MovEnderecosItem_ID=@MovEnderecosItemID\n");
		    query.append("  --IF @MEndItemEstoquesCaixasItemID IS NULL\n");
		    query.append("  --  SELECT TOP 1 @MEndItemEstoquesCaixasItemID = EstoquesCaixasItem_ID FROM EstoquesCaixasItems (NOLOCK) WHERE ECxIProcessoID=@ProcessoID AND ECxIModeloID=@ModeloID\n");
		    query.append("  IF @MEndItemEstoquesCaixasItemID IS NULL\n");
		    // The last fallback matches a box item whose model composition contains this model.
		    query.append("    SELECT TOP 1 @MEndItemEstoquesCaixasItemID = EstoquesCaixasItem_ID FROM EstoquesCaixasItems (NOLOCK) WHERE ECxIProcessoID=@ProcessoID AND @ModeloID IN(SELECT ModeloID FROM dbo.GetIDModelosComposicao(ECxIModeloID, 0))\n");
	    }
	    query.append("END\n");
	    query.append("SELECT @CFOPID = CFACFOPID FROM CFOPsFases (NOLOCK) INNER JOIN Processos (NOLOCK) ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID \n");
	    // Tests the highest bit of StatusModelo, which is the INT minimum value.
	    query.append("SELECT @IsRastreavel=CONVERT(BIT, CASE WHEN (StatusModelo & CONVERT(INT,-2147483648))=CONVERT(INT,-2147483648) THEN 1 ELSE 0 END) \n");
	    query.append("  FROM Modelos WITH(NOLOCK) \n");
	    query.append(" WHERE Modelo_ID = @ModeloID\n");
	    query.append("\n");
	    query.append("INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n");
	    // Traceable models are inserted with the planned status so the traceability procedure runs
	    // first. They are switched to the effective status afterwards.
	    query.append("  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, CASE WHEN @IsRastreavel = 1 THEN @MovEstoqueStatusPrevistoID ELSE @MovEstoqueStatusEfetivadoID END, @ModeloID, -@Quant, @DateNow) \n");
	    // @@ROWCOUNT and SCOPE_IDENTITY() describe the INSERT only while this IF comes directly
	    // after it. Any statement added in between changes @@ROWCOUNT.
	    query.append("IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n");
	    query.append("BEGIN \n");
	    query.append("  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n");
	    query.append("  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDOrigem=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n");
	    query.append("  --gerar movimentação de elementos caso exista\n");
	    query.append("  EXEC dbo.InsereRastreabilidadeMovEnderecos @MovEnderecosItemsDetalheID, @Modo='S'\n");
	    query.append("  IF @IsRastreavel = 1\n");
	    query.append("    BEGIN\n");
	    query.append("    UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID=@MovEstoqueStatusEfetivadoID WHERE MovEstoque_ID=@NewMovEstoqueID\n");	    
	    query.append("    END\n");	    
	    if(atualizaEnderecoAntigo){
		    query.append("  IF ISNULL(@IsFixo,0) = 1 AND ISNULL(@IsEstoqueEntrada,0) = 0 \n");
		    query.append("  BEGIN \n");
		    // This updates the checked quantity of the matching box item. Without one, a new 'REC'
		    // box item is created for the old address with the exit quantity.
		    query.append("    IF @MEndItemEstoquesCaixasItemID IS NOT NULL AND @ProcessoID IS NOT NULL /*AND @CFOPID IN(6, 182)*/ \n");
		    query.append("      UPDATE EstoquesCaixasItems SET ECxIQuantChecada = ISNULL(ECxIQuantChecada,0) + ABS(@Quant), ECxIDataChecagem = @DateNow, ECxIVerificadorID = @UsuarioID \n");
		    query.append("        WHERE EstoquesCaixasItem_ID = @MEndItemEstoquesCaixasItemID \n");
		    query.append("    ELSE \n");
		    query.append("      INSERT INTO EstoquesCaixasItems (ECxIProcessoID, ECxICFOPID, ECxIModeloID, ECxIQuant, ECxIQuantChecada, ECxIEstoquesEnderecoID, EstoquesCaixasItem, ECxIDataChecagem, ECxIVerificadorID, ECxIMovEstoqueID) \n");
		    query.append("        VALUES (@ProcessoID, @CFOPID, @ModeloID, -@Quant, ABS(@Quant), @EstoquesEnderecoID, 'REC', @DateNow, @UsuarioID, @NewMovEstoqueID) \n");
		    // This tests the UPDATE or INSERT just above. Neither one touching a row aborts with
		    // an error.
		    query.append("    IF ISNULL(@@ROWCOUNT,0) = 0 \n");
		    query.append("    BEGIN \n");
		    query.append("      SET @XZW='Erro ao registrar saldo antigo.' \n");
		    query.append("      RAISERROR(60001,11,1, @XZW) \n");
		    query.append("      RETURN \n");
		    query.append("    END \n");
		    query.append("  END \n");
	    }
	    query.append("END \n");
	    query.append("ELSE \n");
	    query.append("BEGIN \n");
	    query.append("  SET @XZW='Erro ao registrar novo saldo.' \n");
	    query.append("  RAISERROR(60001,11,1, @XZW) \n");
	    query.append("  RETURN \n");
	    query.append("END\n");
	    query.append("SELECT @NewMovEstoqueID NewMovEstoqueID");

	    // The order must match the "?" placeholders in the SET lines above: user, process, item,
	    // stock, branch, planned status, effective status, model, quantity, detail. Swapping two
	    // entries shifts every value after them.
	    Object[] parametros = new Object[]{
	    		usuarioID
				,processoID
				,movEnderecosItemID
				,estoqueID
				,filialID
				,Config.getConfig().getMovEstoqueStatus_Rastrea()
				,Config.getConfig().getMovEstoqueStatus_Receb()
				,modeloID
				,quant.abs()
				,movEnderecosItemsDetalheID
	    };
	    
		Cronometro.start();
	    Object row = Local.getLocal().readValorUnico(query.toString(), parametros, 0);
		// Index 1 of the stack trace is this method, so the timing is labelled with its name.
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		
		if(row == null || row == Conexao.ERRO)
			return null;
		else
			return (Integer)row;
	}
	
	/**
	 * Publishes a scope over getSaldosEnderecos to the grid instead of filling a temp table.
	 * filialID and modeloID are written into the FROM text and not bound as parameters.
	 */
	public void getEnderecosDoProdutoToGrade(Integer modeloID, CadastroNavegacaoGrade grade, String where, String orderBy) {
		
		String querySelect = "Estoque_ID, Quant = CAST(SUM(Saldo) AS INT), Estoque + ISNULL('('+EstCurvaABC+')','') Estoque";
		String queryFrom = "Estoques (NOLOCK) INNER JOIN dbo.getSaldosEnderecos("+filialID+", "+modeloID+", NULL) ON Estoque_ID=EstoqueID";
		String queryWhere = "Saldo > 0";
		// A caller's where replaces "Saldo > 0" entirely. The GROUP BY is always appended, so the
		// caller's text must not carry its own.
		if(where != null && where.length() > 0)
			queryWhere = where;
		queryWhere+="\nGROUP BY Estoque_ID, Estoque, EstCurvaABC, EstOrdem";
		String queryOrderBy = "Estoque";
		if(orderBy != null && orderBy.length() > 0)
			queryOrderBy = orderBy;
		String alias = "Endereços do Produto";
		
		SysEscopo se = new SysEscopo("Estoques", alias, null, querySelect, queryFrom, queryWhere, null, queryOrderBy);
		grade.setSysEscopo(se);
	}

	/**
	 * Fills #EnderecosDoProduto and points the grid at it. Nothing is published if the table
	 * cannot be created or the insert fails.
	 */
	public void getEnderecosDoProdutoToGrade(Integer modeloID, CadastroNavegacaoGrade grade){
		String tabelaTemporaria = "#EnderecosDoProduto";
		String[] strCampos = new String[]{
			"Estoque_ID            INT",
			"Quant                 INT",
			"Endereco              VARCHAR(256)",
		};
		
		if(Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)){
			StringBuilder query = new StringBuilder();
			query.append("DECLARE @FilialID INT \n");
			query.append("DECLARE @ModeloID INT \n");
			query.append("DECLARE @EstoqueAjusteID INT \n");
			query.append("SET NOCOUNT ON \n");
			query.append("SET @FilialID = ? \n");
			query.append("SET @ModeloID = ? \n");
			query.append("SET @EstoqueAjusteID = ? \n");
			
			query.append("INSERT ").append(tabelaTemporaria).append(" \n");
			// The outer SUM merges an address that has both a balance and a rule. For example,
			// rows 5 and 0 give one row with 5.
			query.append("SELECT Estoque_ID, \n");
			query.append("       Quant = SUM(Quant), \n");
			query.append("       Estoque \n");
			query.append("  FROM( \n");
			query.append("        SELECT Estoque_ID, \n");
			query.append("               Quant = SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)), \n");
			query.append("               Estoque + ISNULL('('+EstCurvaABC+')','') Estoque \n");
			query.append("          FROM Estoques WITH(NOLOCK) \n");
			query.append("               INNER JOIN EstoqueSaldos WITH(NOLOCK, INDEX (EstoqueSaldos_ESEstoqueID)) ON Estoque_ID = ESEstoqueID \n");
			query.append("               INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON movestoquesstatu_id = esstatuid \n");
			query.append("         WHERE ESAnoID = 9999 \n");
			query.append("           AND ESMesID = 99 \n");
			query.append("           AND ESDiaID = 99 \n");
			query.append("           AND MESReal = 1 \n");
			query.append("           AND EstIsEndereco = 1 \n");
			query.append("           AND EstFilialID = @FilialID \n");
			query.append("           AND ISNULL(EstAtivo,1) = 1 \n");
			query.append("           AND ESFilialID = @FilialID \n");
			query.append("           AND ESModeloID = @ModeloID \n");
			// The configured adjustment stock is never listed.
			query.append("           AND Estoque_ID NOT IN(@EstoqueAjusteID) \n");
			query.append("         GROUP BY Estoque_ID, Estoque, EstCurvaABC \n");
			query.append("        HAVING SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) > 0 \n");
			// This adds fixed ('F') addresses assigned to the model by an active rule with
			// quantity 0, so they show up even when empty.
			query.append("         UNION \n");
			query.append("        SELECT DISTINCT \n");
			query.append("               Estoque_ID, \n");
			query.append("               Quant = 0.0, \n");
			query.append("               Estoque + ISNULL('('+EstCurvaABC+')','') \n");
			query.append("          FROM EstoquesRegras WITH(NOLOCK) \n");
			query.append("               INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n");
			query.append("         WHERE EREstoqueID IS NOT NULL \n");
			query.append("           AND ERModeloID = @ModeloID \n");
			query.append("           AND EstFilialID = @FilialID \n");
			query.append("           AND ISNULL(ERAtivo, 1) = 1 \n");
			query.append("           AND ISNULL(EstAtivo,1) = 1 \n");
			query.append("           AND EstIsEndereco = 1 \n");
			query.append("           AND EstTipo = 'F' \n");
			query.append("           AND EREstoqueID NOT IN(@EstoqueAjusteID) \n");
			query.append("      ) X \n");
			query.append("GROUP BY Estoque_ID, Estoque /*, Tipo*/");
			
			Object[] parametros = new Object[]{
					filialID
					,modeloID
					,Config.getConfig().getEstoqueAjusteID()
			};

			Cronometro.start();
			// The grid scope is replaced only on success, and the timing is checked either way.
			if(Local.getLocal().executaSQL(query.toString(), parametros)){
				String querySelect = "*";
				String queryWhere = "1=1";
				String queryOrderBy = "Endereco";
				String alias = "Endereços do Produto";
				
				SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
				grade.setSysEscopo(se);
			}
			Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		}
	}

	/**
	 * This mirrors the address listing with the roles swapped. It lists the models with a positive
	 * real balance at the address, plus models that active rules assign to it as a fixed address,
	 * with 0.
	 */
	public void getProdutosDoEnderecoToGrade(Integer enderecoID, CadastroNavegacaoGrade grade){
		String tabelaTemporaria = "#ProdutosDoEndereco";
		String[] strCampos = new String[]{
			"Modelo_ID  INT",
			"Quant      INT",
			"Modelo     VARCHAR(256)",
		};
		
		if(Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)){
			StringBuilder query = new StringBuilder();
			query.append("DECLARE @FilialID INT \n");
			query.append("DECLARE @EstoqueID INT \n");
			query.append("DECLARE @EstoqueAjusteID INT \n");
			query.append("SET NOCOUNT ON \n");
			query.append("SET @FilialID = ? \n");
			query.append("SET @EstoqueID = ? \n");
			query.append("SET @EstoqueAjusteID = ? \n");
			
			query.append("INSERT ").append(tabelaTemporaria).append(" \n");
			query.append("SELECT Modelo_ID, \n");
			// The total is converted to INT to fit the temp table column.
			query.append("       Quant = CONVERT(INT, SUM(Quant)), \n");
			query.append("       Modelo \n");
			query.append("  FROM( SELECT Modelo_ID, \n");
			query.append("               Quant = SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)), \n");
			query.append("               ISNULL('('+ModCurvaABC+')','') + Modelo Modelo \n");
			query.append("          FROM EstoqueSaldos WITH(NOLOCK, INDEX (EstoqueSaldos_ESEstoqueID)) \n");
			query.append("               INNER JOIN Modelos WITH(NOLOCK) ON ESModeloID = Modelo_ID \n");
			query.append("               INNER JOIN MovEstoquesStatus WITH(NOLOCK) on esstatuid = movestoquesstatu_id \n");
			query.append("               INNER JOIN Estoques WITH(NOLOCK) ON ESEstoqueID = Estoque_ID \n");
			query.append("         WHERE ESAnoID = 9999 \n");
			query.append("           AND ESMesID = 99 \n");
			query.append("           AND ESDiaID = 99 \n");
			query.append("           AND MESReal = 1 \n");
			query.append("           AND ESEstoqueID = @EstoqueID \n");
			query.append("           AND EstIsEndereco = 1 \n");
			query.append("           AND EstFilialID = @FilialID \n");
			query.append("           AND ESFilialID = @FilialID \n");
			query.append("           AND ISNULL(EstAtivo,1) = 1 \n");
			query.append("           AND ESEstoqueID NOT IN(@EstoqueAjusteID) \n");
			query.append("         GROUP BY Modelo_ID, Modelo, ModCurvaABC \n");
			query.append("        HAVING SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) > 0 \n");
			query.append("         UNION \n");
			query.append("        SELECT DISTINCT \n");
			query.append("               Modelo_ID, \n");
			query.append("               Quant = 0, \n");
			query.append("               ISNULL('('+ModCurvaABC+')','') + Modelo \n");
			query.append("          FROM EstoquesRegras WITH(NOLOCK) \n");
			query.append("               INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n");
			query.append("               INNER JOIN Modelos WITH(NOLOCK) ON ERModeloID = Modelo_ID \n");
			query.append("         WHERE EREstoqueID = @EstoqueID \n");
			query.append("           AND ERModeloID IS NOT NULL \n");
			query.append("           AND ISNULL(ERAtivo, 1) = 1 \n");
			query.append("           AND ISNULL(EstAtivo,1) = 1 \n");
			query.append("           AND EstIsEndereco = 1 \n");
			query.append("           AND EstTipo = 'F' \n");
			query.append("           AND EREstoqueID NOT IN(@EstoqueAjusteID) \n");
			query.append("      ) X \n");
			query.append("GROUP BY Modelo_ID, Modelo /*, Tipo*/");
			
			Object[] parametros = new Object[]{
					filialID
					,enderecoID
					,Config.getConfig().getEstoqueAjusteID()
			};

			Cronometro.start();
			if(Local.getLocal().executaSQL(query.toString(), parametros)){
				String querySelect = "Modelo_ID, Quant, Modelo [Descrição]";
				String queryWhere = "1=1";
				String queryOrderBy = "Modelo";
				String alias = "Produtos do Endereço";
				
				SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
				grade.setSysEscopo(se);
			}
			Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		}
	}
	
	/**
	 * Lists candidate empty addresses produced by getEnderecosVazio for the model and quantity.
	 * saldoParcial is passed through unchanged.
	 */
	public void getEnderecosVazioToGrade(Integer modeloID, BigDecimal quant, CadastroNavegacaoGrade grade, boolean saldoParcial) {

		String tabelaTemporaria = "#EnderecosVazios";
		// Ordem is an IDENTITY column, so rows are numbered in insertion order. Sorting by it
		// keeps that order.
		String[] strCampos = new String[] { "Estoque_ID INT", "Endereco VARCHAR(256)", "QuantEspacoLivre INT", "Ordem INT IDENTITY" };

		if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)) {
			String query = "EXEC dbo.getEnderecosVazio @FilialID = ?, @ModeloID = ?, @Quant = ?, @EstoqueAjusteID = ?, @SaldoParcial = ? ";

			Object[] parametros = new Object[] { 
					filialID
					, modeloID
					, quant
					, Config.getConfig().getEstoqueAjusteID()
					, saldoParcial 
					};

			Cronometro.start();
			if (Local.getLocal().executaSQL(query, parametros)) {

				String querySelect = "Estoque_ID, Endereco, QuantEspacoLivre, Ordem";
				String queryWhere = "1=1";
				String queryOrderBy = "Ordem";
				String alias = "Endereços Vazio";

				SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
				grade.setSysEscopo(se);
			}
			Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		}
	}

}
