/*
 * Runs SQL Server batches through Local.getLocal() for address stock balances and address
 * movements, binding the inherited filialID and usuarioID fields alongside the caller's IDs.
 * getProdutosDoEnderecoToGrade fills a session temporary table with per-model balances of one
 * address stock, then hands a grid a SysEscopo that reads from that table. zerarSaldoEndereco
 * delegates to a stored procedure. criaMovEnderecosAjusteEstoque opens a MovEnderecos row and
 * returns its identity. insereProdutoDetalhes writes a detail row through
 * criaRegistroMovEnderecosItemsDetalhes and then refreshes the item row. Failures surface as null
 * or false return values.
 */
package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.sys.escopo.SysEscopo;

import java.math.BigDecimal;

public class MsSqlControlAjusteEstoque extends MsSqlControl {

    /**
     * Set only after inicializa() succeeds; volatile makes the fully built object visible to
     * threads that read it outside the lock.
     */
    private static volatile MsSqlControlAjusteEstoque instance;
    private MsSqlControlAjusteEstoque() {}

    /**
     * Uses double-checked locking: the unsynchronized first test keeps later calls lock-free, and
     * the second test under the class lock stops two threads from both building an instance. If
     * inicializa() returns false nothing is stored, so this call returns null and the next call
     * tries again.
     */
    public static MsSqlControlAjusteEstoque getInstance() {
        if (instance == null) {
            synchronized(MsSqlControlAjusteEstoque.class) {
                if (instance == null) {
                    MsSqlControlAjusteEstoque o = new MsSqlControlAjusteEstoque();
                    if (o.inicializa()) {
                        instance = o;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Leaves the grid untouched if the temporary table cannot be created or the insert fails; only
     * on success does the grid receive a new SysEscopo.
     */
    @Override
    public void getProdutosDoEnderecoToGrade(Integer enderecoID, CadastroNavegacaoGrade grade) {
        // The leading # makes this a SQL Server local temporary table, visible only to the session
        // that created it, so its creation, the insert below and the grid's later reads need the
        // same connection.
        String tabelaTemporaria = "#ProdutosDoEndereco";
        // The INSERT ... SELECT below fills these columns by position: model ID, then summed
        // quantity, then the combined EAN13 and model text.
        String[] strCampos = { "Modelo_ID  INT", "Quant      INT", "Modelo     VARCHAR(256)" };
        if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)) {
            // The inner query sums entries plus exits per model on the given address stock of the
            // current filial, with ISNULL counting a missing side as 0 (entry 10, exit NULL gives
            // 10). A NULL EstAtivo counts as active. Models netting to zero are dropped, and the
            // configured adjustment stock is excluded. The outer level regroups by ID and the
            // 'EAN13 - Modelo' text and converts the total to INT, so any fraction is dropped
            // (4.75 becomes 4).
            String query = new StringBuilder("DECLARE @FilialID INT \n")
                          .append("DECLARE @EstoqueID INT \n")
                          .append("DECLARE @EstoqueAjusteID INT \n")
                          .append("SET NOCOUNT ON \n")
                          .append("SET @FilialID = ? \n")
                          .append("SET @EstoqueID = ? \n")
                          .append("SET @EstoqueAjusteID = ? \n")
                          .append("INSERT ").append(tabelaTemporaria).append(" \n")
                          .append("SELECT Modelo_ID, \n")
                          .append("       CONVERT(INT, SUM(Quant)), \n")
                          .append("       Modelo \n")
                          .append("  FROM( SELECT Modelo_ID, \n")
                          .append("               Quant = SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)), \n")
                          .append("               Modelo = EAN13+' - '+Modelo \n")
                          .append("          FROM EstoqueSaldos WITH(NOLOCK) \n")
                          .append("               INNER JOIN Modelos WITH(NOLOCK) ON ESModeloID = Modelo_ID \n")
                          .append("               INNER JOIN MovEstoquesStatus WITH(NOLOCK) on esstatuid = movestoquesstatu_id \n")
                          .append("               INNER JOIN Estoques WITH(NOLOCK) ON ESEstoqueID = Estoque_ID \n")
                          .append("         WHERE ESAnoID = 9999 \n")
                          .append("           AND ESMesID = 99 \n")
                          .append("           AND ESDiaID = 99 \n")
                          .append("           AND MESReal = 1 \n")
                          .append("           AND ESEstoqueID = @EstoqueID \n")
                          .append("           AND EstIsEndereco = 1 \n")
                          .append("           AND ISNULL(EstAtivo,1)=1 \n")
                          .append("           AND EstFilialID = @FilialID \n")
                          .append("           AND ESFilialID = @FilialID \n")
                          .append("           AND ESEstoqueID NOT IN(@EstoqueAjusteID) \n")
                          .append("         GROUP BY Modelo_ID, EAN13, Modelo \n")
                          .append("        HAVING SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) <> 0 \n")
                          .append("      ) X \n")
                          .append("GROUP BY Modelo_ID, Modelo").toString();
            // Bound by position to @FilialID, @EstoqueID and @EstoqueAjusteID, so enderecoID is
            // the stock being listed; reordering this array would swap the filters.
            Object[] parametros = new Object[]{ filialID, enderecoID, Config.getConfig().getEstoqueAjusteID() };
            if (Local.getLocal().executaSQL(query, parametros)) {
                // The grid reads the whole temp table (1=1), showing Modelo under the heading
                // Descrição. Because that column holds 'EAN13 - Modelo', sorting by it orders rows
                // by barcode first.
                String querySelect = "Modelo_ID, Quant, Modelo [Descrição]";
                String queryWhere = "1=1";
                String queryOrderBy = "Modelo";
                String alias = "Produtos do Endereço";
                SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
                grade.setSysEscopo(se);
            }
        }
    }

    /**
     * Returns exactly what executaSQL reports for the stored procedure call below.
     */
    public boolean zerarSaldoEndereco(Integer estoqueID) {
        String query = "DECLARE @AJUSTES TABLE(ModeloID INT, EstoquesEnderecoID INT, Quant DECIMAL(12,5)) \n" +
        "DECLARE @EstoqueSaldos TABLE(EstoqueID INT, FilialID INT, StatuID INT, ModeloID INT, Quant DECIMAL(12,5))\n" +
        "DECLARE @MovEstoques TABLE(MovEstoqueID INT, ModeloID INT, EstoqueID INT) \n" +
        "DECLARE @XZW VARCHAR(255) \n" +
        "DECLARE @FilialID INT \n" +
        "DECLARE @UsuarioID INT \n" +
        "DECLARE @EstoqueID INT \n" +
        "DECLARE @EstoquesEnderecoID INT \n" +
        "DECLARE @Quant DECIMAL(12,5) \n" +
        "DECLARE @IsRastreavel BIT\n" +
        "DECLARE @MovEstoqueStatusPrevistoID INT \n" +
        "DECLARE @MovEstoqueStatusEfetivadoID INT \n" +
        "DECLARE @DateNow DATETIME \n" +
        "DECLARE @NewMovEstoqueID INT \n" +
        "DECLARE @IsFixo BIT \n" +
        "DECLARE @EstoqueAjusteID INT \n" +
        "DECLARE @AuxEstoquesEnderecoID INT \n" +
        "DECLARE @AuxModeloID INT \n" +
        "DECLARE @AuxQuant DECIMAL(12,5) \n" +
        " \n" +
        "SET NOCOUNT ON \n" +
        "SET @FilialID = ? \n" +
        "SET @UsuarioID = ? \n" +
        "SET @EstoqueID = ? \n" +
        "SET @MovEstoqueStatusPrevistoID = ? \n" +
        "SET @MovEstoqueStatusEfetivadoID = ? \n" +
        "SET @DateNow = GETDATE() \n" +
        "SET @EstoqueAjusteID = ? \n" +
        " \n" +
        "SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n" +
        "IF @EstoquesEnderecoID IS NULL \n" +
        "BEGIN \n" +
        "  SET @XZW='Endereço antigo não encontrado.' \n" +
        "  RAISERROR(60001,11,1, @XZW) \n" +
        "  RETURN \n" +
        "END \n" +
        " \n" +
        "INSERT @AJUSTES \n" +
        "SELECT EESModeloID, EESEstoquesEnderecoID, ISNULL(SUM(CASE WHEN MESSaldoEnderecoReal=1 THEN EESQuant ELSE 0 END),0) \n" +
        "      FROM EstoquesEnderecosSaldos S WITH(NOLOCK) INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON EESStatuID=MovEstoquesStatu_ID \n" +
        "     WHERE EESEstoquesEnderecoID = @EstoquesEnderecoID \n" +
        "     GROUP BY EESModeloID, EESEstoquesEnderecoID \n" +
        "    HAVING ISNULL(SUM(CASE WHEN MESSaldoEnderecoReal=1 THEN EESQuant ELSE 0 END),0)<>0 \n" +
        " \n" +
        "DECLARE c_Ajustes CURSOR FOR \n" +
        "  SELECT EstoquesEnderecoID, ModeloID, SUM(Quant) \n" +
        "  FROM @AJUSTES \n" +
        "  GROUP BY EstoquesEnderecoID, ModeloID \n" +
        "OPEN c_Ajustes \n" +
        "FETCH NEXT FROM c_Ajustes INTO @AuxEstoquesEnderecoID, @AuxModeloID, @AuxQuant \n" +
        "WHILE @@FETCH_STATUS = 0 \n" +
        "  BEGIN \n" +
        "  SET @NewMovEstoqueID = NULL \n" +
        "  SELECT @IsRastreavel=CONVERT(BIT, CASE WHEN (StatusModelo & CONVERT(INT,-2147483648))=CONVERT(INT,-2147483648) THEN 1 ELSE 0 END) FROM Modelos (NOLOCK) WHERE Modelo_ID=@AuxModeloID \n" +
        "  INSERT INTO MovEstoques (MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
        "    SELECT @EstoqueAjusteID, @FilialID, CASE WHEN @IsRastreavel=1 THEN @MovEstoqueStatusPrevistoID ELSE @MovEstoqueStatusEfetivadoID END, @AuxModeloID, @AuxQuant, @DateNow \n" +
        "  SET @NewMovEstoqueID = SCOPE_IDENTITY() \n" +
        "  IF @IsRastreavel=1\n" +
        "    BEGIN\n" +
        "    /*Insere os elementos*/\n" +
        "    INSERT MovElementos (METMovEstoqueID, METElementoID, MetQuant) \n" +
        "      SELECT @NewMovEstoqueID, Elemento_ID, SUM(ETSQuant) Quant \n" +
        "        FROM Elementos (NOLOCK) \n" +
        "          INNER JOIN ElementosSaldos (NOLOCK) ON Elemento_ID=ETSElementoID \n" +
        "          INNER JOIN MovEstoquesStatus (NOLOCK) ON MovEstoquesStatu_ID=ETSStatuID AND MESReal=1 \n" +
        "       WHERE ETModeloID=@AuxModeloID \n" +
        "       GROUP BY ETModeloID, Elemento_ID \n" +
        "       HAVING SUM(ETSQuant) <> 0\n" +
        "    UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID=@MovEstoqueStatusEfetivadoID WHERE MovEstoque_ID=@NewMovEstoqueID\n" +
        "    END\n" +
        " \n" +
        "  INSERT INTO EstoquesCaixasItems (ECxIModeloID, ECxIQuant, ECxIQuantChecada, ECxIEstoquesEnderecoID, EstoquesCaixasItem, ECxIDataChecagem, ECxIVerificadorID, ECxIMovEstoqueID) \n" +
        "    SELECT @AuxModeloID, -@AuxQuant, ABS(@AuxQuant), @AuxEstoquesEnderecoID, 'REC', @Datenow, @UsuarioID, @NewMovEstoqueID \n" +
        "  FETCH NEXT FROM c_Ajustes INTO @AuxEstoquesEnderecoID, @AuxModeloID, @AuxQuant \n" +
        "  END \n" +
        "CLOSE c_Ajustes \n" +
        "DEALLOCATE c_Ajustes \n" +
        "INSERT @EstoqueSaldos (EstoqueID, FilialID, StatuID, ModeloID, Quant)\n" +
        "SELECT ESEstoqueID, ESFilialID, ESStatuID, ESModeloID, -SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) \n" +
        "  FROM EstoqueSaldos WITH(NOLOCK) \n" +
        "       INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON ESStatuID = MovEstoquesstatu_ID \n" +
        " WHERE ESEstoqueID = (SELECT Estoque_ID FROM Estoques WITH(NOLOCK) WHERE Estoque_ID=@EstoqueID AND EstTipo='F' AND EstFilialID=@FilialID AND EstIsEndereco=1) \n" +
        "   AND ESFilialID=@FilialID \n" +
        "   AND ESAnoID = 9999 AND ESMesID = 99 AND ESDiaID = 99 \n" +
        "   AND MESReal = 1 \n" +
        " GROUP BY ESEstoqueID, ESFilialID, ESStatuID, ESModeloID \n" +
        " HAVING SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) <> 0\n" +
        "INSERT INTO MovEstoques (MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) OUTPUT INSERTED.MovEstoque_ID, INSERTED.MEModeloID, INSERTED.MEEstoqueID INTO @MovEstoques\n" +
        "SELECT EstoqueID, FilialID, (SELECT CASE WHEN (StatusModelo & CONVERT(INT,-2147483648))=CONVERT(INT,-2147483648) THEN @MovEstoqueStatusPrevistoID ELSE StatuID END FROM Modelos (NOLOCK) WHERE Modelo_ID=ModeloID), ModeloID, Quant, @DateNow \n" +
        "  FROM @EstoqueSaldos\n" +
        "/*Insere os elementos*/\n" +
        "INSERT MovElementos (METMovEstoqueID, METElementoID, MetQuant) \n" +
        "  SELECT MovEstoqueID, Elemento_ID, -SUM(ETSQuant) Quant \n" +
        "    FROM Elementos (NOLOCK) \n" +
        "      INNER JOIN ElementosSaldos (NOLOCK) ON Elemento_ID=ETSElementoID \n" +
        "      INNER JOIN MovEstoquesStatus (NOLOCK) ON MovEstoquesStatu_ID=ETSStatuID AND MESReal=1 \n" +
        "      INNER JOIN @MovEstoques ON ETModeloID=ModeloID AND ETSEstoqueID=EstoqueID \n" +
        "      INNER JOIN Modelos (NOLOCK) ON Modelo_ID=ETModeloID AND (StatusModelo & CONVERT(INT,-2147483648))=CONVERT(INT,-2147483648)\n" +
        "   GROUP BY MovEstoqueID, ETModeloID, ETSEstoqueID, Elemento_ID \n" +
        "   HAVING SUM(ETSQuant) <> 0\n" +
        "  UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID=StatuID FROM MovEstoques WITH(ROWLOCK) INNER JOIN @MovEstoques ON MovEstoque_ID=MovEstoqueID INNER JOIN @EstoqueSaldos S ON MEFilialID=S.FilialID AND MEEstoqueID=S.EstoqueID AND MEModeloID=S.ModeloID AND MEStatuID=S.StatuID WHERE MovEstoque_ID=MovEstoqueID AND MEStatuID=@MovEstoqueStatusPrevistoID\n" +
        "\n" +
        "";

        // Calls dbo.ZeraSaldoEndereco with the stock ID, the inherited filialID, the inherited
        // usuarioID and the configured adjustment stock ID, in that positional order.
        query = "EXEC dbo.ZeraSaldoEndereco ?, ?, ?, ?";
        Object[] parametros = new Object[]{ estoqueID, filialID, usuarioID, Config.getConfig().getEstoqueAjusteID() };
        boolean o = Local.getLocal().executaSQL(query, parametros);
        return o;
    }

    /**
     * Opens one MovEnderecos row of type 'j' and situation 'F' for the given stock, copying the
     * stock's separation area and stamping the inherited usuarioID and the server time. Returns
     * the row's identity, or null on failure.
     */
    public Integer criaMovEnderecosAjusteEstoque(Integer estoqueID) {
        // If no Estoques row matches, @Area stays NULL and is inserted as NULL. @NewRowID is set
        // only when the insert added a row with a positive identity; otherwise the final SELECT
        // yields NULL and the method returns null.
        String query = "DECLARE @NewRowID INT \n" +
                       "DECLARE @EstoqueID INT \n" +
                       "DECLARE @UsuarioID INT \n" +
                       "DECLARE @Area CHAR(1) \n" +
                       "SET NOCOUNT ON \n" +
                       "SET @EstoqueID = ? \n" +
                       "SET @UsuarioID = ? \n" +
                       "SELECT @Area = EstAreaSeparacao FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = @EstoqueID \n" +
                       "INSERT INTO MovEnderecos (MEndTipo, MEndEnderecoID, MEndSituacao, MEndOperadorAberturaID, MEndAreaSeparacao, MEndTentativas, MEndDataAbertura) \n" +
                       "VALUES ('j', @EstoqueID, 'F', @UsuarioID, @Area, 0, GETDATE()) \n" +
                       "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                       "  SET @NewRowID = SCOPE_IDENTITY() \n" +
                       "SELECT @NewRowID";
        // Order matches the two SET placeholders: @EstoqueID, then @UsuarioID.
        Object[] parametros = { estoqueID, usuarioID };
        // Times the database round trip. check labels it with this class name and the method name
        // read from stack frame 1, which is normally the running method.
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());
        // Conexao.ERRO is a sentinel compared by reference, so a failed read and a NULL identity
        // both come back as null.
        if (row == null || row == Conexao.ERRO) {
            return null;
        }
        // Expects the driver to return the INT column as Integer; any other numeric type would
        // throw ClassCastException here.
        return (Integer)row;
    }

    /**
     * Inserts the detail row first, then refreshes its parent item through the inherited
     * atualizaRegistroMovEnderecosItems. A null or false from either step yields null.
     * multiplicador is stored as the checked quantity.
     */
    public Integer insereProdutoDetalhes(Integer movEnderecosItemID, Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID) {
        Integer movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, modeloID, multiplicador, enderecoDestinoID);
        if (movEnderecosItemsDetalheID == null) {
            return null;
        }
        // Reached only once a detail ID exists; if this update fails, the caller gets null instead
        // of that ID.
        if (!atualizaRegistroMovEnderecosItems(movEnderecosItemID)) {
            return null;
        }
        return movEnderecosItemsDetalheID;
    }

    /**
     * Inserts one MovEnderecosItemsDetalhes row with status 'L', the server time and the inherited
     * usuarioID as operator. Returns its identity, or null.
     */
    public Integer criaRegistroMovEnderecosItemsDetalhes(Integer movEnderecosItemID, Integer modeloID, BigDecimal quant, Integer enderecoDestinoID) {
        // @Quant is DECIMAL(12,5), allowing up to 7 integer and 5 decimal digits: 1.234567 is
        // rounded to 1.23457, and 12345678 overflows and fails the batch. As in
        // criaMovEnderecosAjusteEstoque, @NewRowID stays NULL unless the insert produced a
        // positive identity.
        String query = "DECLARE @MovEnderecosItemID INT \n" +
                       "DECLARE @ModeloID INT \n" +
                       "DECLARE @Quant DECIMAL(12,5) \n" +
                       "DECLARE @EstoqueID INT \n" +
                       "DECLARE @UsuarioID INT \n" +
                       "DECLARE @NewRowID INT \n" +
                       "SET NOCOUNT ON \n" +
                       "SET @MovEnderecosItemID = ? \n" +
                       "SET @ModeloID = ? \n" +
                       "SET @Quant = ? \n" +
                       "SET @EstoqueID = ? \n" +
                       "SET @UsuarioID = ? \n" +
                       "INSERT INTO \n" +
                       " MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDModeloChecadoID, MEIDQuantChecada, MEIDEnderecoID, MEIDStatus, MEIDDataUltLeitura, MEIDOperadorID) \n" +
                       " VALUES (@MovEnderecosItemID, @ModeloID, @Quant, @EstoqueID, 'L', GETDATE(), @UsuarioID) \n" +
                       "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                       "  SET @NewRowID = SCOPE_IDENTITY() \n" +
                       "SELECT @NewRowID";

        // The five values bind by position to the SET placeholders; enderecoDestinoID lands in
        // @EstoqueID and so in MEIDEnderecoID.
        Object[] parametros = { movEnderecosItemID, modeloID, quant, enderecoDestinoID, usuarioID };
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row == null || row == Conexao.ERRO) {
            return null;
        }
        return (Integer)row;
    }
}
