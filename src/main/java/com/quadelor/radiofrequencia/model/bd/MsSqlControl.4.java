package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.model.Cronometro;

import java.math.BigDecimal;

/*
 * SQL helpers that reset, create and update warehouse addressing records,
 * and the process-phase queries.
 */
public class MsSqlControl {

    /**
     * Shared by every instance. Queries that bind usuarioID or filialID read whatever was last
     * stored here, so these must be set before those calls.
     */
    protected static Integer usuarioID = null;
    protected static Integer filialID = null;

    public boolean reiniciarOS( Integer idOS ) {
        boolean result = false;

        // The guard and the UPDATE run as one batch. If any item of an OS in status 'L', 'F' or
        // 'P' names this OS as its origin, RAISERROR with severity 11 and RETURN stop the batch
        // before the UPDATE, so nothing is reset. Otherwise the OS goes back to 'L', its closing
        // data is cleared and MEndTentativas grows by one, with NULL counting as 0.
        String query = "IF (SELECT COUNT(*) FROM MovEnderecos (NOLOCK) INNER JOIN MovEnderecosItems (NOLOCK) ON MovEndereco_ID=MEndItemMovEnderecoID WHERE MEndSituacao IN('L','F','P') AND MEndItemOSOrigemID=?)>0\n" +
                "  BEGIN\n" +
                "  RAISERROR(60001,11,1, 'O.S não pode ser reinicializada, existem O.S(s) de armazenagem criadas.') \n" +
                "  RETURN\n" +
                "  END\n" +
                "UPDATE MovEnderecos WITH(ROWLOCK)\n" +
                "   SET MEndDataFechamento = NULL, \n" +
                "       MEndOperadorFechamentoID = NULL, \n" +
                "       MEndSituacao = 'L', \n" +
                "       MEndTentativas = ISNULL(MEndTentativas, 0) + 1 \n" +
                " WHERE MovEndereco_ID = ?";

        Cronometro.start();
        // idOS is passed twice because the guard and the UPDATE each have their own placeholder.
        result= Local.getLocal().executaSQL(query, new Object[]{idOS, idOS});
        // Element 1 of the stack trace is normally the running method, so the timing label reads
        // like "MsSqlControl -> reiniciarOS".
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean reiniciarOSItems( Integer idOS ) {
        boolean result = false;

        // Items already in status 'C' keep their checked quantity. A NULL status is treated as not
        // 'C' and is reset.
        String query = "UPDATE MovEnderecosItems WITH(ROWLOCK)\n" +
                "   SET MEndItemQuantChecada = NULL \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND ISNULL(MEndItemStatus,'') NOT IN('C')";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{idOS});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean reiniciarOSItemsDetalhes( Integer idOS ) {
        boolean result = false;

        // Only details of items in status 'L' or 'P' are set to 'C', and a NULL item status is
        // excluded. Details whose MEIDStatus is NULL are not matched either, since NOT IN over
        // NULL is never true.
        String query = "UPDATE MovEnderecosItemsDetalhes WITH(ROWLOCK)\n" +
                "   SET MEIDStatus = 'C' \n" +
                " WHERE MovEnderecosItemsDetalhe_ID IN \n" +
                "       ( SELECT MovEnderecosItemsDetalhe_ID \n" +
                "           FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                "                INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n" +
                "          WHERE MEIDStatus NOT IN ('C') \n" +
                "            AND MEndItemMovEnderecoID = ? \n" +
                "            AND ISNULL(MEndItemStatus,'') IN('L','P') \n" +
                "       )";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{idOS});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean reiniciarOSMovEstoquesStatus( Integer idOS, Integer movEstoquesStatus ) {
        boolean result = false;

        // Every stock movement that any detail of the OS names as destination gets the new status,
        // whatever the detail's own status.
        String query = "DECLARE @OSID INT \n" +
                "DECLARE @MovEstoquesStatuID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @OSID = ? \n" +
                "SET @MovEstoquesStatuID = ? \n" +
                "UPDATE MovEstoques SET MEStatuID = @MovEstoquesStatuID \n" +
                "WHERE MovEstoque_ID IN(SELECT MEIDMovEstoqueIDDestino \n" +
                "                         FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                "                              INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n" +
                "                        WHERE MEndItemMovEnderecoID = @OSID \n" +
                "                      )";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{idOS, movEstoquesStatus});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean reiniciarContagemItem( Integer movEnderecosItemID ) {
        boolean result = false;

        // NULL statuses are included through ISNULL, so every detail of the item not yet in 'C' is
        // closed.
        String query = "UPDATE MovEnderecosItemsDetalhes SET MEIDStatus = 'C' \n" +
                " WHERE MEIDMovEnderecosItemID = ? \n" +
                "   AND ISNULL(MEIDStatus,'') NOT IN ('C')";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{movEnderecosItemID});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean atualizaMovEstoquesStatus( Integer movEnderecosItemID, Integer movEstoquesStatus ) {
        boolean result = false;

        // If several 'C' details exist, the variable assignment keeps values from only one of
        // them, in no guaranteed order. If none exist, both variables stay NULL and no MovEstoques
        // row changes.
        String query = "DECLARE @OrigemMovEstoqueID INT \n" +
                "DECLARE @DestinoMovEstoqueID INT \n" +
                "DECLARE @MovEnderecosItemID INT \n" +
                "DECLARE @MovEstoquesStatuID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @MovEnderecosItemID = ? \n" +
                "SET @MovEstoquesStatuID = ? \n" +
                "SELECT @OrigemMovEstoqueID=MEIDMovEstoqueIDOrigem, @DestinoMovEstoqueID=MEIDMovEstoqueIDDestino FROM MovEnderecosItemsDetalhes WITH(NOLOCK) WHERE MEIDMovEnderecosItemID = @MovEnderecosItemID AND MEIDStatus = 'C'\n" +
                "IF @OrigemMovEstoqueID IS NOT NULL UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID = @MovEstoquesStatuID WHERE MovEstoque_ID=@OrigemMovEstoqueID\n" +
                "IF @DestinoMovEstoqueID IS NOT NULL UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID = @MovEstoquesStatuID WHERE MovEstoque_ID=@DestinoMovEstoqueID\n";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{movEnderecosItemID, movEstoquesStatus});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean avancaFase( Integer processoID, Integer faseAtualID, Integer novaFaseID ) {
        boolean result = false;

        // The overloads differ only in how many procedure parameters they pass; the omitted ones
        // are left to ProcAvancaFase's own defaults.
        String query = "EXEC dbo.ProcAvancaFase @ProcessoID=?, @FaseAtualID=?, @NextCFOPsFaseID=?";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID, faseAtualID, novaFaseID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean avancaFase( Integer processoID, Integer faseAtualID ) {
        boolean result = false;

        String query = "EXEC dbo.ProcAvancaFase @ProcessoID=?, @FaseAtualID=?";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID, faseAtualID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean avancaFase( Integer processoID ) {
        boolean result = false;

        String query = "EXEC dbo.ProcAvancaFase @ProcessoID=?";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean carregaProcesso( Integer processoID ) {
        boolean result = false;

        // carregaProcesso, salvaProcesso and descarregaProcesso share GetSet; only @Modo differs.
        String query = "EXEC dbo.GetSet @ProcessoID=?, @Modo = 'C'";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean salvaProcesso( Integer processoID ) {
        boolean result = false;

        String query = "EXEC dbo.GetSet @ProcessoID=?, @Modo = 'S'";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean descarregaProcesso( Integer processoID ) {
        boolean result = false;

        String query = "EXEC dbo.GetSet @ProcessoID=?, @Modo = 'D'";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    /**
     * Finds the open ('L') detail for this item and address recorded by the static usuarioID.
     * Returns null when none matches or the read fails.
     */
    public Integer getMovEnderecosItemsDetalhesID( Integer movEnderecosItemID, Integer enderecoID ) {
        Integer result = null;
        Object object;

        String query = "SELECT MovEnderecosItemsDetalhe_ID \n" +
                "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                " WHERE MEIDMovEnderecosItemID = ? \n" +
                "   AND MEIDEnderecoID = ? \n" +
                "   AND MEIDStatus = 'L' \n" +
                "   AND MEIDOperadorID = ?";

        object = Local.getLocal().readValorUnico(query, new Object[]{ movEnderecosItemID, enderecoID, usuarioID }, 0);
        // Conexao.ERRO is compared by reference, as a result distinct from null.
        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    public Integer getProcessoID( Integer idOS ) {
        Integer result = null;
        Object object;

        String query = "SELECT MEndProcessoID \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                " WHERE MovEndereco_ID = ?";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    public Integer getProcessoFaseID( Integer processoID ) {
        Integer result = null;
        Object object;

        String query = "SELECT ProcCFOPsFaseID \n" +
                "  FROM Processos WITH(NOLOCK) \n" +
                " WHERE Processo_ID = ?";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{processoID}, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    /**
     * Reads the CFAChecagemEntrada flag of the process's current phase. Gives false when nothing
     * or Conexao.ERRO comes back.
     */
    public boolean isFaseChecagemEntrada( Integer processoID ) {
        boolean result = false;
        Object object;

        String query = "SELECT CFAChecagemEntrada \n" +
                "  FROM Processos (NOLOCK) INNER JOIN CFOPsFases (NOLOCK) ON CFOPsFase_ID=ProcCFOPsFaseID\n" +
                " WHERE Processo_ID = ?";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{processoID}, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Boolean) object;

        return result;
    }

    public Integer getFaseID( String nomeFase, Integer tipoProcesso ) {
        Integer result = null;
        Object object;

        String query = "SELECT dbo.GetCFOPsFaseID(?, ?)";

        object = Local.getLocal().readValorUnico(query, new Object[]{nomeFase, tipoProcesso}, 0);
        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    /**
     * Creates the counting items of OS idOS for stock estoqueID in the branch held in the static
     * filialID. Returns the new identity, or null when nothing was inserted or the read fails.
     * When several models are inserted at once, SCOPE_IDENTITY gives only the last row's ID.
     */
    public Integer criaMovEnderecosItems( Integer idOS, Integer estoqueID ) {
        Integer result = null;
        Object object;

        // Each model with a rule in an active stock contributes 0, and a NULL EstAtivo counts as
        // active. Each model with a nonzero real balance (MESReal = 1) contributes ESQtdEnt plus
        // ESQtdSai as stored. The outer GROUP BY adds both. Example: a ruled model with 10 and -3
        // gets 7. A ruled model netting to 0 still gets a row with 0, and an unruled one netting
        // to 0 gets none. @@ROWCOUNT must stay right after the INSERT, since any statement in
        // between resets it.
        String query = "DECLARE @OSID INT \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @FilialID INT \n" +
                "DECLARE @NewRowID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @OSID = ? \n" +
                "SET @EstoqueID = ? \n" +
                "SET @FilialID = ? \n" +
                "INSERT INTO MovEnderecosItems (MEndItemMovEnderecoID, MEndItemModeloID, MEndItemQuant, MEndItemStatus) \n" +
                "  SELECT @OSID, ModeloID, SUM(Saldo) Saldo, 'L' \n" +
                "    FROM ( \n" +
                "      SELECT ModeloID = ERModeloID, 0 Saldo \n" +
                "        FROM EstoquesRegras WITH(NOLOCK) \n" +
                "          INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
                "       WHERE ISNULL(EstAtivo,1) = 1 \n" +
                "         AND Estoque_ID = @EstoqueID \n" +
                "         AND EstFilialID = @FilialID \n" +
                "      UNION ALL \n" +
                "      SELECT ModeloID = ESModeloID, \n" +
                "             Saldo = CAST(SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) AS DECIMAL(12,5)) \n" +
                "        FROM EstoqueSaldos WITH(NOLOCK) \n" +
                "          INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON MovEstoquesStatu_ID = ESStatuID AND MESReal = 1 \n" +
                "       WHERE ESAnoID = 9999 AND ESMesID = 99 AND ESDiaID = 99 \n" +
                "         AND ESEstoqueID = @EstoqueID \n" +
                "         AND ESFilialID = @FilialID \n" +
                "       GROUP BY ESModeloID \n" +
                "       HAVING CAST(SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) AS DECIMAL(12,5))<>0) X \n" +
                "  GROUP BY ModeloID \n" +
                "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                "  SET @NewRowID = SCOPE_IDENTITY() \n" +
                "SELECT @NewRowID";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{idOS, estoqueID, filialID }, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    public boolean atualizaRegistroMovEnderecosItems( Integer movEnderecosItemID ) {
        boolean result = false;

        // Recomputes the checked quantity of this one item from GetTotalChecado.
        String query = "UPDATE MovEnderecosItems WITH(ROWLOCK)\n" +
                "   SET MEndItemQuantChecada = dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                " WHERE MovEnderecosItem_ID = ?";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{movEnderecosItemID});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public Integer criaRegistroMovEnderecosItemsDetalhes( Integer movEnderecosItemID, BigDecimal quant, Integer enderecoID ) {
        Integer result = null;
        Object object;

        String query = "DECLARE @MovEnderecosItemID INT \n" +
                "DECLARE @Quant DECIMAL(12,5) \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @UsuarioID INT \n" +
                "DECLARE @NewRowID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @MovEnderecosItemID = ? \n" +
                "SET @Quant = ? \n" +
                "SET @EstoqueID = ? \n" +
                "SET @UsuarioID = ? \n" +
                "INSERT INTO MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDQuantChecada, MEIDEnderecoID, MEIDStatus, MEIDDataUltLeitura, MEIDOperadorID) \n" +
                "VALUES (@MovEnderecosItemID, @Quant, @EstoqueID, 'L', GETDATE(), @UsuarioID) \n" +
                "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                "  SET @NewRowID = SCOPE_IDENTITY() \n" +
                "SELECT @NewRowID";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{ movEnderecosItemID, quant, enderecoID, usuarioID }, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    public Integer criaRegistroMovEnderecosItemsDetalhes( Integer movEnderecosItemID, BigDecimal quant, Integer enderecoOrigemID, Integer enderecoDestinoID, Integer modeloID ) {
        return criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, quant, enderecoOrigemID, enderecoDestinoID, modeloID, null);
    }

    /**
     * Records one reading from an origin address to a destination address as an open ('L') detail
     * and returns its new ID, or null. volumesItemID may be null, and the column then gets NULL.
     */
    public Integer criaRegistroMovEnderecosItemsDetalhes( Integer movEnderecosItemID, BigDecimal quant, Integer enderecoOrigemID, Integer enderecoDestinoID, Integer modeloID, Integer volumesItemID ) {
        Integer result = null;
        Object object;

        String query = "DECLARE @MovEnderecosItemID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @Quant DECIMAL(12,5) \n" +
                "DECLARE @EstoqueIDOrigem INT \n" +
                "DECLARE @EstoqueIDDestino INT \n" +
                "DECLARE @UsuarioID INT \n" +
                "DECLARE @VolumesItemID INT \n" +
                "DECLARE @NewRowID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @MovEnderecosItemID = ? \n" +
                "SET @ModeloID = ? \n" +
                "SET @Quant = ? \n" +
                "SET @EstoqueIDOrigem = ? \n" +
                "SET @EstoqueIDDestino = ? \n" +
                "SET @UsuarioID = ? \n" +
                "SET @VolumesItemID = ? \n" +
                "INSERT INTO MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDModeloChecadoID, MEIDQuantChecada, MEIDEnderecoOrigemID, MEIDEnderecoID, MEIDStatus, MEIDDataUltLeitura, MEIDOperadorID, MEIDEstoquesCaixasVolItemID) \n" +
                "VALUES (@MovEnderecosItemID, @ModeloID, @Quant, @EstoqueIDOrigem, @EstoqueIDDestino, 'L', GETDATE(), @UsuarioID, @VolumesItemID) \n" +
                "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                "  SET @NewRowID = SCOPE_IDENTITY() \n" +
                "SELECT @NewRowID";

        Cronometro.start();
        // Values are bound in the order of the SET statements, not of the method signature.
        // modeloID comes before quant, and the static usuarioID sits between enderecoDestinoID and
        // volumesItemID.
        object = Local.getLocal().readValorUnico(query, new Object[]{ movEnderecosItemID, modeloID, quant, enderecoOrigemID, enderecoDestinoID, usuarioID, volumesItemID }, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    /**
     * Defaults to true: when no open detail exists or the read fails, the caller counts as
     * responsible. Otherwise only the operator of the most recent reading is.
     */
    @Deprecated
    public boolean isUsuarioResponsavel( Integer idOS ) {
        boolean result = true;
        Object object;

        String query = "SELECT TOP 1 MEIDOperadorID \n" +
                "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND MEIDStatus = 'L' \n" +
                " ORDER BY MEIDDataUltLeitura DESC";

        object = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
        if (object!=null && object!=Conexao.ERRO)
            result = ((Integer) object).equals(usuarioID);

        return result;
    }

    /**
     * The value read is not inspected; any non-null result other than Conexao.ERRO counts as
     * loaded.
     */
    public boolean isProcessoCarregado( Integer processoID ) {
        boolean result = false;
        Object object;

        String query = "SELECT UsBloqID \n" +
                "  FROM Processos \n" +
                " WHERE Processo_ID = ?";

        object = Local.getLocal().readValorUnico(query, new Object[]{processoID}, 0);
        if (object!=null && object!=Conexao.ERRO)
            result = true;

        return result;
    }

    /**
     * A process with no UsBloqID reads back as the current user and so is not blocked. Only a lock
     * held by another user returns true. A missing process or a read error gives false.
     */
    public boolean isProcessoBloqueado( Integer processoID ) {
        boolean result = false;
        Object object;

        String query = "SELECT ISNULL(UsBloqID, ?) \n" +
                "  FROM Processos \n" +
                " WHERE Processo_ID = ?";

        Cronometro.start();
        // usuarioID comes first because the ISNULL fallback is the first placeholder.
        object = Local.getLocal().readValorUnico(query, new Object[]{usuarioID, processoID}, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = !((Integer) object).equals(usuarioID);

        return result;
    }
}
