package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.model.Cronometro;

import java.math.BigDecimal;

public class MsSqlControl {


    /**
     * The detail can only be created once the item ID is known, and the item is updated only after
     * the detail exists. Any null aborts the later steps, but this method neither commits nor
     * rolls back what earlier steps wrote.
     */
    public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID, Integer idOS) {
        /**Recebe: o modelo, o multiplicador, o enderecoDestinoID e o idOS*/
        /**Adiciona um detalhe em MovEnderecosItensDetalhes relacionado ao MovEnderecosItens da OS
        e atualiza o registro do MovEnderecosItens*/


        /*BUSCA REGISTRO DO MOVENDERECOITEM*/
        Integer movEnderecosItemID = getMovEnderecosItemID(idOS, modeloID);
        if (movEnderecosItemID == null)
            return null;
        /*BUSCA REGISTRO DO MOVENDERECOITEM*/


        /*INCLUI REGISTRO DO ITENSDETALHES SOMENTE APÓS A OBTENÇÃO DO REGISTRO EM ITENS*/
        Integer movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, multiplicador, enderecoDestinoID);
        if (movEnderecosItemsDetalheID == null)
            return null;
        /*INCLUI REGISTRO DO ITENSDETALHES SOMENTE APÓS A OBTENÇÃO DO REGISTRO EM ITENS*/


        /*ATUALIZAR REGISTRO DO ITEN*/
        if (!atualizaRegistroMovEnderecosItems(movEnderecosItemID))
            return null;
        /*ATUALIZAR REGISTRO DO ITEN*/


        return movEnderecosItemsDetalheID;
    }


    public BigDecimal getQuantidadeChecadaProdutoUnitario(Integer idOS, Integer modeloUnitarioID) {
        // For each checked detail of the OS item, this walks down the composition chain from the
        // checked model, multiplying ModCompIndice1 at each level, and adds quantity times that
        // factor to the total. For example, 2 units of A, where A is made of B at 6 and B of C at
        // 10, add 2*6*10 = 120. @Componentes is emptied and @ModCompQuant reset to NULL per
        // detail, so factors and repeat checks never carry over between details. A model seen
        // twice in one chain raises error 60001.
        String query = "DECLARE @XZW             VARCHAR(512) \n" +
                "DECLARE @Componentes     TABLE(ModeloID INT) \n" +
                "DECLARE @ModeloID        INT \n" +
                "DECLARE @ModCompQuant    DECIMAL(12, 5) \n" +
                "DECLARE @Quant           DECIMAL(12, 5) \n" +
                "DECLARE @TotalChecado    DECIMAL(12, 5) \n" +
                "DECLARE @OsItemID        INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @TotalChecado = 0 \n" +
                "SET @OsItemID = (SELECT MovEnderecosItem_ID FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID = ? AND MEndItemModeloID = ? AND ISNULL(MEndItemStatus,'') IN('L','P')) \n" +
                " \n" +
                "DECLARE c_Detalhes CURSOR FOR \n" +
                "  SELECT MEIDModeloChecadoID, MEIDQuantChecada \n" +
                "    FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                "   WHERE MEIDMovEnderecosItemID = @OsItemID \n" +
                "     AND MEIDStatus IN('L','P') \n" +
                "OPEN c_Detalhes \n" +
                "  FETCH NEXT FROM c_Detalhes INTO @ModeloID, @Quant \n" +
                " \n" +
                "  WHILE @@FETCH_STATUS = 0 \n" +
                "    BEGIN \n" +
                " \n" +
                "      DELETE FROM @Componentes \n" +
                "      WHILE 0=0 \n" +
                "        BEGIN \n" +
                "        IF EXISTS(SELECT * FROM @Componentes WHERE ModeloID=@ModeloID) \n" +
                "\t\t   BEGIN \n" +
                "            SET @XZW='Produto id='+CONVERT(VARCHAR,@ModeloID)+', encontrado mais de uma vez na mesma composição. Não será possível completar a tarefa.' \n" +
                "            RAISERROR(60001,11,1, @XZW) \n" +
                "          END \n" +
                "          INSERT @Componentes(ModeloID) VALUES(@ModeloID) \n" +
                "          SELECT @ModeloID=ModCompComponenteID, @ModCompQuant=ISNULL(@ModCompQuant,1)*ModCompIndice1 \n" +
                "            FROM ModelosComposicaos WITH(NOLOCK) \n" +
                "           WHERE ModCompModeloID=@ModeloID \n" +
                "          IF @@ROWCOUNT=0 \n" +
                "            BREAK \n" +
                "        END \n" +
                " \n" +
                "      SET @TotalChecado = (@TotalChecado + @Quant*ISNULL(@ModCompQuant,1)) \n" +
                "      SET @ModCompQuant = NULL \n" +
                "      FETCH NEXT FROM c_Detalhes INTO @ModeloID, @Quant \n" +
                "    END \n" +
                " \n" +
                "CLOSE c_Detalhes \n" +
                "DEALLOCATE c_Detalhes \n" +
                "SELECT @TotalChecado";
        Cronometro.start();
        // The parameter order must match the placeholders: OS first, then model.
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloUnitarioID}, 0);
        // Index 1 of the stack trace is the current method, so the timing is labelled with this
        // method's name.
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return (BigDecimal) row;
        }
        // No row, a NULL total and a read error all give 0, so a caller cannot tell a failure from
        // nothing checked.
        return new BigDecimal(0);

    }

    public BigDecimal getQuantidadeRestanteProduto(Integer movEnderecosItemID) {
        // Remaining quantity is the item quantity, with NULL read as 0, minus the checked total;
        // 10 ordered with 4 checked gives 6.
        String query = "SELECT ISNULL(MEndItemQuant, 0) - dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                "  FROM MovEnderecosItems WITH(NOLOCK) \n" +
                " WHERE MovEnderecosItem_ID = ?";
        Object[] parametros = {
                movEnderecosItemID
        };
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return (BigDecimal) row;
        }
        // No row and a read error both come back as 0, the same as nothing remaining.
        return new BigDecimal(0);
    }


    /**
     * Timed the same way as the queries.
     */
    public void rollbackTran() {
        Cronometro.start();
        Local.getLocal().rollbackStatements();
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    public void commitTran() {
        Cronometro.start();
        Local.getLocal().commitStatements();
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
    }

    public String getSituacaoOS(Integer idOS) {
        String query = "SELECT MEndSituacao \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                " WHERE MovEndereco_ID = ?";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return row.toString();
        }
        // An unknown OS or a read error gives an empty string, not null as the curve and EAN
        // lookups return.
        return "";
    }

    /**
     * Counts item rows of OS of type 'a' or 'r' in situation L or P at the address. The address is
     * free only when that count is 0. The inner join means an OS with no items is never counted.
     */
    public boolean isEnderecoMovelDisponivel(Integer enderecoID, Integer idOS) {
        String query = "DECLARE @EstoqueID INT \n" +
                "DECLARE @OS        INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @EstoqueID = ? \n" +
                "SET @OS = ? \n" +
                "SELECT SUM(ISNULL(QTD,0)) \n" +
                "  FROM( \n" +
                "        SELECT QTD=COUNT(*) \n" +
                "          FROM MovEnderecos WITH(NOLOCK) \n" +
                "               INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
                "         WHERE MEndTipo IN ('a', 'r') \n" +
                "           AND MEndSituacao IN('L','P') /*AND ISNULL(MEndItemStatus,'') IN('L','P')*/ \n" +
                "           AND MEndEnderecoID = @EstoqueID \n" +
                "      ) X";
        Object[] parametros = {
                enderecoID,
                idOS
        };
        Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        if (row != null && row != Conexao.ERRO) {
            // The cast relies on SUM over COUNT(*) coming back as an INT.
            if (((Integer) row).intValue() == 0) {
                return true;
            } else {
                return false;
            }
        }
        // A failed read also reports the address as free.
        return true;
    }

    public boolean atualizaProcItemQuantChecada(Integer processoID, Integer OSID) {
        String query = "EXEC dbo.AtualizaQuantChecadaRecebimento @ProcessoID=?, @OSID=?";
        Cronometro.start();
        boolean executado = Local.getLocal().executaSQL(query, new Object[]{processoID, OSID});
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        return executado;
    }


    public String getEnderecoCurvaABC(Integer estoqueID) {
        String query = "SELECT EstCurvaABC \n" +
                "  FROM Estoques (NOLOCK) \n" +
                " WHERE Estoque_ID = ?";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{estoqueID}, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return row.toString();
        }
        return null;
    }


    public String getModeloCurvaABC(Integer modeloID) {
        String query = "SELECT ModCurvaABC \n" +
                "  FROM Modelos WITH(NOLOCK) \n" +
                " WHERE Modelo_ID = ?";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{modeloID}, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return row.toString();
        }
        return null;
    }

    public String getModeloEAN(Integer modeloID) {
        String query = "SELECT EAN13 \n" +
                "  FROM Modelos WITH(NOLOCK) \n" +
                " WHERE Modelo_ID = ?";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{modeloID}, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return row.toString();
        }
        return null;
    }

    public String getModeloEANDescricao(Integer modeloID) {
        // The curve part drops out when ModCurvaABC is NULL, giving "[EAN - Modelo]" instead of
        // "[EAN(A) - Modelo]". Under SQL Server's default NULL concatenation, a NULL EAN13 or
        // Modelo makes the whole value NULL, and the method returns null.
        String query = "SELECT '[' + EAN13 + ISNULL('('+ModCurvaABC+')','') + ' - ' + Modelo + ']' \n" +
                "  FROM Modelos WITH(NOLOCK) \n" +
                " WHERE Modelo_ID = ?";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{modeloID}, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return row.toString();
        }
        return null;
    }


    public Integer getModeloUnitarioID(Integer idOS, String modeloEAN) {
        String query = "SET NOCOUNT ON \n" +
                "DECLARE @XZW             VARCHAR(512) \n" +
                "DECLARE @Componentes     TABLE(ModeloID INT) \n" +
                "DECLARE @ModeloID        INT \n" +
                "DECLARE @EAN13           VARCHAR(30) \n" +
                "DECLARE @OSID            INT \n" +
                "SET @OSID = ? \n" +
                "SET @EAN13 = ? \n" +
                "SELECT @ModeloID=Modelo_ID FROM Modelos with (nolock) WHERE EAN13=@EAN13 \n" +
                "WHILE 0=0 \n" +
                "  BEGIN \n" +
                "    IF EXISTS(SELECT * FROM @Componentes WHERE ModeloID=@ModeloID) \n" +
                "      BEGIN \n" +
                "        SET @XZW='Produto id='+CONVERT(VARCHAR,@ModeloID)+', encontrado mais de uma vez na mesma composição. Não será possível completar a tarefa.' \n" +
                "        RAISERROR(60001,11,1, @XZW) \n" +
                "      END \n" +
                "    INSERT @Componentes(ModeloID) VALUES(@ModeloID) \n" +
                "    IF EXISTS(SELECT * FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID=@OSID AND MEndItemModeloID=@ModeloID AND ISNULL(MEndItemStatus,'') IN('L','P','F')) \n" +
                "      BREAK \n" +
                "    SELECT @ModeloID=ModCompComponenteID \n" +
                "      FROM ModelosComposicaos WITH(NOLOCK) \n" +
                "     WHERE ModCompModeloID=@ModeloID \n" +
                "    IF @@ROWCOUNT=0 \n" +
                "      BREAK \n" +
                "  END \n" +
                "SELECT @ModeloID";
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloEAN}, 0);
        if (row != null && row != Conexao.ERRO) {
            return (Integer) row;
        }
        return null;
    }

    /**
     * Same walk as the EAN overload, but it starts from a given model. The result is the first
     * model in the chain that is on the OS, or the last component reached.
     */
    public Integer getModeloUnitarioID(Integer idOS, Integer modeloID) {

        String query = "SET NOCOUNT ON \n" +
                "DECLARE @XZW             VARCHAR(512) \n" +
                "DECLARE @Componentes     TABLE(ModeloID INT) \n" +
                "DECLARE @ModeloID        INT \n" +
                "DECLARE @OSID            INT \n" +
                "SET @OSID = ? \n" +
                "SET @ModeloID = ? \n" +
                "WHILE 0=0 \n" +
                "  BEGIN \n" +
                "    IF EXISTS(SELECT * FROM @Componentes WHERE ModeloID=@ModeloID) \n" +
                "      BEGIN \n" +
                "        SET @XZW='Produto id='+CONVERT(VARCHAR,@ModeloID)+', encontrado mais de uma vez na mesma composição. Não será possível completar a tarefa.' \n" +
                "        RAISERROR(60001,11,1, @XZW) \n" +
                "      END \n" +
                "    INSERT @Componentes(ModeloID) VALUES(@ModeloID) \n" +
                "    IF EXISTS(SELECT * FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID=@OSID AND MEndItemModeloID=@ModeloID AND ISNULL(MEndItemStatus,'') IN('L','P','F')) \n" +
                "      BREAK \n" +
                "    SELECT @ModeloID=ModCompComponenteID \n" +
                "      FROM ModelosComposicaos WITH(NOLOCK) \n" +
                "     WHERE ModCompModeloID=@ModeloID \n" +
                "    IF @@ROWCOUNT=0 \n" +
                "      BREAK \n" +
                "  END \n" +
                "SELECT @ModeloID";
        Cronometro.start();
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID}, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return (Integer) row;
        }
        return null;
    }


    /**
     * Descends the composition from modeloID until it reaches a model that has an item on the OS
     * in L, P or F, or until there is no further component. It returns that model and the
     * multiplier scaled by the indexes crossed. For example, multiplicador 3, A not on the OS, and
     * A made of B at 12 with B on the OS give [B, 36]. A model already on the OS returns factor 1,
     * because the item check runs before descending.
     */
    public Object[] getModeloUnitarioID(Integer idOS, Integer modeloID, BigDecimal multiplicador) {
        String query = "SET NOCOUNT ON \n" +
                "DECLARE @XZW             VARCHAR(512) \n" +
                "DECLARE @Componentes     TABLE(ModeloID INT) \n" +
                "DECLARE @ModeloID        INT \n" +
                "DECLARE @ModCompQuant    DECIMAL(12, 5) \n" +
                "DECLARE @Quant           DECIMAL(12, 5) \n" +
                "DECLARE @OSID            INT \n" +
                "SET @OSID = ? \n" +
                "SET @ModeloID = ? \n" +
                "SET @Quant = ? \n" +
                "WHILE 0=0 \n" +
                "  BEGIN \n" +
                "    IF EXISTS(SELECT * FROM @Componentes WHERE ModeloID=@ModeloID) \n" +
                "      BEGIN \n" +
                "        SET @XZW='Produto id='+CONVERT(VARCHAR,@ModeloID)+', encontrado mais de uma vez na mesma composição. Não será possível completar a tarefa.' \n" +
                "        RAISERROR(60001,11,1, @XZW) \n" +
                "      END \n" +
                "    INSERT @Componentes(ModeloID) VALUES(@ModeloID) \n" +
                "    IF EXISTS(SELECT * FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID=@OSID AND MEndItemModeloID=@ModeloID AND ISNULL(MEndItemStatus,'') IN('L','P','F')) \n" +
                "      BREAK \n" +
                "    SELECT @ModeloID=ModCompComponenteID, @ModCompQuant=ISNULL(@ModCompQuant,1)*ModCompIndice1 \n" +
                "      FROM ModelosComposicaos WITH(NOLOCK) \n" +
                "     WHERE ModCompModeloID=@ModeloID \n" +
                "    IF @@ROWCOUNT=0 \n" +
                "      BREAK \n" +
                "  END \n" +
                "SELECT @ModeloID, @Quant*ISNULL(@ModCompQuant,1)";
        Object[] row = Local.getLocal().readRegistroUnicoToArray(query, new Object[]{idOS, modeloID, multiplicador});
        if (row != null && row != Conexao.ERRO) {
            return row;
        }
        return null;
    }


    /*DETALHES DA ETIQUETA DO VOLUME INFORMADO*/
    public Object[] getEnderecoModeloByEtiqueta(Integer idOS, Integer processoID, Integer nrVolume) {
        // Columns are item ID, model ID, stock ID, address name, model name and quantity, in that
        // order.
        String query = "SELECT EstoquesCaixasVolumesItem_ID, ECxVIModeloID, ECxVIEstoqueID,\n" +
                "    (SELECT Estoque FROM Estoques (NOLOCK) WHERE Estoque_ID=ECxVIEstoqueID) Endereco, \n" +
                "    (SELECT Modelo FROM Modelos (NOLOCK) WHERE Modelo_ID=ECxVIModeloID) Modelo, ECxVIQuant\n" +
                "  FROM EstoquesCaixasVolumesItems (NOLOCK) \n" +
                "  WHERE ECxVIMovEnderecoID = ? \n" +
                "    AND ECxVIProcessoID = ? \n" +
                "    AND ECxVINrVolume = ? \n";
        Object[] row = Local.getLocal().readRegistroUnicoToArray(query, new Object[]{
                idOS,
                processoID,
                nrVolume
        });
        if (row != null && row != Conexao.ERRO) {
            return row;
        }
        return null;
    }

    public Object[] faltaEtiqueta(Integer idOS) {
        // Picks any one origin OS and model group, since TOP 1 has no ORDER BY, that still has a
        // checked detail not yet linked to a volume item. It gathers every checked detail of that
        // group, then lists the volumes of that model on this OS for the origin OS's process. Each
        // volume row's quantity is divided by the number of rows for the same process, OS and
        // model, so 12 over 3 rows counts as 4 each. It returns the lowest volume with process,
        // volume number, model, EAN, name, unlinked checked total and volume total. It returns
        // null when nothing is left unlinked.
        String query = "DECLARE @Volumes TABLE (ProcessoID INT, NrVolume INT, Quant DECIMAL(12,5))\n" +
                "DECLARE @Checagem TABLE(ItemsDetalheID INT, OSSeparacaoID INT, OSOrigemID INT, ModeloID INT, Quant DECIMAL(12,5), DetalheVolumesItemID INT)\n" +
                "DECLARE @OSSeparacaoID INT, @OSOrigemID INT, @ModeloID INT, @Quant DECIMAL(12,5)/*, @Retorno BIT*/\n" +
                "SET NOCOUNT ON\n" +
                "SET @OSSeparacaoID = ?\n" +
                "SELECT TOP 1 @OSOrigemID=MEndItemOSOrigemID, @ModeloID=MEndItemModeloID, @Quant=SUM(MEIDQuantChecada)\n" +
                "  FROM MovEnderecosItems (NOLOCK)\n" +
                "    INNER JOIN MovEnderecosItemsDetalhes (NOLOCK) ON MovEnderecosItem_ID=MEIDMovEnderecosItemID\n" +
                " WHERE MEndItemMovEnderecoID = @OSSeparacaoID\n" +
                "   AND MEIDStatus IN('L','P')\n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                "   AND MEIDQuantChecada > 0\n" +
                "   AND MEIDEstoquesCaixasVolItemID IS NULL\n" +
                " GROUP BY MEndItemOSOrigemID, MEndItemModeloID, MEIDEstoquesCaixasVolItemID\n" +
                "\n" +
                "INSERT @Checagem(OSSeparacaoID, OSOrigemID, ModeloID, Quant, ItemsDetalheID, DetalheVolumesItemID )\n" +
                "SELECT @OSSeparacaoID, MEndItemOSOrigemID, MEndItemModeloID, MEIDQuantChecada, MovEnderecosItemsDetalhe_ID, MEIDEstoquesCaixasVolItemID\n" +
                "  FROM MovEnderecosItems (NOLOCK)\n" +
                "    INNER JOIN MovEnderecosItemsDetalhes (NOLOCK) ON MovEnderecosItem_ID=MEIDMovEnderecosItemID\n" +
                " WHERE MEndItemMovEnderecoID = @OSSeparacaoID\n" +
                "   AND MEIDStatus IN('L','P')\n" +
                "   AND MEndItemStatus IN('L','P') \n" +
                "   AND MEndItemOSOrigemID=@OSOrigemID\n" +
                "   AND MEndItemModeloID=@ModeloID\n" +
                "   AND MEIDQuantChecada > 0\n" +
                "\n" +
                "INSERT @Volumes\n" +
                "SELECT ECxVIProcessoID, ECxVINrVolume, ECxVIQuant / NULLIF((SELECT COUNT(*) FROM EstoquesCaixasVolumesItems (NOLOCK) WHERE ECxVIProcessoID=I.ECxVIProcessoID AND ECxVIMovEnderecoID=I.ECxVIMovEnderecoID AND ECxVIModeloID=I.ECxVIModeloID),0) N\n" +
                "  FROM (     SELECT *\n" +
                "  FROM EstoquesCaixasVolumesItems (NOLOCK)) I\n" +
                "    INNER JOIN MovEnderecos O (NOLOCK) ON MovEndereco_ID=@OSOrigemID AND ECxVIProcessoID=MEndProcessoID\n" +
                " WHERE ECxVIMovEnderecoID=@OSSeparacaoID\n" +
                "   AND ECxVIModeloID=@ModeloID\n" +
                "   AND NOT EXISTS(SELECT * FROM @Checagem WHERE EstoquesCaixasVolumesItem_ID=ISNULL(DetalheVolumesItemID,0))\n" +
                " GROUP BY ECxVIMovEnderecoID, ECxVIProcessoID, ECxVINrVolume, ECxVIModeloID, ECxVIQuant\n" +
                "\n" +
                "SELECT TOP 1 ProcessoID, NrVolume, ModeloID, EAN13, Modelo, (SELECT SUM(Quant) Quant FROM @Checagem WHERE DetalheVolumesItemID IS NULL), (SELECT SUM(Quant) FROM @Volumes WHERE NrVolume=V.NrVolume)\n" +
                "  FROM @Checagem CROSS JOIN @Volumes V\n" +
                "    INNER JOIN Modelos (NOLOCK) ON Modelo_ID=ModeloID\n" +
                " WHERE DetalheVolumesItemID IS NULL\n" +
                " ORDER BY NrVolume";
        Object[] row = Local.getLocal().readRegistroUnicoToArray(query, new Object[]{idOS});
        if (row != null && row != Conexao.ERRO) {
            return row;
        }
        return null;
    }


}
