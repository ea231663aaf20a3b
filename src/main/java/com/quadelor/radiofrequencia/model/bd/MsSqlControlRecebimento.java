/*
 * Provides the SQL Server reads and writes for goods reception on the MovEnderecos tables: it
 * checks whether an order can be opened, records each checked unit as a detail row, recomputes
 * item totals, compares what was checked with what the process expects, and checks whether
 * addresses or storage are already in use. Every query goes through Local.getLocal(), and most
 * results are compared by reference with the Conexao.ERRO marker before they are cast. The branch
 * ID and user ID shared through MsSqlControl are bound into many queries. In the usual write
 * order, the item row comes first (criaMovEnderecosItems), then its detail rows
 * (insereProdutoDetalhes), then the stored total is refreshed.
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
 * Singleton data-access class for reception orders; callers obtain it only through getInstance,
 * since the constructor is private.
 */
public class MsSqlControlRecebimento extends MsSqlControl {
// ===============================================================================================================

    private static volatile MsSqlControlRecebimento instance;

    /**
     * Private so that every instance passes through getInstance and its inicializa check.
     */
    private MsSqlControlRecebimento() {

    }

    /**
     * Checks for the instance outside and again inside the class lock, so only one thread builds
     * it. If inicializa returns false, nothing is stored and null is returned, and the next call
     * tries again with a fresh object.
     */
    public static MsSqlControlRecebimento getInstance() {
        if (MsSqlControlRecebimento.instance == null) {
            synchronized (MsSqlControlRecebimento.class) {
                if (MsSqlControlRecebimento.instance == null) {
                    MsSqlControlRecebimento novo = new MsSqlControlRecebimento();
                    if (novo.inicializa()) {
                        MsSqlControlRecebimento.instance = novo;
                    }
                }
            }
        }
        return MsSqlControlRecebimento.instance;
    }

    public Integer getEstoqueDestinoID(String ean) {
        String query = "DECLARE @EAN VARCHAR(255) \n"
                + "DECLARE @FilialID INT \n"
                + "DECLARE @EstoqueAjusteID INT \n"
                + "SET @EAN = ? \n"
                + "SET @FilialID = ? \n"
                + "SET @EstoqueAjusteID = ? \n"
                + "SELECT Estoque_ID \n"
                + "  FROM Estoques WITH(NOLOCK) \n"
                + " WHERE Estoque = @EAN \n"
                + "   AND EstIsEndereco = 1 \n"
                + "   AND ISNULL(EstAtivo,1)=1 \n"
                + "   AND EstFilialID = @FilialID \n"
                + "   AND EstTipo = 'M' \n"
                + "   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
        // The three values fill the three placeholders in order: the scanned code, the current
        // branch and the configured adjustment stock, which is then excluded from the match.
        Object[] parametros = new Object[]{ean, MsSqlControl.filialID, Config.getConfig().getEstoqueAjusteID()};
        // Reads column 0 of the first row; null means no active address of type 'M' in this branch
        // has that code.
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        if (row == Conexao.ERRO || row == null) {
            return null;
        } else {
            return (Integer) row;
        }
    }

    /**
     * Sums the checked detail quantities per checked model and address for open items ('L' or 'P')
     * of the order. Only items with a positive quantity and a linked row in ProcessosItems00035
     * count. The list is returned just as the reader gives it, so callers must handle null or the
     * Conexao.ERRO marker themselves.
     */
    public ArrayList<Map<String, Object>> getDadosRecebimento(Integer idOS) {
        String query = "   SELECT MEIDModeloChecadoID, \n"
                + "          MEIDEnderecoID, \n"
                + "          SUM(ISNULL(MEIDQuantChecada, 0)) AS QuantidadeChecada \n"
                + "     FROM MovEnderecosItems WITH(NOLOCK) \n"
                + "          INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n"
                + "    WHERE MEndItemMovEnderecoID = ? \n"
                + "      AND MEIDStatus IN('L','P') \n"
                + "      AND ISNULL(MEndItemStatus,'') IN('L','P') \n"
                + "      AND ISNULL(MEndItemQuant,0) > 0 \n"
                + "      AND EXISTS (SELECT * FROM ProcessosItems00035 WITH(NOLOCK) WHERE ProcItemMovEnderecosItemID = MovEnderecosItem_ID) \n"
                + " GROUP BY MEIDModeloChecadoID, MEIDEnderecoID \n"
                + " ORDER BY MEIDModeloChecadoID, MEIDEnderecoID";
        Object[] parametros = new Object[]{idOS};
        return Local.getLocal().readRegistrosToArrayListOfMap(query, parametros);
    }

    /**
     * Lists the expected received quantity for each model of the process linked to the order,
     * sorted by model ID. As with getDadosRecebimento, the read result is passed through without
     * any check.
     */
    public ArrayList<Map<String, Object>> getProdutosDoProcesso(Integer idOS) {
        String query = "  SELECT ProcItemModeloID, \n"
                + "         ProcItemQuantRec \n"
                + "    FROM MovEnderecos WITH(NOLOCK) \n"
                + "         INNER JOIN ProcessosItems00035 WITH(NOLOCK) ON MEndProcessoID = ProcItemProcessoID \n"
                + "   WHERE MovEndereco_ID = ? \n"
                + "ORDER BY ProcItemModeloID";
        Object[] parametros = new Object[]{idOS};
        return Local.getLocal().readRegistrosToArrayListOfMap(query, parametros);
    }

    /**
     * Método responsável por verificar o resultado da checagem das etiquetas.
     * Retorna o ProdutoID e a sua Quantidade.
     *
     * @param idOS
     */
    public ArrayList<Map<String, Object>> getResultadoChecagem(Integer idOS) {
        // Expected quantities go in with a negative sign and checked totals with a positive one,
        // so each product's sum is its difference. For example, 10 expected and 8 checked gives
        // -2, a shortfall; 10 and 10 gives 0 and the HAVING drops the row. An empty list therefore
        // means everything matched.
        String query = "DECLARE @OSID INT \n"
                + "SET @OSID = ? \n"
                + "SELECT Produto, \n"
                + "       Quant = SUM(QuantidadeChecada) \n"
                + "  FROM ( SELECT Produto = ProcItemModeloID, \n"
                + "                QuantidadeChecada = -ISNULL(ProcItemQuantRec,0) \n"
                + "           FROM MovEnderecos WITH(NOLOCK) \n"
                + "                INNER JOIN ProcessosItems00035 WITH(NOLOCK) ON MEndProcessoID = ProcItemProcessoID \n"
                + "          WHERE MovEndereco_ID = @OSID \n"
                + "          UNION ALL \n"
                + "         SELECT Produto = MEndItemModeloID, \n"
                + "                QuantidadeChecada = ISNULL(dbo.GetTotalChecado(MovEnderecosItem_ID), 0) \n"
                + "           FROM MovEnderecosItems WITH(NOLOCK) \n"
                + "          WHERE MEndItemMovEnderecoID = @OSID \n"
                + "            AND ISNULL(MEndItemStatus,'') IN('L','P','F') \n"
                + "       ) X \n"
                + " GROUP BY Produto \n"
                + "HAVING SUM(QuantidadeChecada) <> 0";
        Object[] parametros = new Object[]{idOS};
        // Cronometro times only the database read. Index 1 of the current thread's stack trace is
        // the running method, so the label reads like "MsSqlControlRecebimento ->
        // getResultadoChecagem".
        Cronometro.start();
        ArrayList<Map<String, Object>> rows = Local.getLocal().readRegistrosToArrayListOfMap(query, parametros);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        // Turns both a failed read and a missing result into null, so callers cannot tell the two
        // apart.
        if (rows == null || rows == Conexao.ERRO) {
            return null;
        } else {
            return rows;
        }
    }

    /**
     * Método responsável por buscar as quantidades checadas e finalizadas
     * da OS, agrupadas por modelo checado e endereço.
     *
     * @param idOS
     */
    @Deprecated
    public ArrayList<Map<String, Object>> getDadosParaArmazenagemProdutos(Integer idOS) {
        // Only finished ('F') detail rows of finished items count. Rows are sorted by address
        // first and then by model, which is the reverse of getDadosRecebimento.
        String query = "SELECT MEIDModeloChecadoID, \n"
                + "       MEIDEnderecoID, \n"
                + "       SUM(ISNULL(MEIDQuantChecada, 0)) AS Quant \n"
                + "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n"
                + "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n"
                + " WHERE MEIDStatus = 'F' \n"
                + "   AND ISNULL(MEndItemStatus,'') IN('F') \n"
                + "   AND MEndItemMovEnderecoID = ? \n"
                + " GROUP BY MEIDModeloChecadoID, MEIDEnderecoID \n"
                + " ORDER BY MEIDEnderecoID, MEIDModeloChecadoID";
        return Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[]{idOS});
    }

    /**
     * Collects the models on open items of the order that lack net weight, width, height, depth or
     * weight in grams, where a missing value counts as zero.
     */
    public ArrayList<Integer> verificaCubagemOS(Integer idOS) {
        String query = "SELECT DISTINCT \n"
                + "       MEndItemModeloID \n"
                + "  FROM MovEnderecosItems WITH(NOLOCK) \n"
                + "       INNER JOIN Modelos WITH(NOLOCK) ON MEndItemModeloID = Modelo_ID \n"
                + " WHERE MEndItemMovEnderecoID = ? \n"
                + "   AND ISNULL(MEndItemStatus,'') IN('L','P') \n"
                + "   AND( ISNULL(PesoLiq, 0) = 0 \n"
                + "        OR ISNULL(ModLargura, 0) = 0 \n"
                + "        OR ISNULL(ModAltura, 0) = 0 \n"
                + "        OR ISNULL(ModProfundidade, 0) = 0 \n"
                + "        OR ISNULL(ModPesoEmGramas, 0) = 0 \n"
                + "      )";
        ArrayList<Integer> modelos = new ArrayList<>();
        Cronometro.start();
        ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, new Object[]{idOS});
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        // An empty list is returned both on error and when every model has full data, so the
        // caller gets no signal that the read failed.
        if (rows == Conexao.ERRO || rows == null) {
            return modelos;
        } else {
            for (Object[] row : rows) {
                // Column 0 is MEndItemModeloID; the cast assumes the driver maps the INT column to
                // Integer.
                modelos.add((Integer) row[0]);
            }
            return modelos;
        }
    }

// ===============================================================================================================
// MÉTODOS ESPECÍFICOS DE RECEBIMENTOS COM A ESTRUTURA DE MOVENDERECOS (ANTERIOR OS).
    @Override
    public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID, Integer movEnderecosItemID) {

        Integer movEnderecosItemsDetalheID;

        // Records the scanned quantity (the multiplicador) at the destination address against the
        // existing item. The arguments are reordered here to match
        // criaRegistroMovEnderecosItemsDetalhes(item, quantity, address, model).
        movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, multiplicador, enderecoDestinoID, modeloID);
        if (movEnderecosItemsDetalheID == null) {
            return null;
        }

        // Refreshes the item's stored checked total only after the detail row exists, so that the
        // new reading is included. If this step fails, null is returned, but the detail row
        // already inserted is not removed here.
        if (!atualizaRegistroMovEnderecosItems(movEnderecosItemID)) {
            return null;
        }

        return movEnderecosItemsDetalheID;
    }

    @Override
    public Integer criaMovEnderecosItems(Integer idOS, Integer modeloID) {
        // SET NOCOUNT ON keeps the INSERT's row-count message from coming before the final
        // SELECT's result set. @NewRowID is set only when a row was inserted and SCOPE_IDENTITY is
        // positive; otherwise the SELECT returns NULL and the method returns null.
        String query = "DECLARE @OSID INT \n"
                + "DECLARE @ModeloID INT \n"
                + "DECLARE @NewRowID INT \n"
                + "SET NOCOUNT ON \n"
                + "SET @OSID = ? \n"
                + "SET @ModeloID = ? \n"
                + "INSERT INTO MovEnderecosItems (MEndItemMovEnderecoID, MEndItemModeloID, MEndItemStatus) \n"
                + "VALUES (@OSID, @ModeloID, 'L') \n"
                + "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n"
                + "  SET @NewRowID = SCOPE_IDENTITY() \n"
                + "SELECT @NewRowID";
        // Bound in the order of the SET statements: order ID, then model ID. New items always
        // start with status 'L'.
        Object[] parametros = new Object[]{idOS, modeloID};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row == null || row == Conexao.ERRO) {
            return null;
        } else {
            return (Integer) row;
        }
    }

    /**
     * Método responsável pela criação de registros na tabela
     * MovEnderecosItemsDetalhes.
     *
     * @param movEnderecosItemID
     * @return
     */
    public Integer criaRegistroMovEnderecosItemsDetalhes(Integer movEnderecosItemID, BigDecimal quant, Integer enderecoID, Integer modeloID) {
        // Inserts one detail row with status 'L', the current server time as last reading and the
        // logged-in user as operator, and returns its new identity in the same way as
        // criaMovEnderecosItems. @Quant is DECIMAL(12,5), so values with more than five decimal
        // places are rounded by the server.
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
                + "INSERT INTO MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDModeloChecadoID, MEIDQuantChecada, MEIDEnderecoID, MEIDStatus, MEIDDataUltLeitura, MEIDOperadorID) \n"
                + " VALUES (@MovEnderecosItemID, @ModeloID, @Quant, @EstoqueID, 'L', GETDATE(), @UsuarioID) \n"
                + "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n"
                + "  SET @NewRowID = SCOPE_IDENTITY() \n"
                + "SELECT @NewRowID";
        // Order must match the SET lines: item, model, quantity, address, then
        // MsSqlControl.usuarioID.
        Object[] parametros = new Object[]{movEnderecosItemID, modeloID, quant, enderecoID, MsSqlControl.usuarioID};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row == null || row == Conexao.ERRO) {
            return null;
        } else {
            return (Integer) row;
        }
    }

    public boolean atualizaRegistroMovEnderecosItems(Integer idOS, Integer modeloUnitarioID) {
        // Finds the open item for the order and model, then sets its checked quantity to
        // dbo.GetTotalChecado of that item. If no open item matches, @OsItemID is NULL and the
        // UPDATE changes nothing, yet the call still reports success. More than one match makes
        // the subquery raise an error.
        String query = "DECLARE @ModeloID        INT \n"
                + "DECLARE @OsItemID        INT \n"
                + "DECLARE @OSID            INT \n"
                + "SET NOCOUNT ON \n"
                + "SET @ModeloID = ? \n"
                + "SET @OSID = ? \n"
                + "SET @OsItemID = (SELECT MovEnderecosItem_ID FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID = @OSID AND MEndItemModeloID = @ModeloID AND ISNULL(MEndItemStatus,'') IN('L','P')) \n"
                + " \n"
                + "UPDATE MovEnderecosItems \n"
                + "   SET MEndItemQuantChecada = dbo.GetTotalChecado(@OsItemID) \n"
                + " WHERE MovEnderecosItem_ID = @OsItemID";
        Cronometro.start();
        // The model is bound before the order ID here, which is the reverse of the method's
        // parameter order but matches the SET lines.
        boolean sucesso = Local.getLocal().executaSQL(query, new Object[]{modeloUnitarioID, idOS});
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        return (sucesso);
    }

    /**
     * Looks for an open detail row ('L' or 'P') of the current operator for the same item, address
     * and checked model. Other operators' rows are never returned.
     */
    public Integer getMovEnderecosItemsDetalhesID(Integer movEnderecosItemID, Integer enderecoID, Integer modeloChecadoID) {
        String query = "SELECT MovEnderecosItemsDetalhe_ID \n"
                + "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n"
                + " WHERE MEIDMovEnderecosItemID = ? \n"
                + "   AND MEIDEnderecoID = ? \n"
                + "   AND MEIDStatus IN('L','P') \n"
                + "   AND MEIDOperadorID = ? \n"
                + "   AND MEIDModeloChecadoID = ?";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{movEnderecosItemID, enderecoID, MsSqlControl.usuarioID, modeloChecadoID}, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row == null || row == Conexao.ERRO) {
            return null;
        } else {
            return (Integer) row;
        }
    }

    /**
     * True only when an order exists with that ID, situation 'L', 'P' or 'A', type 'e' and
     * separation not yet done. The user ID is bound twice because the operator clause has two
     * placeholders.
     */
    public boolean selecionarOS(Integer idOS) {
        String query = "SELECT MovEndereco_ID \n"
                + "  FROM MovEnderecos WITH(NOLOCK) \n"
                + " WHERE MovEndereco_ID = ? \n"
                + "   AND MEndSituacao IN('L','P','A') \n"
                + "   AND MEndTipo = 'e' \n"
                + "   AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n"
                + "   AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?)";
        Object[] parametros = new Object[]{idOS, MsSqlControl.usuarioID, MsSqlControl.usuarioID};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row == null || row == Conexao.ERRO) {
            return false;
        } else {
            // Compares values, not references, because Integer objects above the small cached
            // range are distinct instances.
            if (((Integer) row).compareTo(idOS) == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Método responsável por buscar todos os endereços que estão relacionados
     * com o modelo param.
     *
     * @param modeloID
     * @return
     */
    public ArrayList<Object[]> getEnderecosSugeridos(Integer modeloID) {
        // Returns the codes of active addresses of type 'F' in the current branch that
        // EstoquesRegras links to the model, leaving out the adjustment stock. Each row is a
        // one-element array, and a null code comes back as an empty string.
        String query = "DECLARE @FilialID INT \n"
                + "DECLARE @ModeloID INT \n"
                + "DECLARE @EstoqueAjusteID INT \n"
                + "SET NOCOUNT ON \n"
                + "SET @FilialID = ? \n"
                + "SET @ModeloID = ? \n"
                + "SET @EstoqueAjusteID = ? \n"
                + "SELECT ISNULL(Estoque, '') [Estoque] \n"
                + "  FROM (SELECT Estoque \n"
                + "          FROM EstoquesRegras WITH(NOLOCK) \n"
                + "               INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n"
                + "         WHERE EREstoqueID IS NOT NULL \n"
                + "           AND ERModeloID = @ModeloID \n"
                + "           AND ISNULL(ERAtivo, 1) = 1 \n"
                + "           AND EstIsEndereco = 1 \n"
                + "           AND ISNULL(EstAtivo,1)=1 \n"
                + "           AND EstTipo = 'F' \n"
                + "           AND EstFilialID = @FilialID \n"
                + "           AND EREstoqueID NOT IN(@EstoqueAjusteID) \n"
                + "       ) X";
        Object[] parametros = new Object[]{MsSqlControl.filialID, modeloID, Config.getConfig().getEstoqueAjusteID()};
        ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
        // Null on error; an empty list means the model has no suggested address.
        if (rows == Conexao.ERRO || rows == null) {
            return null;
        } else {
            return rows;
        }
    }

    /**
     * Método responsável por verificar a quantidade de produtos que foram
     * bipados/armazenados pelo usuário.
     *
     * @param movEnderecosItemID
     * @return
     */
    public BigDecimal getQuantidadeChecadaProduto(Integer movEnderecosItemID) {
        // Reads the item's total through dbo.GetTotalChecado, so the value follows that function
        // rather than the stored MEndItemQuantChecada column.
        String query = "SELECT dbo.GetTotalChecado(MovEnderecosItem_ID) \n"
                + "  FROM MovEnderecosItems WITH(NOLOCK) \n"
                + " WHERE MovEnderecosItem_ID = ?";
        Object row = Local.getLocal().readValorUnico(query, new Object[]{movEnderecosItemID}, 0);
        // Returns zero both on error and when the item does not exist, so a failed read looks like
        // nothing checked yet.
        if (row == null || row == Conexao.ERRO) {
            return (new BigDecimal(0));
        } else {
            return (BigDecimal) row;
        }
    }

    /**
     * On the first call, builds the grid's SysEscopo for orders that can be received, using the
     * same filter as selecionarOS joined to Processos00035 to show the invoice number, CNPJ/CPF
     * and process. Later calls only reapply the grid's current filter, so the query parts are
     * fixed once the scope has been set.
     */
    public void atualizaGrade(CadastroNavegacaoGrade gradeOS) {
        Cronometro.start();
        if (gradeOS.getSysEscopo() == null) {
            String querySelect = "MovEndereco_ID, MEndNumNF [Num. Nota], ProcCNPJCPF [CNPJ/CPF], ProcessoID [Processo ID]";

            String queryFrom = "MovEnderecos WITH(NOLOCK) \n"
                    + " INNER JOIN Processos00035 WITH(NOLOCK) ON MEndProcessoID = ProcessoID";

            String queryWhere = "MEndSituacao IN('L','P','A') \n"
                    + " AND MEndTipo = 'e' \n"
                    + " AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n"
                    + " AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?)";

            String queryOrderBy = "MovEndereco_ID";

            // The two user IDs fill the two placeholders in the operator clause of queryWhere, in
            // order.
            Object[] parametros = new Object[]{MsSqlControl.usuarioID, MsSqlControl.usuarioID};
            SysEscopo sysEscopo = new SysEscopo("MovEnderecos", "Recebimento", null, querySelect, queryFrom, queryWhere, parametros, queryOrderBy);

            gradeOS.setSysEscopo(sysEscopo);
        } else {
            gradeOS.filtroReaplicar();
        }
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    @Override
    public Integer getMovEnderecosItemID(Integer idOS, Integer modeloID) {
        // Uses the same open-item filter as isProdutoDaOrdemServico and
        // atualizaRegistroMovEnderecosItems, so all three agree on which item belongs to an order
        // and model.
        String query = "SELECT MovEnderecosItem_ID \n"
                + "  FROM MovEnderecosItems WITH(NOLOCK) \n"
                + " WHERE MEndItemMovEnderecoID = ? \n"
                + "   AND MEndItemModeloID = ? \n"
                + "   AND ISNULL(MEndItemStatus,'') IN('L','P')";
        Object[] parametros = new Object[]{idOS, modeloID};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row == null || row == Conexao.ERRO) {
            return null;
        } else {
            return (Integer) row;
        }
    }

    @Override
    public boolean isProdutoDaOrdemServico(Integer idOS, Integer modeloID) {
        String query = "SELECT MEndItemModeloID \n"
                + "  FROM MovEnderecosItems WITH(NOLOCK) \n"
                + " WHERE MEndItemMovEnderecoID = ? \n"
                + "   AND MEndItemModeloID = ? \n"
                + "   AND ISNULL(MEndItemStatus,'') IN('L','P')";
        Cronometro.start();
        // Any non-null value counts as a match; the returned model ID itself is not used.
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID}, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row == null || row == Conexao.ERRO) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * método responsável por atualizar o status dos itens que estejam
     * relacionados com uma determinada Ordem de Serviço.
     *
     * @param idOS
     * @param status
     * @return
     */
    @Override
    public boolean setSituacaoOSItens(Integer idOS, String status) {
        // Changes only items that are currently 'L' or 'P' and have a positive quantity; items
        // with zero or no quantity keep their status. The status is bound first because its
        // placeholder comes first in the text.
        String query = "SET NOCOUNT ON \n"
                + "UPDATE MovEnderecosItems \n"
                + "   SET MEndItemStatus = ? \n"
                + " WHERE MEndItemMovEnderecoID = ? \n"
                + "   AND ISNULL(MEndItemStatus,'') IN('L','P') \n"
                + "   AND ISNULL(MEndItemQuant,0) > 0";
        Object[] parametros = new Object[]{status, idOS};
        Cronometro.start();
        // Success means the statement ran; with NOCOUNT on, it says nothing about how many rows
        // changed.
        boolean sucesso = Local.getLocal().executaSQL(query, parametros);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        return sucesso;
    }

    /**
     * Método responsável por validar a utilização de um endereço móvel durante
     * a operação de recebimentos.
     *
     * @param estoqueID
     * @return
     */
    public boolean isEnderecoMovelEmUsoRecebimentos(Integer estoqueID) {
        // The address counts as in use when any reception ('e') or 'o' movement that is not yet
        // separated has detail rows at it, with item and detail both in 'L', 'P' or 'F'. The
        // detail rows must also have a nonzero sum of dbo.GetModCompQuant(checked model, item
        // model) times the checked quantity. The sum is taken per movement, model, status and
        // quantity group, so a group whose weighted sum is zero does not count.
        String query = "DECLARE @EstoqueID INT \n"
                + "DECLARE @Validacao BIT \n"
                + "SET NOCOUNT ON \n"
                + "SET @EstoqueID = ? \n"
                + "SET @Validacao = \n"
                + "  CASE WHEN EXISTS( \n"
                + "    SELECT MovEndereco_ID, MEndSituacao, MEndItemModeloID, MEndItemStatus, MEndItemQuant \n"
                + "      FROM MovEnderecos WITH(NOLOCK) \n"
                + "           LEFT JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n"
                + "           LEFT JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n"
                + "     WHERE MEndTipo IN('e','o') \n"
                + "       AND MEndSituacao IN('L','P','F','A') \n"
                + "       AND MEndItemStatus IN('L','P','F') \n"
                + "       AND MEIDStatus IN('L','P','F') \n"
                + "       AND MEIDEnderecoID = @EstoqueID \n"
                + "       AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n"
                + "     GROUP BY MovEndereco_ID, MEndSituacao, MEndItemModeloID, MEndItemStatus, MEndItemQuant \n"
                + "    HAVING SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0)) <> 0 \n"
                + "  ) THEN 1 ELSE 0 END \n"
                + "SELECT @Validacao";
        Object[] parametros = new Object[]{estoqueID};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row == null || row == Conexao.ERRO) {
            return false;
        } else {
            // The BIT result comes back as a Boolean from the driver; an error or null yields
            // false, which reads as "not in use".
            return (Boolean) row;
        }
    }

    /**
     * Método responsável por validar se a armazenagem foi iniciada para uma
     * determinada OS.
     *
     * @param idOS
     * @return
     */
    public boolean isArmazenagemIniciada(Integer idOS) {
        // Storage counts as started when a movement of type 'a' in 'L', 'F' or 'P' has an item in
        // the same states whose MEndItemOSOrigemID points to this order.
        String query = "DECLARE @OSID INT \n"
                + "DECLARE @Validacao BIT \n"
                + "SET NOCOUNT ON \n"
                + "SET @OSID = ? \n"
                + "SELECT @Validacao = CASE WHEN EXISTS( \n"
                + "  SELECT * FROM MovEnderecos WITH(NOLOCK) INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID=MEndItemMovEnderecoID \n"
                + "   WHERE MEndTipo IN('a') \n"
                + "     AND MEndSituacao IN('L','F','P') \n"
                + "     AND MEndItemStatus IN('L','F','P') \n"
                + "     AND MEndItemOSOrigemID = @OSID \n"
                + ") THEN 1 ELSE 0 END \n"
                + "SELECT @Validacao";
        Object[] parametros = new Object[]{idOS};
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        // Any failure reads as "not started", the same as a clean negative answer.
        if (row == null || row == Conexao.ERRO) {
            return false;
        } else {
            return (Boolean) row;
        }
    }
}
