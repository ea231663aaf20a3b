package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.model.Cronometro;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MsSqlControl {
    
    protected static Integer filialID = null;
    
    /**
     * Vincula novo modeloID ao estoqueID
     * 
     * @param estoqueID
     * @param modeloID
     * @return true se realizou atualizacao ou false para erro
     */
    public boolean setVinculoEstoquesRegras(Integer estoqueID, Integer modeloID) {
        // Parameters bind in order: the first ? is @EstoqueID and the second is @ModeloID.
        String query =  
                   "DECLARE @ModeloID INT \n" +
                    "DECLARE @EstoqueID INT \n" +
                    "SET @EstoqueID = ? \n" +
                    "SET @ModeloID = ? \n" +
                    "IF NOT EXISTS (SELECT * FROM EstoquesEnderecos (NOLOCK) WHERE EstoquesEndereco_ID IN(SELECT EstoquesEnderecoID FROM dbo.GetEstoqueIDNovoAntigoModeloID(@EstoqueID, @ModeloID)) \n" +
                    "BEGIN \n" +
                    "  UPDATE EstoquesEnderecos SET EEModeloID = @ModeloID, EEQuantMaxima = NULL WHERE EstoquesEndereco_ID IN(SELECT EstoquesEnderecoID FROM dbo.GetEstoqueIDNovoAntigoModeloID(@EstoqueID, NULL) AND EEModeloID IS NULL \n" +
                    "  IF @@ROWCOUNT=0 \n" +
                    "  BEGIN \n" +
                    "    INSERT EstoquesEnderecos SET EEModeloID = @ModeloID, EEQuantMaxima = NULL WHERE EstoquesEndereco_ID IN(SELECT EstoquesEnderecoID FROM dbo.GetEstoqueIDNovoAntigoModeloID(@EstoqueID, @ModeloID)) \n" +
                    "  END \n" +
                    "END \n" +
                    "IF NOT EXISTS (SELECT * FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID AND ISNULL(ERModeloID,0) = @ModeloID AND ISNULL(ERAtivo,1) = 1) \n" +
                    "BEGIN \n" +
                    "  INSERT EnderecosVinculosLogs (EstoqueID, ModeloID, Data, Tabela, ID, Historico) \n" +
                    "    SELECT EREstoqueID, ERModeloID, GETDATE(), 'EstoquesRegras', EstoquesRegra_ID, 'setVinculoEstoquesRegras: dados old' FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID \n" +
                    "  UPDATE EstoquesRegras SET ERModeloID=@ModeloID WHERE EREstoqueID = @EstoqueID AND ERModeloID IS NULL AND ISNULL(ERAtivo,1) = 1 \n" +
                    "  IF @@ROWCOUNT=0 \n" +
                    "  BEGIN \n" +
                    "    INSERT EstoquesRegras (EREstoqueID, ERModeloID, ERAtivo) \n" +
                    "      SELECT @EstoqueID, @ModeloID, 1 \n" +
                    "  END \n" +
                    "  INSERT EnderecosVinculosLogs (EstoqueID, ModeloID, Data, Tabela, ID, Historico) \n" +
                    "    SELECT EREstoqueID, ERModeloID, GETDATE(), 'EstoquesRegras', EstoquesRegra_ID, 'ajustaEstoquesEnderecoAntigo: dados new' FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID \n" +
                    "END \n" 
                    ;
            
            Object[] parametros = new Object[]{estoqueID, modeloID};
            
            boolean result = Local.getLocal().executaSQL(query, parametros);
            
            return result;
    }
    
    /**
     * Reads the stock's entry flag; a missing stock, a NULL flag or a read error all give false.
     */
    public boolean isEstoqueEntrada(Integer estoqueID) {
            String query =  "DECLARE @EstoqueID INT \n" +
                            "SET @EstoqueID = ? \n" +
                            "SELECT ISNULL(EstIsEntrada,0) \n" +
                            "  FROM Estoques WITH(NOLOCK) \n" +
                            " WHERE Estoque_ID = @EstoqueID";
            
            Object[] parametros = new Object[]{estoqueID};
            
            Object row = Local.getLocal().readValorUnico(query, parametros, 0);
            
            if ((row!=null) && (row != Conexao.ERRO)) {
                // The cast relies on the BIT column coming back as a Boolean; another type would
                // throw ClassCastException.
                return (Boolean) row;
            } else {
                return false;
            }
    }
    
    /**
     * ISNULL keeps a NULL ModUnitario out of the cast; a missing model or a read error gives
     * false.
     */
    public boolean isProdutoRastreavelUnitario(Integer modeloID) {
            String query =  "SELECT ISNULL(ModUnitario,0) \n" +
                            "  FROM Modelos WITH(NOLOCK) \n" +
                            " WHERE Modelo_ID = ?";
            
            Object[] parametros = new Object[]{modeloID};
            
            Object row = Local.getLocal().readValorUnico(query, parametros, 0);
            
            if ((row!=null) && (row != Conexao.ERRO)) {
                return (Boolean) row;
            } else {
                return false;
            }
    }
    
    public boolean isProdutoRastreavel(Integer modeloID) {
            String query =  "EXEC dbo.IsProdutoRastreavel ?";
            
            Object[] parametros = new Object[]{modeloID};
            
            // Reads column index 1 of the procedure's result, not column 0 as the other lookups
            // do.
            Object row = Local.getLocal().readValorUnico(query, parametros, 1);
            
            if ((row!=null) && (row != Conexao.ERRO)) {
                return (Boolean) row;
            } else {
                return false;
            }
    }
    
    
    /**
     * Checa se existe saldo previsto do modelo no endereco
     * 
     * @param modeloID
     * @param estoqueID
     * @return true(existe), false(nao existe)
     */
    public boolean isExisteSaldoPrevisto(Integer modeloID, Integer estoqueID) {
        /* Pesquisa se existe previsto para o endereco em questao */
        String query =  "DECLARE @ModeloID INT \n" +
                        "DECLARE @EstoqueID INT \n" +
                        "DECLARE @XZW VARCHAR(255) \n" +
                        "DECLARE @EstoquesEnderecoID INT \n" +
                        "DECLARE @IsFixo BIT \n" +
                        "DECLARE @IsEstoqueEntrada BIT \n" +
                        "DECLARE @Previsto BIT \n" +
                        "SET NOCOUNT ON \n" +
                        "SET @ModeloID = ? \n" +
                        "SET @EstoqueID = ? \n" +
                        "SELECT @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END), \n" +
                        "       @IsEstoqueEntrada = EstIsEntrada \n" +
                        "  FROM Estoques WITH(NOLOCK) \n" +
                        " WHERE Estoque_ID = @EstoqueID \n" +
                        "IF @IsFixo = 0 OR ISNULL(@IsEstoqueEntrada,0) = 1 \n" +
                        "BEGIN \n" +
                        "  SET @Previsto = 0 \n" +
                        "  SELECT @Previsto \n" +
                        "  RETURN \n" +
                        "END \n" +
                        "SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n" +
                        "IF @EstoquesEnderecoID IS NULL \n" +
                        "BEGIN \n" +
                        "  SET @XZW='Endereço antigo não encontrado.' \n" +
                        "  RAISERROR(60001,11,1, @XZW) \n" +
                        "  RETURN \n" +
                        "END \n" +
                        "SELECT @Previsto = CASE WHEN EXISTS ( \n" +
                        "  SELECT ECxIModeloID, ECxIEstoquesEnderecoID, ECxIQuant, ECxIQuantChecada \n" +
                        "    FROM MovEstoques WITH(NOLOCK) \n" +
                        "         INNER JOIN EstoquesCaixasItems WITH(NOLOCK) ON MovEstoque_ID=ECxIMovEstoqueID \n" +
                        "         INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON MEStatuID=MovEstoquesStatu_ID AND (MESPrevisto=1 OR MESReservado=1 OR MovEstoquesStatu_ID IN(15)) \n" +
                        "   WHERE ECxIModeloID IN(@ModeloID) AND ECxIEstoquesEnderecoID IN(@EstoquesEnderecoID) \n" +
                        "     AND ABS(ISNULL(ECxIQuant,0))<>ISNULL(ECxIQuantChecada,0) \n" +
                        " ) THEN 1 ELSE 0 END \n" +
                        "SELECT @Previsto";
                        
        Object[] parametros = new Object[]{modeloID, estoqueID};
        
        Cronometro.start();
            Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        // Index 1 of the stack trace is this method's own frame, since index 0 belongs to
        // getStackTrace, so the timing label names the current method.
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        if ((row!=null) && (row != Conexao.ERRO)) {
            return (Boolean) row;
        } else {
            return false;
        }        
    }
            
    public boolean isExisteSaldoPrevisto(Integer estoqueID) {
        /* Pesquisa se existe previsto para o endereco em questao */
        String query =  "DECLARE @EstoqueID INT \n" +
                        "DECLARE @XZW VARCHAR(255) \n" +
                        "DECLARE @EstoquesEnderecoID INT \n" +
                        "DECLARE @IsFixo BIT \n" +
                        "DECLARE @IsEstoqueEntrada BIT \n" +
                        "DECLARE @Previsto BIT \n" +
                        "SET NOCOUNT ON \n" +
                        "SET @EstoqueID = ? \n" +
                        "SELECT @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END), \n" +
                        "       @IsEstoqueEntrada = EstIsEntrada \n" +
                        "  FROM Estoques WITH(NOLOCK) \n" +
                        " WHERE Estoque_ID = @EstoqueID \n" +
                        "IF @IsFixo = 0 OR ISNULL(@IsEstoqueEntrada,0) = 1 \n" +
                        "BEGIN \n" +
                        "  SET @Previsto = 0 \n" +
                        "  SELECT @Previsto \n" +
                        "  RETURN \n" +
                        "END \n" +
                        "SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n" +
                        "IF @EstoquesEnderecoID IS NULL \n" +
                        "BEGIN \n" +
                        "  SET @XZW='Endereço antigo não encontrado.' \n" +
                        "  RAISERROR(60001,11,1, @XZW) \n" +
                        "  RETURN \n" +
                        "END \n" +
                        "SELECT @Previsto = CASE WHEN EXISTS ( \n" +
                        "  SELECT ECxIModeloID, ECxIEstoquesEnderecoID, ECxIQuant, ECxIQuantChecada \n" +
                        "    FROM MovEstoques WITH(NOLOCK) \n" +
                        "         INNER JOIN EstoquesCaixasItems WITH(NOLOCK) ON MovEstoque_ID=ECxIMovEstoqueID \n" +
                        "         INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON MEStatuID=MovEstoquesStatu_ID AND (MESPrevisto=1 OR MESReservado=1 OR MovEstoquesStatu_ID IN(15)) \n" +
                        "   WHERE ECxIModeloID IN(SELECT EEModeloID FROM EstoquesEnderecos WITH(NOLOCK) WHERE EstoquesEndereco_ID = @EstoquesEnderecoID) \n" +
                        "     AND ABS(ISNULL(ECxIQuant,0))<>ISNULL(ECxIQuantChecada,0) \n" +
                        " ) THEN 1 ELSE 0 END \n" +
                        "SELECT @Previsto";
                        
        Object[] parametros = new Object[]{estoqueID};
        
        Cronometro.start();
            Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        if ((row!=null) && (row != Conexao.ERRO)) {
            return (Boolean) row;
        } else {
            return false;
        }        
    }
            
    /**
     * Returns null both when the area is NULL or the stock is missing and when the read fails, so
     * callers cannot tell these apart.
     */
    public String getArea(Integer estoqueID) {
        String query =  
                    "DECLARE @EstoqueID INT \n"+
                    "SET @EstoqueID = ? \n"+
                    "SELECT EstAreaSeparacao \n"+
                    "FROM Estoques WITH(NOLOCK) \n"+
                    "WHERE Estoque_ID = @EstoqueID";
            
            Object[] parametros = new Object[]{estoqueID};
            
            Cronometro.start();
                Object row = Local.getLocal().readValorUnico(query, parametros, 0);
            Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
            
            if ((row!=null) && (row != Conexao.ERRO)) {
                return (String) row;
            } else {
                return null;
            }
    }
    
    /**
     * Retorna os modelos cadastrados no endereco com seu saldo atual
     * 
     * @param estoqueID
     * @return ArrayList de Object[], onde coluna 0 = modeloID e coluna 1 = saldoAtual
     */
    public ArrayList<Object[]> getModeloSaldoAtualCadastrado(Integer estoqueID) {
        String query =  "DECLARE @EstoqueID INT \n"+
                        "DECLARE @FilialID INT \n"+
                        "DECLARE @XZW VARCHAR(255) \n"+
                        "DECLARE @EstoquesEnderecoID INT \n"+
                        "DECLARE @IsFixo BIT \n"+
                        "DECLARE @IsEstoqueEntrada BIT \n"+
                        "SET NOCOUNT ON \n"+
                        "SET @EstoqueID = ? \n"+
                        "SET @FilialID = ? \n"+
                        " \n"+
                        "SELECT @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END), \n"+
                        "       @IsEstoqueEntrada = EstIsEntrada \n"+
                        "  FROM Estoques WITH(NOLOCK) \n"+
                        " WHERE Estoque_ID = @EstoqueID \n"+
                        " \n"+
                        "IF @IsFixo = 0 OR ISNULL(@IsEstoqueEntrada,0) = 1 \n"+
                        "  RETURN \n"+
                        " \n"+
                        "SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n"+
                        " \n"+
                        "IF @EstoquesEnderecoID IS NULL \n"+
                        "BEGIN \n"+
                        "  SET @XZW='Endereço antigo não encontrado.' \n"+
                        "  RAISERROR(60001,11,1, @XZW) \n"+
                        "  RETURN \n"+
                        "END \n"+
                        " \n"+
                        "SELECT ModeloID, SUM(Saldo) Saldo\n"+
                        "  FROM (\n"+
                        "    SELECT ModeloID = ERModeloID, 0 Saldo\n"+
                        "      FROM EstoquesRegras WITH(NOLOCK) \n"+
                        "        INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n"+
                        "     WHERE ISNULL(EstAtivo,1) = 1 \n"+
                        "       AND Estoque_ID = @EstoqueID \n"+
                        "       AND EstFilialID = @FilialID \n"+
                        "    UNION ALL \n"+
                        "    SELECT ModeloID = ESModeloID, \n"+
                        "           Saldo = CAST(SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) AS DECIMAL(12,5)) \n"+
                        "      FROM EstoqueSaldos WITH(NOLOCK) \n"+
                        "        INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON MovEstoquesStatu_ID = ESStatuID AND MESReal = 1 \n"+
                        "     WHERE ESAnoID = 9999 AND ESMesID = 99 AND ESDiaID = 99 \n"+
                        "       AND ESEstoqueID = @EstoqueID \n"+
                        "       AND ESFilialID = @FilialID \n"+
                        "     GROUP BY ESModeloID \n"+
                        "     HAVING CAST(SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) AS DECIMAL(12,5))<>0) X  \n"+
                        "GROUP BY ModeloID";
                        
        // The order must match the placeholders: @EstoqueID first, then @FilialID.
        Object[] parametros = new Object[]{estoqueID, filialID};
        
        Cronometro.start();
            ArrayList<Object[]> row = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        if (row != null && row != Conexao.ERRO) {
            return row;
        } else {
            return null;
        }        
    }
        
    /**
     * Atualiza o MovEstoque de origem do detalhe
     * 
     * @param MovEnderecosItemsDetalheID
     * @param MovEstoquesStatuID
     * @return true se executou ou false para erro
     */
    public boolean atualizaMEIDMovEstoqueIDOrigem(Integer MovEnderecosItemsDetalheID, Integer MovEstoquesStatuID) {
        // The second argument is written as-is into MEIDMovEstoqueIDOrigem; an unknown detail ID
        // updates no row and leaves the result to executaSQL.
        String query =  "DECLARE @MovEnderecosItemsDetalheID INT \n"+
                        "DECLARE @MovEstoquesStatuID INT \n"+
                        "SET NOCOUNT ON \n"+
                        "SET @MovEnderecosItemsDetalheID = ? \n"+
                        "SET @MovEstoquesStatuID = ? \n"+
                        "UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDOrigem = @MovEstoquesStatuID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID";
                        
        Object[] parametros = new Object[]{MovEnderecosItemsDetalheID, MovEstoquesStatuID};
        
        Cronometro.start();
            boolean result = Local.getLocal().executaSQL(query, parametros);
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        return result;
    }
            
    /**
     * Atualiza o MovEstoque de destino do detalhe
     * 
     * @param MovEnderecosItemsDetalheID
     * @param MovEstoquesStatuID
     * @return true se executou ou false para erro
     */
    public boolean atualizaMEIDMovEstoqueIDDestino(Integer MovEnderecosItemsDetalheID, Integer MovEstoquesStatuID) {
        // Same as the origin update, but it writes MEIDMovEstoqueIDDestino.
        String query =  "DECLARE @MovEnderecosItemsDetalheID INT \n"+
                        "DECLARE @MovEstoquesStatuID INT \n"+
                        "SET NOCOUNT ON \n"+
                        "SET @MovEnderecosItemsDetalheID = ? \n"+
                        "SET @MovEstoquesStatuID = ? \n"+
                        "UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDDestino = @MovEstoquesStatuID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID";
                        
        Object[] parametros = new Object[]{MovEnderecosItemsDetalheID, MovEstoquesStatuID};
        
        Cronometro.start();
            boolean result = Local.getLocal().executaSQL(query, parametros);
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        return result;
    }
        
    /**
     * Checa se Area do estoqueIDOrigem e o estoqueIDDestino são iguais
     * 
     * @param estoqueIDOrigem
     * @param estoqueIDDestino
     * @return true se iguais, false se diferentes ou em caso de erro
     */
    public boolean isAreaSeparacaoIgual(Integer estoqueIDOrigem, Integer estoqueIDDestino) {
        String query =  "DECLARE @EstoqueIDOrigem INT \n"+
                        "DECLARE @EstoqueIDDestino INT \n"+
                        "DECLARE @Validacao BIT \n"+
                        "SET NOCOUNT ON \n"+
                        "SET @EstoqueIDOrigem = ? \n"+
                        "SET @EstoqueIDDestino = ? \n"+
                        "SELECT @Validacao = CASE WHEN ISNULL(EstoqueOrigem.EstAreaSeparacao,'') = ISNULL(EstoqueDestino.EstAreaSeparacao,'') THEN 1 ELSE 0 END \n"+
                        "  FROM Estoques EstoqueOrigem WITH(NOLOCK) \n"+
                        "       INNER JOIN Estoques EstoqueDestino WITH(NOLOCK) ON EstoqueOrigem.Estoque_ID = @EstoqueIDOrigem AND EstoqueDestino.Estoque_ID = @EstoqueIDDestino \n"+
                        "SELECT @Validacao";
                        
        Object[] parametros = new Object[]{estoqueIDOrigem, estoqueIDDestino};
        
        Cronometro.start();
            Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        if ((row!=null) && (row != Conexao.ERRO)) {
            return (Boolean) row;
        } else {
            return false;
        }
    }
    
        
    public boolean isProdutoCabeEndereco(Integer estoqueID, Integer modeloID) {
        // Checks with a zero quantity.
        return isProdutoCabeEndereco(estoqueID, modeloID, new BigDecimal(0));
    }
    
    public boolean isProdutoCabeEndereco(Integer estoqueID, Integer modeloID, BigDecimal quant) {
        String query =  "SELECT dbo.IsProdutoCabeEndereco(?, ?, ?, ?)";
                        
        // filialID comes first to match the function's first placeholder; it is the shared static
        // value, so every instance queries the same branch.
        Object[] parametros = new Object[]{filialID, estoqueID, modeloID, quant};
        
        Cronometro.start();
            Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        if ((row!=null) && (row != Conexao.ERRO)) {
            return (Boolean) row;
        } else {
            // Any failure or null result counts as "fits", the opposite of the boolean checks
            // above that fall back to false, so callers are never blocked by a failed lookup.
            return true;
        }
    }
    

    public boolean isProdutoEnderecoRestrito(Integer estoqueID, Integer modeloID) {
        String query =  "SELECT dbo.IsProdutoEnderecoRestrito(?, ?)";
                        
        Object[] parametros = new Object[]{estoqueID, modeloID};
        
        Cronometro.start();
            Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        if ((row!=null) && (row != Conexao.ERRO)) {
            return (Boolean) row;
        } else {
            // As in isProdutoCabeEndereco, a failed or null lookup is reported as true here rather
            // than false.
            return true;
        }
    }

    /**
     * Retorna dados de MovEnderecosItems e um total checado de acordo com as
     * somas de entrada
     * 
     * @param enderecoId
     * @return ArrayList de Object[] composto de:
     * 
     *          MovEndereco_ID = 0
     *          MEndTipo = 1
     *          ModeloID = 2
     *          Quant = 3
     *          QuantidadeChecada = 4
     */
    public ArrayList<Object[]> getResultadoChecagemByEnderecoId(Integer enderecoId) {
        // Returns only items whose quantity still differs from the checked total: quantity 10 with
        // 7 checked is returned, 10 with 10 is not.
        String query =  "DECLARE @EnderecoID INT \n"
                            + "SET @EnderecoID = ? \n"
                            + "SET NOCOUNT ON \n"
                            + "SELECT MovEndereco_ID, MEndTipo, ModeloID, Quant, QuantidadeChecada \n"
                            + "  FROM ( \n"
                            + "     SELECT MovEndereco_ID, MEndTipo, ModeloID = MEndItemModeloID, MEndItemQuant Quant, \n"
                            + "            QuantidadeChecada = ISNULL(dbo.GetTotalChecado(MovEnderecosItem_ID), 0) \n"
                            + "       FROM MovEnderecos (NOLOCK) \n"
                            + "         INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID=MEndItemMovEnderecoID \n"
                            + "      WHERE MEndTipo IN('e','o') \n"
                            + "        AND MEndSituacao IN('F','A') \n"
                            + "        AND MEndItemStatus IN('F','L','P') \n"
                            + "        AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n"
                            + "        AND MovEnderecosItem_ID IN(SELECT MEIDMovEnderecosItemID FROM MovEnderecosItemsDetalhes WITH(NOLOCK) WHERE MEIDEnderecoID = @EnderecoID AND MEIDStatus IN('F','L','P') AND (MEIDQuantChecada > 0 OR MEIDQuantChecada < 0)) \n"
                            + "        AND ISNULL(MEndItemStatus,'') IN('L','P','F') \n"
                            + ") X \n"
                            + "WHERE Quant<>QuantidadeChecada \n"
                            ;
        
        Object[] parametros = new Object[]{enderecoId};

        Cronometro.start();
        ArrayList<Object[]> row = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        // An empty list means nothing is pending, while null means the read failed.
        if (row != null && row != Conexao.ERRO) {
            return row;
        } else {
            return null;
        }
    }
}
