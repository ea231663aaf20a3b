package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class MsSqlControl {
	/**
	 * This is static, so every instance shares it. It is passed to the queries as is. If it is
	 * null, EstFilialID = NULL matches no row under the default ANSI_NULLS setting, and the
	 * lookups return null.
	 */
	protected static Integer filialID=null;

	public ArrayList<Map<String, Object>> getEtiquetaFaltaChecar(Integer idOS, Integer processoID, Integer nrVolume) {
		ArrayList<Map<String,Object>> registros;
		String query;
		query="DECLARE @OSID INT\n";
		query+="DECLARE @ProcessoID INT\n";
		query+="DECLARE @Checagem TABLE(MovEnderecoID INT, ProcessoID INT, ModeloID INT, Quant DECIMAL(12,5))\n";
		// NOCOUNT keeps the INSERT into @Checagem from producing a row count ahead of the result
		// set, so the reader gets the SELECT as its first result.
		query+="SET NOCOUNT ON\n";
		query+="\n";
		query+="SELECT @OSID = ?, @ProcessoID = ?\n";
		query+="\n";
		query+="INSERT @Checagem(MovEnderecoID, ProcessoID, ModeloID, Quant)\n";
		query+="  SELECT MEndItemMovEnderecoID, O.MEndProcessoID, MEIDModeloChecadoID, MEIDQuantChecada\n";
		query+="    FROM MovEnderecosItems (NOLOCK)\n";
		query+="      INNER JOIN MovEnderecos O (NOLOCK) ON O.MovEndereco_ID=MEndItemOSOrigemID\n";
		query+="      INNER JOIN MovEnderecosItemsDetalhes (NOLOCK) ON MovEnderecosItem_ID=MEIDMovEnderecosItemID\n";
		query+="   WHERE MEndItemMovEnderecoID=@OSID\n";
		query+="     AND O.MEndProcessoID=@ProcessoID\n";
		query+="\n";
		query+="SELECT EstoquesCaixasVolumesItem_ID, ECxVIModeloID ModeloID, ECxVIEstoqueID EstoqueID, ECxVINrVolume, ECxVIQuant QuantVolume,\n";
		// QuantChecada is NULL, not 0, when nothing has been checked for that model, because SUM
		// over no rows is NULL.
		query+="    (SELECT SUM(Quant) FROM @Checagem WHERE MovEnderecoID=ECxVIMovEnderecoID AND ProcessoID=ECxVIProcessoID AND ModeloID=ECxVIModeloID) QuantChecada,\n";
		query+="    (SELECT Estoque FROM Estoques (NOLOCK) WHERE Estoque_ID=ECxVIEstoqueID) Endereco, \n";
		query+="    (SELECT Modelo FROM Modelos (NOLOCK) WHERE Modelo_ID=ECxVIModeloID) Modelo\n";
		query+="  FROM EstoquesCaixasVolumesItems (NOLOCK)\n";
		query+="  WHERE ECxVIMovEnderecoID = @OSID\n";
		query+="    AND ECxVIProcessoID = @ProcessoID\n";
		query+="    AND ECxVINrVolume = ?\n";
		query+="    --AND ECxVIQuant <> ISNULL(Quant,0)\n";
		
		registros = Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[] { idOS, processoID, nrVolume });
		// An empty result is reported as null, just like a failed read, and ERRO is matched by
		// reference as a sentinel.
		if (registros == null || registros.size() < 1 || registros == Conexao.ERRO) return null;
		return registros;
	}

	public boolean setVinculoEtiquetaChecagem(Integer idOS, Integer processoID, Integer nrVolume, Integer modeloId) {
		String query;
		query="DECLARE @OSID INT\n";
		query+="DECLARE @ProcessoID INT\n";
		query+="DECLARE @NrVolume INT\n";
		query+="DECLARE @ModeloID INT\n";
		query+="DECLARE @VolumesItemID INT\n";
		query+="SET @OSID = ?\n";
		query+="SET @ProcessoID = ?\n";
		query+="SET @NrVolume = ?\n";
		query+="SET @ModeloID = ?\n";
		// If no volume item matches, @VolumesItemID stays NULL. The UPDATE then writes NULL over
		// rows that are already NULL, so nothing changes.
		query+="SELECT @VolumesItemID=EstoquesCaixasVolumesItem_ID FROM EstoquesCaixasVolumesItems (NOLOCK) WHERE ECxVIMovEnderecoID = @OSID AND ECxVIProcessoID = @ProcessoID AND ECxVIModeloID=@ModeloID AND ECxVINrVolume = @NrVolume\n";
		query+="UPDATE MovEnderecosItemsDetalhes \n";
		query+="    SET MEIDEstoquesCaixasVolItemID=@VolumesItemID\n";
		query+="  FROM MovEnderecosItemsDetalhes\n";
		query+="    INNER JOIN MovEnderecosItems (NOLOCK) ON MovEnderecosItem_ID=MEIDMovEnderecosItemID\n";
		query+="  WHERE MEndItemMovEnderecoID = @OSID\n";
		query+="    AND MEndItemModeloID = @ModeloID\n";
		// Only rows not yet linked are updated, so a repeated call never moves an existing link to
		// another volume.
		query+="    AND MEIDEstoquesCaixasVolItemID IS NULL\n";
		
		boolean ok = Local.getLocal().executaSQL(query, new Object[] { idOS, processoID, nrVolume, modeloId });
		if (!ok) return false;
		return true;
	}

	public Object[] getModeloUnitarioID(Integer modeloID, BigDecimal multiplicador) {
		String query = 
		"SET NOCOUNT ON \n" + 
		"DECLARE @XZW             VARCHAR(512) \n" + 
		"DECLARE @Componentes     TABLE(ModeloID INT) \n" + 
		"DECLARE @ModeloID        INT \n" + 
		"DECLARE @ModCompQuant    DECIMAL(12, 5) \n" + 
		"DECLARE @Quant           DECIMAL(12, 5) \n" +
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
		"    SELECT @ModeloID=ModCompComponenteID, @ModCompQuant=ISNULL(@ModCompQuant,1)*ModCompIndice1 \n" + 
		"      FROM ModelosComposicaos WITH(NOLOCK) \n" + 
		"     WHERE ModCompModeloID=@ModeloID \n" + 
		"    IF @@ROWCOUNT=0 \n" + 
		"      BREAK \n" + 
		"  END \n" + 
		"SELECT @ModeloID, @Quant*ISNULL(@ModCompQuant,1)";
		Object[] parametros = new Object[2];
		parametros[0] = modeloID;
		parametros[1] = multiplicador;
		
		Cronometro.start();
		Object[] row = Local.getLocal().readRegistroUnicoToArray(query, parametros);
		// Element 1 of the stack trace is the calling method, since element 0 is getStackTrace
		// itself. The timing label therefore names the method it was taken in.
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		if (row == null || row == Conexao.ERRO) return null;
		return row;
	}
	
	public Object[] getModeloUnitarioIDEndereco(Integer estoqueID, Integer modeloID, BigDecimal multiplicador) {
		String query = 
		"DECLARE @EstoqueID INT \n" + 
		"DECLARE @ModeloIDLido INT \n" + 
		"DECLARE @ModeloIDDestino INT \n" + 
		"DECLARE @QuantLida    DECIMAL(12, 5) \n" + 
		"DECLARE @XZW VARCHAR(255) \n" + 
		"DECLARE @EstoquesEnderecoID INT \n" + 
		"DECLARE @IsFixo BIT \n" + 
		"DECLARE @IsEstoqueEntrada BIT \n" + 
		"DECLARE @Componentes     TABLE(ModeloID INT, Quant DECIMAL(12,5)) \n" + 
		"DECLARE @ModeloID        INT \n" + 
		"DECLARE @ModCompQuant    DECIMAL(12, 5) \n" + 
		"DECLARE @Quant           DECIMAL(12, 5) \n" + 
		" \n" + 
		"SET @EstoqueID = ? \n" + 
		"SET @ModeloIDLido = ? \n" + 
		"SET @QuantLida = ? \n" + 
		"SET @ModeloID = @ModeloIDLido \n" +
		"SET @Quant = @QuantLida \n" + 
		"SET @ModCompQuant = 1 \n" + 
		"SET NOCOUNT ON \n" + 
		" \n" + 
		"SELECT @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END), \n" + 
		"       @IsEstoqueEntrada = EstIsEntrada \n" + 
		"  FROM Estoques WITH(NOLOCK) \n" + 
		" WHERE Estoque_ID = @EstoqueID \n" + 
		" \n" + 
		"IF @IsFixo = 0 OR ISNULL(@IsEstoqueEntrada,0) = 1 \n" +
		"  RETURN \n" + 
		" \n" + 
		" \n" + 
		"SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n" +
		"IF @EstoquesEnderecoID IS NULL \n" +
		"BEGIN \n" + 
		"  SET @XZW='Endereço antigo não encontrado.' \n" + 
		"  RAISERROR(60001,11,1, @XZW) \n" + 
		"  RETURN \n" + 
		"END \n" +
		" \n" + 
		"SELECT @ModeloIDDestino = EEModeloID FROM EstoquesEnderecos WITH(NOLOCK) WHERE EstoquesEndereco_ID = @EstoquesEnderecoID \n" + 
		"IF @ModeloIDDestino IS NULL \n" + 
		"BEGIN \n" + 
		"  SELECT @ModeloIDLido, @QuantLida \n" + 
		"  RETURN \n" + 
		"END \n" + 
		" \n" + 
		"WHILE 0=0 \n" + 
		"  BEGIN \n" + 
		"    IF EXISTS(SELECT * FROM @Componentes WHERE ModeloID=@ModeloID) \n" + 
		"      BEGIN \n" + 
		"        SET @XZW='Produto id='+CONVERT(VARCHAR,@ModeloID)+', encontrado mais de uma vez na mesma composição. Não será possível completar a tarefa.' \n" + 
		"        RAISERROR(60001,11,1, @XZW) \n" + 
		"      END \n" + 
		"    INSERT @Componentes(ModeloID, Quant) VALUES(@ModeloID, @ModCompQuant) \n" + 
		"    IF @ModeloID = @ModeloIDDestino \n" + 
		"\t  BREAK \n" + 
		"    SELECT @ModeloID=ModCompComponenteID, @ModCompQuant=ISNULL(@ModCompQuant,1)*ModCompIndice1 \n" + 
		"      FROM ModelosComposicaos WITH(NOLOCK) \n" + 
		"     WHERE ModCompModeloID=@ModeloID \n" + 
		"    IF @@ROWCOUNT=0 \n" + 
		"      BREAK \n" + 
		"  END \n" + 
		" \n" + 
		"SELECT ModeloID, Quant * @QuantLida \n" + 
		"  FROM @Componentes \n" + 
		"  WHERE ModeloID = @ModeloIDDestino";
		Object[] parametros = new Object[3];
		parametros[0] = estoqueID;
		parametros[1] = modeloID;
		parametros[2] = multiplicador;
		
		Cronometro.start();
		Object[] row = Local.getLocal().readRegistroUnicoToArray(query, parametros);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		if (row == null || row == Conexao.ERRO) return null;
		return row;
	}

	/**
	 * The ID passed in goes through dbo.GetEstoqueIDNovoAntigo before the address lookup. The cast
	 * assumes the driver returns EEModeloID as an Integer.
	 */
	public Integer getModeloIDCadastrado(Integer estoqueID) {
		String query = "SELECT EEModeloID FROM EstoquesEnderecos WITH(NOLOCK) WHERE EstoquesEndereco_ID = dbo.GetEstoqueIDNovoAntigo(?)";
		Object[] parametros = new Object[1];
		parametros[0] = estoqueID;
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}
	
	/**
	 * The function's factor is scaled by the read multiplier.
	 */
	public BigDecimal GetModCompQuant(Integer modeloLidoID, Integer modeloPedidoID, BigDecimal multiplicadorLido) {
		String query = 
		"DECLARE @ModeloLidoID INT \n" + 
		"DECLARE @ModeloPedidoID INT \n" + 
		"DECLARE @MultiplicadorLido DECIMAL(12,5) \n" + 
		"SET @ModeloLidoID = ? \n" + 
		"SET @ModeloPedidoID = ? \n" + 
		"SET @MultiplicadorLido = ? \n" + 
		"SELECT dbo.GetModCompQuant(@ModeloLidoID, @ModeloPedidoID) * @MultiplicadorLido";
		Object[] parametros = new Object[3];
		parametros[0] = modeloLidoID;
		parametros[1] = modeloPedidoID;
		parametros[2] = multiplicadorLido;
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		// A failed or empty read yields 0 here, not null, so callers cannot tell it apart from a
		// real zero factor.
		if (row == null || row == Conexao.ERRO) return new BigDecimal(0);
		return (BigDecimal)row;
	}

	/**
	 * Returns true only when modeloPedidoID is modeloLidoID itself or appears on its composition
	 * chain. A repeated model raises error 60001.
	 */
	public boolean validaModCompQuant(Integer modeloLidoID, Integer modeloPedidoID) {
		String query = 
		"DECLARE @XZW VARCHAR(255) \n" + 
		"DECLARE @Componentes     TABLE(ModeloID INT) \n" + 
		"DECLARE @ModeloID        INT \n" + 
		"DECLARE @ModCompQuant    DECIMAL(12, 5) \n" + 
		"DECLARE @ModeloLidoID INT \n" + 
		"DECLARE @ModeloPedidoID INT \n" + 
		"SET @ModeloLidoID = ? \n" + 
		"SET @ModeloPedidoID = ? \n" + 
		"SET @ModeloID = @ModeloLidoID \n" + 
		"SET NOCOUNT ON \n" + 
		"WHILE 0=0 \n" + 
		"  BEGIN \n" + 
		"    IF EXISTS(SELECT * FROM @Componentes WHERE ModeloID=@ModeloID) \n" + 
		"      BEGIN \n" + 
		"        SET @XZW='Produto id='+CONVERT(VARCHAR,@ModeloID)+', encontrado mais de uma vez na mesma composição. Não será possível completar a tarefa.' \n" + 
		"        RAISERROR(60001,11,1, @XZW) \n" + 
		"      END \n" + 
		"    INSERT @Componentes(ModeloID) VALUES(@ModeloID) \n" + 
		"    IF @ModeloID = @ModeloPedidoID \n" + 
		"\t  BREAK \n" + 
		"    SELECT @ModeloID=ModCompComponenteID \n" + 
		"      FROM ModelosComposicaos WITH(NOLOCK) \n" + 
		"     WHERE ModCompModeloID=@ModeloID \n" + 
		"    IF @@ROWCOUNT=0 \n" + 
		"      BREAK \n" + 
		"  END \n" + 
		" \n" + 
		"SELECT ModeloID \n" + 
		"  FROM @Componentes \n" + 
		"  WHERE ModeloID = @ModeloPedidoID";
		Object[] parametros = new Object[2];
		parametros[0] = modeloLidoID;
		parametros[1] = modeloPedidoID;
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		if (row == null || row == Conexao.ERRO) return false;
		return true;
	}
	
	public Integer getModeloUnitarioID(Integer modeloID) {
		String query = "SELECT dbo.GetModeloUnitarioID(?)";
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[] { modeloID }, 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());
		
		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}
	
	/**
	 * A missing balance is returned as 0.
	 */
	public BigDecimal getSaldoProdutoEndereco(Integer modeloID, Integer estoqueID) {
		String query = "SELECT Saldo FROM dbo.getSaldosEnderecos(?, ?, ?)";
		Object[] parametros = new Object[3];
		parametros[0] = filialID;
		parametros[1] = modeloID;
		parametros[2] = estoqueID;
		
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return new BigDecimal(0);
		// The value goes through toString so any numeric type the function returns becomes a
		// BigDecimal.
		return new BigDecimal(row.toString());
	}
	
	/**
	 * Only active movable ('M') addresses of the current filial qualify, and the adjustment stock
	 * is excluded. A NULL EstAtivo counts as active.
	 */
	public Integer getEnderecoMovelDestinoID(String ean) {
		String query = 
		"DECLARE @FilialID INT \n" + 
		"DECLARE @EAN VARCHAR(255) \n" + 
		"DECLARE @EstoqueAjusteID INT \n" + 
		"SET @FilialID = ? \n" + 
		"SET @EAN = ? \n" + 
		"SET @EstoqueAjusteID = ? \n" + 
		"SELECT Estoque_ID \n" + 
		"  FROM Estoques WITH(NOLOCK) \n" + 
		" WHERE Estoque = @EAN \n" + 
		"   AND EstIsEndereco = 1 \n" + 
		"   AND ISNULL(EstAtivo,1)=1 \n" + 
		"   AND EstFilialID = @FilialID \n" + 
		"   AND EstTipo = 'M' \n" + 
		"   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
		
		// The values follow the order of the SET lines, which here is filial first and then EAN.
		// The other lookups take the EAN first, so check the SET order before reusing one of these
		// arrays.
		Object[] parametros = new Object[3];
		parametros[0] = filialID;
		parametros[1] = ean;
		// If this ID is null, NOT IN(NULL) is never true and the query returns no rows.
		parametros[2] = Config.getConfig().getEstoqueAjusteID();
		
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}

	public Integer getEstoqueFixoID(String ean) {
		String query = 
		"DECLARE @EAN VARCHAR(255) \n" + 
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
		
		Object[] parametros = new Object[3];
		parametros[0] = ean;
		parametros[1] = filialID;
		parametros[2] = Config.getConfig().getEstoqueAjusteID();
		
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}

	/**
	 * This is the same as the single-argument version, but it is also limited to the given
	 * separation areas.
	 */
	public Integer getEstoqueFixoID(String ean, ArrayList<String> areasSeparacao) {
		// one placeholder per area, the values go in as parameters
		String areas="";
		for (String areaSeparacao : areasSeparacao) { areas+="?,"; }
		// An empty areasSeparacao list leaves areas empty, and substring(0, -1) then throws
		// StringIndexOutOfBoundsException, so callers must pass at least one area. The substring
		// only drops the trailing comma: three areas give "?,?,?".
		areas = areas.substring(0, areas.length()-1);
	
		String query = 
		"DECLARE @EAN VARCHAR(255) \n" + 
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
		"   AND EstAreaSeparacao IN("+areas+") \n" +
		"   AND EstTipo = 'F' \n" + 
		"   AND Estoque_ID NOT IN(@EstoqueAjusteID)";

		ArrayList<Object> parametros = new ArrayList<Object>();
		parametros.add(ean);
		parametros.add(filialID);
		parametros.add(Config.getConfig().getEstoqueAjusteID());
		// The area values must come after the three fixed values because their placeholders sit
		// later in the text, inside the IN list.
		parametros.addAll(areasSeparacao);
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros.toArray(), 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}

	public Integer getEstoqueMovelID(String ean, ArrayList<String> areasSeparacao) {
		// one placeholder per area, the values go in as parameters
		String areas="";
		for (String areaSeparacao : areasSeparacao) { areas+="?,"; }
		// As above, the list must not be empty, or substring(0, -1) throws before any query runs.
		areas = areas.substring(0, areas.length()-1);
	
		String query = 
		"DECLARE @EAN VARCHAR(255) \n" + 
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
		"   AND EstAreaSeparacao IN("+areas+") \n" +
		"   AND EstTipo = 'M' \n" + 
		"   AND Estoque_ID NOT IN(@EstoqueAjusteID)";

		ArrayList<Object> parametros = new ArrayList<Object>();
		parametros.add(ean);
		parametros.add(filialID);
		parametros.add(Config.getConfig().getEstoqueAjusteID());
		parametros.addAll(areasSeparacao);
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros.toArray(), 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}

	/**
	 * An area is required here, since EstAreaSeparacao IS NOT NULL, even though no specific list
	 * is given.
	 */
	public Integer getEstoqueMovelID(String ean) {
		String query = 
		"DECLARE @EAN VARCHAR(255) \n" + 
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
		"   AND EstAreaSeparacao IS NOT NULL \n" + 
		"   AND EstTipo = 'M' \n" + 
		"   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
		
		Object[] parametros = new Object[3];
		parametros[0] = ean;
		parametros[1] = filialID;
		parametros[2] = Config.getConfig().getEstoqueAjusteID();
		
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}

	/**
	 * Unlike the fixed and movable lookups, this one does not filter by EstTipo, so both kinds
	 * match.
	 */
	public Integer getEstoqueID(String ean, ArrayList<String> areasSeparacao) {
		// one placeholder per area, the values go in as parameters
		String areas="";
		for (String areaSeparacao : areasSeparacao) { areas+="?,"; }
		// As above, the list must not be empty, or substring(0, -1) throws before any query runs.
		areas = areas.substring(0, areas.length()-1);
	
		String query = 
		"DECLARE @EAN VARCHAR(255) \n" + 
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
		"   AND EstAreaSeparacao IN("+areas+") \n" +
		"   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
		
		ArrayList<Object> parametros = new ArrayList<Object>();
		parametros.add(ean);
		parametros.add(filialID);
		parametros.add(Config.getConfig().getEstoqueAjusteID());
		parametros.addAll(areasSeparacao);

		Object row = Local.getLocal().readValorUnico(query, parametros.toArray(), 0);
		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}
}
