/*
 * Runs the SQL Server queries and updates behind the storage ("armazenagem") step of warehouse
 * order handling, as a lazily created singleton that extends MsSqlControl. Every method builds a
 * parameterized T-SQL string, runs it through Local.getLocal(), and treats both null and
 * Conexao.ERRO as failure, returning false, null or zero. Other methods feed a
 * CadastroNavegacaoGrade grid by handing it a SysEscopo that describes what to read, sometimes
 * from a session temp table filled just before. Many calls are wrapped in a
 * Cronometro.start()/check() pair that times the query under a "Class -> method" label. The
 * inherited filialID and usuarioID fields scope most queries to the current branch and operator.
 */
package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.sys.escopo.SysEscopo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Singleton data-access object; obtain it only through getInstance(), since the constructor is
 * private and initialization must succeed before the instance is published.
 */
public class MsSqlControlArmazenagem extends MsSqlControl {

    /**
     * Volatile so the double-checked locking in getInstance() never exposes a partly built object
     * to another thread.
     */
    private static volatile MsSqlControlArmazenagem instance = null;

    /**
     * Private so that getInstance() is the only way to create the object, which keeps the
     * inicializa() check from being skipped.
     */
    private MsSqlControlArmazenagem(){}

    /**
     * Returns the shared instance, building it on first use, and returns null when inicializa()
     * reports failure.
     */
    public static MsSqlControlArmazenagem getInstance() {
        // First unsynchronized check keeps later calls cheap once the instance exists.
        if (instance == null) {
            // Only one thread at a time may build the instance; the second null check inside
            // repeats the test because another thread may have finished first.
            synchronized (MsSqlControlArmazenagem.class) {
                if(instance == null) {
                    MsSqlControlArmazenagem o = new MsSqlControlArmazenagem();
                    // The object is published only when inicializa() returns true; on false the
                    // field stays null, this call returns null, and the next call tries again from
                    // scratch.
                    if (o.inicializa()) {
                        instance = o;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * True when the order idOS has an open line (status L or P) with estoqueID as its destination,
     * either on the item itself or on one of its checking details.
     */
    public boolean isEnderecoDestinoDaOrdemServico(Integer idOS, Integer estoqueID ) {
        // Two counts are combined: item lines whose destination column is the address, and detail
        // lines read at that address. UNION drops duplicate values, so counts 2 and 2 give one row
        // of 2, but the sum stays above zero whenever either count is, which is all the caller
        // tests. Counts 0 and 3 give rows 0 and 3, sum 3, true; 0 and 0 give a single 0, false.
        String query = "SELECT SUM(ISNULL(Quant, 0)) \n" +
                "  FROM (SELECT COUNT(*) [Quant] \n" +
                "          FROM MovEnderecosItems WITH(NOLOCK) \n" +
                "         WHERE MEndItemMovEnderecoID = ? \n" +
                "           AND MEndItemEnderecoDestinoID = ? \n" +
                "           AND MEndItemStatus IN('L','P') \n" +
                "         UNION \n" +
                "        SELECT COUNT(*) \n" +
                "          FROM MovEnderecosItems WITH(NOLOCK) \n" +
                "               INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
                "         WHERE MEndItemMovEnderecoID = ? \n" +
                "           AND MEIDEnderecoID = ? \n" +
                "           AND MEndItemStatus IN('L','P') \n" +
                "       ) X";
        // The four parameters fill the placeholders in text order: order, address, order, address.
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, estoqueID, idOS, estoqueID},0);
        if (row != null && row != Conexao.ERRO) {
            // The value is unboxed as an int; any positive sum means the address is a destination
            // of the order.
            if ((int)row > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the units checked on the sub-order's finished receiving lines are fully
     * matched by finished storage lines that name that sub-order as their origin.
     */
    public boolean verificaConclusaoSubOS(Integer idSubOS) {
        // Receiving totals (types e and o) enter negated and storage totals (type a) enter
        // positive, so a zero sum means they balance. Example: 10 received and 10 stored gives -10
        // + 10 = 0, true; 10 received and 6 stored gives -4, false. UNION ALL keeps equal values
        // so they are not merged.
        String query = "SELECT SUM(Quant) \n" +
                "  FROM (SELECT -dbo.GetTotalChecado(MovEnderecosItem_ID) [Quant] \n" +
                "          FROM MovEnderecos WITH(NOLOCK) \n" +
                "               INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
                "               INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND MEIDStatus = 'F' \n" +
                "         WHERE MovEndereco_ID = ? \n" +
                "           AND MEndTipo IN('e','o') \n" +
                "           AND MEndItemStatus = 'F' \n" +
                "         UNION ALL \n" +
                "         SELECT dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                "           FROM MovEnderecos WITH(NOLOCK) \n" +
                "                INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
                "                INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND MEIDStatus = 'F' \n" +
                "          WHERE MEndItemOSOrigemID = ? \n" +
                "            AND MEndTipo = 'a' \n" +
                "            AND MEndItemStatus = 'F' \n" +
                "       )X";
        // idSubOS fills both placeholders: once as the receiving order ID and once as the origin
        // of the storage lines.
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idSubOS, idSubOS},0);
        if (row != null && row != Conexao.ERRO) {
            // Compared with compareTo rather than equals so that scale is ignored, for example
            // 0.00000 still counts as zero.
            if (((BigDecimal) row).compareTo(new BigDecimal(0)) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no open or finished line of order idOS coming from idSubOS still has a planned
     * quantity that differs from its checked total.
     */
    public boolean verificaConclusaoSubOSParcial(Integer idOS, Integer idSubOS) {
        // Counts lines whose MEndItemQuant differs from dbo.GetTotalChecado; a count of zero means
        // every line of the sub-order is fully checked.
        String query = "SELECT COUNT(*) \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND MEndItemOSOrigemID = ? \n" +
                "   AND MEndItemQuant <> dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                "   AND MEndItemStatus IN('L','F','P')";
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, idSubOS},0);
        if (row != null && row != Conexao.ERRO) {
            // Only a successful read of zero gives true; a null or error result returns false, so
            // failure never reads as completion.
            return ((int)row == 0);
        }
        return false;
    }

    /**
     * Returns one map per model and address with the total checked quantity of detail lines still
     * in status L for the order, sorted by model.
     */
    public ArrayList<Map<String, Object>> getDadosArmazenagem(Integer idOS) {
        // ISNULL inside the SUM lets a detail with no checked quantity count as 0 instead of
        // leaving it out.
        String query = "SELECT MEndItemModeloID, \n" +
                "       MEIDEnderecoID, \n" +
                "       SUM(ISNULL(MEIDQuantChecada, 0)) AS Quantidade \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                "       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND MEIDStatus = 'L' \n" +
                " GROUP BY MEndItemModeloID, MEIDEnderecoID \n" +
                " ORDER BY MEndItemModeloID";

        Cronometro.start();
        ArrayList<Map<String, Object>> dados = Local.getLocal().readRegistrosToArrayListOfMap(query,new Object[]{ idOS });
        // Element 1 of the stack trace is normally the running method itself, so the timing label
        // reads like "MsSqlControlArmazenagem -> getDadosArmazenagem"; the same label pattern
        // follows every other timed query here.
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        return dados;
    }

    /**
     * Returns the name of the order's origin address, or null when the read fails or the origin is
     * the configured adjustment stock.
     */
    public String getNomeEstoqueOrigemByOSID(Integer idOS) {
        // Parameters are first copied into T-SQL variables so the query body can name them instead
        // of repeating placeholders.
        String query = "DECLARE @OSID INT \n" +
                "DECLARE @EstoqueAjusteID INT \n" +
                "SET @OSID = ? \n" +
                "SET @EstoqueAjusteID = ? \n" +
                "SELECT Estoque \n" +
                "  FROM Estoques WITH(NOLOCK) \n" +
                "       INNER JOIN MovEnderecos WITH(NOLOCK) ON Estoque_ID = MEndEnderecoID \n" +
                " WHERE MovEndereco_ID = @OSID \n" +
                "   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
        // The adjustment stock ID comes from Config and is excluded, so an order whose origin is
        // that stock yields no name.
        Object[] parametros = {idOS, Config.getConfig().getEstoqueAjusteID()};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros,0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return row.toString();
        }
        return null;
    }

    /**
     * Returns the origin address ID (MEndEnderecoID) of the order, or null on failure.
     */
    public Integer getEstoqueIDOrigem(Integer idOS) {
        String query = "SELECT MEndEnderecoID \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                " WHERE MovEndereco_ID = ?";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS},0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            // The value is cast straight to Integer; the column is read as the first column of the
            // single row.
            return (Integer)row;
        }
        return null;
    }

    /**
     * Deprecated: cancels the checked details of one item at one destination address and then
     * updates the item record.
     */
    @Deprecated
    public boolean reiniciarContagemItem(Integer movEnderecosItemID, Integer enderecoDestinoID) {
        boolean detalhesCancelados = false;
        boolean itemAtualizado = false;

        // Only details still in L or P are set to status C, so details that are already finished
        // or cancelled stay as they are.
        String query = "UPDATE MovEnderecosItemsDetalhes \n" +
                "   SET MEIDStatus = 'C' \n" +
                " WHERE MEIDMovEnderecosItemID = ? \n" +
                "   AND MEIDStatus IN('L','P') \n" +
                "   AND MEIDEnderecoID = ?";
        Object[] parametros = {movEnderecosItemID, enderecoDestinoID };
        Cronometro.start();
        detalhesCancelados = Local.getLocal().executaSQL(query, parametros);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        // The item record is updated only after the detail cancel succeeds; if the cancel fails
        // the item is left untouched.
        if (detalhesCancelados) {
            itemAtualizado = atualizaRegistroMovEnderecosItems(movEnderecosItemID);
        }

        // True only when both statements succeed; a successful cancel followed by a failed item
        // update still returns false.
        if (detalhesCancelados && itemAtualizado) {
            return true;
        }
        return false;
    }

    /**
     * Lists, for each open line of the order coming from the given sub-order, the model and how
     * many units are still unchecked.
     */
    public ArrayList<Object[]> getProdutosRestantes(Integer idOS, Integer idSubOS) {
        // Dif is the planned minus the checked quantity, with nulls as 0; for example planned 12
        // and checked 5 gives 7. Lines already fully or over-checked are filtered out, so every
        // Dif returned is positive.
        String query = "SELECT MEndItemModeloID, \n" +
                "       ISNULL(MEndItemQuant, 0) - ISNULL(MEndItemQuantChecada, 0) AS Dif \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND MEndItemOSOrigemID = ? \n" +
                "   AND ISNULL(MEndItemQuantChecada, 0) < ISNULL(MEndItemQuant, 0) \n" +
                "   AND MEndItemStatus IN('L','P')";
        ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query,new Object[]{ idOS, idSubOS });
        if (rows != null && rows != Conexao.ERRO) {
            return rows;
        }
        return null;

    }

    /**
     * True when the model already has a positive checked quantity recorded at the given address on
     * an open line of that order and sub-order.
     */
    public boolean isProdutoLidoParaEndereco(Integer modeloID, Integer enderecoDestinoID, Integer idOS, Integer idSubOS) {
        // The MEIDStatus = 'L' test sits in the join condition; with an inner join it filters rows
        // just as it would in WHERE.
        String query = "SELECT COUNT(*) \n" +
                "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                "       INNER JOIN MovEnderecosItems ON MEIDMovEnderecosItemID = MovEnderecosItem_ID AND MEIDStatus = 'L' \n" +
                " WHERE MEIDModeloChecadoID = ? \n" +
                "   AND MEIDEnderecoID = ? \n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                "   AND MEndItemMovEnderecoID = ? \n" +
                "   AND MEndItemOSOrigemID = ? \n" +
                "   AND ISNULL(MEIDQuantChecada, 0) > 0";
        Object row = Local.getLocal().readValorUnico(query, new Object[]{modeloID, enderecoDestinoID, idOS, idSubOS},0);
        if (row != null && row != Conexao.ERRO) {
            if ((int)row > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the distinct IDs of fixed, active address stocks in the current branch that have an
     * active rule for the model, leaving out the adjustment stock.
     */
    public ArrayList<Object[]> getEnderecosDestinoRegras(Integer modeloID) {
        String areasSeparacao = "";
        for(String area : Config.getConfig().getAreasDestinoArmazenagem()) {
            areasSeparacao += "'" + area + "',";
        }
        areasSeparacao = areasSeparacao.substring(0, areasSeparacao.length() - 1);
        // Stocks qualify only with EstTipo F, EstIsEndereco 1 and an active flag that is 1 or
        // null, and a rule flag that is 1 or null.
        String query = "DECLARE @FilialID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @EstoqueAjusteID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @FilialID = ? \n" +
                "SET @ModeloID = ? \n" +
                "SET @EstoqueAjusteID = ? \n" +
                " \n" +
                "  SELECT DISTINCT \n" +
                "         Estoque_ID \n" +
                "    FROM EstoquesRegras WITH(NOLOCK) \n" +
                "         INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
                "   WHERE EREstoqueID IS NOT NULL \n" +
                "     AND ERModeloID = @ModeloID \n" +
                "     AND ISNULL(ERAtivo, 1) = 1 \n" +
                "     AND EstIsEndereco = 1 \n" +
                "     AND ISNULL(EstAtivo,1)=1 \n" +
                "     AND EstTipo = 'F' \n" +
                "     AND EstFilialID = @FilialID \n" +
                "     AND EREstoqueID NOT IN(@EstoqueAjusteID) \n";
        // Parameter order follows the SET statements: branch, model, adjustment stock.
        Object[] parametros = {filialID, modeloID, Config.getConfig().getEstoqueAjusteID()};
        Cronometro.start();
        ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        // Only Conexao.ERRO is mapped to null; any other result, including null, is returned as it
        // is.
        if (rows == Conexao.ERRO) {
            return null;
        }
        return rows;
    }

    /**
     * Sums the checked quantity of the item's open details (L or P) at one address; on null or
     * failure it returns zero instead of null.
     */
    public BigDecimal getQuantidadeChecadaProduto(Integer movEnderecosItemID, Integer enderecoDestinoID) {
        String query = "SELECT SUM(ISNULL(MEIDQuantChecada, 0)) AS Total \n" +
                "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                " WHERE MEIDStatus IN('L','P') \n" +
                "   AND MEIDMovEnderecosItemID = ? \n" +
                "   AND MEIDEnderecoID = ?";

        Object[] parametros = {movEnderecosItemID, enderecoDestinoID};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros,0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (row != null && row != Conexao.ERRO) {
            return (BigDecimal) row;
        }
        return new BigDecimal(0);
    }

    /**
     * Records one checking step: inserts a detail line with the given quantity at the destination
     * address, then updates the parent item record.
     */
    @Override
    public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID, Integer movEnderecosItemID) {
        // multiplicador becomes the detail's checked quantity; the argument order here matches
        // criaRegistroMovEnderecosItemsDetalhes, which reorders them for its SQL.
        Integer movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(modeloID, movEnderecosItemID, multiplicador, enderecoDestinoID);
        // A failed insert stops here, so the item record is not updated.
        if (movEnderecosItemsDetalheID == null) {
            return null;
        }
        // A failed item update also returns null, even though the detail row was already inserted
        // by the previous step.
        if (! atualizaRegistroMovEnderecosItems(movEnderecosItemID)) {
            return null;
        }
        return movEnderecosItemsDetalheID;
    }

    /**
     * Inserts a detail line in status L, stamped with the current server time and the current
     * operator, and returns its new identity.
     */
    public Integer criaRegistroMovEnderecosItemsDetalhes(Integer modeloID, Integer movEnderecosItemID, BigDecimal quant, Integer enderecoID) {
        // @NewRowID is set only when a row was inserted and SCOPE_IDENTITY() is positive;
        // otherwise the final SELECT returns NULL and the method returns null. SET NOCOUNT ON
        // keeps the insert's row count message from coming before the SELECT's result.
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
                "INSERT INTO MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDModeloChecadoID, MEIDQuantChecada, MEIDEnderecoID, MEIDStatus, MEIDDataUltLeitura, MEIDOperadorID) \n" +
                " VALUES (@MovEnderecosItemID, @ModeloID, @Quant, @EstoqueID, 'L', GETDATE(), @UsuarioID) \n" +
                "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                "  SET @NewRowID = SCOPE_IDENTITY() \n" +
                "SELECT @NewRowID";
        // The array follows the SET order (item, model, quantity, address, operator), which
        // differs from the method's own argument order.
        Object[] parametros = {movEnderecosItemID, modeloID, quant, enderecoID, usuarioID};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (row != null && row != Conexao.ERRO) {
            return (Integer) row;
        }
        return null;
    }

    /**
     * Fills a session temp table with the addresses suggested for the model and points the grid at
     * it.
     */
    public void getEnderecosSugeridosToGrade(Integer modeloID, CadastroNavegacaoGrade grade) {
        // Names starting with # are SQL Server local temp tables, visible only to the session that
        // created them, so the grid's later reads depend on the same connection being used.
        String tabelaTemporaria = "#DestinosDoProduto";
        String[] strCampos={
                "Estoque_ID  INT",
                "Estoque     VARCHAR(256)"};

        // Nothing is run and the grid is left unchanged if the auxiliary table cannot be created.
        if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)) {
            // A stock rule matches when it names the model itself, the model's manufacturer, or a
            // key listed for the model in ChModelos. The same stock can therefore be inserted once
            // per matching rule, since this insert has no DISTINCT.
            String query = "DECLARE @FilialID INT \n" +
                    "DECLARE @ModeloID INT \n" +
                    "DECLARE @EstoqueAjusteID INT \n" +
                    "SET NOCOUNT ON \n" +
                    "SET @FilialID = ? \n" +
                    "SET @ModeloID = ? \n" +
                    "SET @EstoqueAjusteID = ? \n" +
                    " \n" +
                    "INSERT " + tabelaTemporaria + " \n" +
                    " SELECT Estoque_ID, \n" +
                    "        Estoque = Estoque \n" +
                    "   FROM EstoquesRegras WITH(NOLOCK) \n" +
                    "        INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
                    "  WHERE EREstoqueID IS NOT NULL \n" +
                    "    AND EXISTS(SELECT * FROM Modelos (NOLOCK) WHERE Modelo_ID=@ModeloID AND (Modelo_ID=ERModeloID OR FabricanteID=ERFabricanteID OR ERChModeloID IN(SELECT ChaveID FROM ChModelos WHERE ModeloID=Modelo_ID))) \n" +
                    "    AND ISNULL(ERAtivo, 1) = 1 \n" +
                    "    AND EstTipo = 'F' \n" +
                    "    AND EstIsEndereco = 1 \n" +
                    "    AND ISNULL(EstAtivo,1)=1 \n" +
                    "    AND EstFilialID = @FilialID \n" +
                    "    AND EREstoqueID NOT IN(@EstoqueAjusteID)";
            Object[] parametros = {filialID, modeloID, Config.getConfig().getEstoqueAjusteID()};
            Cronometro.start();
            // The grid gets its SysEscopo only when the insert succeeds; the timing check still
            // runs after a failure.
            if (Local.getLocal().executaSQL(query, parametros)) {
                // Empty names are shown as '' and the column is titled Endereço for display.
                String querySelect = "Estoque_ID, ISNULL(Estoque, '') [Endereço]";
                String queryWhere = "1=1";
                String queryOrderBy ="Estoque";
                String alias="Enderecos";

                // The temp table serves as both the source table and the FROM text, with no extra
                // parameters, filtering only by the always-true 1=1.
                SysEscopo se = new SysEscopo(
                        tabelaTemporaria,
                        alias,
                        null,
                        querySelect,
                        tabelaTemporaria,
                        queryWhere,
                        null,
                        queryOrderBy);

                grade.setSysEscopo(se);
            }
            Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        }

    }

    /**
     * Returns the item's total checked quantity as computed by dbo.GetTotalChecado, or zero on
     * null or failure.
     */
    public BigDecimal getQuantidadeChecadaProduto(Integer movEnderecosItemID) {
        String query = "SELECT dbo.GetTotalChecado(?)";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{movEnderecosItemID}, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return (BigDecimal) row;
        }
        return new BigDecimal(0);
    }

    /**
     * Deprecated: returns the highest ID among open (L or P) storage orders (type a) whose origin
     * is the given address.
     */
    @Deprecated
    public Integer getLastMovEnderecoID(Integer estoqueID) {
        String query = "SELECT MAX(MovEndereco_ID) \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                " WHERE MEndSituacao IN ('L', 'P') \n" +
                "   AND MEndTipo = 'a' \n" +
                "   AND MEndEnderecoID = ?";
        Object row = Local.getLocal().readValorUnico(query, new Object[]{estoqueID}, 0);
        if (row != null && row != Conexao.ERRO) {
            return (Integer) row;
        }
        return null;
    }

    /**
     * Finds the open storage order whose origin address has the scanned EAN label, returning its
     * ID or null.
     */
    public Integer selecionarOS(String estoqueEAN) {
        // The origin stock must be an active address of type M in the current branch and must not
        // be the adjustment stock, and the order must still have a line in L, P or F. The leading
        // 1=1 makes the operator test always true, so the operator does not restrict which order
        // is found.
        String query = "DECLARE @FilialID INT \n" +
                "DECLARE @UsuarioID INT \n" +
                "DECLARE @EstoqueEAN VARCHAR(255) \n" +
                "DECLARE @EstoqueAjusteID INT \n" +
                "SET @FilialID = ? \n" +
                "SET @UsuarioID = ? \n" +
                "SET @EstoqueEAN = ? \n" +
                "SET @EstoqueAjusteID = ? \n" +
                "SELECT MovEndereco_ID \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                "       INNER JOIN Estoques WITH(NOLOCK) ON MEndEnderecoID = Estoque_ID \n" +
                " WHERE MEndSituacao IN('L','P') \n" +
                "   AND MEndTipo = 'a' \n" +
                "   AND EstIsEndereco = 1 \n" +
                "   AND ISNULL(EstAtivo,1)=1 \n" +
                "   AND EstTipo = 'M' \n" +
                "   AND Estoque = @EstoqueEAN \n" +
                "   AND EstFilialID = @FilialID \n" +
                "   AND (1=1 OR ISNULL(MEndOperadorAberturaID, @UsuarioID) = @UsuarioID) \n" +
                "   AND EXISTS (SELECT * FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID = MovEndereco_ID AND MEndItemStatus IN('L','P','F')) \n" +
                "   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
        // usuarioID is still bound because the @UsuarioID variable is set even though the
        // always-true operator test makes its value irrelevant.
        Object[] parametros = {filialID, usuarioID, estoqueEAN, Config.getConfig().getEstoqueAjusteID()};
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        if (row != null && row != Conexao.ERRO) {
            return (Integer) row;
        }
        return null;
    }

    /**
     * Lists the distinct origin sub-order IDs that still have open lines on an open storage order.
     */
    public ArrayList<Integer> getSubOSs(Integer idOS) {
        String query = "SELECT DISTINCT \n" +
                "       MEndItemOSOrigemID \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
                " WHERE MEndTipo = 'a' \n" +
                "   AND MEndSituacao IN('L','P') \n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                "   AND MovEndereco_ID = ?";
        ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, new Object[]{idOS});
        // An empty list means the read worked but no sub-order is pending; null means the read
        // failed.
        if (rows != null && rows != Conexao.ERRO) {
            ArrayList<Integer> subOSs = new ArrayList<>();
            for(Object[] linha : rows) {
                // The first column of each row is the origin ID and is cast to Integer.
                subOSs.add((Integer)linha[0]);
            }
            return subOSs;
        }
        return null;
    }

    /**
     * True when the open storage order has at least one open line from the given sub-order.
     */
    public boolean selecionarSubOS(Integer idOS, Integer idSubOS) {
        // The query already filters on idSubOS, so any row returned carries that ID; the 1=1 makes
        // the operator test always true.
        String query = "SELECT TOP 1 \n" +
                "       MEndItemOSOrigemID \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
                " WHERE MEndTipo = 'a' \n" +
                "   AND MEndSituacao IN('L','P') \n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                "   AND MovEndereco_ID = ? \n" +
                "   AND MEndItemOSOrigemID = ? \n" +
                "   AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?)";
        // Four values fill the four placeholders: order, sub-order, then the operator twice for
        // the always-true operator test.
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, idSubOS, usuarioID, usuarioID},0);
        if (row != null && row != Conexao.ERRO) {
            // compareTo on Integer values compares numbers rather than references.
            if (((Integer)row).compareTo(idSubOS) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the ID of the open line for the model within the order and sub-order, or null when
     * none is found or the read fails.
     */
    public Integer getMovEnderecosItemID(Integer idOS, Integer idSubOS, Integer modeloID) {
        String query = "SELECT MovEnderecosItem_ID \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND MEndItemOSOrigemID = ? \n" +
                "   AND MEndItemModeloID = ? \n" +
                "   AND MEndItemStatus IN('L','P')";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, idSubOS, modeloID},0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return (Integer) row;
        }
        return null;
    }

    /**
     * Despite the name, checks only whether the order idOS has an open line for the model,
     * whatever its sub-order.
     */
    public boolean isProdutoDaSubOS(Integer idOS, Integer modeloID) {
        String query = "SELECT TOP 1 \n" +
                "       MEndItemModeloID \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND MEndItemModeloID = ? \n" +
                "   AND MEndItemStatus IN('L','P')";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID},0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        // Any value read counts as found, since TOP 1 returns the model ID of a matching row.
        if (row != null && row != Conexao.ERRO) {
            return true;
        }
        return false;
    }

    /**
     * Sets the status on every line of the order that came from the sub-order and is still L or P,
     * and returns whether the statement succeeded.
     */
    public boolean setSituacaoSubOS(Integer idOS, Integer idSubOS, String status) {
        // Lines already finished or cancelled are not touched, so calling this again after closing
        // them changes nothing.
        String query = "UPDATE MovEnderecosItems \n" +
                "   SET MEndItemStatus = ? \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND MEndItemOSOrigemID = ? \n" +
                "   AND MEndItemStatus IN('L','P')";
        Cronometro.start();
        boolean atualizado = Local.getLocal().executaSQL(query, new Object[]{status, idOS, idSubOS});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        return atualizado;
    }

    /**
     * Returns a two-element row holding the order's separation area and its street, or null on
     * failure.
     */
    public Object[] getAreaRuaOS(Integer idOS) {
        String query = "SELECT MEndAreaSeparacao, \n" +
                "       MEndRua \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                " WHERE MovEndereco_ID = ?";
        Cronometro.start();
        Object[] row = Local.getLocal().readRegistroUnicoToArray(query, new Object[]{idOS});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return row;
        }
        return null;
    }

    /**
     * Returns the names of stocks that have an active rule for the model in the current branch,
     * leaving out the adjustment stock.
     */
    public ArrayList<Object[]> getEnderecosDoProduto(Integer modeloID) {
        // Unlike the other rule lookups this one does not require a fixed address type or an
        // active stock.
        String query ="DECLARE @FilialID INT \n" +
                "DECLARE @EstoqueAjusteID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "SET @FilialID = ? \n" +
                "SET @EstoqueAjusteID = ? \n" +
                "SET @ModeloID = ? \n" +
                "SELECT Estoque \n" +
                "  FROM EstoquesRegras WITH(NOLOCK) \n" +
                "       INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
                " WHERE EREstoqueID IS NOT NULL \n" +
                "   AND ERModeloID = @ModeloID \n" +
                "   AND ISNULL(ERAtivo, 1) = 1 \n" +
                "   AND EstFilialID = @FilialID \n" +
                "   AND EREstoqueID NOT IN(@EstoqueAjusteID)";

        // The order of values here is branch, adjustment stock, model, matching this query's SET
        // order, which differs from the other lookups.
        Object[] parametros = {filialID, Config.getConfig().getEstoqueAjusteID(), modeloID};

        ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);

        if (rows != null && rows != Conexao.ERRO) {
            return rows;
        }

        return null;
    }

    /**
     * Builds the grid of products still to store for an order in a temp table and hands the grid a
     * scope over it.
     */
    public void populaGradeProdutos(CadastroNavegacaoGrade grade, Integer idOS) {
        String tabelaTemporaria = "#Produtos";
        // The IDENTITY column numbers rows on insert, and the INSERT below lists every column
        // except it.
        String[] strCampos={
                "Produtos_ID INT IDENTITY",
                "Destino     VARCHAR(512)",
                "Produto     VARCHAR(255)",
                "Quant       INT",
                "SubOS       INT"};

        if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)) {
            // Destino is the address list from dbo.GetEstoquesEnderecosAgrupadoOrdem plus a
            // trailing comma, cut to 512 characters; when the function returns NULL, NULL + ',' is
            // NULL and ISNULL turns it into an empty string. Quant is the planned minus checked
            // quantity converted to INT, so a remainder of 2.5 is shown as 2. Only lines whose
            // planned and checked totals differ are listed.
            String query = "DECLARE @FilialID INT " +
                    "\nDECLARE @OSID INT " +
                    "\nSET @FilialID = ? " +
                    "\nSET @OSID = ? " +
                    "\nINSERT INTO " + tabelaTemporaria + " (Destino, Produto, Quant, SubOS) \n" +
                    "SELECT Destino = LEFT(ISNULL(dbo.GetEstoquesEnderecosAgrupadoOrdem(MEndItemModeloID, 'T', @FilialID, 1)+',',''), 512), \n" +
                    "       Produto = (SELECT EAN13+' - '+Modelo FROM Modelos WITH(NOLOCK) WHERE Modelo_ID = MEndItemModeloID), \n" +
                    "       Quant = CONVERT(INT, ISNULL(MEndItemQuant,0) - dbo.GetTotalChecado(MovEnderecosItem_ID)), \n" +
                    "       SubOS = MEndItemOSOrigemID \n" +
                    "  FROM MovEnderecos WITH(NOLOCK) \n" +
                    "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
                    " WHERE MEndTipo = 'a' \n" +
                    "   AND MEndSituacao IN('L','P') \n" +
                    "   AND MEndItemStatus IN('L','P') \n" +
                    "   AND MovEndereco_ID = @OSID \n" +
                    "   AND ISNULL(MEndItemQuant,0) <> dbo.GetTotalChecado(MovEnderecosItem_ID)";
            Object[] parametros = {filialID, idOS};
            Cronometro.start();
            // The grid is set only when the insert succeeds, and the rows are sorted by
            // destination text.
            if (Local.getLocal().executaSQL(query, parametros)) {
                String querySelect = "*";
                String queryWhere = "1=1";
                String queryOrderBy = "Destino";
                String alias="Produtos";

                SysEscopo se = new SysEscopo(
                        tabelaTemporaria,
                        alias,
                        null,
                        querySelect,
                        tabelaTemporaria,
                        queryWhere,
                        null,
                        queryOrderBy);

                grade.setSysEscopo(se);
            }
            Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        }
    }

    /**
     * Points the grid at the open storage orders that still have active lines, showing each one's
     * origin address.
     */
    public void populaGridOSDisponiveis(CadastroNavegacaoGrade grade) {
        String querySelect = "*";
        // The query is handed over as a derived table aliased X and holds two placeholders for the
        // always-true operator test; their values go to SysEscopo instead of being run here.
        String queryFrom = "(SELECT MovEndereco_ID, Estoque [End. Origem] \n" +
                "   FROM MovEnderecos WITH(NOLOCK) \n" +
                "        INNER JOIN Estoques WITH(NOLOCK) ON MEndEnderecoID = Estoque_ID \n" +
                "  WHERE MEndSituacao IN ('L','P') \n" +
                "    AND MEndTipo = 'a' \n" +
                "    AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?) \n" +
                "    AND EXISTS (SELECT * FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID = MovEndereco_ID AND MEndItemStatus IN('L','P','F')) \n" +
                ") X";
        String queryWhere = "1=1";
        String queryOrderBy = "[End. Origem]";
        // Two copies of usuarioID match the two placeholders in the derived table.
        Object[] parametros = {usuarioID, usuarioID};

        Cronometro.start();
        SysEscopo sysEscopo  = new SysEscopo(
                "X",
                "Armazenagem",
                null,
                querySelect,
                queryFrom,
                queryWhere,
                parametros,
                queryOrderBy);

        grade.setSysEscopo(sysEscopo);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    /**
     * Points the grid at the sub-orders of an open storage order, with the invoice number of each
     * sub-order and its progress.
     */
    public void populaGridSubOSDisponiveis(CadastroNavegacaoGrade grade, Integer idOS) {
        String querySelect = "MEndItemOSOrigemID [Sub OS], MEndNumNF [Num. Nota], MEndItemQuant [Items]";
        // Items is built as "checked/total", both rounded down to whole numbers; for example 3
        // checked out of 10 planned shows "3/10". The invoice number is read from the sub-order's
        // own MovEnderecos row.
        String queryFrom = "(SELECT MEndItemOSOrigemID, \n" +
                "        MEndNumNF = (SELECT MEndNumNF FROM MovEnderecos WITH(NOLOCK) WHERE MovEndereco_ID = MEndItemOSOrigemID), \n" +
                "        MEndItemQuant = CONVERT(VARCHAR, CAST(SUM(ISNULL(dbo.GetTotalChecado(MovEnderecosItem_ID), 0)) AS INT)) + '/' + CONVERT(VARCHAR, CAST(SUM(ISNULL(MEndItemQuant, 0)) AS INT)) \n" +
                "   FROM MovEnderecos WITH(NOLOCK) \n" +
                "        INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
                "  WHERE MEndTipo = 'a' \n" +
                "    AND MEndSituacao IN ('L', 'P') \n" +
                "    AND MovEndereco_ID = ? \n" +
                "    AND MEndItemStatus IN ('L', 'P') \n" +
                "  GROUP BY MEndItemOSOrigemID, MEndNumNF \n" +
                ")X";
        String queryWhere = "1=1";
        String queryOrderBy = "MEndItemOSOrigemID";

        SysEscopo sysEscopo  = new SysEscopo(
                "X",
                "Armazenagem",
                null,
                querySelect,
                queryFrom,
                queryWhere,
                new Object[]{idOS},
                queryOrderBy
        );

        grade.setSysEscopo(sysEscopo);
    }

    /**
     * Returns the ID of the active fixed address in the current branch whose label equals the EAN,
     * leaving out the adjustment stock, or null.
     */
    public Integer getEnderecoFixoDestinoID(String ean) {
        String query = "DECLARE @EAN VARCHAR(255) \n" +
                "DECLARE @FilialID INT \n" +
                "DECLARE @EstoqueAjusteID INT \n" +
                "SET @EAN = ? \n" +
                "SET @FilialID = ? \n" +
                "SET @EstoqueAjusteID = ? \n" +
                "SELECT Estoque_ID \n" +
                "  FROM Estoques WITH(NOLOCK) \n" +
                " WHERE EstIsEndereco = 1 \n" +
                "   AND ISNULL(EstAtivo,1)=1 \n" +
                "   AND Estoque = @EAN \n" +
                "   AND EstFilialID = @FilialID \n" +
                "   AND EstTipo = 'F' \n" +
                "   AND Estoque_ID NOT IN(@EstoqueAjusteID)";

        Object[] parametros = {ean, filialID, Config.getConfig().getEstoqueAjusteID()};

        Object row = Local.getLocal().readValorUnico(query, parametros,0);
        if (row != null && row != Conexao.ERRO) {
            // Unboxed to int and boxed back into Integer for the return.
            return (int)row;
        }

        return null;
    }

    /**
     * Lists the open, not yet fully checked lines of the order whose model is the given one or one
     * reached through its composition chain.
     */
    public ArrayList<Object[]> getSubOSsModelo(Integer idOS, Integer modeloID) {
        // The loop starts at the model, adds it to @Componentes and moves to its component from
        // ModelosComposicaos; BREAK ends it when no composition row exists, leaving @ModeloID
        // unchanged. With several component rows, the assignment keeps one row's value, so a
        // single chain is followed. Example: model 10 made of 20, and 20 made of nothing, gives
        // @Componentes = {10, 20}.
        String query = "DECLARE @Componentes    TABLE(ModeloID INT) \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @OSID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @ModeloID = ? \n" +
                "SET @OSID = ? \n" +
                "WHILE 0=0 \n" +
                "BEGIN \n" +
                "  IF EXISTS(SELECT * FROM @Componentes WHERE ModeloID=@ModeloID) \n" +
                "    RETURN \n" +
                "  INSERT @Componentes(ModeloID) VALUES(@ModeloID) \n" +
                "  SELECT @ModeloID=ModCompComponenteID \n" +
                "    FROM ModelosComposicaos WITH(NOLOCK) \n" +
                "   WHERE ModCompModeloID=@ModeloID \n" +
                "  IF @@ROWCOUNT=0 \n" +
                "    BREAK \n" +
                "END \n" +
                " \n" +
                "SELECT DISTINCT \n" +
                "       MEndItemOSOrigemID, \n" +
                "       MovEnderecosItem_ID, \n" +
                "       MEndItemModeloID, \n" +
                "       QuantRestante = MEndItemQuant - dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                " WHERE MEndItemMovEnderecoID = @OSID \n" +
                "   AND MEndItemModeloID IN(SELECT ModeloID FROM @Componentes) \n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                "   AND MEndItemQuant <> dbo.GetTotalChecado(MovEnderecosItem_ID)";
        // Model first, then order, matching the SET statements.
        Object[] parametros = {modeloID, idOS};
        Cronometro.start();
        ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query,parametros);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (rows != null && rows != Conexao.ERRO) {
            return rows;
        }

        return null;
    }

    /**
     * Returns the ID of an open detail line for the item, address and model that was recorded by
     * the current operator, or null.
     */
    public Integer getMovEnderecosItemsDetalhesID(Integer modeloID, Integer movEnderecosItemID, Integer enderecoID) {
        String query = "SELECT MovEnderecosItemsDetalhe_ID \n" +
                "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                " WHERE MEIDMovEnderecosItemID = ? \n" +
                "   AND MEIDEnderecoID = ? \n" +
                "   AND MEIDModeloChecadoID = ? \n" +
                "   AND MEIDStatus IN('L','P') \n" +
                "   AND MEIDOperadorID = ?";

        Cronometro.start();
        // Parameters follow the WHERE order: item, address, model, then the inherited usuarioID.
        Object row = Local.getLocal().readValorUnico(query, new Object[]{movEnderecosItemID, enderecoID, modeloID, usuarioID},0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return (Integer)row;
        }
        return null;
    }

    /**
     * Returns [sub-order ID, process ID] for each sub-order of this storage order whose finished
     * receiving is fully matched by fully checked storage lines.
     */
    public ArrayList<Object[]> getSubOSsFinalizadas(Integer idOS) {
        // @RECEB2 holds the checked totals of finished receiving lines for every sub-order
        // referenced by the order. @ARMAZ2 holds storage lines from any open or finished storage
        // order whose planned and checked totals are equal and whose origin is one of those
        // sub-orders. They are joined on sub-order and model, and a sub-order is kept only when
        // the two sums are equal. Example: received 10 of model 1 and 5 of model 2, with both
        // fully stored, gives 15 = 15 and the row is kept; with model 2 unstored, SUM(ISNULL(...))
        // gives 0 for it and 10 ≠ 15 drops the row.
        String query = "DECLARE @RECEB2 TABLE(OSID INT, ModeloID INT, Quant INT) \n" +
                "DECLARE @ARMAZ2 TABLE(OSID INT, SUBOSID INT, ModeloID INT, Quant INT) \n" +
                "DECLARE @OSID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @OSID = ? \n" +
                " \n" +
                "INSERT @RECEB2 \n" +
                "SELECT MovEndereco_ID, \n" +
                "       MEndItemModeloID, \n" +
                "       dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                "  FROM MovEnderecos WITH(NOLOCK)  \n" +
                "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID  \n" +
                " WHERE MEndTipo IN('e','o') \n" +
                "   AND MEndSituacao IN('F','A') \n" +
                "   AND MEndItemStatus IN('F') \n" +
                "   AND MovEndereco_ID IN(SELECT MEndItemOSOrigemID FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID = @OSID) \n" +
                " \n" +
                "INSERT @ARMAZ2 \n" +
                "SELECT MovEndereco_ID, \n" +
                "       MEndItemOSOrigemID, \n" +
                "       MEndItemModeloID, \n" +
                "       dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                "  FROM MovEnderecos WITH(NOLOCK)  \n" +
                "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID  \n" +
                "WHERE MEndTipo = 'a' \n" +
                "  AND MEndSituacao IN('L','F','P') \n" +
                "  AND MEndItemQuant = dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                "  AND MEndItemOSOrigemID IN(SELECT R.OSID FROM @RECEB2 R) \n" +
                " \n" +
                "SELECT R_OSID, \n" +
                "       R_ProcessoID \n" +
                "FROM( \n" +
                "SELECT R_OSID = R.OSID, \n" +
                "       R_ModeloID = R.ModeloID, \n" +
                "       R_ProcessoID = (SELECT MEndProcessoID FROM MovEnderecos WITH(NOLOCK) WHERE MovEndereco_ID = R.OSID), \n" +
                "       R_Quant = R.Quant, \n" +
                "       A_SUBOSID = A.SUBOSID, \n" +
                "       A_ModeloID = A.ModeloID, \n" +
                "       A_Quant = SUM(ISNULL(A.Quant,0)) \n" +
                "  FROM @RECEB2 R LEFT JOIN @ARMAZ2 A ON R.OSID = A.SUBOSID AND R.ModeloID = A.ModeloID \n" +
                " GROUP BY R.OSID, \n" +
                "       R.ModeloID, \n" +
                "       R.Quant, \n" +
                "       A.SUBOSID, \n" +
                "       A.ModeloID \n" +
                ") X \n" +
                "GROUP BY R_OSID, R_ProcessoID \n" +
                "HAVING SUM(R_Quant) = SUM(A_Quant)";
        Object[] parametros = {idOS};
        Cronometro.start();
        ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query,parametros);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (rows != null && rows != Conexao.ERRO) {
            return rows;
        }

        return null;
    }

    /**
     * True when some open detail of the order sits at an active stock flagged as both entry and
     * address, other than the adjustment stock.
     */
    public boolean isNecessitaTransferencia(Integer idOS) {
        String query = "DECLARE @OSID INT \n" +
                "DECLARE @EstoqueAjusteID INT \n" +
                "SET @OSID = ? \n" +
                "SET @EstoqueAjusteID = ? \n" +
                "SELECT COUNT(*) \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                "       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
                "       INNER JOIN Estoques WITH(NOLOCK) ON MEIDEnderecoID = Estoque_ID \n" +
                " WHERE MEndItemMovEnderecoID = @OSID \n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                "   AND MEIDStatus IN('L','P') \n" +
                "   AND ISNULL(EstIsEntrada,0) = 1 \n" +
                "   AND ISNULL(EstIsEndereco,0) = 1 \n" +
                "   AND ISNULL(EstAtivo,1)=1 \n" +
                "   AND MEIDEnderecoID NOT IN(@EstoqueAjusteID)";
        Object[] parametros = {idOS, Config.getConfig().getEstoqueAjusteID()};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros,0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            // A positive count means criaOSTransferencia has lines to move.
            if (((Integer)row).compareTo(0) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates or extends transfer orders (type t) for the checked lines of a storage order that
     * are still at entry stocks, and records the matching stock movements; it returns true when
     * the script ends by selecting 0.
     */
    public boolean criaOSTransferencia(Integer idOS) {
        String areasSeparacao = "";
        for(String area : Config.getConfig().getAreasDestinoArmazenagem()) {
            areasSeparacao += "'" + area + "',";
        }
        areasSeparacao = areasSeparacao.substring(0, areasSeparacao.length() - 1);
        // @Items sums, per model, destination address, area and origin order, the checked quantity
        // times dbo.GetModCompQuant, taken as an absolute value; for example a factor of 12 and 3
        // checked gives 36. @Area is declared as plain CHAR, which in T-SQL is one character, so
        // only the first character of the area is kept. When nothing qualifies, the script returns
        // 0 at once, which the method reports as true.
        String query = "DECLARE @OSID INT \n" +
                "DECLARE @NovaOSID INT \n" +
                "DECLARE @Items TABLE(ModeloID INT, Quant DECIMAL(12,5), EstoqueID INT, Area CHAR, ProcessoOrigemID INT) \n" +
                " \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @Quant DECIMAL(12,5) \n" +
                "DECLARE @EstoqueIDDestino INT \n" +
                "DECLARE @EstoqueIDOrigem INT \n" +
                "DECLARE @Area CHAR \n" +
                "DECLARE @ProcessoOrigemID INT \n" +
                "DECLARE @FilialID INT \n" +
                "DECLARE @UsuarioID INT \n" +
                "DECLARE @MovEstoquesStatuID INT \n" +
                "DECLARE @CFOPID INT \n" +
                " \n" +
                "SET NOCOUNT ON \n" +
                "SET @OSID = ? \n" +
                "SET @FilialID = ? \n" +
                "SET @UsuarioID = ? \n" +
                "SET @MovEstoquesStatuID = ? \n" +
                "SELECT @EstoqueIDOrigem = MEndEnderecoID FROM MovEnderecos WITH(NOLOCK) WHERE MovEndereco_ID = @OSID \n" +
                " \n" +
                "INSERT @Items \n" +
                "  SELECT MEndItemModeloID, \n" +
                "         ABS(SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID)* MEIDQuantChecada)), \n" +
                "         MEIDEnderecoID, \n" +
                "         EstAreaSeparacao, \n" +
                "         ProcessoOrigemID=(SELECT ME.MEndProcessoID FROM MovEnderecos ME WITH(NOLOCK) WHERE ME.MovEndereco_ID=MEndItemOSOrigemID) \n" +
                "    FROM MovEnderecosItems WITH(NOLOCK) \n" +
                "         INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
                "         INNER JOIN Estoques WITH(NOLOCK) ON MEIDEnderecoID = Estoque_ID \n" +
                "   WHERE MEndItemMovEnderecoID = @OSID \n" +
                "     AND MEndItemStatus IN('L','P') \n" +
                "     AND MEIDStatus IN('L','P') \n" +
                "     AND ISNULL(EstIsEntrada,0) = 1 \n" +
                "   GROUP BY MEndItemModeloID, MEIDEnderecoID, EstAreaSeparacao, MEndItemOSOrigemID \n" +
                "   ORDER BY MEIDEnderecoID \n" +
                " \n" +
                "IF @@ROWCOUNT = 0 \n" +
                "BEGIN \n" +
                "  SELECT 0 \n" +
                "  RETURN \n" +
                "END \n" +
                " \n" +
                "  DECLARE Tabela CURSOR LOCAL FAST_FORWARD FOR \n" +
                "  SELECT ModeloID, Quant, EstoqueID, Area, ProcessoOrigemID \n" +
                "    FROM @Items \n" +
                "   ORDER BY EstoqueID \n" +
                "  OPEN Tabela \n" +
                "  FETCH NEXT FROM Tabela INTO @ModeloID, @Quant, @EstoqueIDDestino, @Area, @ProcessoOrigemID \n" +
                "  WHILE @@FETCH_STATUS=0 \n" +
                "  BEGIN \n" +
                " \n" +
                "    SELECT @NovaOSID = (SELECT MovEndereco_ID FROM MovEnderecos WITH(NOLOCK) WHERE MEndTipo = 't' AND MEndMovEnderecoID=@OSID AND MEndEnderecoID IS NULL AND MEndSituacao IN('L') AND MEndAreaSeparacao=@Area AND MEndProcessoID=@ProcessoOrigemID) \n" +
                "    IF @NovaOSID IS NULL \n" +
                "    BEGIN \n" +
                " \n" +
                "      INSERT INTO MovEnderecos (MEndTipo, MEndMovEnderecoID, MEndSituacao, MEndAreaSeparacao, MEndProcessoID) \n" +
                "      VALUES ('t', @OSID, 'L', @Area, @ProcessoOrigemID) \n" +
                "      IF @@ROWCOUNT = 0 OR ISNULL(SCOPE_IDENTITY(),0) = 0 \n" +
                "      BEGIN \n" +
                "        SELECT -1 \n" +
                "        RETURN \n" +
                "      END \n" +
                " \n" +
                "      SET @NovaOSID = SCOPE_IDENTITY() \n" +
                " \n" +
                "    END \n" +
                "     SELECT @CFOPID = CFACFOPID FROM CFOPsFases WHERE CFOPsFase_ID = (SELECT ProcCFOPsFaseID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoOrigemID) \n" +
                "     INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
                "     SELECT @ProcessoOrigemID, @CFOPID, @EstoqueIDOrigem, @FilialID, @MovEstoquesStatuID, @ModeloID, -@Quant, GETDATE() \n" +
                "     INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
                "     SELECT @ProcessoOrigemID, @CFOPID, @EstoqueIDDestino, @FilialID, @MovEstoquesStatuID, @ModeloID, @Quant, GETDATE() \n" +
                " \n" +
                "      IF NOT EXISTS (SELECT * FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID=@NovaOSID AND MEndItemOSOrigemID=@OSID AND MEndItemModeloID=@ModeloID AND MEndItemQuant > 0 AND MEndItemEnderecoID=@EstoqueIDDestino AND MEndItemStatus='L') \n" +
                "      BEGIN \n" +
                "        INSERT MovEnderecosItems(MEndItemMovEnderecoID, MEndItemOSOrigemID, MEndItemModeloID, MEndItemQuant, MEndItemEnderecoID, MEndItemStatus) \n" +
                "        SELECT @NovaOSID, @OSID, @ModeloID, @Quant, @EstoqueIDDestino, 'L' \n" +
                "        IF @@ROWCOUNT = 0 \n" +
                "        BEGIN \n" +
                "          SELECT -1 \n" +
                "        END \n" +
                " \n" +
                "        END \n" +
                "      ELSE \n" +
                "      BEGIN \n" +
                "        UPDATE MovEnderecosItems SET MEndItemQuant = MEndItemQuant + @Quant \n" +
                "         WHERE MEndItemMovEnderecoID=@NovaOSID AND MEndItemOSOrigemID=@OSID AND MEndItemModeloID=@ModeloID AND MEndItemQuant > 0 AND MEndItemEnderecoID=@EstoqueIDDestino AND MEndItemStatus='L' \n" +
                "        IF @@ROWCOUNT = 0 \n" +
                "        BEGIN \n" +
                "          SELECT -1 \n" +
                "        END \n" +
                "      END \n" +
                " \n" +
                "  FETCH NEXT FROM Tabela INTO @ModeloID, @Quant, @EstoqueIDDestino, @Area, @ProcessoOrigemID \n" +
                "  END \n" +
                " \n" +
                "CLOSE Tabela \n" +
                "DEALLOCATE Tabela \n" +
                "SELECT 0";

        // Parameters fill order, branch, operator and the receiving movement status from Config,
        // in that order.
        Object[] parametros = {idOS, filialID, usuarioID, Config.getConfig().getMovEstoqueStatus_Receb()};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros,0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            // A final 0 means success; a -1 from a failed transfer-order insert gives false.
            return ((Integer)row).equals(0);
        }

        return false;
    }

    /**
     * Returns the rule destination stock IDs for the model limited to the configured storage
     * destination areas, in the current branch, leaving out the adjustment stock.
     */
    public ArrayList<Object[]> getDestinosDoProduto(Integer modeloID) {
        // The configured areas become a quoted list; areas A and B give "'A','B'" once the
        // trailing comma is cut off.
        String areasSeparacao = "";
        for(String area : Config.getConfig().getAreasDestinoArmazenagem()) {
            areasSeparacao += "'" + area + "',";
        }
        areasSeparacao = areasSeparacao.substring(0, areasSeparacao.length() - 1);
        // The area list is pasted into the IN clause as text, while the other values stay as bound
        // parameters.
        String query = "DECLARE @FilialID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @EstoqueAjusteID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @FilialID = ? \n" +
                "SET @ModeloID = ? \n" +
                "SET @EstoqueAjusteID = ? \n" +
                "SELECT EREstoqueID \n" +
                "  FROM EstoquesRegras WITH(NOLOCK) \n" +
                "       INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
                " WHERE EREstoqueID IS NOT NULL \n" +
                "   AND ERModeloID = @ModeloID \n" +
                "   AND ISNULL(ERAtivo, 1) = 1 \n" +
                "   AND EstAreaSeparacao IN(" + areasSeparacao + ") \n" +
                "   AND EstIsEndereco = 1 \n" +
                "   AND ISNULL(EstAtivo,1)=1 \n" +
                "   AND EstTipo = 'F' \n" +
                "   AND EstFilialID = @FilialID \n" +
                "   AND EREstoqueID NOT IN(@EstoqueAjusteID)";
        Object[] parametros = {filialID, modeloID, Config.getConfig().getEstoqueAjusteID()};
        ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
        if (rows != null && rows != Conexao.ERRO) {
            return rows;
        }
        return null;
    }

    /**
     * Deprecated: records a withdrawal of the given quantity from a stock, links it to the detail
     * line, and for non-entry fixed addresses also records the box balance; it returns the new
     * movement ID.
     */
    @Deprecated
    public Integer removeDoEnderecoX(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, Integer modeloID, BigDecimal novaQuantidade, Integer movEstoquesStatuID) {
        // Non-entry fixed stocks need an older address ID from dbo.GetEstoqueIDNovoAntigo; if none
        // exists, RAISERROR 60001 stops the script. The withdrawal is inserted with -@Quant and
        // its identity saved on the detail. Then, when the item has a box item and the process
        // CFOP equals 182, that box item's checked quantity is increased; otherwise a new box item
        // tagged REC is inserted. Any failed step raises 60001 with a message and returns.
        String query = "DECLARE @XZW VARCHAR(255) \n" +
                "DECLARE @UsuarioID INT \n" +
                "DECLARE @ProcessoID INT \n" +
                "DECLARE @MovEnderecosItemID INT \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @FilialID INT \n" +
                "DECLARE @MovEstoqueStatuID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @Quant DECIMAL(12,5) \n" +
                "DECLARE @DateNow DATETIME \n" +
                "DECLARE @IsEstoqueEntrada BIT \n" +
                "DECLARE @MovEnderecosItemsDetalheID INT \n" +
                "DECLARE @EstoquesEnderecoID INT \n" +
                "DECLARE @NewMovEstoqueID INT \n" +
                "DECLARE @MEndItemEstoquesCaixasItemID INT \n" +
                "DECLARE @IsFixo BIT \n" +
                "DECLARE @CFOPID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @UsuarioID = ? \n" +
                "SET @ProcessoID = ? \n" +
                "SET @MovEnderecosItemID = ? \n" +
                "SET @EstoqueID = ? \n" +
                "SET @FilialID = ? \n" +
                "SET @MovEstoqueStatuID = ? \n" +
                "SET @ModeloID = ? \n" +
                "SET @Quant = ? \n" +
                "SET @DateNow = GETDATE() \n" +
                "SET @MovEnderecosItemsDetalheID = ? \n" +
                "SELECT @IsEstoqueEntrada = EstIsEntrada, \n" +
                "       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n" +
                "  FROM Estoques WITH(NOLOCK) \n" +
                " WHERE Estoque_ID = @EstoqueID \n" +
                "\n" +
                "IF ISNULL(@IsEstoqueEntrada,0) = 0 AND @IsFixo = 1 \n" +
                "BEGIN \n" +
                "  SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n" +
                "  IF @EstoquesEnderecoID IS NULL \n" +
                "  BEGIN \n" +
                "    SET @XZW='Endereço antigo não encontrado.' \n" +
                "    RAISERROR(60001,11,1, @XZW) \n" +
                "    RETURN \n" +
                "  END \n" +
                "END \n" +
                "SELECT @CFOPID = CFACFOPID FROM CFOPsFases (NOLOCK) INNER JOIN Processos (NOLOCK) ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID \n" +
                "INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
                "  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, @MovEstoqueStatuID, @ModeloID, -@Quant, @DateNow) \n" +
                "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                "BEGIN \n" +
                "  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n" +
                "  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDOrigem=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n" +
                "  IF ISNULL(@IsFixo,0) = 1 AND ISNULL(@IsEstoqueEntrada,0) = 0 \n" +
                "  BEGIN \n" +
                "    SELECT @MEndItemEstoquesCaixasItemID = CASE WHEN @MovEnderecosItemID IS NULL THEN NULL ELSE (SELECT MEndItemEstoquesCaixasItemID FROM MovEnderecosItems WITH(NOLOCK) WHERE MovEnderecosItem_ID = @MovEnderecosItemID) END \n" +
                "    IF @MEndItemEstoquesCaixasItemID IS NOT NULL AND @ProcessoID IS NOT NULL AND (SELECT CFACFOPID FROM Processos INNER JOIN CFOPsFases ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID=@ProcessoID) = 182 \n" +
                "      UPDATE EstoquesCaixasItems SET ECxIQuantChecada = ISNULL(ECxIQuantChecada,0) + ABS(@Quant), ECxIDataChecagem = @DateNow, ECxIVerificadorID = @UsuarioID \n" +
                "        WHERE EstoquesCaixasItem_ID = @MEndItemEstoquesCaixasItemID \n" +
                "    ELSE \n" +
                "      INSERT INTO EstoquesCaixasItems (ECxIProcessoID, ECxICFOPID, ECxIModeloID, ECxIQuant, ECxIQuantChecada, ECxIEstoquesEnderecoID, EstoquesCaixasItem, ECxIDataChecagem, ECxIVerificadorID, ECxIMovEstoqueID) \n" +
                "        VALUES (@ProcessoID, @CFOPID, @ModeloID, -@Quant, ABS(@Quant), @EstoquesEnderecoID, 'REC', @DateNow, @UsuarioID, @NewMovEstoqueID) \n" +
                "    IF ISNULL(@@ROWCOUNT,0) = 0 \n" +
                "    BEGIN \n" +
                "      SET @XZW='Erro ao registrar saldo antigo.' \n" +
                "      RAISERROR(60001,11,1, @XZW) \n" +
                "      RETURN \n" +
                "    END \n" +
                "  END \n" +
                "END \n" +
                "ELSE \n" +
                "BEGIN \n" +
                "  SET @XZW='Erro ao registrar novo saldo.' \n" +
                "  RAISERROR(60001,11,1, @XZW) \n" +
                "  RETURN \n" +
                "END \n" +
                "SELECT @NewMovEstoqueID NewMovEstoqueID";

        // novaQuantidade must not be null because abs() is called on it; passing the absolute
        // value makes -@Quant always a withdrawal. A null movEstoquesStatuID falls back to the
        // receiving status from Config.
        Object[] parametros = {usuarioID, processoID, movEnderecosItemID, estoqueID, filialID, movEstoquesStatuID == null ? Config.getConfig().getMovEstoqueStatus_Receb() : movEstoquesStatuID, modeloID, novaQuantidade.abs(), movEnderecosItemsDetalheID};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            // The value selected is the new MovEstoques identity, cast to Integer.
            return (Integer) row;
        }
        return null;
    }
}
