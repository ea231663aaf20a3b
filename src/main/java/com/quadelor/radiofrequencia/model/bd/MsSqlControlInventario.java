/*
 * Reads and writes inventory work orders (MovEnderecos rows of type 'c' or 'i'), their items and
 * item details in SQL Server, through one lazily created instance. Every statement runs through
 * Local.getLocal(). Reads are timed with Cronometro.start/check, and a null result or the
 * Conexao.ERRO sentinel reaches the caller as null or false. selecionarOS keeps the current order
 * in the inherited movEndereco field, and getProdutosToGrade calls it first. The grade methods
 * return nothing: they hand a CadastroNavegacaoGrade a SysEscopo (select, from, where, order)
 * whose from-clause may name temporary tables built earlier in the same call, which SQL Server
 * keeps per session.
 */
package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.radiofrequencia.model.MovEndereco;
import com.quadelor.sys.escopo.SysEscopo;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Acessos ao banco de dados relativos ao inventario.
 */
public class MsSqlControlInventario extends MsSqlControl {

    /**
     * Declared volatile so that a thread which sees it non-null in getInstance also sees the fully
     * initialized object from the double-checked locking.
     */
    private static volatile MsSqlControlInventario instance;

    private MsSqlControlInventario() {

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building an instance. The object is published only when inicializa() returns true.
     * Otherwise this returns null, and the next call tries again.
     */
    public static MsSqlControlInventario getInstance() {
        if (instance == null) {
            synchronized (MsSqlControlInventario.class) {
                if (instance == null) {
                    MsSqlControlInventario o = new MsSqlControlInventario();
                    if (o.inicializa()) {
                        instance = o;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Mode 1 lists the products counted in order idOS, each with a chosen address. Mode 2 lists
     * the addresses that hold the product of the grade's current row. Any other mode only
     * refreshes the cached order and leaves the grade unchanged.
     */
    public void getProdutosToGrade(Integer idOS, CadastroNavegacaoGrade grade, int tipoOperacao) {
        // Loads or reuses the cached order before the mode queries run.
        selecionarOS(idOS);
        // Both modes fill #Modelos with model ids before running dbo.SPGetEnderecosEstoque, and
        // afterwards read per-address balances from #EnderecosSaldos, so both tables must exist
        // first. If either cannot be created, the method returns without touching the grade.
        if (tipoOperacao == 1 || tipoOperacao == 2) {
            String[] campos = {"ModeloID   INT"};
            if (!Local.getLocal().criaTabelaAuxiliar("#Modelos", campos)) {
                return;
            }
            campos = new String[]{"EstoqueID INT", "ModeloID INT", "Saldo DECIMAL(15,5)"};
            if (!Local.getLocal().criaTabelaAuxiliar("#EnderecosSaldos", campos)) {
                return;
            }
        }
        switch (tipoOperacao) {
            case 1:
                String tabelaTemporaria = "#ProdutosDoEndereco";
                // Holds one row per counted product: barcode, model id, checked quantity and
                // description.
                String[] strCampos = {"EAN13  VARCHAR(50)", "Modelo_ID  INT", "Quant      INT", "Modelo     VARCHAR(256)"};
                if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)){
                    // The batch takes the order's filial, falling back to the instance's filialID
                    // when that column is null. It seeds #Modelos with the distinct models of
                    // items in status L or P and runs the procedure in mode 'E'. It then copies
                    // those items into the temporary table, grouped so that repeated lines
                    // collapse.
                    String query = "DECLARE @MovEnderecoID INT \n" +
                            "DECLARE @OSFilialID INT \n" +
                            "DECLARE @OperadorID INT \n" +
                            "SET NOCOUNT ON \n" +
                            "SET @MovEnderecoID = ? \n" +
                            "SET @OperadorID = ? \n" +
                            "SELECT @OSFilialID=ISNULL(MEndFilialID, "+filialID+") FROM MovEnderecos (NOLOCK) WHERE MovEndereco_ID=@MovEnderecoID \n" +
                            "INSERT #Modelos\n" +
                            "  SELECT DISTINCT MEndItemModeloID\n" +
                            "    FROM MovEnderecos WITH(NOLOCK) \n" +
                            "      INNER JOIN MovEnderecosItems WITH(NOLOCK) ON  MEndItemMovEnderecoID = MovEndereco_ID \n" +
                            "   WHERE MovEndereco_ID = @MovEnderecoID \n" +
                            "     AND MEndItemStatus IN('L','P') \n"+
                            "EXEC dbo.SPGetEnderecosEstoque @OSFilialID, @Modo='E', @TipoSaldo='P'\n"+
                            "INSERT "+tabelaTemporaria+" \n" +
                            "  SELECT EAN13, Modelo_ID, MEndItemQuantChecada, Modelo \n" +
                            "    FROM MovEnderecos WITH(NOLOCK) \n" +
                            "      INNER JOIN MovEnderecosItems WITH(NOLOCK) ON  MEndItemMovEnderecoID = MovEndereco_ID \n" +
                            "      INNER JOIN Modelos WITH(NOLOCK) ON MEndItemModeloID = Modelo_ID \n" +
                            "      LEFT JOIN (SELECT ModeloID, Estoque, EstOrdem FROM Estoques INNER JOIN #EnderecosSaldos S ON Estoque_ID=EstoqueID WHERE Estoque_ID IN(SELECT TOP 1 Estoque_ID FROM Estoques INNER JOIN #EnderecosSaldos ON Estoque_ID=EstoqueID WHERE ModeloID=S.ModeloID AND EstTipo='F' AND ISNULL(EstIsEntrada,0)=0 /*AND Saldo > 0*/ ORDER BY EstOrdem)) X ON ModeloID=MEndItemModeloID\n" +
                            "   WHERE MovEndereco_ID = @MovEnderecoID \n" +
                            "     AND MEndItemStatus IN('L','P') \n"+
                            " GROUP BY EAN13, Modelo_ID, MEndItemQuantChecada, Modelo ";
                    // Bound in placeholder order: @MovEnderecoID, then @OperadorID.
                    Object[] parametros = {idOS, usuarioID};
                    if (Local.getLocal().executaSQL(query, parametros)) {
                        // cria escopo de configuracao da grade
                        String querySelect = "Modelo_ID, Quant, Estoque, EAN13 [EAN], Modelo [Descrição]";
                        // For each model, X picks the first fixed-type ('F'), non-entry address
                        // from #EnderecosSaldos. For area 'M' the order key comes from
                        // dbo.GetMascaraOrdemEndereco. Otherwise it is the text after the first
                        // '#' in EstOrdem, up to 15 characters. For 'A#0102', CHARINDEX gives 2,
                        // so the start is 3 and the key is '0102'. With no '#', CHARINDEX is 0 and
                        // the value is read from position 1. Products with no such address still
                        // appear, with a null Estoque.
                        String from = tabelaTemporaria+" LEFT JOIN (SELECT ModeloID, Estoque, EstOrdem FROM Estoques INNER JOIN #EnderecosSaldos S ON Estoque_ID=EstoqueID WHERE Estoque_ID IN(SELECT TOP 1 Estoque_ID FROM Estoques INNER JOIN #EnderecosSaldos ON Estoque_ID=EstoqueID WHERE ModeloID=S.ModeloID AND EstTipo='F' AND ISNULL(EstIsEntrada,0)=0 /*AND Saldo > 0*/ ORDER BY CASE WHEN EstAreaSeparacao IN('M') THEN dbo.GetMascaraOrdemEndereco(Estoque, 'N') ELSE SUBSTRING(EstOrdem, CHARINDEX('#',EstOrdem)+1, 15) END)) X ON ModeloID=Modelo_ID";
                        // An always-true condition, so every row of the temporary table is listed.
                        String queryWhere = "1=1";
                        // Sorted by the chosen address's EstOrdem. Products with no address have a
                        // null EstOrdem, and SQL Server sorts nulls first in ascending order.
                        String queryOrderBy = "EstOrdem";
                        String alias = "Endereços";
                        SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, from, queryWhere, null, queryOrderBy);
                        grade.setSysEscopo(se);
                    }
                }
                break;
            // Expects the grade to still show the mode 1 list, whose barcode column is aliased
            // EAN.
            case 2:
                Integer id = null;
                String valor = null;
                // A missing escopo, current record or EAN value leaves valor null, and the
                // placeholder escopo below is used.
                if(grade != null && grade.getSysEscopo() != null && grade.getSysEscopo().getSysRegistro() != null){
                    valor = (String) grade.getSysEscopo().getSysRegistro().getValorGrade("EAN");
                }
                if (valor != null) {
                    // A barcode that resolves to no model also falls through to the placeholder.
                    id = getModeloID(valor);
                }
                if(id != null){
                    // id is an Integer, so concatenating it adds only digits to the batch. The
                    // procedure runs in mode 'C' for the order's filial.
                    String query = "SET NOCOUNT ON \n" +
                            "INSERT #Modelos VALUES("+id+")\n" +
                            "EXEC dbo.SPGetEnderecosEstoque "+getOSFilialId()+", @Modo='C', @TipoSaldo='P'\n";
                    if (Local.getLocal().executaSQL(query, null)) {
                        // cria escopo de configuracao da grade
                        String querySelect = "Estoque_ID, Quant = CAST(SUM(Saldo * dbo.GetModCompQuant(ModeloID, "+id+")) AS INT), Estoque + ISNULL('('+EstCurvaABC+')','') Estoque";
                        String queryFrom   = "Estoques (NOLOCK) INNER JOIN #EnderecosSaldos S ON Estoque_ID=EstoqueID";
                        String queryWhere  = "EstTipo='F' AND ISNULL(EstIsEntrada,0)=0";
                        // The GROUP BY is appended to the where text, so it follows the WHERE
                        // conditions directly. EstOrdem and EstAreaSeparacao are grouped so that
                        // the ORDER BY expression may use them.
                        queryWhere += "\nGROUP BY Estoque_ID, Estoque, EstCurvaABC, EstOrdem, EstAreaSeparacao";
                        // Uses the same address order as the address chosen in mode 1.
                        String queryOrderBy = "CASE WHEN EstAreaSeparacao IN('M') THEN dbo.GetMascaraOrdemEndereco(Estoque, 'N') ELSE SUBSTRING(EstOrdem, CHARINDEX('#',EstOrdem)+1, 15) END";
                        String alias = "Endereços do Produto";
                        SysEscopo se = new SysEscopo("Estoques", alias, null, querySelect, queryFrom, queryWhere, null, queryOrderBy);
                        grade.setSysEscopo(se);
                    }
                } else {
                    // A one-row placeholder titled Saída, built with the seven-argument
                    // constructor.
                    String querySelect = "*";
                    String queryFrom   = "(SELECT '(Endereços)' [dummy]) X";
                    String queryWhere  = "1=1";
                    String queryOrderBy  = "";
                    SysEscopo se = new SysEscopo("X", "Saída", null, querySelect, queryFrom, queryWhere, queryOrderBy);
                    grade.setSysEscopo(se);
                }
                break;
        }
    }

    /**
     * Opens a new order row of type 'c', in situation 'F', on address estoqueID. It copies the
     * address's area and records the current user and time. Returns the new identity, or null when
     * nothing was inserted or the call failed.
     */
    @Deprecated
    public Integer criaMovEnderecosInventarioX(Integer estoqueID) {
        String query = "DECLARE @NewRowID INT \n"
                + "DECLARE @EstoqueID INT \n"
                + "DECLARE @UsuarioID INT \n"
                + "DECLARE @Area CHAR(1) \n"
                + "SET NOCOUNT ON \n"
                + "SET @EstoqueID = ? \n"
                + "SET @UsuarioID = ? \n"
                + "SELECT @Area = EstAreaSeparacao FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = @EstoqueID \n"
                + "INSERT INTO MovEnderecos (MEndTipo, MEndEnderecoID, MEndSituacao, MEndOperadorAberturaID, MEndAreaSeparacao, MEndTentativas, MEndDataAbertura) \n"
                + "VALUES ('c', @EstoqueID, 'F', @UsuarioID, @Area, 0, GETDATE()) \n"
                + "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n"
                + "  SET @NewRowID = SCOPE_IDENTITY() \n"
                + "SELECT @NewRowID";
        Object[] parametros = {estoqueID, usuarioID};
        Object row;
        Cronometro.start();
        row = Local.getLocal().readValorUnico(query, parametros, 0);
        // Logs the elapsed time under this class and the current method's name, taken from the
        // stack trace.
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        // Conexao.ERRO is a sentinel compared by reference, so it is checked separately from null
        // before the cast.
        if ((row != null) && (row != Conexao.ERRO)) {
            return (Integer) row;
        }
        return null;
    }

    /**
     * Adds a detail line, then updates its parent item. The new detail id is returned only when
     * both steps succeed, and null otherwise. multiplicador is stored as the detail's checked
     * quantity.
     */
    public Integer insereProdutoDetalhes(Integer movEnderecosItemID, Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID) {
        Integer movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, modeloID, multiplicador, enderecoDestinoID);
        if (movEnderecosItemsDetalheID == null) {
            return null;
        }
        if (!atualizaRegistroMovEnderecosItems(movEnderecosItemID)) {
            return null;
        }
        return movEnderecosItemsDetalheID;
    }

    /**
     * True when order idOS has at least one item in status L or P whose model has either a rule
     * for address estoqueID or a nonzero real balance there in this filial. Balances come from
     * period 9999/99/99. When no row matches, the read gives null, hence false.
     */
    public boolean validaMovEnderecosItem(Integer idOS, Integer estoqueID) {
        String query = "DECLARE @OSID INT \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @FilialID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @OSID = ? \n" +
                "SET @EstoqueID = ? \n" +
                "SET @FilialID = ? \n" +
                " SELECT MovEnderecosItem_ID \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                "  WHERE MEndItemMovEnderecoID =  @OSID \n" +
                "    AND MEndItemStatus IN('L','P') "+
                "    AND MEndItemModeloID IN " +
                "  (SELECT ModeloID \n" +
                "    FROM ( \n" +
                "      SELECT ModeloID = ERModeloID \n" +
                "        FROM EstoquesRegras WITH(NOLOCK) \n" +
                "          INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
                "       WHERE ISNULL(EstAtivo,1) = 1 \n" +
                "         AND Estoque_ID = @EstoqueID \n" +
                "         AND EstFilialID = @FilialID \n" +
                "      UNION ALL \n" +
                "      SELECT ModeloID = ESModeloID \n" +
                "        FROM EstoqueSaldos WITH(NOLOCK) \n" +
                "          INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON MovEstoquesStatu_ID = ESStatuID AND MESReal = 1 \n" +
                "       WHERE ESAnoID = 9999 AND ESMesID = 99 AND ESDiaID = 99 \n" +
                "         AND ESEstoqueID = @EstoqueID \n" +
                "         AND ESFilialID = @FilialID \n" +
                "       GROUP BY ESModeloID \n" +
                "       HAVING CAST(SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) AS DECIMAL(12,5))<>0) X \n" +
                "  GROUP BY ModeloID) \n";
        // Bound in placeholder order: order, address, filial.
        Object[] parametros = {idOS, estoqueID, filialID};
        Object row;
        Cronometro.start();
        row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if ((row != null) && (row != Conexao.ERRO)) {
            return true;
        }
        return false;
    }
    
    /**
     * Inserts one L-status item per model, whose quantity is the sum of the address's real balance
     * for that model. Models come from three branches: modeloId itself with 0, the address's rule
     * models with 0, and models with a nonzero balance. With modeloId null, the first branch
     * yields a null row that the IS NOT NULL filter drops, and the other two branches are
     * unrestricted. With modeloId set, both are restricted to it, and the first branch guarantees
     * one item. Example: model 10 with a rule and balance 5 gives (10,0), (10,0), (10,5), one item
     * of quantity 5.
     */
    public boolean criaMovEnderecosItems(Integer idOS, Integer estoqueID, Integer modeloId) {
        String query = "DECLARE @OSID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @FilialID INT \n" +
                "DECLARE @OperadorID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @OSID = ? \n" +
                "SET @ModeloID = ? \n" +
                "SET @EstoqueID = ? \n" +
                "SET @FilialID = ? \n" +
                "SET @OperadorID = ?  \n" +
                "  INSERT INTO MovEnderecosItems (MEndItemMovEnderecoID, MEndItemModeloID, MEndItemQuant, MEndItemStatus, MEndItemOperadorID ) \n" +
                "    SELECT @OSID, ModeloID, SUM(Saldo) Saldo, 'L', @OperadorID \n" +
                "    FROM ( \n" +
                "      SELECT @ModeloID ModeloID, 0 Saldo \n" +
                "      UNION ALL \n" +
                "      SELECT ModeloID = ERModeloID, 0 Saldo \n" +
                "        FROM EstoquesRegras WITH(NOLOCK) \n" +
                "          INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
                "       WHERE ISNULL(EstAtivo,1) = 1 \n" +
                "         AND Estoque_ID = @EstoqueID \n" +
                "         AND EstFilialID = @FilialID \n" +
                (modeloId != null ? ("  AND ERModeloID=@ModeloID\n") : "") +
                "      UNION ALL \n" +
                "      SELECT ModeloID = ESModeloID, \n" +
                "             Saldo = CAST(SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) AS DECIMAL(12,5)) \n" +
                "        FROM EstoqueSaldos WITH(NOLOCK) \n" +
                "          INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON MovEstoquesStatu_ID = ESStatuID AND MESReal = 1 \n" +
                "       WHERE ESAnoID = 9999 AND ESMesID = 99 AND ESDiaID = 99 \n" +
                "         AND ESEstoqueID = @EstoqueID \n"+
                "         AND ESFilialID = @FilialID \n"+
                (modeloId != null ? ("  AND ESModeloID=@ModeloID\n") : "") +
                "       GROUP BY ESModeloID \n" +
                "       HAVING CAST(SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) AS DECIMAL(12,5))<>0) X \n"+
                "  WHERE ModeloID IS NOT NULL\n"+
                "  GROUP BY ModeloID \n"+
                "SELECT CONVERT(BIT, CASE WHEN ISNULL(@@ROWCOUNT,0) > 0 THEN 1 ELSE 0 END)";
        // The order must follow the SET lines: order, model, address, filial, operator.
        Object[] parametros = {idOS, modeloId, estoqueID, filialID, usuarioID};
        Object row;
        Cronometro.start();
        row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if ((row != null) && (row != Conexao.ERRO)) {
            // The final SELECT returns a BIT, which is 1 when the INSERT affected any row.
            return (boolean) row;
        }
        return false;
    }

    /**
     * Inserts a detail in status 'L', stamped with the current time and user, with checked model
     * modeloID, quantity quant and address enderecoDestinoID. Returns its identity, or null on
     * failure.
     */
    public Integer criaRegistroMovEnderecosItemsDetalhes(Integer movEnderecosItemID, Integer modeloID, BigDecimal quant, Integer enderecoDestinoID) {
        String query = "DECLARE @MovEnderecosItemID INT \n"
                + "DECLARE @ModeloID INT \n"
                + "DECLARE @Quant DECIMAL(12,5) \n"
                + "DECLARE @EstoqueID INT \n"
                + "DECLARE @UsuarioID INT \n"
                + "DECLARE @NewRowID INT \n"
                + "SET NOCOUNT ON \n"
                + "SET @MovEnderecosItemID = ? \n"
                + "SET @ModeloID = ? \n"
                + "SET @Quant = ? \n"
                + "SET @EstoqueID = ? \n"
                + "SET @UsuarioID = ? \n"
                + "INSERT INTO \n"
                + " MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDModeloChecadoID, MEIDQuantChecada, MEIDEnderecoID, MEIDStatus, MEIDDataUltLeitura, MEIDOperadorID) \n"
                + " VALUES (@MovEnderecosItemID, @ModeloID, @Quant, @EstoqueID, 'L', GETDATE(), @UsuarioID) \n"
                + "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n"
                + "  SET @NewRowID = SCOPE_IDENTITY() \n"
                + "SELECT @NewRowID";
        Object[] parametros = {movEnderecosItemID, modeloID, quant, enderecoDestinoID, usuarioID};
        Object row; Cronometro.start();
        row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if ((row != null) && (row != Conexao.ERRO)) {
            return (Integer) row;
        }
        return null;
    }

    /**
     * Returns the cached order when its id equals idOS, and otherwise reloads it. Only open orders
     * qualify: situation L, P or A, type 'c' or 'i', and separation not yet done. If no row
     * matches or the read fails, the cache stays null and null is returned.
     */
    public MovEndereco selecionarOS(Integer idOS) {
        if (movEndereco == null || movEndereco.getId() != idOS.intValue()) {
            // Cleared first so that a failed or empty read never leaves the previous order cached.
            movEndereco = null;
            String query = "SELECT MovEndereco_ID, isnull(MEndEnderecoID,0), isnull(MEndSituacao,''), isnull(MEndRua,''), isnull(MEndAreaSeparacao,''), isnull(MEndFilialId,0), isnull(MEndFilialEstoqueID,0) \n"
                    + "  FROM MovEnderecos WITH(NOLOCK) \n"
                    + " WHERE MovEndereco_ID = ? \n"
                    + "   AND MEndSituacao IN('L','P','A') \n"
                    + "   AND MEndTipo IN('c','i') \n"
                    + "   AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n";
            Object[] parametros = {idOS};

            ArrayList<Object[]> movEnderecos = null;
            Cronometro.start();
            movEnderecos = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
            Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
            if ((movEnderecos != null) && (movEnderecos != Conexao.ERRO)) {
                // The filter is on MovEndereco_ID; if several rows came back, the last would be
                // kept.
                for (Object[] objeto : movEnderecos) {
                    movEndereco = new MovEndereco();
                    if (objeto[0] != null) {
                        movEndereco.setId((Integer) objeto[0]);
                    }
                    if (objeto[1] != null) {
                        movEndereco.setEnderecoId((Integer) objeto[1]);
                    }
                    if (objeto[2] != null) {
                        movEndereco.setSituacao((String) objeto[2]);
                    }
                    if (objeto[3] != null) {
                        movEndereco.setRua((Integer) objeto[3]);
                    }
                    if (objeto[4] != null) {
                        movEndereco.setArea((String) objeto[4]);
                    }
                    if (objeto[5] != null) {
                        movEndereco.setFilialId((Integer) objeto[5]);
                    }
                    if (objeto[6] != null) {
                        movEndereco.setEstoqueId((Integer) objeto[6]);
                    }
                }
            }
        }
        return movEndereco;
    }

    /**
     * Returns the id of the active address record whose Estoque text equals ean in the given
     * filial, excluding the configured adjustment address. A positive rua narrows the search by
     * street, and a non-empty area narrows it by separation area. Returns null when nothing
     * matches or the read fails.
     */
    public Integer getEstoqueIDPorRuaArea(String ean, int rua, String area, int osfilialId) {
        StringBuilder query = new StringBuilder();
        query.append(" DECLARE @EAN VARCHAR(255) \n");
        query.append(" DECLARE @FilialID INT \n");
        query.append(" DECLARE @EstoqueAjusteID INT \n");

        query.append(" SET @EAN = ? \n");
        // An osfilialId of 0 makes the query use the instance's filialID instead.
        query.append(" SET @FilialID = ").append(osfilialId != 0 ? osfilialId : filialID.intValue()).append(" \n");
        query.append(" SET @EstoqueAjusteID = ").append(Config.getConfig().getEstoqueAjusteID()).append(" \n");
        // A rua of 0 or less skips the street filter. For example, rua 0 with area "" leaves @EAN
        // as the only parameter.
        if (rua > 0) {
            query.append(" DECLARE @Rua INT \n");
            query.append(" SET @Rua = ").append(rua).append(" \n");
        }
        // An empty area skips the area filter and its parameter.
        if (!"".equals(area)) {
            query.append(" DECLARE @Area VARCHAR(1) \n");
            query.append(" SET @Area = ? \n");
        }
        query.append("SELECT Estoque_ID \n");
        query.append("  FROM Estoques WITH(NOLOCK) \n");
        query.append(" WHERE EstIsEndereco = 1 \n");
        query.append("   AND ISNULL(EstAtivo,1)=1 \n");
        query.append("   AND Estoque = @EAN \n");
        query.append("   AND EstFilialID = @FilialID \n");
        query.append("   AND Estoque_ID NOT IN(@EstoqueAjusteID) \n");
        if (rua > 0) {
            query.append("   AND EstRua = @Rua \n");
        }
        if (!"".equals(area)) {
            query.append("   AND EstAreaSeparacao = @Area \n");
        }
        // EAN e area vao como parametros, na ordem em que aparecem na consulta
        Object[] parametros = "".equals(area) ? new Object[]{ean} : new Object[]{ean, area};
        Object row;
        Cronometro.start();
        row = Local.getLocal().readValorUnico(query.toString(), parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if ((row != null) && (row != Conexao.ERRO)) {
            return (Integer) row;
        }
        return null;
    }

    /**
     * On the first call, gives the grade an escopo listing this user's open orders, using the same
     * situation and type rules as selecionarOS plus no closing date, ordered by id. Later calls
     * only reapply the grade's current filter on the existing escopo.
     */
    public void atualizaGrade(CadastroNavegacaoGrade gradeOS) {
        Cronometro.start();
        if (gradeOS.getSysEscopo() == null) {
            String querySelect = "MovEndereco_ID, MEndTipo Tipo, MEndDataAbertura Abertura, MEndDataFechamento Fechamento ";
            String queryFrom = "MovEnderecos (NOLOCK) \n";
            String queryWhere = "MEndSituacao IN('L','P','A') \n"
                    + " AND MEndTipo IN('c','i') \n"
                    + " AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n AND MEndDataFechamento IS NULL"
                    + "\n"
                    + " AND MEndOperadorAberturaID = " + usuarioID;
            String queryOrderBy = "MovEndereco_ID";
            SysEscopo sysEscopo = new SysEscopo("MovEnderecos", "Inventario", null, querySelect, queryFrom, queryWhere, null, queryOrderBy);
            gradeOS.setSysEscopo(sysEscopo);
        } else {
            gradeOS.filtroReaplicar();
        }
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
    }
}
