/*
 * Runs SQL Server batches for warehouse addressing through one lazily created shared instance. One
 * batch unlinks a fixed address from its product model, another fills a temporary table with a
 * product's addresses and hands it to a grid, and a third opens an addressing movement record.
 * Each method binds its arguments in order to the batch's ? placeholders, times the call between
 * Cronometro.start and Cronometro.check, and turns a null or Conexao.ERRO result into a failure
 * value.
 */
package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.sys.escopo.SysEscopo;

public class MsSqlControlEnderecamento extends MsSqlControl {

    /**
     * Declared volatile so the double-checked locking in getInstance never shows another thread a
     * partly built object.
     */
    private static volatile MsSqlControlEnderecamento instance  ;

    private MsSqlControlEnderecamento() {
        super();
    }

    /**
     * Double-checked locking: the new object is stored only when inicializa() returns true, so
     * after a failed start this returns null and the next call tries again.
     */
    public static MsSqlControlEnderecamento getInstance() {
        if (instance == null) {
            synchronized (MsSqlControlEnderecamento.class) {
                if (instance == null) {
                    MsSqlControlEnderecamento o = new MsSqlControlEnderecamento();
                    if (o.inicializa())
                        instance = o;
                }
            }
        }
        return instance;
    }

    public boolean desvincularEnderecamento(Integer estoqueID) {
        String query =
                "DECLARE @XZW VARCHAR(255) \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @IsEstoqueEntrada BIT \n" +
                "DECLARE @EstoquesEnderecoID INT \n" +
                "DECLARE @IsFixo BIT \n" +
                "DECLARE @Erro BIT \n" +
                "SET NOCOUNT ON \n" +
                "SET @EstoqueID = ? \n" +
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
                " \n" +
                "  UPDATE EstoquesEnderecos SET EEModeloID = NULL WHERE EstoquesEndereco_ID = @EstoquesEnderecoID \n" +
                "  SET @Erro = CASE WHEN ISNULL(@@ROWCOUNT,0) = 0 THEN 1 ELSE 0 END \n" +
                "  IF @Erro = 0 and exists (select * FROM EstoquesRegras WHERE EREstoqueID = @EstoqueID) \n" +
                "  BEGIN \n" +
                "    INSERT EnderecosVinculosLogs (EstoqueID, ModeloID, Data, Tabela, ID, Historico) \n" +
                "      SELECT EREstoqueID, ERModeloID, GETDATE(), 'EstoquesRegras', EstoquesRegra_ID, 'desvincularEnderecamento' FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID \n" +
                "    UPDATE EstoquesRegras SET ERModeloID=NULL WHERE EREstoqueID = @EstoqueID \n" +
                "    SET @Erro = CASE WHEN ISNULL(@@ROWCOUNT,0) = 0 THEN 1 ELSE 0 END \n" +
                "  END \n" +
                "END \n" +
                "ELSE \n" +
                "BEGIN \n" +
                "  SET @Erro = 0 \n" +
                "END \n" +
                "SELECT @Erro";
        Object[] parametros = { estoqueID };

        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " +
                Thread.currentThread().getStackTrace()[1].getMethodName());

        // The BIT @Erro comes back as a Boolean and is inverted; for example, if the
        // EstoquesEnderecos update touches no rows, @Erro is 1 and the method returns false.
        if (row == null || row == Conexao.ERRO)
            return false;
        return(!(Boolean)row);
    }

    /**
     * Builds #EnderecosDoProduto and points the grid at it. The inner UNION joins two sets: active
     * fixed non-entry addresses of the branch with a positive stock sum for the model, and
     * rule-linked fixed addresses with quantity 0. The outer GROUP BY adds them up per address.
     * For example, address 7 with stock 5 that also has a rule gives rows (7,5) and (7,0), which
     * UNION keeps apart and the outer sum turns into 5. Rule-only addresses show 0.
     */
    @Override
    public void getEnderecosDoProdutoToGrade(Integer modeloID, CadastroNavegacaoGrade grade) {
        String tabelaTemporaria = "#EnderecosDoProduto";
        String[] strCampos = {
                "Estoque_ID            INT",
                "Quant                 INT",
                "Endereco              VARCHAR(256)"
        };

        // The grid keeps its previous scope unless both the table creation and the insert succeed.
        // The timer is started and checked only when the table is created.
        if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)) {
            String query =
                "DECLARE @FilialID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @EstoqueAjusteID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @FilialID = ? \n" +
                "SET @ModeloID = ? \n" +
                "SET @EstoqueAjusteID = ? \n" +
                "INSERT "+tabelaTemporaria+" \n" +
                "SELECT Estoque_ID, \n" +
                "       Quant = CONVERT(INT, SUM(Quant)), \n" +
                "       Estoque \n" +
                "  FROM( \n" +
                "        SELECT Estoque_ID, \n" +
                "               Quant = SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)), \n" +
                "               Estoque + ISNULL('(' + EstCurvaABC + ')','') Estoque \n" +
                "          FROM Estoques WITH(NOLOCK) \n" +
                "               INNER JOIN EstoqueSaldos WITH(NOLOCK) ON Estoque_ID = ESEstoqueID \n" +
                "               INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON movestoquesstatu_id = esstatuid \n" +
                "         WHERE ESAnoID = 9999 \n" +
                "           AND ESMesID = 99 \n" +
                "           AND ESDiaID = 99 \n" +
                "           AND MESReal = 1 \n" +
                "           AND EstIsEndereco = 1 \n" +
                "           AND EstFilialID = @FilialID \n" +
                "           AND ISNULL(EstAtivo,1) = 1 \n" +
                "           AND ESFilialID = @FilialID \n" +
                "           AND ESModeloID = @ModeloID \n" +
                "           AND Estoque_ID NOT IN(@EstoqueAjusteID) \n" +
                "           AND ISNULL(EstTipo,'') = 'F' \n" +
                "           AND ISNULL(EstIsEntrada,0) = 0 \n" +
                "         GROUP BY Estoque_ID, Estoque, EstCurvaABC \n" +
                "        HAVING SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) > 0 \n" +
                "         UNION \n" +
                "        SELECT DISTINCT \n" +
                "               Estoque_ID, \n" +
                "               Quant = 0, \n" +
                "               Estoque + ISNULL('(' + EstCurvaABC + ')','') \n" +
                "          FROM EstoquesRegras WITH(NOLOCK) \n" +
                "               INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
                "         WHERE EREstoqueID IS NOT NULL \n" +
                "           AND ERModeloID = @ModeloID \n" +
                "           AND EstFilialID = @FilialID \n" +
                "           AND ISNULL(ERAtivo, 1) = 1 \n" +
                "           AND ISNULL(EstAtivo,1) = 1 \n" +
                "           AND EstIsEndereco = 1 \n" +
                "           AND EstTipo = 'F' \n" +
                "           AND EREstoqueID NOT IN(@EstoqueAjusteID) \n" +
                "      ) X \n" +
                "GROUP BY Estoque_ID, Estoque /*, Tipo*/";
            // The order must match the three SET ... = ? lines: branch, model, then the adjustment
            // address that both halves of the query leave out.
            Object[] parametros = {
                filialID,
                modeloID,
                Config.getConfig().getEstoqueAjusteID()
            };

            Cronometro.start();
            if (Local.getLocal().executaSQL(query, parametros)) {
                String querySelect = "*";
                String queryWhere = "1=1";
                String queryOrderBy = "Endereco";
                String tipo = null;
                String alias = "Endereços do Produto";
                // The scope reads every column of the temporary table with the always-true filter
                // 1=1, sorted by Endereco.
                SysEscopo se = new SysEscopo(tabelaTemporaria, alias, tipo,
                        querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
                grade.setSysEscopo(se);
            }
            Cronometro.check(getClass().getSimpleName() + " -> " +
                    Thread.currentThread().getStackTrace()[1].getMethodName());
        }
    }

    public Integer criaMovEnderecosEnderecamento(Integer estoqueID) {
        String query =
                "DECLARE @NewRowID INT \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @UsuarioID INT \n" +
                "DECLARE @Area CHAR(1) \n" +
                "SET NOCOUNT ON \n" +
                "SET @EstoqueID = ? \n" +
                "SET @UsuarioID = ? \n" +
                "SELECT @Area = EstAreaSeparacao FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = @EstoqueID \n" +
                "INSERT INTO MovEnderecos (MEndTipo, MEndEnderecoID, MEndSituacao, MEndOperadorAberturaID, MEndAreaSeparacao, MEndTentativas, MEndDataAbertura) \n" +
                "VALUES ('d', @EstoqueID, 'F', @UsuarioID, @Area, 0, GETDATE()) \n" +
                "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                "  SET @NewRowID = SCOPE_IDENTITY() \n" +
                "SELECT @NewRowID";

        Object[] parametros = { estoqueID, usuarioID };

        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " +
                Thread.currentThread().getStackTrace()[1].getMethodName());

        // Null covers both a failed read and a batch whose @NewRowID stayed NULL, so callers
        // cannot tell these apart.
        if (row == null || row == Conexao.ERRO)
            return null;
        return (Integer) row;
    }
}
