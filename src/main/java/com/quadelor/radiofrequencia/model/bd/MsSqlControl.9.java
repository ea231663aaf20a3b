package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Each method runs one SQL batch through Local.getLocal() with positional ? parameters and maps
 * both null and Conexao.ERRO to null (or false), so callers cannot tell an empty result from a
 * failed query. Reads use NOLOCK and may see uncommitted rows.
 */
public class MsSqlControl {

	// OBTER INFORMAÇÕES E INFORMAÇÕES SOBRE BANCO DE DADOS SQL SERVER  

	/**
	 * Retorna o resultado da rastreabilidade de um detalhe de item do endereçamento:
	 * modelo checado, EAN, quantidades checadas, movimentadas e de componentes
	 * @param MovEnderecosItemsDetalhe_ID Integer - Id do detalhe do item do endereçamento
	 * @return Object[] com os dados do registro, ou null caso não exista ou ocorra erro
	 */
	public Object[] getResultadoRastreabilidade(Integer MovEnderecosItemsDetalhe_ID)
	{
		// Consulta de resultados para a rastreabilidade
		String consultaG =
				"SELECT MEIDModeloChecadoID, \n" +
				"    (SELECT EAN13 FROM Modelos (NOLOCK) WHERE Modelo_ID=MEIDModeloChecadoID) EAN, ABS(MEIDQuantChecada) MEIDQuantChecada,\n" +
				"    (SELECT ISNULL(SUM(METQuant),0) FROM MovElementos (NOLOCK) WHERE METMovEstoqueID=MEIDMovEstoqueIDDestino) METQuant,\n" +
				"    (SELECT SUM(MEndIEQuant) FROM MovEndItemsElementos (NOLOCK) WHERE MEndIEItemsDetalheID=MovEnderecosItemsDetalhe_ID) QuantEltoChecado,\n" +
				"    (SELECT SUM(Quant) FROM (SELECT MEndIEQuant * dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) Quant FROM MovEnderecosItemsDetalhes (NOLOCK) INNER JOIN MovEndItemsElementos (NOLOCK) ON MEndIEItemsDetalheID=MovEnderecosItemsDetalhe_ID WHERE MEIDMovEnderecosItemID=DS.MEIDMovEnderecosItemID AND MEIDStatus IN('L','P','F') AND CASE WHEN (DS.MEIDQuantChecada < 0 AND MEIDQuantChecada < 0) OR (DS.MEIDQuantChecada > 0 AND MEIDQuantChecada > 0) THEN 1 ELSE 0 END=1) X) QuantEltoChecadoTotal,\n" +
				"     MEndItemQuant, \n" +
				"    dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) QuantComp\n" +
				"  FROM MovEnderecosItems (NOLOCK)\n" +
				"    INNER JOIN MovEnderecosItemsDetalhes DS (NOLOCK) ON MovEnderecosItem_ID=MEIDMovEnderecosItemID\n" +
				" WHERE MovEnderecosItemsDetalhe_ID = ?";
		// Only one value is bound; the subqueries reach the detail through the outer DS alias.
		// QuantEltoChecadoTotal sums the element quantities of every L, P or F detail of the same
		// item whose checked quantity has the same sign as this one. For a detail checked at -3,
		// only negative details are counted.
		Object[] dados = new Object[]{ MovEnderecosItemsDetalhe_ID };
		
		// The timer starts right before the call, so the measured time covers only the database
		// round trip.
		Cronometro.start();
		Object[] resultados = Local.getLocal().readRegistroUnicoToArray(consultaG, dados);
		// Stack element 1 is the running method, so the timing label names the query that was
		// measured.
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());
		
		// Verifica se a Query possui valores para retornar.
		if(resultados == null || resultados == Conexao.ERRO)
			return null;
		
		return resultados;
	}
	
	/**
	 * Obter dados do elemento através do número de identificação
	 * @param Modelo_ID Integer - Id do modelo; seus componentes também são pesquisados
	 * @param ElementoIdent String - identificação do elemento
	 * @return Object[] com Elemento_ID, data de fabricação e data de validade, ou null
	 */
	public Object[] getDadosElementoIdents(Integer Modelo_ID, String ElementoIdent)
	{
		// Busca o elemento pela identificação no modelo e em sua cadeia de componentes
		String consultaC =
				"DECLARE @ModeloID INT\n" +
				"DECLARE @Composicaos TABLE(ModeloID INT)\n" +
				"SET NOCOUNT ON\n" +
				"SET @ModeloID = ?\n" +
				"INSERT @Composicaos VALUES(@ModeloID)\n" +
				"WHILE 0=0\n" +
				"  BEGIN\n" +
				"  SELECT @ModeloID=ModCompComponenteID\n" +
				"    FROM ModelosComposicaos (NOLOCK)\n" +
				"   WHERE ModCompModeloID=@ModeloID\n" +
				"  IF @@ROWCOUNT=0 BREAK\n" +
				"  INSERT @Composicaos VALUES(@ModeloID)\n" +
				"  END\n" +
				"SELECT Elemento_ID, ETDataFabricacao, ETDataValidade\n" +
				"  FROM Elementos (NOLOCK)\n" +
				"    INNER JOIN ElementosIdents (NOLOCK) ON Elemento_ID=ETIElementoID\n" +
				" WHERE ETModeloID IN(SELECT ModeloID FROM @Composicaos)\n" +
				"   AND ETIIdentificacao=? \n";
		// The order must match the two ? in the script: model id first, then identification. The
		// loop follows ModelosComposicaos from the model to its component, then to that
		// component's component, and stops when a step finds no row. An element is therefore found
		// under any model of that chain.
		Object[] dados = new Object[]{ Modelo_ID, ElementoIdent };
	    
		Cronometro.start();
	    Object[] dadosElementos = Local.getLocal().readRegistroUnicoToArray(consultaC, dados);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());
	    
		// Verifica se a Query possui valores para retornar.
	    if(dadosElementos == null || dadosElementos == Conexao.ERRO)
			return null;

	    return dadosElementos;
	}
	
	/**
	 * Verifica se o endereçamento tem quantidades pendentes de leitura da rastreabilidade<br>
	 * Quantidade de produtos do endereçamento x Quantidades de elementos lidas por modelo
	 * @param MovEndereco_ID Integer - Id do endereçamento
	 * @return ArrayList com EAN13, quantidade do item, quantidade de elementos e modelo
	 * 			dos itens com divergência, ou null em caso de erro
	 */
	public ArrayList<Object[]> verificaResultadoTotalRastreabilidade(Integer MovEndereco_ID)
	{
		// Monta a consulta SELECT
		String consultaG =
				"SELECT EAN13, MEndItemQuant, ISNULL(SUM(MEndIEQuant * dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID)),0) [QuantEltos], Modelo \n" +
				"  FROM MovEnderecosItems (NOLOCK) \n" +
				"    INNER JOIN Modelos (NOLOCK) ON Modelo_ID=MEndItemModeloID \n" +
				"    LEFT JOIN MovEnderecosItemsDetalhes (NOLOCK) ON MovEnderecosItem_ID=MEIDMovEnderecosItemID AND MEIDStatus IN('L','F') \n" +
				"    LEFT JOIN MovEndItemsElementos (NOLOCK) ON MovEnderecosItemsDetalhe_ID=MEndIEItemsDetalheID\n" +
				"  WHERE MEndItemMovEnderecoID = ? \n" +
				"    AND (StatusModelo & CONVERT(INT,-2147483648))=CONVERT(INT,-2147483648) \n" +
				"  GROUP BY EAN13, MEndItemQuant, Modelo \n" +
				"  HAVING ISNULL(MEndItemQuant,0) <> ISNULL(SUM(MEndIEQuant * dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID)),0)";
		// -2147483648 is the int with only the sign bit set, so only models with that bit in
		// StatusModelo are checked. The LEFT JOINs keep items with no reads, which show 0. HAVING
		// returns only mismatches. An item of 10 with 4 elements read at a component factor of 2
		// totals 8 and is returned. An empty list means nothing is pending.
		Object[] dados = new Object[]{ MovEndereco_ID };

		// Registra o inicio do tempo de resposta do banco de dados
		
		Cronometro.start();
	    // Executa a query e armazena os resultados em um ArrayList
		ArrayList<Object[]> Consultados = Local.getLocal().readRegistrosToArrayListOfArray(consultaG, dados);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		// Verifica e retorna o resultado da consulta
		
		// Verifica se a Query possui valores para retornar.
		if(Consultados == null || Consultados == Conexao.ERRO)
			return null;
		
		// The list holds EAN13, item quantity, element total and model for each mismatched item.
		return Consultados;
	}

	/**
	 * Obtém o detalhe em aberto do item do endereçamento para o modelo checado
	 * @param MovEnderecosItem_ID Integer identificador do item do endereçamento
	 * @param Modelo_ID Integer identificador do modelo checado
	 * @return Integer retorna o MovEnderecosItemsDetalhe_ID caso exista, se não retorna NULL
	 */
	public Integer getAbertoMovEnderecosItemsDetalheID(Integer MovEnderecosItem_ID, Integer Modelo_ID)
	{
		// Monta o SQL
		String consulta = 
				"SELECT MovEnderecosItemsDetalhe_ID FROM MovEnderecosItemsDetalhes (NOLOCK)" +
				" INNER JOIN MovEstoques (NOLOCK) ON MovEstoque_ID IN(MEIDMovEstoqueIDOrigem, MEIDMovEstoqueIDDestino)" +
				" WHERE MEIDMovEnderecosItemID = ? AND MEIDModeloChecadoID = ? AND MEIDStatus IN('L','F') AND MEStatuID = ?";

		Cronometro.start();
		// The status comes from Config. The join accepts a MovEstoques row that is either the
		// origin or the destination of the detail, and only L or F details qualify.
		Object resultado = Local.getLocal().readValorUnico(consulta, new Object[] { MovEnderecosItem_ID, Modelo_ID, Config.getConfig().getMovEstoqueStatus_Rastrea() }, 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		// Verifica se a Query possui valores para retornar.
		if(resultado == null || resultado == Conexao.ERRO)
			return null;

		// The first column is cast to Integer, so the id column must come back as an int.
		return (Integer)resultado;
	}
	
	/**
	 * Verifica se ainda existe rastreabilidade pendente para o item do endereçamento
	 * @param MovEnderecosItem_ID Integer identificador do item do endereçamento
	 * @param Modelo_ID Integer identificador do modelo checado
	 * @return Integer retorna o MovEnderecosItemsDetalhe_ID pendente caso exista, se não retorna NULL
	 */
	public Integer getRastreabilidadePendenteID(Integer MovEnderecosItem_ID, Integer Modelo_ID)
	{
		// Monta o SQL
		String consulta = 
				"SELECT MovEnderecosItemsDetalhe_ID \n" +
				"  FROM MovEnderecosItemsDetalhes (NOLOCK)\n" +
				" WHERE MEIDMovEnderecosItemID=?\n" +
				"   AND MEIDModeloChecadoID=?\n" +
				"   AND MEIDStatus IN('L','F','P')\n" +
				"   AND ISNULL(MEIDQuantChecada,0)<>ISNULL((SELECT SUM(MEndIEQuant) FROM MovEndItemsElementos(NOLOCK) WHERE MEndIEItemsDetalheID=MovEnderecosItemsDetalhe_ID),0)\n";

		// Unlike the other reads, this one is not timed. Status P is included here, and a detail
		// counts as pending while its checked quantity differs from the sum of its element
		// quantities. A missing quantity or sum is treated as 0.
		Object resultado = Local.getLocal().readValorUnico(consulta, new Object[] { MovEnderecosItem_ID, Modelo_ID }, 0);

		// Verifica se a Query possui valores para retornar.
		if(resultado == null || resultado == Conexao.ERRO)
			return null;

		return (Integer)resultado;
	}
	
	/* ** Fim da Querys de Obtenção de informações sobre banco de dados ************************************************************************************ */
	// EXECUTAR SCRIPTS SQL NO BANCO DE DADOS SQL  	
	
    /**
	 * Verifica se o objeto existe no banco de dados
     * @param nomeObjeto String nome do objeto no banco de dados
     * @return boolean retorna TRUE caso o objeto exista, caso contrário FALSE
     */
    public boolean objetoExiste(String nomeObjeto) 
    {
    	// Monta o SQL
    	String consulta = "SELECT object_id(?) ";
		
		Object[] resultados = Local.getLocal().readRegistroUnicoToArray(consulta, new Object[] { nomeObjeto });
    	// object_id returns NULL for an unknown name. Column 0 holds the id, and a null array is
    	// treated as "not found".
    	Object resultado = ((resultados==null)?null:resultados[0]);
    	
    	// Verifica se o resultado foi válido
        if(resultado == null || resultado == "ERRO" || (Integer)resultado == 0)
        	return false;
        
        // Any non-null, non-zero object id counts as existing.
        return true;
    }
    
	/**
	 * Grava o elemento no banco de dados para demonstrar que o item físico foi endereçado;
	 * caso o elemento já esteja vinculado ao detalhe, soma a quantidade
	 * @param MovEnderecosItemsDetalhe_ID Integer Id do detalhe do item do endereçamento
	 * @param Elemento_Ident String identificação do elemento
	 * @param Quant BigDecimal quantidade do elemento
	 * @param DataFabricacao Date data de fabricação
	 * @param DataValidade Date data de validade
	 * @return Integer Id do MovEndItemsElemento gravado, ou null em caso de erro
	 */
	public Integer insereMovEndItemsElementos(Integer MovEnderecosItemsDetalhe_ID, String Elemento_Ident, BigDecimal Quant, Date DataFabricacao, Date DataValidade)
	{
		// INSERIR INFORMAÇÕES NO BANCO DE DADOS SQL

		// Monta o SQL
		String consulta = 
				"DECLARE @Quant DECIMAL(12,5) \n" + 
				"DECLARE @MEndIEIdent VARCHAR(30) \n" + 
				"DECLARE @MEndIEItemsDetalheID INT \n" +
				"DECLARE @MovEndItemsElementoID INT \n" +
				"DECLARE @DtFabricacao DATETIME \n" +
				"DECLARE @DtValidade DATETIME \n" +
				"SET NOCOUNT ON \n" +
				"SET @MEndIEIdent = ? \n" +
				"SET @MEndIEItemsDetalheID = ? \n" +
				"SET @Quant = ? \n" +
				"SET @DtFabricacao = ? \n" +
				"SET @DtValidade = ? \n" +
				"SELECT @MovEndItemsElementoID=MovEndItemsElemento_ID FROM MovEndItemsElementos (NOLOCK) WHERE MEndIEItemsDetalheID=@MEndIEItemsDetalheID AND MEndIEIdent=@MEndIEIdent\n" +
				"IF @MovEndItemsElementoID IS NOT NULL \n" +
				"  BEGIN \n" +
				"  UPDATE MovEndItemsElementos SET MEndIEQuant=ISNULL(MEndIEQuant,0) + @Quant WHERE MovEndItemsElemento_ID=@MovEndItemsElementoID\n" +
				"  END\n" +
				"ELSE \n" +
				"  BEGIN\n" +
				"  INSERT MovEndItemsElementos (MEndIEItemsDetalheID, MEndIEIdent, MEndIEQuant, MEndIEDataFabricacao, MEndIEDataValidade)\n" + 
				"    VALUES (@MEndIEItemsDetalheID, @MEndIEIdent, @Quant, @DtFabricacao, @DtValidade)\n" + 
				"  IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" + 
				"    SET @MovEndItemsElementoID = SCOPE_IDENTITY() \n" +  
				"  END\n" + 
				"SELECT @MovEndItemsElementoID";
		
		// Executa a query de INSERT/UPDATE e retorna o Id do registro gravado
		Object resultado = Local.getLocal().readValorUnico(consulta, new Object[]{ Elemento_Ident, MovEnderecosItemsDetalhe_ID, Quant, DataFabricacao, DataValidade }, 0);
		
		// retorno do resultado gerado da query de inserção no banco de dados
		if(resultado == null || resultado == Conexao.ERRO)
			return null;
		else 
			return (Integer)resultado;
	}
	
    /**
     * Insere o lançamento da rastreabilidade para o aparelho ou para o sistemas
     * @param MovEstoqueID Integer identificador do movimento do estoque 
     * @param Elemento_Ident String ident do elemento
     * @param Quant BigDecimal quantidade 
     * @param DtFabric Date data da fabricação
     * @param DtValid Date data da validalde
     * @return Integer retorna o ID do registro de MovElementos inserido, ou null
     */
    public Integer insereRastreabilidadeX(Integer MovEstoqueID, String Elemento_Ident, BigDecimal Quant, Date DtFabric, Date DtValid)
    {
    	// INSERIR INFORMAÇÕES NO BANCO DE DADOS SQL
    	
    	// Monta o SQL
    	String consulta = 
    			"DECLARE @Erro INT \n" +
    			"DECLARE @AuxEstoqueID INT \n" +    			
    			"DECLARE @MovEstoqueID INT \n" +    			
    			"DECLARE @ModeloID INT \n" +
    			"DECLARE @MEStatuID INT \n" +
    			"DECLARE @OrigemID INT \n" +    			
    			"DECLARE @DestinoID INT \n" +    			
    			"DECLARE @ElementoID INT \n" +
    			"DECLARE @Ident VARCHAR(128) \n" +
    			"DECLARE @Quant DECIMAL(12,5) \n" +
    			"DECLARE @AuxQuant DECIMAL(12,5) \n" +
    			"DECLARE @DtFabric DATETIME \n" + 
    			"DECLARE @DtValid DATETIME \n" + 
    			"DECLARE @NewRowID INT \n" + 
    			"SET NOCOUNT ON \n" + 
    			"SET @MovEstoqueID = ? \n" + 
    			"SET @Ident = ? \n" + 
    			"SET @Quant = ? \n" + 
    			"SET @DtFabric = ? \n" + 
    			"SET @DtValid = ? \n" + 
    			"SET @AuxEstoqueID = ? \n" + 
    			"SELECT @ModeloID=MEModeloID, @MEStatuID=MEStatuID, @OrigemID=CASE WHEN @Quant>0 THEN @AuxEstoqueID ELSE MEEstoqueID END, @DestinoID=CASE WHEN @Quant<0 THEN @AuxEstoqueID ELSE MEEstoqueID END \n" + 
    			"  FROM MovEstoques (NOLOCK) \n" + 
    			"  WHERE MovEstoque_ID=@MovEstoqueID \n" +
    			"--Incluir validação para verificar se os nr de série/lote já foram todos inseridos para evitar tentar inserir uma nova movimentação de elementos maior que o necessário \n" + 
    			"BEGIN TRAN \n" + 
    			"SET @AuxQuant = ABS(@Quant) \n" + 
    			"EXEC @Erro=dbo.MovElementoInsAux @ModeloID, @OrigemID, @DestinoID, @MEStatuID, @Ident, @AuxQuant OUTPUT, @DtFabric, @DtValid, @ElementoID=@ElementoID OUTPUT \n" + 
    			"IF @Erro IS NULL OR @Erro<>0 \n" + 
    			"  BEGIN \n" + 
    			"  IF @@TRANCOUNT>1 COMMIT ELSE ROLLBACK RETURN \n" + 
    			"  END\n" + 
    			"INSERT MovElementos(METMovEstoqueID, METElementoID, METQuant) \n" + 
    			"  VALUES(@MovEstoqueID, @ElementoID, @Quant) \n" + 
    			"IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" + 
    			"  SET @NewRowID = SCOPE_IDENTITY() \n" + 
    			"COMMIT \n" + 
    			"SELECT @NewRowID";

    	// Executa uma query de INSERT e retorna o ID do registro criado no banco de dados.
		Cronometro.start();
    	// Values follow the order of the SET lines: movement, identification, quantity, dates,
    	// then the auxiliary stock id from Config. The sign of Quant sets the direction. Quant 2
    	// moves from the auxiliary stock into MEEstoqueID. Quant -2 moves from MEEstoqueID into
    	// the auxiliary stock. MovElementoInsAux receives 2 in both cases, while MovElementos
    	// stores the signed value. If the procedure reports an error, the batch returns before the
    	// final SELECT, so no id comes back.
    	Object resultado = Local.getLocal().readValorUnico(consulta, new Object[]{ MovEstoqueID, Elemento_Ident, Quant, DtFabric, DtValid, Config.getConfig().getMovEstoqueRastrea_AuxEstoqueId() }, 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());
    	
		// retorno do resultado gerado da query de inserção no banco de dados
    	if(resultado == null || resultado == Conexao.ERRO)
    		return null;
    	else
    		return (Integer)resultado;
    }
	
	
	// OPERACOES COM SERVIDOR
	
	/**
	 * Metodo que retorna o status da OS
	 * @param idOS Integer id da OS
	 * @return boolean retorna FALSO caso exita itens pendente de rastreabilidade, caso contrário retorna TRUE
	 */
	public boolean verificaConclusaoOS(Integer idOS)
	{
		// The single ? is matched against MEndItemMovEnderecoID. The count covers items in status
		// L or P whose quantity differs from dbo.GetTotalChecado.
		String consulta = 
				"SELECT COUNT(*) \n" +
				"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
				" WHERE MEndItemMovEnderecoID = ? \n" +
				"   AND MEndItemStatus IN('L','P') \n" +
				"   AND (MEndItemQuant <> dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
				"       )";
		
		Cronometro.start();
		// The result is true only when the count is exactly 0. A query error also yields false,
		// the same as pending items.
		Object resultado = Local.getLocal().readValorUnico(consulta, new Object[] { idOS }, 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());
		
		// retorno do resultado gerado da consulta no banco de dados
    	if(resultado == null || resultado == Conexao.ERRO)
    		return false;
    	else
    		return ((Integer)resultado).equals(0);	
	}

}
