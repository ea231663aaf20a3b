/*
 * Gives SQL Server access for checking and moving the items of movement orders (MovEnderecos)
 * whose situation and type match fixed code lists. It feeds the checking grids, records checked
 * quantities as detail rows and posts matching stock movements out of an origin and into a
 * destination. It also reports whether an order is fully checked. Every query goes through the
 * shared `Local` connection and treats a null result or the `Conexao.ERRO` sentinel as failure.
 * Operation type 1 works on the plain checked totals (`GetTotalChecado`, positive detail
 * quantities), and type 2 works on the second totals (`GetTotalChecadoRessupr`), which are stored
 * as negative quantities. The stock-movement methods update a detail row by ID, so that row must
 * already exist, for example as returned by `insereProdutoDetalhes`.
 */
package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.controller.SeparacaoSaidaController;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.sys.escopo.SysEscopo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Single shared instance. It reads the user and branch IDs (`usuarioID`, `filialID`) inherited
 * from `MsSqlControl`, so every statement it runs is tagged with the current session's user and
 * branch.
 */
public class MsSqlControlSeparacaoSaida extends MsSqlControl{

    /**
     * Marked volatile so the double-checked locking in `getInstance` never hands out a reference
     * to a partly built object.
     */
    private static volatile MsSqlControlSeparacaoSaida instance;

    /**
     * Private so that `getInstance` is the only way to obtain an object.
     */
    private MsSqlControlSeparacaoSaida() {}

    /**
     * Lazily builds the singleton under a class lock and publishes it only when `inicializa()`
     * succeeds. After a failed initialization this returns null, and the next call tries again.
     */
    public static MsSqlControlSeparacaoSaida getInstance() {
        if (instance == null) {
            synchronized (MsSqlControlSeparacaoSaida.class) {
                // Checked a second time inside the lock because another thread may have finished
                // construction while this one waited.
                if (instance == null) {
                    MsSqlControlSeparacaoSaida novo = new MsSqlControlSeparacaoSaida();
                    // Assigning to the field only after initialization succeeds keeps other
                    // threads from seeing an object that is not ready.
                    if (novo.inicializa()) instance = novo;
                }
            }
        }
        return instance;
    }

    /**
     * Points the grid at a session temporary table listing, per order, how many item lines are
     * still in status 'L', plus the order's address name and opening operator. If the table cannot
     * be created or filled, the grid is left with whatever scope it already had.
     */
    public void atualizaGradeChecagem(CadastroNavegacaoGrade grade) {
        SysEscopo se;
        String tabelaTemporaria;

        // Cria tabela temporária para exibição no Grid.
        String[] strCampos = new String[]{ "MovEndereco_ID INT",
                "Items INT",
                "Endereco VARCHAR(512)",
                "Operador VARCHAR(150)" };
        // The leading `#` makes this a SQL Server session-local temporary table, so it is visible
        // only on the connection that `Local` uses.
        tabelaTemporaria = "#SeparacaoChecagem";
        // The column order given here must match the order of the SELECT that fills the table,
        // because the INSERT has no column list.
        if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)) {
            // Rows are grouped per order, operator and address, and `COUNT(*)` counts the joined
            // item lines. For example, an order with three lines in status 'L' yields `Items = 3`.
            // The bracketed aliases in the SELECT do not reach the table; the values land by
            // position.
            String query = "INSERT #SeparacaoChecagem \n" +
                    "  SELECT MovEndereco_ID, [Items]=COUNT(*), [E.Móvel]=(SELECT Estoque FROM Estoques (NOLOCK) WHERE Estoque_ID=EnderecoID), [Operador]=(SELECT Usuario FROM Usuarios (NOLOCK) WHERE Usuario_ID=MEndOperadorAberturaID)\n" +
                    "  FROM\n" +
                    "     (SELECT MovEndereco_ID, MEndOperadorAberturaID,\n" +
                    "          MEndEnderecoID EnderecoID\n" +
                    "        FROM MovEnderecos (NOLOCK)\n" +
                    "          INNER JOIN MovEnderecosItems S (NOLOCK) ON MovEndereco_ID=S.MEndItemMovEnderecoID \n" +
                    "       WHERE MEndSituacao IN('L','P') \n" +
                    "         AND MEndTipo IN('s','b') \n" +
                    "         AND (MEndAreaSeparacao IN('M') OR MEndAreaSeparacao IS NULL) \n" +
                    "         AND S.MEndItemStatus IN('L') \n" +
                    "     ) X \n" +
                    "  GROUP BY MovEndereco_ID, MEndOperadorAberturaID, EnderecoID \n\n";
            // The grid scope is built only after the INSERT succeeds, so a failed fill never
            // produces a grid over an empty or stale table.
            if (Local.getLocal().executaSQL(query)) {
                // `Items` is converted to text and `Endereco` is shown under the heading
                // `E.Móvel`, so the grid displays the count as a string column.
                String querySelect2 = "MovEndereco_ID, Endereco [E.Móvel], CONVERT(VARCHAR, Items) Items, Operador";
                String queryWhere2 = "1=1";
                String queryOrderBy = "MovEndereco_ID";
                String alias = "Origens";
                // `where` is `1=1` because every row in the temporary table already passed the
                // filters of the fill query.
                se = new SysEscopo(tabelaTemporaria, alias, null, querySelect2, tabelaTemporaria, queryWhere2, null, queryOrderBy);
                grade.setSysEscopo(se);
            }
        }
    }

    /**
     * Sets the grid scope according to the operation type. Type 1 lists item lines still to be
     * checked, type 2 lists lines whose second total lags the checked total, and type 3 shows
     * suggested addresses for the product under the cursor. Any other type leaves the grid
     * unchanged.
     */
    public void populaGradeProdutos(Integer idOS, CadastroNavegacaoGrade grade, int tipoOperacao) {
        SysEscopo se = null;
        // `idOS` is concatenated into the WHERE text of cases 1 and 2, so the caller must pass a
        // non-null order ID; null would produce the SQL text `= null`.
        switch (tipoOperacao) {
            case 1:
                String aliasSeparacao = "Separação";
                // `Progresso` is rendered as "checked/ordered" with both values truncated to
                // integers. For example, 3 checked of 5 ordered shows "3/5". `ProcessoID` comes
                // from the line's origin order and is also used for sorting.
                String querySelectSeparacao = "MovEnderecosItem_ID, \n" +
                        "        Origem = Estoque, /*(SELECT Estoque FROM Estoques (NOLOCK) WHERE Estoque_ID=MEndItemEnderecoID),*//*+''+LEFT(ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEI.MEndItemModeloID, 'T', @FilialID),''), 512),*/ \n" +
                        "        Progresso = CONVERT(VARCHAR, CAST(dbo.GetTotalChecado(MovEnderecosItem_ID) AS INT)) + '/' + CONVERT(VARCHAR, CAST(ISNULL(MEndItemQuant, 0) AS INT)), \n" +
                        "        (SELECT MEndProcessoID FROM MovEnderecos (NOLOCK) WHERE MovEndereco_ID = MEndItemOSOrigemID) ProcessoID,\n" +
                        "        EAN = EAN13, \n" +
                        "        Modelo \n";
                String queryFromSeparacao = "MovEnderecosItems MEI (NOLOCK) \n" +
                        "  INNER JOIN Modelos (NOLOCK) ON Modelo_ID=MEndItemModeloID\n" +
                        "  LEFT JOIN Estoques (NOLOCK) ON Estoque_ID=MEndItemEnderecoID\n";
                // A line is listed if any of its details in status 'L' or 'P' has a positive
                // checked quantity and no volume link, or if its checked total differs from the
                // ordered quantity. For example, ordered 5 and checked 5 with every detail
                // volume-linked drops out. The GROUP BY is appended to the WHERE text because the
                // scope has no separate grouping slot.
                String queryWhereSeparacao = "MEndItemMovEnderecoID = " + idOS + "\n" +
                        "    AND MEI.MEndItemStatus IN('L','P','F') \n" +
                        "    AND ((SELECT COUNT(*) FROM MovEnderecosItemsDetalhes WITH(NOLOCK) WHERE MEIDMovEnderecosItemID=MovEnderecosItem_ID AND MEIDStatus IN('L','P') AND ISNULL(MEIDQuantChecada,0) > 0 AND MEIDEstoquesCaixasVolItemID IS NULL)>0\n" +
                        "        OR dbo.GetTotalChecado(MovEnderecosItem_ID) <> ISNULL(MEndItemQuant,0))\n" +
                        "  GROUP BY MovEnderecosItem_ID, MEndItemOSOrigemID, Estoque, EAN13, Modelo, MEI.MEndItemQuant \n";
                // Rows are ordered by the address mask from `dbo.GetMascaraOrdemEndereco` with
                // argument 'D', then by process.
                String queryOrderBySeparacao = "dbo.GetMascaraOrdemEndereco(Estoque, 'D'), ProcessoID";
                se = new SysEscopo("MovEnderecosItems", aliasSeparacao, null, querySelectSeparacao, queryFromSeparacao, queryWhereSeparacao, null, queryOrderBySeparacao);
                grade.setSysEscopo(se);
                break;
            // Operation type 2 lists lines whose checked total and second total still differ.
            case 2:
                String aliasRessupr = "Separação";
                // `Restante` is the checked total minus the second total. For example, 5 checked
                // and 2 already recorded in the second total leaves 3.
                String querySelectRessupr = "MovEnderecosItem_ID,\n" +
                        "        Restante = CAST(dbo.GetTotalChecado(MovEnderecosItem_ID) - dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) AS INT), \n" +
                        "        ProcessoID = (SELECT MEndProcessoID FROM MovEnderecos (NOLOCK) WHERE MovEndereco_ID = MEndItemOSOrigemID), \n" +
                        "        EAN = EAN13, \n" +
                        "        Modelo \n";
                String queryFromRessupr = "MovEnderecosItems MEI WITH(NOLOCK) \n" +
                        "  INNER JOIN Modelos WITH(NOLOCK) ON Modelo_ID=MEndItemModeloID\n" +
                        "  LEFT JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND MEIDStatus IN('L','P','F') AND ISNULL(MEIDQuantChecada,0) < 0 \n";
                // The filter is done in HAVING, after grouping, so a line appears only while its
                // two totals differ. When they match, it drops off the grid.
                String queryWhereRessupr = "  MEndItemMovEnderecoID = " + idOS + " \n" +
                        "    AND MEI.MEndItemStatus IN('L','P','F') \n" +
                        "  GROUP BY MovEnderecosItem_ID, MEndItemOSOrigemID, MEI.MEndItemModeloID, MEI.MEndItemEnderecoDestinoID, EAN13, Modelo \n" +
                        "  HAVING dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) <> dbo.GetTotalChecado(MovEnderecosItem_ID)";
                String queryOrderByRessupr = "Modelo\n";
                se = new SysEscopo("MovEnderecosItems", aliasRessupr, null, querySelectRessupr, queryFromRessupr, queryWhereRessupr, null, queryOrderByRessupr);
                grade.setSysEscopo(se);
                break;
            // Operation type 3 reads the EAN from the grid's current record before replacing the
            // grid's scope. It therefore has to be called while the grid still shows a scope that
            // exposes an `EAN` column, such as the one from types 1 and 2.
            case 3:
                Integer id = null;
                String valor = null;
                // Each link in the chain is checked, so a grid with no scope or no current record
                // leaves `valor` null and falls through to the placeholder.
                if (grade != null && grade.getSysEscopo() != null && grade.getSysEscopo().getSysRegistro() != null) {
                    valor = (String) grade.getSysEscopo().getSysRegistro().getValorGrade("EAN");
                }
                if (valor != null) {
                    // The EAN is resolved to a model ID by the controller. Null there also leads
                    // to the placeholder scope.
                    id = SeparacaoSaidaController.getSeparacaoSaidaController().getModeloID(valor);
                }

                // With a model found, the controller fills the grid itself with suggested
                // addresses, and `se` stays null here.
                if (id != null) {
                    SeparacaoSaidaController.getSeparacaoSaidaController().getEnderecosSugeridosToGrade(id, grade);
                } else {
                    // The placeholder is a one-row derived table whose only value is the text
                    // "(sugestões)", so the grid has a valid scope to show when no product is
                    // selected.
                    String aliasSugestoes = "Saída";
                    String querySelectSugestoes = "*";
                    String queryFromSugestoes = "(SELECT '(sugestões)' [dummy]) X";
                    String queryWhereSugestoes = "1=1";
                    String queryOrderBySugestoes = "";
                    se = new SysEscopo("X", aliasSugestoes, null, querySelectSugestoes, queryFromSugestoes, queryWhereSugestoes, queryOrderBySugestoes);
                    grade.setSysEscopo(se);
                }
                break;
        }
    }

    /**
     * Returns true only when an order with the given ID exists in situation 'L' or 'P' and type
     * 's' or 'b', and the ID read back equals `idOS`. A missing row, a read error or a different
     * ID all give false.
     */
    public boolean selecionarOS(Integer idOS) {
        boolean result = false;
        String query = "SELECT MovEndereco_ID \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                " WHERE MovEndereco_ID = ? \n" +
                "   AND MEndSituacao IN('L','P') \n" +
                "   AND MEndTipo IN('s','b') \n" +
                "   AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?)";
        // The user ID is bound twice because the query text has two placeholders after the order
        // ID. The array order must follow the `?` order.
        Object[] parametros = new Object[]{idOS, usuarioID, usuarioID};
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        // `Conexao.ERRO` is compared by reference, so it must be the exact sentinel object
        // returned by `Local`, not an equal copy.
        if (row != null && row != Conexao.ERRO) {
            if (((Integer)row).compareTo(idOS) == 0) result = true;
        }
        return result;
    }

    /**
     * Finds the order that holds the volume identified by process and volume number, considering
     * only orders in situation 'L', 'P' or 'A'. Returns null when none is found or the read fails.
     */
    public Integer getVolumesItemsMovEnderecoID(Integer processoId, Integer nrVolume) {
        Integer result = null;
        // When several orders match, the value read from column 0 of the result is what is
        // returned.
        String query = "SELECT ECxVIMovEnderecoID\n" +
                "  FROM EstoquesCaixasVolumesItems (NOLOCK)\n" +
                "     INNER JOIN MovEnderecos (NOLOCK) ON MovEndereco_ID=ECxVIMovEnderecoID AND MEndSituacao IN('L','P','A')" +
                "  WHERE ECxVIProcessoID = ?\n" +
                "    AND ECxVINrVolume = ?\n";
        Object[] parametros = new Object[]{processoId, nrVolume};
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        // The cast assumes the driver returns the ID column as an `Integer`.
        if (row != null && row != Conexao.ERRO) {
            result = (Integer) row;
        }
        return result;
    }

    /**
     * Counts the volume rows for this order, process and volume number whose expected quantity
     * differs from the sum of volume-linked checked details for the same order, process and model.
     * The volume counts as done when that count is zero.
     */
    public boolean volumeIsSeparado(Integer idOS, Integer processoId, Integer nrVolume) {
        boolean result = false;
        // For example, a volume row expecting 4 with volume-linked details summing to 4 is not
        // counted. If the details sum to 3, the count is 1 and the result is false. A volume with
        // no rows at all also gives a count of 0, and therefore true.
        String query = "SELECT COUNT(*)\n" +
                "  FROM EstoquesCaixasVolumesItems (NOLOCK)\n" +
                "  WHERE ECxVIMovEnderecoID = ?\n" +
                "    AND ECxVIProcessoID = ?\n" +
                "    AND ECxVINrVolume = ?\n" +
                "    AND ECxVIQuant <> (SELECT ISNULL(SUM(MEIDQuantChecada),0) FROM MovEnderecosItemsDetalhes (NOLOCK) INNER JOIN MovEnderecosItems (NOLOCK) ON MovEnderecosItem_ID=MEIDMovEnderecosItemID INNER JOIN MovEnderecos O (NOLOCK) ON O.MovEndereco_ID=MEndItemOSOrigemID WHERE ECxVIMovEnderecoID=MEndItemMovEnderecoID AND ECxVIProcessoID=O.MEndProcessoID AND MEIDModeloChecadoID=ECxVIModeloID AND MEndItemStatus IN('L','P','A','F') AND MEIDStatus IN('L','P','A','F') AND MEIDEstoquesCaixasVolItemID IS NOT NULL)\n";
        Object[] parametros = new Object[]{idOS, processoId, nrVolume};
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        if (row != null && row != Conexao.ERRO) {
            // The result is true only for a successful read of exactly zero. An error or null
            // stays false.
            if (((Integer)row).intValue()==0) result = true;
        }
        return result;
    }

    /**
     * Returns the running checked total for one item line, using the plain total for type 1 or the
     * second total for type 2. A failed or null read yields zero. The execution time is logged
     * through `Cronometro`.
     */
    public BigDecimal getQuantidadeChecadaProdutoUnitario(Integer movEnderecosItemID, int tipoOperacao) {
        Object row;
        String query = "";
        switch (tipoOperacao) {
            case 1:
                query = "SELECT dbo.GetTotalChecado(?)";
                break;
            case 2:
                query = "SELECT dbo.GetTotalChecadoRessupr(?)";
                break;
        }
        Object[] parametros = new Object[]{movEnderecosItemID};
        // `Cronometro.start` and `check` bracket only the database call. The label combines the
        // class name and the method name taken from the current thread's stack trace.
        Cronometro.start();
        row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        // The cast assumes the SQL functions return a decimal value that the driver maps to
        // `BigDecimal`.
        if (row != null && row != Conexao.ERRO) {
            return (BigDecimal) row;
        }
        return BigDecimal.valueOf(0);
    }

    /**
     * Decides whether an order is finished by checking two conditions across its item lines in
     * status 'L' or 'P'. The ordered quantities must equal the sum of positive checked details,
     * and adding the sum of negative details must bring the total back to zero. Each detail
     * quantity is scaled by `dbo.GetModCompQuant` for the checked model against the ordered model.
     * The query returns the order ID only when both hold, and any returned row means true. For
     * example, ordered 5 with +5 and -5 checked gives 5 = 5 and 5 + (-5) = 0, so the result is
     * true; with only +5 checked, 5 + 0 ≠ 0, so the result is false.
     */
    @Override
    public boolean verificaConclusaoOS(Integer idOS) {
        // `SET NOCOUNT ON` stops row-count messages from coming before the SELECT, so the first
        // result the driver sees is the order ID.
        String query = "DECLARE @OSID INT \n" +
                "SET @OSID = ? \n" +
                "SET NOCOUNT ON \n" +
                "SELECT MovEndereco_ID \n" +
                "  FROM (SELECT MovEndereco_ID, \n" +
                "              QuantPed = ISNULL(MEndItemQuant,0), \n" +
                "              QuantEnt = sum(CASE WHEN MEID.MEIDQuantChecada > 0 THEN dbo.GetModCompQuant(MEID.MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEID.MEIDQuantChecada,0) ELSE 0 END), \n" +
                "              QuantSai = sum(CASE WHEN MEID.MEIDQuantChecada < 0 THEN dbo.GetModCompQuant(MEID.MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEID.MEIDQuantChecada,0) ELSE 0 END) \n" +
                "         FROM MovEnderecos WITH(NOLOCK) \n" +
                "              INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
                "              LEFT JOIN MovEnderecosItemsDetalhes MEID WITH(NOLOCK) ON MovEnderecosItem_ID = MEID.MEIDMovEnderecosItemID AND (ISNULL(MEID.MEIDQuantChecada,0) > 0 AND ISNULL(MEIDStatus,'') IN('L','P') OR ISNULL(MEID.MEIDQuantChecada,0) < 0 AND ISNULL(MEIDStatus,'') IN('L','P')) \n" +
                "        WHERE MEndTipo IN('s','b') \n" +
                "          AND MEndSituacao IN('L','P') \n" +
                "          AND MEndItemStatus IN('L','P') \n" +
                "          AND MovEndereco_ID = @OSID \n" +
                "        GROUP BY MovEndereco_ID, MovEnderecosItem_ID, MEndItemQuant \n" +
                "       ) X \n" +
                " GROUP BY MovEndereco_ID \n" +
                "HAVING (SUM(QuantPed) = SUM(QuantEnt)) \n" +
                "   AND (SUM(QuantPed) + SUM(QuantSai) = 0)";
        // A read error gives false here, so a database failure looks the same as an unfinished
        // order.
        Object[] parametros = new Object[]{idOS};
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        if (row != null && row != Conexao.ERRO) {
            return true;
        }
        return false;
    }

    /**
     * Returns the remaining quantity for one item line. For type 1 it is the ordered quantity
     * minus the checked total; for example, ordered 10 with 4 checked leaves 6. For type 2 it is
     * the checked total minus the second total. It returns zero for any other type, when no row
     * matches or when the read fails.
     */
    public BigDecimal getQuantidadeRestanteProduto(Integer movEnderecosItemID, int tipoOperacao) {
        String query;
        Object[] parametros;
        Object row;
        switch (tipoOperacao) {
            case 1:
                // Only lines in status 'L' or 'P' with an ordered quantity above zero qualify. A
                // line outside those conditions returns no row, and the method then reports zero.
                query = "DECLARE @MovEnderecosItemID INT \n" +
                        "SET @MovEnderecosItemID = ? \n" +
                        "SELECT ISNULL(MEndItemQuant, 0) - dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                        "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                        " WHERE MovEnderecosItem_ID = @MovEnderecosItemID \n" +
                        "   AND MEndItemStatus IN('L','P') \n" +
                        "   AND ISNULL(MEndItemQuant,0) > 0 \n" +
                        " GROUP BY MEndItemQuant, MovEnderecosItem_ID";
                parametros = new Object[]{movEnderecosItemID};
                break;
            case 2:
                // This case also requires a positive ordered quantity, even though the result does
                // not use it.
                query = "DECLARE @MovEnderecosItemID INT \n" +
                        "SET @MovEnderecosItemID = ? \n" +
                        "SELECT dbo.GetTotalChecado(MovEnderecosItem_ID) - dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) \n" +
                        "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                        " WHERE MovEnderecosItem_ID = @MovEnderecosItemID \n" +
                        "   AND MEndItemStatus IN('L','P') \n" +
                        "   AND ISNULL(MEndItemQuant,0) > 0 \n" +
                        " GROUP BY MovEnderecosItem_ID";
                parametros = new Object[]{movEnderecosItemID};
                break;
            // Unknown operation types return before any query runs.
            default:
                return BigDecimal.valueOf(0);
        }
        // The value is cast directly to `BigDecimal`, so the SQL expression has to yield a decimal
        // type.
        row = Local.getLocal().readValorUnico(query, parametros, 0);
        if (row != null && row != Conexao.ERRO) {
            return (BigDecimal) row;
        }
        return BigDecimal.valueOf(0);
    }

    /**
     * Records one checking event. It creates a detail row for the item line, then recalculates the
     * line's cached checked total through `atualizaRegistroMovEnderecosItems`. It returns the new
     * detail ID, or null if either step fails. The returned ID is what the stock-movement methods
     * later link their movements to.
     */
    public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal qtde, Integer estoquesEnderecoOrigemID, Integer estoquesEnderecoDestinoID, Integer movEnderecosItemID, int tipoOperacao, Integer volumesItemID) {
        Integer movEnderecosItemsDetalheID = null;
        switch (tipoOperacao) {
            case 1:
                // Type 1 stores the quantity as given, together with the volume item link. The
                // positive sign is what `GetTotalChecado` and the completion check count as
                // entered quantity.
                movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, qtde,
                        estoquesEnderecoOrigemID, estoquesEnderecoDestinoID, modeloID, volumesItemID);
                if (movEnderecosItemsDetalheID == null) return null;
                break;
            case 2:
                // Type 2 stores the quantity negated, for example 3 becomes -3, and passes no
                // volume link. Negative details are what the type 2 grid join and the completion
                // check's outgoing sum pick up.
                movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, qtde.negate(),
                        estoquesEnderecoOrigemID, estoquesEnderecoDestinoID, modeloID);
                if (movEnderecosItemsDetalheID == null) return null;
                break;
        }
        // The cached total is refreshed only after the detail row exists, so it includes the new
        // quantity.
        if (!atualizaRegistroMovEnderecosItems(movEnderecosItemID, tipoOperacao)) return null;
        return movEnderecosItemsDetalheID;
    }

    /**
     * Copies the freshly calculated total for the line into its cached column:
     * `MEndItemQuantChecada` for type 1, `MEndItemQuantChecadaRessupr` for type 2. It returns the
     * success flag of the update.
     */
    public boolean atualizaRegistroMovEnderecosItems(Integer movEnderecosItemID, int tipoOperacao) {
        String query = "";
        switch (tipoOperacao) {
            case 1:
                query = "UPDATE MovEnderecosItems \n" +
                        "   SET MEndItemQuantChecada = dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                        " WHERE MovEnderecosItem_ID = ?";
                break;
            case 2:
                query = "UPDATE MovEnderecosItems \n" +
                        "   SET MEndItemQuantChecadaRessupr = dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) \n" +
                        " WHERE MovEnderecosItem_ID = ?";
                break;
        }
        // The item line ID is passed as a bound parameter, not concatenated into the text.
        return Local.getLocal().executaSQL(query, new Object[]{movEnderecosItemID});
    }

    /**
     * Posts a stock movement taking the quantity out of the given stock address. The new movement
     * ID is written into the detail row's origin field, and the result is true when the statement
     * succeeds. The quantity is sent as an absolute value and negated inside the SQL, so the
     * caller's sign does not matter. For example, -3 or 3 both record -3.
     */
    public boolean removeDoEnderecoX(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, Integer modeloID, BigDecimal novaQuantidade, int tipoOperacao) {
        String query = "";
        switch (tipoOperacao) {
            case 1:
                // Type 1 first reads whether the address is an entry address and whether its type
                // is 'F'. For an 'F' non-entry address it looks up a second address through
                // `dbo.GetEstoqueIDNovoAntigo` and raises an error if none is found. It then takes
                // the CFOP from the process's phase, inserts the negative movement and stores its
                // identity in `MEIDMovEstoqueIDOrigem`. If no row or identity results, it raises
                // an error instead.
                query = "DECLARE @XZW VARCHAR(255) \n" +
                        "DECLARE @UsuarioID INT \n" +
                        "DECLARE @ProcessoID INT \n" +
                        "DECLARE @MovEnderecosItemID INT \n" +
                        "DECLARE @EstoqueID INT \n" +
                        "DECLARE @FilialID INT \n" +
                        "DECLARE @MovEstoqueStatus INT \n" +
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
                        "SET @MovEstoqueStatus = ? \n" +
                        "SET @ModeloID = ? \n" +
                        "SET @Quant = ? \n" +
                        "SET @DateNow = GETDATE() \n" +
                        "SET @MovEnderecosItemsDetalheID = ? \n" +
                        "SELECT @IsEstoqueEntrada = EstIsEntrada, \n" +
                        "       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n" +
                        "  FROM Estoques WITH(NOLOCK) \n" +
                        " WHERE Estoque_ID = @EstoqueID \n" +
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
                        "SELECT @CFOPID = CFACFOPID FROM CFOPsFases WHERE CFOPsFase_ID = (SELECT ProcCFOPsFaseID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID) \n" +
                        "INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
                        "  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, @MovEstoqueStatus, @ModeloID, -@Quant, @DateNow) \n" +
                        "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                        "BEGIN \n" +
                        "  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n" +
                        "  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDOrigem=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n" +
                        "END \n" +
                        "ELSE \n" +
                        "BEGIN \n" +
                        "  SET @XZW='Erro ao registrar novo saldo.' \n" +
                        "  RAISERROR(60001,11,1, @XZW) \n" +
                        "  RETURN \n" +
                        "END";
                break;
            case 2:
                // Type 2 does the same as type 1 and, for an 'F' non-entry address, also updates a
                // box item. If the line links a box item and the process's CFOP value is 6, it
                // adds the absolute quantity to that box item's checked count and stamps the date
                // and user. Otherwise it inserts a new box item tagged 'REC', with the negative
                // quantity and the resolved address.
                query = "DECLARE @XZW VARCHAR(255) \n" +
                        "DECLARE @UsuarioID INT \n" +
                        "DECLARE @ProcessoID INT \n" +
                        "DECLARE @MovEnderecosItemID INT \n" +
                        "DECLARE @EstoqueID INT \n" +
                        "DECLARE @FilialID INT \n" +
                        "DECLARE @MovEstoqueStatus INT \n" +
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
                        "SET @MovEstoqueStatus = ? \n" +
                        "SET @ModeloID = ? \n" +
                        "SET @Quant = ? \n" +
                        "SET @DateNow = GETDATE() \n" +
                        "SET @MovEnderecosItemsDetalheID = ? \n" +
                        "SELECT @IsEstoqueEntrada = EstIsEntrada, \n" +
                        "       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n" +
                        "  FROM Estoques WITH(NOLOCK) \n" +
                        " WHERE Estoque_ID = @EstoqueID \n" +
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
                        "SELECT @CFOPID = CFACFOPID FROM CFOPsFases WHERE CFOPsFase_ID = (SELECT ProcCFOPsFaseID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID) \n" +
                        "INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
                        "  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, @MovEstoqueStatus, @ModeloID, -@Quant, @DateNow) \n" +
                        "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                        "BEGIN \n" +
                        "  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n" +
                        "  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDOrigem=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n" +
                        "  IF ISNULL(@IsFixo,0) = 1 AND ISNULL(@IsEstoqueEntrada,0) = 0 \n" +
                        "  BEGIN \n" +
                        "    SELECT @MEndItemEstoquesCaixasItemID = CASE WHEN @MovEnderecosItemID IS NULL THEN NULL ELSE (SELECT MEndItemEstoquesCaixasItemID FROM MovEnderecosItems WITH(NOLOCK) WHERE MovEnderecosItem_ID = @MovEnderecosItemID) END \n" +
                        "    IF @MEndItemEstoquesCaixasItemID IS NOT NULL AND @ProcessoID IS NOT NULL AND (SELECT CFACFOPID FROM Processos INNER JOIN CFOPsFases ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID=@ProcessoID) = 6 \n" +
                        "      UPDATE EstoquesCaixasItems SET ECxIQuantChecada = ISNULL(ECxIQuantChecada,0) + ABS(@Quant), ECxIDataChecagem = @DateNow, ECxIVerificadorID = @UsuarioID \n" +
                        "        WHERE EstoquesCaixasItem_ID = @MEndItemEstoquesCaixasItemID \n" +
                        "    ELSE \n" +
                        "      INSERT INTO EstoquesCaixasItems (ECxIProcessoID, ECxICFOPID, ECxIModeloID, ECxIQuant, ECxIQuantChecada, ECxIEstoquesEnderecoID, EstoquesCaixasItem, ECxIDataChecagem, ECxIVerificadorID, ECxIMovEstoqueID) \n" +
                        "        VALUES (@ProcessoID, @CFOPID, @ModeloID, -@Quant, ABS(@Quant), @EstoquesEnderecoID, 'REC', @DateNow, @UsuarioID, @NewMovEstoqueID) \n" +
                        "  END \n" +
                        "END \n" +
                        "ELSE \n" +
                        "BEGIN \n" +
                        "  SET @XZW='Erro ao registrar novo saldo.' \n" +
                        "  RAISERROR(60001,11,1, @XZW) \n" +
                        "  RETURN \n" +
                        "END";
                break;
        }
        // The nine values are bound to the `SET @... = ?` lines in exactly this order: user,
        // process, item line, address, branch, movement status, model, quantity, detail.
        // Reordering either side would shift every variable.
        Object[] parametros = new Object[]{
                usuarioID,
                processoID,
                movEnderecosItemID,
                estoqueID,
                filialID,
                Config.getConfig().getMovEstoqueStatus_Receb(),
                modeloID,
                novaQuantidade.abs(),
                movEnderecosItemsDetalheID
        };
        // The outcome is only the success flag of `executaSQL`. The SQL signals its own failures
        // with `RAISERROR`, which is expected to surface there as false.
        boolean ok;
        Cronometro.start();
        ok = Local.getLocal().executaSQL(query, parametros);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        return ok;
    }

    /**
     * Posts a stock movement putting the quantity into the destination address. It stores the
     * movement ID in the detail row's destination field and returns that movement ID, or null on
     * failure. The quantity is sent as an absolute value and inserted as positive, mirroring
     * `removeDoEnderecoX`.
     */
    public Integer insereNoEnderecoX(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID, Integer modeloID, BigDecimal novaQuantidade, int tipoOperacao) {
        Object row;
        String query = "";
        switch (tipoOperacao) {
            case 1:
                // Type 1 makes the same address and CFOP checks as the removal statement but
                // inserts `+@Quant` and writes `MEIDMovEstoqueIDDestino`. The final SELECT returns
                // the new movement ID so that the read below has a value to fetch.
                query = "DECLARE @XZW VARCHAR(255) \n" +
                        "DECLARE @UsuarioID INT \n" +
                        "DECLARE @ProcessoID INT \n" +
                        "DECLARE @MovEnderecosItemID INT \n" +
                        "DECLARE @EstoqueID INT \n" +
                        "DECLARE @FilialID INT \n" +
                        "DECLARE @MovEstoqueStatus INT \n" +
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
                        "SET @MovEstoqueStatus = ? \n" +
                        "SET @ModeloID = ? \n" +
                        "SET @Quant = ? \n" +
                        "SET @DateNow = GETDATE() \n" +
                        "SET @MovEnderecosItemsDetalheID = ? \n" +
                        "SELECT @IsEstoqueEntrada = EstIsEntrada, \n" +
                        "       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n" +
                        "  FROM Estoques WITH(NOLOCK) \n" +
                        " WHERE Estoque_ID = @EstoqueID \n" +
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
                        "SELECT @CFOPID = CFACFOPID FROM CFOPsFases WHERE CFOPsFase_ID = (SELECT ProcCFOPsFaseID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID) \n" +
                        "INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
                        "  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, @MovEstoqueStatus, @ModeloID, @Quant, @DateNow) \n" +
                        "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                        "BEGIN \n" +
                        "  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n" +
                        "  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDDestino=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n" +
                        "END \n" +
                        "ELSE \n" +
                        "BEGIN \n" +
                        "  SET @XZW='Erro ao registrar novo saldo.' \n" +
                        "  RAISERROR(60001,11,1, @XZW) \n" +
                        "  RETURN \n" +
                        "END \n" +
                        "SELECT @NewMovEstoqueID NewMovEstoqueID";
                break;
            case 2:
                // Type 2 adds the same box item handling as the type 2 removal. The difference is
                // that a newly inserted 'REC' box item gets the positive quantity.
                query = "DECLARE @XZW VARCHAR(255) \n" +
                        "DECLARE @UsuarioID INT \n" +
                        "DECLARE @ProcessoID INT \n" +
                        "DECLARE @MovEnderecosItemID INT \n" +
                        "DECLARE @EstoqueID INT \n" +
                        "DECLARE @FilialID INT \n" +
                        "DECLARE @MovEstoqueStatus INT \n" +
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
                        "SET @MovEstoqueStatus = ? \n" +
                        "SET @ModeloID = ? \n" +
                        "SET @Quant = ? \n" +
                        "SET @DateNow = GETDATE() \n" +
                        "SET @MovEnderecosItemsDetalheID = ? \n" +
                        "SELECT @IsEstoqueEntrada = EstIsEntrada, \n" +
                        "       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n" +
                        "  FROM Estoques WITH(NOLOCK) \n" +
                        " WHERE Estoque_ID = @EstoqueID \n" +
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
                        "SELECT @CFOPID = CFACFOPID FROM CFOPsFases WHERE CFOPsFase_ID = (SELECT ProcCFOPsFaseID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID) \n" +
                        "INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
                        "  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, @MovEstoqueStatus, @ModeloID, @Quant, @DateNow) \n" +
                        "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                        "BEGIN \n" +
                        "  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n" +
                        "  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDDestino=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n" +
                        "  IF ISNULL(@IsFixo,0) = 1 AND ISNULL(@IsEstoqueEntrada,0) = 0 \n" +
                        "  BEGIN \n" +
                        "    SELECT @MEndItemEstoquesCaixasItemID = CASE WHEN @MovEnderecosItemID IS NULL THEN NULL ELSE (SELECT MEndItemEstoquesCaixasItemID FROM MovEnderecosItems WITH(NOLOCK) WHERE MovEnderecosItem_ID = @MovEnderecosItemID) END \n" +
                        "    IF @MEndItemEstoquesCaixasItemID IS NOT NULL AND @ProcessoID IS NOT NULL AND (SELECT CFACFOPID FROM Processos INNER JOIN CFOPsFases ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID=@ProcessoID) = 6 \n" +
                        "      UPDATE EstoquesCaixasItems SET ECxIQuantChecada = ISNULL(ECxIQuantChecada,0) + ABS(@Quant), ECxIDataChecagem = @DateNow, ECxIVerificadorID = @UsuarioID \n" +
                        "        WHERE EstoquesCaixasItem_ID = @MEndItemEstoquesCaixasItemID \n" +
                        "    ELSE \n" +
                        "      INSERT INTO EstoquesCaixasItems (ECxIProcessoID, ECxICFOPID, ECxIModeloID, ECxIQuant, ECxIQuantChecada, ECxIEstoquesEnderecoID, EstoquesCaixasItem, ECxIDataChecagem, ECxIVerificadorID, ECxIMovEstoqueID) \n" +
                        "        VALUES (@ProcessoID, @CFOPID, @ModeloID, @Quant, ABS(@Quant), @EstoquesEnderecoID, 'REC', @DateNow, @UsuarioID, @NewMovEstoqueID) \n" +
                        "  END \n" +
                        "END \n" +
                        "ELSE \n" +
                        "BEGIN \n" +
                        "  SET @XZW='Erro ao registrar novo saldo.' \n" +
                        "  RAISERROR(60001,11,1, @XZW) \n" +
                        "  RETURN \n" +
                        "END \n" +
                        "SELECT @NewMovEstoqueID NewMovEstoqueID";
                break;
        }
        // The binding order is the same as in `removeDoEnderecoX`, except that the destination
        // address takes the address slot.
        Object[] parametros = new Object[]{
                usuarioID,
                processoID,
                movEnderecosItemID,
                enderecoDestinoID,
                filialID,
                Config.getConfig().getMovEstoqueStatus_Receb(),
                modeloID,
                novaQuantidade.abs(),
                movEnderecosItemsDetalheID
        };
        Cronometro.start();
        // A value read instead of an execute is used because the statement ends with a SELECT of
        // the new movement ID.
        row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        // When the SQL stops early on one of its raised errors, no ID comes back and the method
        // returns null.
        if (row != null && row != Conexao.ERRO) {
            return (Integer) row;
        }
        return null;
    }

    /**
     * Runs the stored procedure `dbo.DescarregaSeparacaoDaOrigem` for the order, origin and
     * destination. It returns true only when the procedure returns the integer 0. Any other value,
     * null or an error gives false.
     */
    public boolean descarregaSeparacaoDaOrigem(Integer idOS, Integer estoqueOrigemID, Integer estoqueDestinoID) {
        // The seven placeholders are matched positionally: order, branch, reception status,
        // tracking status, origin, destination, user.
        String query = "EXEC dbo.DescarregaSeparacaoDaOrigem ?, ?, ?, ?, ?, ?, ?";
        Object[] parametros = new Object[]{
                idOS,
                filialID,
                Config.getConfig().getMovEstoqueStatus_Receb(),
                Config.getConfig().getMovEstoqueStatus_Rastrea(),
                estoqueOrigemID,
                estoqueDestinoID,
                usuarioID
        };
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            // `equals(0)` compares with an autoboxed `Integer`, so the value must arrive as an
            // `Integer` for the comparison to match.
            return ((Integer) row).equals(0);
        }
        return false;
    }

    /**
     * Finds an order at the given address in situation 'L' or 'P' and type 's' or 'b' whose item
     * lines in status 'L' are fully checked. Returns its ID, or null when none qualifies or the
     * read fails.
     */
    public Integer getChecagemMovEnderecoID(Integer estoqueID) {
        Object row;
        // The HAVING keeps an order only when its summed ordered quantity equals its summed
        // checked total. For example, lines of 2 and 3 with checked totals 2 and 3 give 5 = 5. A
        // line checked 1 of 3 leaves 5 ≠ 3, and the order is excluded.
        String query = "  SELECT MovEndereco_ID \n" +
                "  FROM \n" +
                "     (SELECT MovEndereco_ID, \n" +
                "          MEndItemQuant Quant, \n" +
                "          TotalChecadoSeparado=dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                "        FROM MovEnderecos (NOLOCK) INNER JOIN MovEnderecosItems S (NOLOCK) ON MovEndereco_ID=MEndItemMovEnderecoID  \n" +
                "       WHERE MEndSituacao IN('L','P') \n" +
                "         AND MEndTipo IN('s','b') \n" +
                "         AND MEndItemStatus IN('L') \n" +
                "         AND MEndEnderecoID = ? \n" +
                "     ) X  \n" +
                "  GROUP BY MovEndereco_ID \n" +
                "  HAVING SUM(Quant) = ISNULL(SUM(TotalChecadoSeparado),0)  \n";
        Object[] parametros = new Object[]{estoqueID};
        Cronometro.start();
        row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        // If several orders qualify, the value read from column 0 of the result is what is
        // returned.
        if (row != null && row != Conexao.ERRO) {
            return (Integer) row;
        }
        return null;
    }

    /**
     * Confirms that the address passed in resolves, through `dbo.GetEstoqueIDNovoAntigo`, to the
     * address recorded for this process and item line in `Movimentos00006`. It returns true only
     * on a match. Any missing link makes the SQL return before its final SELECT, so the read
     * yields no value and the result is false.
     */
    public boolean validaEnderecoDestinoProcesso(Integer movEnderecosItemID, Integer processoID, Integer estoqueID, Integer modeloID) {
        boolean result = false;
        // The batch returns early when the movement has no box item, when either recorded address
        // is null, or when the given address does not resolve. Only the final SELECT produces a
        // value, 1 or 0.
        String query = "DECLARE @ProcessoID INT \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @EstoquesEnderecoID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @MovEnderecosItemID INT \n" +
                "DECLARE @Validacao BIT \n" +
                " \n" +
                "DECLARE @ECXID INT \n" +
                "DECLARE @MovEstoquesEnderecoID INT \n" +
                "DECLARE @ECxIEstoquesEnderecoID INT \n" +
                " \n" +
                "SET NOCOUNT ON \n" +
                "SET @MovEnderecosItemID = ? \n" +
                "SET @ProcessoID = ? \n" +
                "SET @EstoqueID = ? \n" +
                "SET @ModeloID = ? \n" +
                " \n" +
                "SELECT @ECXID = MovMovEstoquesEnderecoID, @MovEstoquesEnderecoID=MovEstoquesEnderecoID, @ECxIEstoquesEnderecoID = ECxIEstoquesEnderecoID \n" +
                "  FROM Movimentos00006 WITH(NOLOCK) \n" +
                "       LEFT JOIN EstoquesCaixasItems WITH(NOLOCK) ON MovMovEstoquesEnderecoID = EstoquesCaixasItem_ID \n" +
                " WHERE MovProcessoID = @ProcessoID \n" +
                "   AND MovMovEnderecosItemID = @MovEnderecosItemID \n" +
                " \n" +
                "IF @ECXID IS NULL RETURN \n" +
                " \n" +
                "IF @MovEstoquesEnderecoID IS NULL OR @ECxIEstoquesEnderecoID IS NULL RETURN \n" +
                " \n" +
                "SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n" +
                "IF @EstoquesEnderecoID IS NULL RETURN \n" +
                " \n" +
                "SET @Validacao = CASE WHEN @EstoquesEnderecoID = @MovEstoquesEnderecoID THEN 1 ELSE 0 END \n" +
                "SELECT @Validacao";
        // Four values are bound in the order of the four `SET` lines: item line, process, address,
        // model.
        Object[] parametros = new Object[]{movEnderecosItemID, processoID, estoqueID, modeloID};
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        // The cast assumes the driver maps the SQL `BIT` result to a `Boolean`.
        if (row != null && row != Conexao.ERRO) {
            result = ((Boolean) row).booleanValue();
        }
        return result;
    }

    /**
     * Returns true when at least one item line of the order, in status 'L' or 'P' with a positive
     * ordered quantity, already has a checked total above zero.
     */
    public boolean existeChecagemColeta(Integer idOS) {
        // `COUNT(*)` always returns one row, so null or an error is the only case besides zero
        // that yields false.
        String query = "SELECT COUNT(*) \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                "   AND ISNULL(MEndItemQuant,0) > 0 \n" +
                "   AND dbo.GetTotalChecado(MovEnderecosItem_ID) >0";
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
        if (row != null && row != Conexao.ERRO) {
            if (((Integer) row) > 0) return true;
        }
        return false;
    }

    /**
     * Lists, by EAN, the lines of the order in status 'L' or 'P' whose ordered quantity still
     * differs from the checked total, with `Quant` as the difference. Returns null when the read
     * fails.
     */
    public ArrayList<Map<String, Object>> getResultadoChecagemColeta(Integer idOS) {
        // `Quant` can be negative when more was checked than ordered. For example, ordered 2 with
        // 3 checked gives -1. The LEFT JOIN keeps lines whose model is missing, with a null EAN.
        String query = "DECLARE @OSID INT \n" +
                "SET @OSID = ? \n" +
                "SELECT EAN = EAN13, \n" +
                "       Quant = ISNULL(MEndItemQuant,0) - dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                "       LEFT JOIN Modelos WITH(NOLOCK) ON MEndItemModeloID = Modelo_ID \n" +
                " WHERE MEndItemMovEnderecoID = @OSID \n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                " GROUP BY EAN13, MEndItemQuant, MovEnderecosItem_ID \n" +
                "HAVING ISNULL(MEndItemQuant,0) <> dbo.GetTotalChecado(MovEnderecosItem_ID)";
        // The same sentinel check used for single values is applied to the list result, so `Local`
        // must return `Conexao.ERRO` itself on failure.
        ArrayList<Map<String, Object>> rows = Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[]{idOS});
        if (rows != null && rows != Conexao.ERRO) {
            return rows;
        }
        return null;
    }

    /**
     * Lists, by EAN, the lines of the order in status 'L' or 'P' whose checked total and second
     * total differ, with `Quant` as checked minus second total. Returns null when the read fails.
     */
    public ArrayList<Map<String, Object>> getResultadoChecagemSaida(Integer idOS) {
        // For example, 5 checked with 5 already recorded in the second total is filtered out by
        // the HAVING, while 5 against 2 appears with `Quant = 3`.
        String query = "DECLARE @OSID INT \n" +
                "SET @OSID = ? \n" +
                "SELECT EAN = EAN13, \n" +
                "       Quant = dbo.GetTotalChecado(MovEnderecosItem_ID) - dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                "       LEFT JOIN Modelos WITH(NOLOCK) ON MEndItemModeloID = Modelo_ID \n" +
                " WHERE MEndItemMovEnderecoID = @OSID \n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                " GROUP BY EAN13, MovEnderecosItem_ID \n" +
                "HAVING dbo.GetTotalChecado(MovEnderecosItem_ID) <> dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID)";
        ArrayList<Map<String, Object>> rows = Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[]{idOS});
        if (rows != null && rows != Conexao.ERRO) {
            return rows;
        }
        return null;
    }

    /**
     * Returns the distinct model IDs in the order's active lines (status 'L' or 'P', positive
     * quantity) that lack a weight or a dimension. Any of the five measures that is null or zero
     * puts the model on the list.
     */
    public ArrayList<Integer> verificaCubagemOS(Integer idOS) {
        // The INNER JOIN means lines whose model row is missing are not reported.
        String query = "SELECT DISTINCT MEndItemModeloID \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                "       INNER JOIN Modelos WITH(NOLOCK) ON MEndItemModeloID = Modelo_ID \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                "   AND ISNULL(MEndItemQuant,0) > 0 \n" +
                "   AND ( ISNULL(PesoLiq, 0) = 0 \n" +
                "         OR ISNULL(ModLargura, 0) = 0 \n" +
                "         OR ISNULL(ModAltura, 0) = 0 \n" +
                "         OR ISNULL(ModProfundidade, 0) = 0 \n" +
                "         OR ISNULL(ModPesoEmGramas, 0) = 0 \n" +
                "       )";

        // The list is created up front so that both the success path and the failure path return a
        // non-null list. A caller cannot tell a read error from a complete set of measurements.
        ArrayList<Integer> modelos = new ArrayList<Integer>();
        ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, new Object[]{idOS});
        // Each row's first column is cast to `Integer`, which assumes the driver returns the model
        // ID as one.
        if (rows != null && rows != Conexao.ERRO) {
            for (Object[] row : rows) {
                modelos.add((Integer)row[0]);
            }
            return modelos;
        }
        return modelos;
    }

    /**
     * Sets the status of the order's item lines that currently hold any of the given old statuses
     * to `novoStatus`. When `novoStatus` is "P", the method returns true at once without touching
     * the database. `novoStatus` must not be null, because the method calls `equals` on it before
     * anything else.
     */
    public boolean setSituacaoOSItems(Integer idOS, String[] antigoStatus, String novoStatus) {
        if (novoStatus.equals("P")) return true;
        // Um marcador por status antigo; os valores vão como parâmetros.
        String antigoStatus2 = "";
        // For `{"L","P"}` this builds "?, ?, ", and the trim below cuts it to "?, ?".
        for (String status : antigoStatus) {
            antigoStatus2 += "?, ";
        }
        // The trim only runs when at least one marker was added.
        if (antigoStatus2.length()>2) antigoStatus2 = antigoStatus2.substring(0, antigoStatus2.length()-2);
        String query = "UPDATE MovEnderecosItems WITH(ROWLOCK)\n" +
                "   SET MEndItemStatus = ? \n" +
                " WHERE MovEnderecosItem_ID IN \n" +
                "       ( SELECT MovEnderecosItem_ID \n" +
                "           FROM MovEnderecosItems WITH(NOLOCK) \n" +
                "                INNER JOIN MovEnderecos WITH(NOLOCK) ON MEndItemMovEnderecoID = MovEndereco_ID \n" +
                "          WHERE MEndItemStatus IN("+antigoStatus2+") \n" +
                "            AND MEndItemMovEnderecoID = ? \n" +
                "       )";
        // Parameters follow the placeholder order in the text: the new status for `SET` first,
        // then one per old status, and the order ID last. For `{"L","P"}` with new status "F" and
        // order 7, that is `["F","L","P",7]`.
        Object[] parametros = new Object[antigoStatus.length + 2];
        parametros[0] = novoStatus;
        // Copies the old statuses into slots 1 through n, between the new status and the order ID.
        System.arraycopy(antigoStatus, 0, parametros, 1, antigoStatus.length);
        parametros[parametros.length - 1] = idOS;
        return Local.getLocal().executaSQL(query, parametros);
    }

}
