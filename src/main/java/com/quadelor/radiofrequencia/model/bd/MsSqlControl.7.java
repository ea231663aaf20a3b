package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import java.util.ArrayList;

/**
 * Every lookup gives null both when no row is found and when readValorUnico reports Conexao.ERRO,
 * so callers can't tell the two apart.
 */
public class MsSqlControl {

    /**
     * Both stay null until assigned. A null branch makes every EstFilialID or ESFilialID
     * comparison fail, so those queries find nothing.
     */
    protected static Integer usuarioID   = null;
    protected static Integer filialID    = null;

    public Integer getEstoqueID(String ean, ArrayList<String> tiposEndereco, ArrayList<String> areasSeparacao){
        String esperado = "", tipoEndereco = "";
        Object retorno;

        // quotes inside the values are doubled so they stay inside the SQL literal
        for (String s :tiposEndereco)
            tipoEndereco += "'"+s.replace("'", "''")+"',";
        // Both lists need at least one entry: an empty list leaves an empty string and
        // substring(0, -1) throws. The trailing comma is cut here, so ["A","B"] becomes 'A','B'.
        tipoEndereco = tipoEndereco.substring(0, tipoEndereco.length()-1);

        for (String s : areasSeparacao)
            esperado += "'" + s.replace("'", "''") + "',";
        esperado = esperado.substring(0, esperado.length()-1);

        // Only active addresses count, with a null EstAtivo taken as active. The adjustment stock
        // is never returned, even when its EAN matches.
        String sql = "DECLARE @EAN VARCHAR(255) \n" +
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
                "   AND EstTipo IN("+tipoEndereco+") \n" +
                "   AND EstAreaSeparacao IN("+esperado+") \n" +
                "   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
        // Values bind in the order of the three SET lines: EAN, branch, adjustment stock.
        Object[] data = {ean, filialID, Config.getConfig().getEstoqueAjusteID()};

        retorno = Local.getLocal().readValorUnico(sql, data, 0);
        // Conexao.ERRO is matched by identity, not by equals.
        if(retorno != null && retorno != Conexao.ERRO)
            return (Integer) retorno;
        return null;
    }

    public Integer getProcessoIDOrigem(Integer idOS){
        Object retorno;
        // The movement's own process wins. Only when it is null is the process of the movement
        // linked through MEndMovEnderecoID used. The LEFT JOIN keeps a row when there is no such
        // link.
        String sql = "SELECT COALESCE(M1, M2) \n" +
                "  FROM( SELECT M1 = M1.MEndProcessoID, \n" +
                "               M2 = M2.MEndProcessoID \n" +
                "          FROM MovEnderecos M1 WITH(NOLOCK) \n" +
                "               LEFT JOIN MovEnderecos M2 WITH(NOLOCK) ON M1.MEndMovEnderecoID = M2.MovEndereco_ID \n" +
                "         WHERE M1.MovEndereco_ID = ? \n" +
                "  ) X";
        Object[] data = {idOS};
        retorno = Local.getLocal().readValorUnico(sql,data,0);
        if(retorno != null && retorno != Conexao.ERRO)
            return (Integer) retorno;
        return null;
    }

    public Integer getTipoProcesso(Integer processoID){
        Object retorno;
        // The INNER JOIN drops processes with no CFOPsFase, which then give null just like a
        // missing process.
        String comando = "SELECT CFACFOPID \n" +
                "  FROM Processos WITH(NOLOCK) \n" +
                "       INNER JOIN CFOPsFases WITH(NOLOCK) ON ProcCFOPsFaseID=CFOPsFase_ID \n" +
                " WHERE Processo_ID = ?";
        Object[] data = {processoID};
        retorno = Local.getLocal().readValorUnico(comando, data, 0);
        if(retorno != null && retorno != Conexao.ERRO)
            return (Integer) retorno;
        return null;
    }

    public boolean atualizaMEndEnderecoID(Integer idOS, Integer estoqueID){
        boolean result;
        String sql = "UPDATE MovEnderecos \n" +
                "   SET MEndEnderecoID = ? \n"  +
                " WHERE MovEndereco_ID = ?";
        // The order follows the statement: new address first, then the movement ID.
        Object[] data = {estoqueID, idOS};
        result = Local.getLocal().executaSQL(sql,data);
        return result;
    }

    public Integer getMEndEnderecoID(Integer idOS){
        Object retorno;
        String sql = "SELECT MEndEnderecoID \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                " WHERE MovEndereco_ID = ?";
        Object[] data = {idOS};
        retorno = Local.getLocal().readValorUnico(sql,data,0);
        if(retorno != null && retorno != Conexao.ERRO)
            return (Integer) retorno;
        return null;
    }

    public Integer getEnderecoLegadoID(Integer estoqueID){
        Object retorno;
        String sql = "SELECT dbo.GetEstoqueIDNovoAntigo(?)";
        Object[] data = {estoqueID};
        // Only the lookup is timed, not the unboxing after it.
        Cronometro.start();
        retorno = Local.getLocal().readValorUnico(sql,data,0);
        // Frame 1 of the stack is this method, so the label reads like "MsSqlControl ->
        // getEnderecoLegadoID". A subclass would show its own simple name.
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if(retorno != null && retorno != Conexao.ERRO)
            return (Integer) retorno;
        return null;
    }

    public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID, Integer modeloID){
        // Returns 1 only when the legacy address holds this model and every rule of the stock is
        // for this model. There must also be at least one active rule with no ERFabricanteID,
        // ERChModeloID or ERChEstoqueID. Null models count as 0, so a modeloID of 0 matches them.
        // With no legacy address the batch returns before selecting anything.
        String comando = "DECLARE @EstoqueID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @EstoquesEnderecoID INT \n" +
                "DECLARE @Validacao BIT \n" +
                "SET NOCOUNT ON \n" +
                "SET @EstoqueID = ? \n" +
                "SET @ModeloID = ? \n" +
                "SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n" +
                "IF @EstoquesEnderecoID IS NULL \n" +
                "BEGIN \n" +
                "  RETURN \n" +
                "END \n" +
                "SELECT @Validacao = CASE WHEN EXISTS (SELECT EstoquesEndereco_ID FROM EstoquesEnderecos WITH(NOLOCK) WHERE EstoquesEndereco_ID = @EstoquesEnderecoID AND ISNULL(EEModeloID,0) <> @ModeloID) \n" +
                "                                  OR NOT EXISTS (SELECT EstoquesEndereco_ID FROM EstoquesEnderecos WITH(NOLOCK) WHERE EstoquesEndereco_ID = @EstoquesEnderecoID AND ISNULL(EEModeloID,0) = @ModeloID) \n" +
                "                           THEN 0 \n" +
                "                         WHEN EXISTS (SELECT EstoquesRegra_ID FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID AND ISNULL(ERModeloID,0) <> @ModeloID) \n" +
                "                                  OR NOT EXISTS (SELECT EstoquesRegra_ID FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID AND ISNULL(ERModeloID,0) = @ModeloID AND ERFabricanteID IS NULL AND ERChModeloID IS NULL AND ERChEstoqueID IS NULL AND ISNULL(ERAtivo,1) = 1) \n" +
                "                           THEN 0 \n" +
                "                         ELSE 1 \n" +
                "                    END \n" +
                "SELECT @Validacao";

        Object[] data = {estoqueID, modeloID};
        Object ret = Local.getLocal().readValorUnico(comando,data,0);
        // The BIT result arrives as a Boolean. No value or an error reads as false.
        if(ret != null && ret != Conexao.ERRO)
            return (Boolean) ret;
        return false;
    }

    public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID){
        // Stocks that are not active, non-entry 'F' addresses answer 1 without further checks. A
        // missing legacy address ends the batch without selecting a value. So does more than one
        // rule on the stock with a model and no ERFabricanteID, ERChModeloID or ERChEstoqueID.
        // Otherwise the answer is 1 only when the legacy address's model is among the
        // getSaldosEnderecos models for this branch and stock. A null address model is compared as
        // -1.
        String comando = "DECLARE @FilialID INT \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @EstoquesEnderecoID INT \n" +
                "DECLARE @EEModeloID INT \n" +
                "DECLARE @Validacao BIT \n" +
                "SET NOCOUNT ON \n" +
                "SET @FilialID = ? \n" +
                "SET @EstoqueID = ? \n" +
                "IF (SELECT Estoque_ID FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = @EstoqueID AND ISNULL(EstTipo,'')='F' AND ISNULL(EstIsEntrada,0)=0 AND ISNULL(EstAtivo,1)=1) IS NULL \n" +
                "BEGIN \n" +
                "  SET @Validacao = 1 \n" +
                "  SELECT @Validacao \n" +
                "  RETURN \n" +
                "END \n" +
                "SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n" +
                "IF @EstoquesEnderecoID IS NULL \n" +
                "BEGIN \n" +
                "  RETURN \n" +
                "END \n" +
                "SELECT @EEModeloID = EEModeloID FROM EstoquesEnderecos WITH(NOLOCK) WHERE EstoquesEndereco_ID = @EstoquesEnderecoID \n" +
                "IF (SELECT COUNT(*) FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID AND ERModeloID IS NOT NULL AND ERFabricanteID IS NULL AND ERChModeloID IS NULL AND ERChEstoqueID IS NULL) > 1 \n" +
                "BEGIN \n" +
                "  SET @Validacao = 0 \n" +
                "  RETURN \n" +
                "END \n" +
                "SELECT @Validacao = CASE WHEN ISNULL(@EEModeloID,-1) IN(SELECT ModeloID FROM dbo.getSaldosEnderecos(@FilialID, NULL, @EstoqueID)) THEN 1 ELSE 0 END \n" +
                "SELECT @Validacao";
        // Branch comes first, matching the SET order of the batch.
        Object[] data = {filialID, estoqueID};
        Object ret = Local.getLocal().readValorUnico(comando,data,0);
        if(ret != null && ret != Conexao.ERRO)
            return (Boolean) ret;
        return false;
    }

    public boolean ajustaEstoquesEnderecoAntigo(Integer estoqueID, Integer modeloID){
        // When the stock has no legacy address, the batch raises error 60001 at severity 11 and
        // stops, so nothing is moved or rewritten.
        String comando = "DECLARE @AJUSTES TABLE(ModeloID INT, EstoquesEnderecoID INT, Quant DECIMAL(12,5)) \n" +
                "DECLARE @EstoqueSaldos TABLE(EstoqueID INT, FilialID INT, StatuID INT, ModeloID INT, Quant DECIMAL(12,5))\n" +
                "DECLARE @MovEstoques TABLE(MovEstoqueID INT, ModeloID INT, EstoqueID INT) \n" +
                "DECLARE @XZW VARCHAR(255) \n" +
                "DECLARE @FilialID INT \n" +
                "DECLARE @UsuarioID INT \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @EstoquesEnderecoID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @Quant DECIMAL(12,5) \n" +
                "DECLARE @AuxEstoquesEnderecoID INT \n" +
                "DECLARE @AuxModeloID INT \n" +
                "DECLARE @AuxQuant DECIMAL(12,5) \n" +
                "DECLARE @IsRastreavel BIT \n" +
                "DECLARE @MovEstoqueStatusPrevistoID INT \n" +
                "DECLARE @MovEstoqueStatusEfetivadoID INT \n" +
                "DECLARE @DateNow DATETIME \n" +
                "DECLARE @NewMovEstoqueID INT \n" +
                "DECLARE @IsFixo BIT \n" +
                "DECLARE @EstoqueAjusteID INT \n" +
                " \n" +
                "SET NOCOUNT ON \n" +
                "SET @FilialID = ? \n" +
                "SET @UsuarioID = ? \n" +
                "SET @EstoqueID = ? \n" +
                "SET @ModeloID = ? \n" +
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
                "         AND ETSEstoqueID=@EstoqueID       GROUP BY ETModeloID, Elemento_ID \n" +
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
                " \n" +
                "UPDATE EstoquesEnderecos SET EEModeloID = @ModeloID, EEQuantMaxima = NULL WHERE EstoquesEndereco_ID = @EstoquesEnderecoID \n" +
                "INSERT @EstoqueSaldos (EstoqueID, FilialID, StatuID, ModeloID, Quant)\n" +
                "SELECT ESEstoqueID, ESFilialID, ESStatuID, ESModeloID, -SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) \n" +
                "  FROM EstoqueSaldos WITH(NOLOCK) \n" +
                "       INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON ESStatuID = MovEstoquesstatu_ID \n" +
                " WHERE ESEstoqueID = (SELECT Estoque_ID FROM Estoques WITH(NOLOCK) WHERE Estoque_ID=@EstoqueID AND ISNULL(EstTipo,'')='F' AND EstFilialID=@FilialID AND ISNULL(EstIsEndereco,0)=1 AND ISNULL(EstIsEntrada,0)=0) \n" +
                "   AND ESFilialID=@FilialID \n" +
                "   AND ESAnoID = 9999 AND ESMesID = 99 AND ESDiaID = 99 \n" +
                "   AND MESReal = 1 \n" +
                " GROUP BY ESEstoqueID, ESFilialID, ESStatuID, ESModeloID \n" +
                " HAVING SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) <> 0 \n" +
                " \n" +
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
                "UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID=StatuID FROM MovEstoques WITH(ROWLOCK) INNER JOIN @MovEstoques ON MovEstoque_ID=MovEstoqueID INNER JOIN @EstoqueSaldos S ON MEFilialID=S.FilialID AND MEEstoqueID=S.EstoqueID AND MEModeloID=S.ModeloID AND MEStatuID=S.StatuID WHERE MovEstoque_ID=MovEstoqueID AND MEStatuID=@MovEstoqueStatusPrevistoID\n" +
                "IF   EXISTS (SELECT * FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID AND ISNULL(ERModeloID,0) <> @ModeloID) \n" +
                "  OR EXISTS (SELECT * FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID AND ISNULL(ERModeloID,0) = @ModeloID AND ISNULL(ERAtivo,1) = 0) \n" +
                "BEGIN \n" +
                "  INSERT EnderecosVinculosLogs (EstoqueID, ModeloID, Data, Tabela, ID, Historico) \n" +
                "    SELECT EREstoqueID, ERModeloID, GETDATE(), 'EstoquesRegras', EstoquesRegra_ID, 'ajustaEstoquesEnderecoAntigo: modelo diferente' FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID AND ISNULL(ERModeloID,0) <> @ModeloID \n" +
                "  INSERT EnderecosVinculosLogs (EstoqueID, ModeloID, Data, Tabela, ID, Historico) \n" +
                "    SELECT EREstoqueID, ERModeloID, GETDATE(), 'EstoquesRegras', EstoquesRegra_ID, 'ajustaEstoquesEnderecoAntigo: mesmo modelo, campo ativo=não' FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID AND ISNULL(ERModeloID,0) = @ModeloID AND ISNULL(ERAtivo,1) = 0 \n" +
                "  UPDATE EstoquesRegras SET ERModeloID=@ModeloID WHERE EREstoqueID = @EstoqueID \n" +
                "  IF @@ROWCOUNT=0 \n" +
                "  BEGIN \n" +
                "    INSERT EstoquesRegras (EREstoqueID, ERModeloID, ERAtivo) \n" +
                "      SELECT @EstoqueID, @ModeloID, 1 \n" +
                "  END \n" +
                "  INSERT EnderecosVinculosLogs (EstoqueID, ModeloID, Data, Tabela, ID, Historico) \n" +
                "    SELECT EREstoqueID, ERModeloID, GETDATE(), 'EstoquesRegras', EstoquesRegra_ID, 'ajustaEstoquesEnderecoAntigo: dados atuais' FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID \n" +
                "END \n" +
                "ELSE \n" +
                "BEGIN \n" +
                "  IF NOT EXISTS (SELECT * FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID AND ISNULL(ERModeloID,0) = @ModeloID AND ISNULL(ERAtivo,1) = 1) \n" +
                "  BEGIN \n" +
                "    INSERT EstoquesRegras (EREstoqueID, ERModeloID, ERAtivo) \n" +
                "      SELECT @EstoqueID, @ModeloID, 1 \n" +
                "    INSERT EnderecosVinculosLogs (EstoqueID, ModeloID, Data, Tabela, ID, Historico) \n" +
                "      SELECT EREstoqueID, ERModeloID, GETDATE(), 'EstoquesRegras', EstoquesRegra_ID, 'ajustaEstoquesEnderecoAntigo: estoques regra inserida' FROM EstoquesRegras WITH(NOLOCK) WHERE EREstoqueID = @EstoqueID \n" +
                "  END \n" +
                "END";


        boolean ret;
        // The order must match the SET lines of the batch: branch, user, stock, model, forecast
        // status, effective status, adjustment stock.
        Object[] data = {filialID,
                usuarioID,
                estoqueID,
                modeloID,
                Config.getConfig().getMovEstoqueStatus_Rastrea(),
                Config.getConfig().getMovEstoqueStatus_Receb(),
                Config.getConfig().getEstoqueAjusteID()};
        ret = Local.getLocal().executaSQL(comando, data);
        return ret;
    }
}
