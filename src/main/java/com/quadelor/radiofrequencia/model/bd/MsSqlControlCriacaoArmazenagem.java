/*
 * Turns items checked in at an address with EstTipo 'M' into MovEnderecos orders of type 'a' on
 * SQL Server and posts the matching stock movements. Callers resolve addresses from scanned codes,
 * pick source orders of type 'e' or 'o', find or open an 'a' order, add items and withdrawals to
 * it, post stock entries, then flag fully handled source orders with verificaSeparacaoRealizada.
 * Most methods run one parameterized batch through Local.getLocal(), timed by Cronometro, and map
 * null or Conexao.ERRO to null, false or zero. The grid methods instead give a
 * CadastroNavegacaoGrade a SysEscopo to run. Shared state is the single instance and the inherited
 * filialID and usuarioID.
 */
package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.sys.escopo.SysEscopo;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Singleton subclass of MsSqlControl; callers reach it only through getInstance, and the filialID
 * and usuarioID used as query parameters below come from the parent class.
 */
public class MsSqlControlCriacaoArmazenagem extends MsSqlControl {

	/**
	 * Declared volatile so that a thread passing the unsynchronized first check in getInstance
	 * sees a fully built and initialized object, not a partly constructed one published by another
	 * thread.
	 */
	private static volatile MsSqlControlCriacaoArmazenagem instance;
	
	/**
	 * Private so the only way to obtain an object is getInstance, which also runs inicializa
	 * before publishing it.
	 */
	private MsSqlControlCriacaoArmazenagem(){
	}
	
	/**
	 * Double-checked locking: the outer null test avoids taking the lock once the instance exists,
	 * and the inner test stops two threads that both saw null from creating two objects. When
	 * inicializa returns false, instance stays null and null is returned, so a later call tries
	 * again from scratch.
	 */
	public static MsSqlControlCriacaoArmazenagem getInstance(){
		if (instance == null){
			synchronized(MsSqlControlCriacaoArmazenagem.class){
				if (instance == null){
					// The new object is held in a local variable and assigned to instance only
					// after inicializa succeeds, so no other thread can read an object whose
					// initialization failed or is still running.
					MsSqlControlCriacaoArmazenagem nova = new MsSqlControlCriacaoArmazenagem();
					if (nova.inicializa()){
						instance = nova;
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Resolves a scanned code to the Estoque_ID of an active address of type 'M' in the current
	 * branch, excluding the configured adjustment stock, and returns it only if some item there
	 * still has a non-zero net checked quantity. When no address matches, RETURN ends the batch
	 * before the second SELECT, so no value comes back and the method returns null. The HAVING sum
	 * uses dbo.GetModCompQuant as a factor; with a factor of 1, detail rows of +10 and -10 sum to
	 * 0 and the address is rejected, while +10 and -4 sum to 6 and it is returned.
	 */
	public Integer selecionarEnderecoOrigem(String estoqueEAN){
		String query = 
			"DECLARE @EstoqueEAN VARCHAR(40) \n" +
			"DECLARE @EstoqueAjusteID INT \n" +
			"DECLARE @EstoqueID INT \n" +
			"DECLARE @FilialID INT \n" +
			"SET NOCOUNT ON \n" +
			"SET @EstoqueEAN = ? \n" +
			"SET @EstoqueAjusteID = ? \n" +
			"SET @FilialID = ? \n" +
			"SELECT @EstoqueID = Estoque_ID FROM Estoques WITH(NOLOCK) WHERE Estoque = @EstoqueEAN AND EstIsEndereco=1 AND ISNULL(EstAtivo,1)=1 AND EstTipo = 'M' AND EstFilialID = @FilialID AND Estoque_ID NOT IN(@EstoqueAjusteID) \n" +
			"IF @EstoqueID IS NULL RETURN \n" +
			
			"         SELECT TOP 1 \n" +
			"                MEIDEnderecoID \n" +
			"           FROM MovEnderecos WITH(NOLOCK) \n" +
			"                INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"                INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			"          WHERE MEndTipo IN('e','o') \n" +
			"            AND MEndSituacao IN('F','A') \n" +
			"            AND MEndItemStatus IN('F','L','P') \n" +
			"            AND (MEIDQuantChecada > 0 AND MEIDStatus IN('F','L','P') OR MEIDQuantChecada < 0 AND MEIDStatus IN('L','F','P')) \n" +
			"            AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n" +
			"            AND MEIDEnderecoID = @EstoqueID \n" +
			"          GROUP BY MovEndereco_ID, MEIDEnderecoID, MovEnderecosItem_ID, MEndItemQuant \n" +
			"         HAVING SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0)) <> 0";
		// Order must match the three SET statements in the batch: the code goes to @EstoqueEAN,
		// the adjustment stock ID to @EstoqueAjusteID, and the inherited filialID to @FilialID.
		Object[] parametros = {estoqueEAN, Config.getConfig().getEstoqueAjusteID(), filialID};
		Cronometro.start();
		// Reads column 0 of the first row; because the SELECT returns MEIDEnderecoID filtered to
		// equal @EstoqueID, a non-null result is always the resolved address ID itself.
		Object row = Local.getLocal().readValorUnico(query, parametros, 0); 
		// The timing label is the class name plus the name taken from stack frame 1, which on
		// common JVMs is the method currently running, so the same line can be pasted into each
		// method unchanged.
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		// Conexao.ERRO is compared by reference, as a sentinel object, and both it and a missing
		// value yield null so the caller cannot tell a database error from an unknown code.
		if (row == null || row == Conexao.ERRO){
			return null;
		}else{
			return (Integer)row;	
		}
	}

	public ArrayList<Integer> getSubOSs(Integer enderecoOrigemID){
		String query =
			"DECLARE @RECEB TABLE(OSID INT, ModeloID INT, Quant INT, EstoqueID INT) \n" +
			"DECLARE @ARMAZ TABLE(OSID INT, SUBOSID INT, ModeloID INT, Quant INT, EstoqueID INT) \n" +
			"SET NOCOUNT ON \n" +
			" \n" +
			"INSERT @RECEB \n" +
			"SELECT MovEndereco_ID, \n" +
			"       MEIDModeloChecadoID, \n" +
			"       SUM(ISNULL(MEIDQuantChecada,0)), \n" +
			"       MEIDEnderecoID \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			" WHERE MEndTipo IN('e','o') \n" +
			"   AND MEndSituacao IN('F','A') \n" +
			"   AND MEndItemStatus = 'F' \n" +
			"   AND MEIDStatus IN('F') \n" +
			" GROUP BY MovEndereco_ID, MEIDModeloChecadoID, MEIDEnderecoID \n" +
			" \n" +
			"INSERT @ARMAZ \n" +
			"SELECT MovEndereco_ID, \n" +
			"       MEndItemOSOrigemID, \n" +
			"       MEndItemModeloID, \n" +
			"       SUM(ISNULL(MEndItemQuant,0)), \n" +
			"       MEndEnderecoID \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			" WHERE MEndTipo = 'a' \n" +
			"   AND MEndSituacao IN('L','F','P') \n" +
			"   AND MEndItemStatus IN('L','F','P') \n" +
			" GROUP BY MovEndereco_ID, MEndItemOSOrigemID, MEndItemModeloID, MEndEnderecoID \n" +
			" \n" +
			"SELECT DISTINCT \n" +
			"       OSID \n" +
			"  FROM @RECEB \n" +
			" WHERE EstoqueID IN( SELECT DISTINCT RR.EstoqueID \n" +
			"                       FROM @RECEB RR \n" +
			"                      WHERE OSID IN( SELECT DISTINCT OSID \n" +
			"                                       FROM( SELECT OSID = R.OSID, \n" +
			"                                                    Quant = SUM(R.Quant) \n" +
			"                                               FROM @RECEB R \n" +
			"                                              GROUP BY R.OSID \n" +
			"                                              UNION ALL \n" +
			"                                             SELECT A.SUBOSID, Quant = -SUM(A.Quant) \n" +
			"                                               FROM @ARMAZ A \n" +
			"                                              GROUP BY A.SUBOSID \n" +
			"                                           ) X \n" +
			"                                      GROUP BY X.OSID \n" +
			"                                     HAVING SUM(Quant) <> 0 \n" +
			"                                   ) \n" +
			"                        AND RR.EstoqueID = ? \n" +
			"                   )";
		Cronometro.start();
		// The single ? is the RR.EstoqueID filter, so the whole batch takes only the address ID;
		// each returned row has the order ID in column 0.
		ArrayList<Object[]> rows =
			Local.getLocal().readRegistrosToArrayListOfArray(query, new Object[]{enderecoOrigemID});
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (rows == null || rows == Conexao.ERRO){
			return null;
		}else{
			// A fresh list is built even when no rows come back, so an empty list means no pending
			// orders while null is kept for a failed read.
			ArrayList<Integer> rows2 = new ArrayList<Integer>();
			for(Object[] linha : rows){
				rows2.add((Integer)linha[0]);	
			}
			return rows2;
		}
	}

	public boolean selecionarSubOS(Integer estoqueOrigemID, Integer idSubOS){
		String query =
			"DECLARE @RECEB TABLE(OSID INT, ModeloID INT, Quant INT, EstoqueID INT) \n" +
			"DECLARE @ARMAZ TABLE(OSID INT, SUBOSID INT, ModeloID INT, Quant INT, EstoqueID INT) \n" +
			"SET NOCOUNT ON \n" +
			" \n" +
			"INSERT @RECEB \n" +
			"SELECT MovEndereco_ID, \n" +
			"       MEIDModeloChecadoID, \n" +
			"       SUM(ISNULL(MEIDQuantChecada,0)), \n" +
			"       MEIDEnderecoID \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			" WHERE MEndTipo IN('e','o') \n" +
			"   AND MEndSituacao IN('F','A') \n" +
			"   AND MEndItemStatus = 'F' \n" +
			"   AND MEIDStatus IN('F') \n" +
			" GROUP BY MovEndereco_ID, MEIDModeloChecadoID, MEIDEnderecoID \n" +
			" \n" +
			"INSERT @ARMAZ \n" +
			"SELECT MovEndereco_ID, \n" +
			"       MEndItemOSOrigemID, \n" +
			"       MEndItemModeloID, \n" +
			"       SUM(ISNULL(MEndItemQuant,0)), \n" +
			"       MEndEnderecoID \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			" WHERE MEndTipo = 'a' \n" +
			"   AND MEndSituacao IN('L','F','P') \n" +
			"   AND MEndItemStatus IN('L','F','P') \n" +
			" GROUP BY MovEndereco_ID, MEndItemOSOrigemID, MEndItemModeloID, MEndEnderecoID \n" +
			" \n" +
			"SELECT DISTINCT \n" +
			"       RRR.OSID \n" +
			"  FROM @RECEB RRR \n" +
			" WHERE EstoqueID IN( SELECT DISTINCT RR.EstoqueID \n" +
			"                       FROM @RECEB RR \n" +
			"                      WHERE OSID IN( SELECT DISTINCT OSID \n" +
			"                                       FROM( SELECT OSID = R.OSID, \n" +
			"                                                    Quant = SUM(R.Quant) \n" +
			"                                               FROM @RECEB R \n" +
			"                                              GROUP BY R.OSID \n" +
			"                                              UNION ALL \n" +
			"                                             SELECT A.SUBOSID, Quant = -SUM(A.Quant) \n" +
			"                                               FROM @ARMAZ A \n" +
			"                                              GROUP BY A.SUBOSID \n" +
			"                                           ) X \n" +
			"                                      GROUP BY X.OSID \n" +
			"                                     HAVING SUM(Quant) <> 0 \n" +
			"                                   ) \n" +
			"                        AND RR.EstoqueID = ? \n" +
			"                   ) \n" +
			"   AND RRR.OSID = ?";
		Cronometro.start();
		// Parameters are bound in text order: the address goes to RR.EstoqueID and the order ID to
		// RRR.OSID.
		Object row =
			Local.getLocal().readValorUnico(query, new Object[]{estoqueOrigemID, idSubOS}, 0);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return false;
		}else if (((Integer)row).compareTo(idSubOS) == 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns how much of one model is still unplaced for a given source order and address.
	 * Positive detail rows count only with status 'F', negative ones with 'L' or 'F', so recorded
	 * withdrawals lower the total: +20 finished and -5 pending gives 15. Only 'e'/'o' orders in
	 * situation 'F' or 'A' whose separation flag is unset are counted. SUM over no rows is NULL,
	 * which, like an error, becomes zero.
	 */
	public BigDecimal getQuantidadeRestanteProduto(Integer idOS, Integer modeloID, Integer estoqueID){
		String query =
			"SELECT SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0)) \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			" WHERE MEndTipo IN('e','o') \n" +
			"   AND MEndSituacao IN('F','A') \n" +
			"   AND MEndItemStatus IN('F') \n" +
			"   AND (MEIDQuantChecada > 0 AND MEIDStatus IN('F') OR MEIDQuantChecada < 0 AND MEIDStatus IN('L','F')) \n" +
			"   AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n" +
			"   AND MovEndereco_ID = ? \n" +
			"   AND MEIDEnderecoID = ? \n" +
			"   AND MEndItemModeloID = ?";
		// The array reorders the arguments to follow the WHERE clause: order ID, then address,
		// then model, although the method signature takes model before address.
		Object[] parametros = {idOS, estoqueID, modeloID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return new BigDecimal(0);
		}else{
			// The cast relies on the driver returning the SUM of the decimal expression as
			// BigDecimal.
			return (BigDecimal)row;	
		}
	}

	/**
	 * Same net-quantity sum as getQuantidadeRestanteProduto but for a single MovEnderecosItems row
	 * at one address, with no filter on order type, situation or separation flag; no rows or an
	 * error give zero.
	 */
	public BigDecimal getQuantidadeRestanteProdutoByOSItemID(Integer movEnderecosItemID, Integer estoqueID){
		String query =
			"SELECT SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0)) \n" +
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			" WHERE (MEIDQuantChecada > 0 AND MEIDStatus IN('F') OR MEIDQuantChecada < 0 AND MEIDStatus IN('L','F')) \n" +
			"   AND MovEnderecosItem_ID = ? \n" +
			"   AND MEIDEnderecoID = ?";
		Object[] parametros = {movEnderecosItemID, estoqueID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return new BigDecimal(0);
		}else{
			return (BigDecimal)row;	
		}
	}

	/**
	 * Sums MEQuant in MovEstoques for one address, process and model, which is the stock balance
	 * those movements produce there. Since all grouping columns are fixed by the WHERE clause, the
	 * GROUP BY yields at most one row; no movements produce no row and the method returns zero.
	 */
	public BigDecimal getQuantidadeRestanteProdutoProcesso(Integer processoID, Integer modeloID, Integer estoqueID){
		String query =
			"SELECT SUM(ISNULL(MEQuant,0)) \n" +
			"  FROM MovEstoques WITH(NOLOCK) \n" +
			" WHERE MEEstoqueID = ? \n" +
			"   AND MEProcessoID = ? \n" +
			"   AND MEModeloID = ? \n" +
			" GROUP BY MEProcessoID, MEModeloID";
		Cronometro.start();
		// Bound in WHERE order: address, process, model, which differs from the method's argument
		// order.
		Object row = Local.getLocal().readValorUnico(query, new Object[]{estoqueID, processoID, modeloID}, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return new BigDecimal(0);
		}else{
			return ((BigDecimal)row);	
		}
	}

	/**
	 * True when any item of the model at the address, in an open 'e'/'o' order without the
	 * separation flag, still has a non-zero net checked quantity; the HAVING clause drops fully
	 * withdrawn items such as +5 and -5. TOP 1 means only existence matters, and a read error
	 * counts as false.
	 */
	public boolean isProdutoDaSubOS(Integer modeloID, Integer estoqueID){
		String query =
			"SELECT TOP 1 MovEnderecosItem_ID \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			" WHERE MEndTipo IN('e','o') \n" +
			"   AND MEndSituacao IN('F','A') \n" +
			"   AND MEndItemStatus IN('F') \n" +
			"   AND (MEIDQuantChecada > 0 AND MEIDStatus IN('F') OR MEIDQuantChecada < 0 AND MEIDStatus IN('L','F')) \n" +
			"   AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n" +
			"   AND MEIDEnderecoID = ? \n" +
			"   AND MEndItemModeloID = ? \n" +
			" GROUP BY MovEnderecosItem_ID \n" +
			"HAVING SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0)) <> 0";
		Object[] parametros = {estoqueID, modeloID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Checks whether a model may be stored in the given rua and area. A cursor reads the codes of
	 * active 'F' addresses linked to the model by active EstoquesRegras in the branch; each code
	 * gets a trailing '-' and is split on '-', and the first numeric piece becomes the rua paired
	 * with that address's area. For code "A-12-03" with area 'B', piece "A" is skipped and (12,
	 * 'B') is stored. A code with no numeric piece stores the requested rua with that area. The
	 * result counts exact matches plus 1 when no rule produced any row, so a model without rules
	 * fits anywhere.
	 */
	public boolean verificaCompatibilidadeRuaArea(Integer modeloID, Integer rua, String area){
		String query =
			"DECLARE @ENDERECOS_MODELO VARCHAR(140) \n" +
			"DECLARE @DELIMITADOR VARCHAR(100) \n" +
			"DECLARE @S VARCHAR(140) \n" +
			"DECLARE @ModeloID INT \n" +
			"DECLARE @RUAS_AREA_MODELO TABLE(Rua INT, Area CHAR(1)) \n" +
			"DECLARE @Area_Modelo CHAR(1) \n" +
			"DECLARE @Rua_Restrita INT \n" +
			"DECLARE @Area_Restrita CHAR(1) \n" +
			"DECLARE @FilialID INT \n" +
			"DECLARE @RESULT INT \n" +
			"DECLARE @EstoqueAjusteID INT \n" +
			"SET NOCOUNT ON \n" +
			" \n" +
			"SET @ModeloID = ? \n" +
			"SET @DELIMITADOR = '-' \n" +
			"SET @Area_Restrita = ? \n" +
			"SET @Rua_Restrita = ? \n" +
			"SET @FilialID = ? \n" +
			"SET @EstoqueAjusteID = ? \n" +
			" \n" +
			"DECLARE c_RUAS CURSOR FOR \n" +
			"  SELECT DISTINCT \n" +
			"         Estoque = ISNULL(Estoque, @Rua_Restrita), \n" +
			"         EstAreaSeparacao = ISNULL(EstAreaSeparacao, '') \n" +
			"    FROM EstoquesRegras WITH(NOLOCK) \n" +
			"         INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
			"   WHERE EREstoqueID IS NOT NULL \n" +
			"     AND ERModeloID = @ModeloID \n" +
			"     AND ISNULL(ERAtivo, 1) = 1 \n" +
			"     AND EstIsEndereco = 1 \n" +
			"     AND ISNULL(EstAtivo,1)=1 \n" +
			"     AND EstTipo = 'F' \n" +
			"     AND EstFilialID = @FilialID \n" +
			"     AND EREstoqueID NOT IN(@EstoqueAjusteID) \n" +
			" \n" +
			"OPEN c_RUAS \n" +
			"FETCH NEXT FROM c_RUAS INTO @ENDERECOS_MODELO, @Area_Modelo \n" +
			"WHILE @@FETCH_STATUS = 0 \n" +
			"  BEGIN \n" +
			" \n" +
			"    IF LEN(@ENDERECOS_MODELO) > 0 SET @ENDERECOS_MODELO = @ENDERECOS_MODELO + @DELIMITADOR \n" +
			"    WHILE LEN(@ENDERECOS_MODELO) > 0 \n" +
			"    BEGIN \n" +
			"      SELECT @S = LTRIM(SUBSTRING(@ENDERECOS_MODELO, 1, CHARINDEX(@DELIMITADOR, @ENDERECOS_MODELO) - 1)) \n" +
			"      IF ISNUMERIC(@S) = 1 \n" +
			"      BEGIN \n" +
			"        IF NOT EXISTS (SELECT * FROM @RUAS_AREA_MODELO WHERE Rua = CONVERT(INT, @S) AND Area = @Area_Modelo) \n" +
			"          INSERT INTO @RUAS_AREA_MODELO (Rua, Area) VALUES (CONVERT(INT, @S), @Area_Modelo) \n" +
			"        BREAK \n" +
			"      END \n" +
			"      SELECT @ENDERECOS_MODELO = SUBSTRING(@ENDERECOS_MODELO, CHARINDEX(@DELIMITADOR, @ENDERECOS_MODELO) + 1, LEN(@ENDERECOS_MODELO)) \n" +
			"    END \n" +
			" \n" +
			"    IF ISNUMERIC(@S) = 0 \n" +
			"      INSERT INTO @RUAS_AREA_MODELO (Rua, Area) VALUES (@Rua_Restrita, @Area_Modelo) \n" +
			" \n" +
			"    FETCH NEXT FROM c_RUAS INTO @ENDERECOS_MODELO, @Area_Modelo \n" +
			"  END \n" +
			" \n" +
			"CLOSE c_RUAS \n" +
			"DEALLOCATE c_RUAS \n" +
			" \n" +
			"SELECT @RESULT = COUNT(*) + (CASE WHEN NOT EXISTS (SELECT * FROM @RUAS_AREA_MODELO) THEN 1 ELSE 0 END) \n" +
			"  FROM @RUAS_AREA_MODELO \n" +
			" WHERE Rua = @Rua_Restrita \n" +
			"   AND Area = @Area_Restrita \n" +
			" \n" +
			"SELECT @RESULT";
		// Order follows the SET statements: model, area, rua, branch, adjustment stock; area comes
		// before rua here even though the signature lists rua first.
		Object[] parametros = {modeloID, area, rua, filialID, Config.getConfig().getEstoqueAjusteID()};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return false;
		}else{
			// With rules (12,'A') and (14,'B'), rua 12 area 'A' counts 1 and passes, rua 13 counts
			// 0 and fails; a read error also fails.
			return (((Integer)row) > 0);
		}
	}

	/**
	 * Returns the open 'a' order (situation 'L') with the lowest ID on the given address, as one
	 * row of ID, area and rua, or an empty list when there is none; null only on a failed read.
	 */
	public ArrayList<Object[]> getNovaOS(Integer enderecoMovelID){
		String query = 
			"DECLARE @EstoqueID INT \n" +
			"SET @EstoqueID = ? \n" +
			"SELECT TOP 1 \n" +
			"       MovEndereco_ID, \n" +
			"       MEndAreaSeparacao, \n" +
			"       MEndRua \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			" WHERE MEndTipo = 'a' \n" +
			"   AND MEndSituacao = 'L' \n" +
			"   AND MEndEnderecoID = @EstoqueID \n" +
			" ORDER BY MovEndereco_ID";
		Object[] parametros = {enderecoMovelID};
		Cronometro.start();
		ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (rows == null || rows == Conexao.ERRO){
			return null;
		}else{
			return rows;
		}
	}

	/**
	 * Lists address codes where the model may go or already lies in the branch: the first SELECT
	 * takes 'F' addresses tied to the model by active rules, the second takes 'F' addresses whose
	 * saldo rows with the fixed year, month and day keys shown, under statuses with MESReal = 1,
	 * have a positive sum of entries plus exits. UNION removes codes found by both parts.
	 */
	public ArrayList<Object[]> getEnderecosDoProduto(Integer modeloID){
		String query = 
			"DECLARE @FilialID INT \n" +
			"DECLARE @ModeloID INT \n" +
			"SET NOCOUNT ON \n" +
			"SET @FilialID = ? \n" +
			"SET @ModeloID = ? \n" +
			"SELECT Estoque \n" +
			"  FROM EstoquesRegras WITH(NOLOCK) \n" +
			"       INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
			" WHERE EREstoqueID IS NOT NULL \n" +
			"   AND ERModeloID = @ModeloID \n" +
			"   AND ISNULL(ERAtivo, 1) = 1 \n" +
			"   AND EstIsEndereco = 1 \n" +
			"   AND ISNULL(EstAtivo,1)=1 \n" +
			"   AND EstTipo = 'F' \n" +
			"   AND EstFilialID = @FilialID \n" +
			" UNION \n" +
			"SELECT Estoque \n" +
			"  FROM Estoques WITH(NOLOCK) \n" +
			"       INNER JOIN EstoqueSaldos WITH(NOLOCK) ON Estoque_ID = ESEstoqueID \n" +
			"       INNER JOIN MovEstoquesStatus WITH(NOLOCK) on movestoquesstatu_id = esstatuid \n" +
			" WHERE ESAnoID = 9999 \n" +
			"   AND ESMesID = 99 \n" +
			"   AND ESDiaID = 99 \n" +
			"   AND MESReal = 1 \n" +
			"   AND EstIsEndereco = 1 \n" +
			"   AND EstTipo = 'F' \n" +
			"   AND ISNULL(EstAtivo,1) = 1 \n" +
			"   AND EstFilialID = @FilialID \n" +
			"   AND ESFilialID = @FilialID \n" +
			"   AND ESModeloID = @ModeloID \n" +
			" GROUP BY Estoque \n" +
			"HAVING SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) > 0";
		Object[] parametros = {filialID, modeloID};
		Cronometro.start();
		ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (rows == null || rows == Conexao.ERRO){
			return null;
		}else{
			return rows;
		}
	}

	/**
	 * Counts unfinished work on the address across three groups: pending details of 't'/'s'
	 * orders, pending details of 'e'/'o' orders, and pending items of 'r' orders whose own address
	 * is this one. It is available only when the total is 0, for example 2 + 0 + 1 = 3 means busy.
	 * A read error returns true, so a failure reports the address as available.
	 */
	public boolean isEnderecoMovelDestinoDisponivel(Integer estoqueID){
		String query = 
			"DECLARE @EstoqueID INT \n" +
			"SET NOCOUNT ON \n" +
			"SET @EstoqueID = ? \n" +
			"SELECT SUM(ISNULL(QTD,0)) \n" +
			"  FROM( SELECT QTD=COUNT(*) \n" +
			"          FROM MovEnderecos WITH(NOLOCK) \n" +
			"               INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"               INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			"         WHERE MEndTipo IN('t','s') \n" +
			"           AND MEndSituacao IN('L','P') \n" +
			"           AND MEIDStatus IN('L','P') \n" +
			"           AND MEIDEnderecoID = @EstoqueID \n" +
			"         UNION ALL \n" +
			"        SELECT QTD=COUNT(*) \n" +
			"          FROM MovEnderecos WITH(NOLOCK) \n" +
			"               INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"               INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			"         WHERE MEndTipo IN('e','o') \n" +
			"           AND MEndSituacao IN('L','P','A') \n" +
			"           AND MEIDStatus IN('L','P') \n" +
			"           AND MEIDEnderecoID = @EstoqueID \n" +
			"         UNION ALL \n" +
			"        SELECT QTD=COUNT(*) \n" +
			"          FROM MovEnderecos WITH(NOLOCK) \n" +
			"               INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"         WHERE MEndTipo IN ('r') \n" +
			"           AND MEndSituacao IN('L','P') AND MEndItemStatus IN('L', 'P') \n" +
			"           AND MEndEnderecoID = @EstoqueID \n" +
			"      ) X";
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{estoqueID}, 0);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return true;
		}else{
			return (((Integer)row) == 0);
		}
	}
	
	/**
	 * Fills the local temporary table #AreasRuasModelo with labels such as "Área B, Rua 12" for
	 * the model's rule addresses and points the grid at it. The split on '-' keeps only the first
	 * numeric piece of each code, NOT EXISTS skips duplicate labels, and codes without a numeric
	 * piece add nothing, unlike verificaCompatibilidadeRuaArea. A '#' table lives only in the SQL
	 * Server session that created it, so the grid reads it only on that same connection. If the
	 * table cannot be created, nothing runs and the timer is not checked.
	 */
	public void getAreasRuasToGrade(Integer modeloID, CadastroNavegacaoGrade grade){
		String tabelaTemporaria = "#AreasRuasModelo";
		String[] strCampos = new String[]{
			"AreasRuas_ID INT IDENTITY",
			"Destino      VARCHAR(40)"
		};
		if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)){
			String query = 
				"DECLARE @FilialID INT \n" +
				"DECLARE @ENDERECOS_MODELO VARCHAR(140) \n" +
				"DECLARE @DELIMITADOR VARCHAR(100) \n" +
				"DECLARE @S VARCHAR(140) \n" +
				"DECLARE @ModeloID INT \n" +
				"DECLARE @Area_Modelo CHAR(1) \n" +
				"SET NOCOUNT ON \n" +
				" \n" +
				"SET @FilialID = ? \n" +
				"SET @ModeloID = ? \n" +
				"SET @DELIMITADOR = '-' \n" +
				" \n" +
				"DECLARE c_RUAS CURSOR FOR \n" +
				"  SELECT DISTINCT \n" +
				"         EstAreaSeparacao, \n" +
				"         Estoque \n" +
				"    FROM EstoquesRegras WITH(NOLOCK) \n" +
				"         INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
				"   WHERE EREstoqueID IS NOT NULL \n" +
				"     AND ERModeloID IN(@ModeloID) \n" +
				"     AND ISNULL(ERAtivo, 1) = 1 \n" +
				"     AND EstIsEndereco = 1 \n" +
				"     AND ISNULL(EstAtivo,1)=1 \n" +
				"     AND EstTipo = 'F' \n" +
				"     AND EstFilialID = @FilialID \n" +
				" \n" +
				"OPEN c_RUAS \n" +
				"FETCH NEXT FROM c_RUAS INTO @Area_Modelo, @ENDERECOS_MODELO \n" +
				"WHILE @@FETCH_STATUS = 0 \n" +
				"  BEGIN \n" +
				" \n" +
				"    IF LEN(@ENDERECOS_MODELO) > 0 SET @ENDERECOS_MODELO = @ENDERECOS_MODELO + @DELIMITADOR \n" +
				"    WHILE LEN(@ENDERECOS_MODELO) > 0 \n" +
				"    BEGIN \n" +
				"      SELECT @S = LTRIM(SUBSTRING(@ENDERECOS_MODELO, 1, CHARINDEX(@DELIMITADOR, @ENDERECOS_MODELO) - 1)) \n" +
				"      IF ISNUMERIC(@S) = 1 \n" +
				"      BEGIN \n" +
				"        IF NOT EXISTS (SELECT * FROM " + tabelaTemporaria + " WHERE Destino = 'Área ' + @Area_Modelo + ', Rua ' + @S) \n" +
				"          INSERT INTO " + tabelaTemporaria + " (Destino) VALUES ('Área ' + @Area_Modelo + ', Rua ' + @S) \n" +
				"        BREAK \n" +
				"      END \n" +
				"      SELECT @ENDERECOS_MODELO = SUBSTRING(@ENDERECOS_MODELO, CHARINDEX(@DELIMITADOR, @ENDERECOS_MODELO) + 1, LEN(@ENDERECOS_MODELO)) \n" +
				"    END \n" +
				" \n" +
				"    FETCH NEXT FROM c_RUAS INTO @Area_Modelo, @ENDERECOS_MODELO \n" +
				"  END \n" +
				" \n" +
				"CLOSE c_RUAS \n" +
				"DEALLOCATE c_RUAS";
			Object[] parametros = {filialID, modeloID};
			Cronometro.start();
			if (Local.getLocal().executaSQL(query, parametros)){
				String querySelect = "*";
				String queryWhere = "1=1";
				String queryOrderBy = "Destino";
				String alias = "Areas e Ruas";
				// The SysEscopo names the temporary table as both source and FROM clause, selects
				// every column and sorts by the label text.
				SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
				grade.setSysEscopo(se);
			}
			Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		}	
	}
	
	/**
	 * Returns the highest ID among open 'a' orders on the address, whereas getNovaOS returns the
	 * lowest; MAX over no rows is NULL, so the method returns null when none is open.
	 */
	public Integer getNovaOSID(Integer estoqueID, String areaSeparacao, Integer rua){
		String query = 
			"SELECT MAX(MovEndereco_ID) \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			" WHERE MEndEnderecoID = ? \n" +
			"   AND MEndTipo = 'a' \n" +
			"   AND MEndSituacao = 'L'";
		Object[] parametros = {estoqueID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return null;
		}else{
			return (Integer)row;	
		}
	}

	public Integer criaOSArmazenagem(Integer estoqueID, String areaSeparacao, Integer rua){
		String query =
			"DECLARE @NewRowID INT \n" +
			"SET NOCOUNT ON \n" +
			"INSERT INTO MovEnderecos (MEndEnderecoID, MEndTipo, MEndSituacao, MEndAreaSeparacao, MEndRua) VALUES (?, 'a', 'L', ?, ?) \n" +
			"IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
			"  SET @NewRowID = SCOPE_IDENTITY() \n" +
			"SELECT @NewRowID";
		Object[] parametros = {estoqueID, areaSeparacao, rua};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return null;
		}else{
			return (Integer)row;	
		}
	}

	/**
	 * Sets area and rua on an order only while they are still null or already equal to the new
	 * values: an order with NULL/NULL accepts 'A'/12, but a later call with 'B'/12 fails
	 * ISNULL('A','B') = 'B' and changes nothing. The returned flag is executaSQL's; with NOCOUNT
	 * ON the batch does not report how many rows changed.
	 */
	public boolean atualizaAreaRuaOS(Integer idNovaOS, String areaSeparacao, Integer rua){
		String query =
			"DECLARE @Area VARCHAR(1) \n" +
			"DECLARE @Rua  INT \n" +
			"DECLARE @OSID INT \n" +
			"SET NOCOUNT ON \n" +
			"SET @Area = ? \n" +
			"SET @Rua = ? \n" +
			"SET @OSID = ? \n" +
			"UPDATE MovEnderecos \n" +
			"   SET MEndAreaSeparacao = @Area, MEndRua = @Rua \n" +
			" WHERE MovEndereco_ID = @OSID \n" +
			"   AND ISNULL(MEndAreaSeparacao,@Area) = @Area \n" +
			"   AND ISNULL(MEndRua,@Rua) = @Rua";
		Cronometro.start();
		// Bound in SET order: area, rua, then the order ID, which differs from the signature
		// order.
		boolean sucesso = Local.getLocal().executaSQL(query, new Object[]{areaSeparacao, rua, idNovaOS});
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		return sucesso;
	}
	
	/**
	 * Adds quantity of a model from one origin order to an 'a' order. It first looks for an item
	 * of that order, model and origin in status 'L' or 'P'; if found, the quantity is added to it
	 * (5 plus 3 gives 8), otherwise a new item in status 'L' is inserted. A failed lookup also
	 * takes the insert path.
	 */
	public boolean insereProduto(Integer idNovaOS, Integer modeloID, BigDecimal quant, Integer idSubOS){
		String query =
			"SELECT MovEnderecosItem_ID \n" +
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
			" WHERE MEndItemMovEnderecoID = ? \n" +
			"   AND MEndItemModeloID = ? \n" +
			"   AND MEndItemOSOrigemID = ? \n" +
			"   AND MEndItemStatus IN('L','P')";
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{idNovaOS, modeloID, idSubOS}, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			query = 
				"INSERT INTO MovEnderecosItems (MEndItemMovEnderecoID, MEndItemModeloID, MEndItemQuant, MEndItemOSOrigemID, MEndItemStatus) \n" +
				"VALUES (?, ?, ?, ?, 'L')";
			Cronometro.start();
			boolean sucesso = Local.getLocal().executaSQL(query, new Object[]{idNovaOS, modeloID, quant, idSubOS});
			Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
			return sucesso;
		}else{
			Integer movEnderecosItemID = (Integer)row;
			query = 
				"UPDATE MovEnderecosItems SET \n" +
				"       MEndItemQuant = ISNULL(MEndItemQuant,0) + ? \n" +
				" WHERE MovEnderecosItem_ID = ?";
			Cronometro.start();
			boolean sucesso = Local.getLocal().executaSQL(query, new Object[]{quant, movEnderecosItemID});
			Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
			return sucesso;
		}
	}
	
	/**
	 * Returns the distinct area and EstRua pairs of the model's active 'F' rule addresses in the
	 * branch, reading the rua column directly instead of parsing it from the address code as the
	 * cursor-based methods do.
	 */
	public ArrayList<Object[]> getAreasRuasModelo(Integer modeloID){
		String query =
			"DECLARE @FilialID INT \n" +
			"DECLARE @ModeloID INT \n" +
			"SET NOCOUNT ON \n" +
			"SET @FilialID = ? \n" +
			"SET @ModeloID = ? \n" +
			" \n" +
			"  SELECT DISTINCT \n" +
			"         EstAreaSeparacao, \n" +
			"         EstRua \n" +
			"    FROM EstoquesRegras WITH(NOLOCK) \n" +
			"         INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
			"   WHERE EREstoqueID IS NOT NULL \n" +
			"     AND ERModeloID = @ModeloID \n" +
			"     AND ISNULL(ERAtivo, 1) = 1 \n" +
			"     AND EstFilialID = @FilialID \n" +
			"     AND EstIsEndereco = 1 \n" +
			"     AND ISNULL(EstAtivo,1)=1 \n" +
			"     AND EstTipo = 'F'";
		Object[] parametros = {filialID, modeloID};
		Cronometro.start();
		ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (rows == null || rows == Conexao.ERRO){
			return null;
		}else{
			return rows;
		}
	}

	/**
	 * Returns the quantity on the open ('L' or 'P') item of one 'a' order for a given origin order
	 * and model, from the first row read; zero when no such item exists or the read fails.
	 */
	public BigDecimal getQuantidadeChecadaProduto(Integer idOS, Integer idSubOS, Integer modeloID){
		String query =
			"SELECT MEndItemQuant \n" +
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
			" WHERE MEndItemMovEnderecoID = ? \n" +
			"   AND MEndItemOSOrigemID = ? \n" +
			"   AND MEndItemModeloID = ? \n" +
			"   AND MEndItemStatus IN('L','P')";
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, idSubOS, modeloID}, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return new BigDecimal(0);
		}else{
			return ((BigDecimal)row);	
		}
	}
	
	/**
	 * Totals what all 'a' orders in situations and item statuses 'L', 'F' or 'P' already hold for
	 * one origin order and model, for example items of 4 and 6 in two orders give 10; zero when
	 * nothing matches.
	 */
	public BigDecimal getQuantidadeChecadaProdutoExato(Integer idSubOS, Integer modeloID){
		String query =
			"SELECT SUM(ISNULL(MEndItemQuant, 0)) \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			" WHERE MEndTipo = 'a' \n" +
			"   AND MEndItemOSOrigemID = ? \n" +
			"   AND MEndSituacao IN('L','F','P') \n" +
			"   AND MEndItemStatus IN('L','F','P') \n" +
			"   AND MEndItemModeloID = ?";
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{idSubOS, modeloID}, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return new BigDecimal(0);
		}else{
			return ((BigDecimal)row);	
		}
	}

	/**
	 * Like getQuantidadeChecadaProduto but also accepts finished ('F') items, so a closed item of
	 * the order still reports its quantity.
	 */
	public BigDecimal getQuantidadeChecadaProdutoUnitario(Integer idOS, Integer idSubOS, Integer modeloUnitarioID){
		String query =
			"SELECT MEndItemQuant \n" +
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
			"WHERE MEndItemMovEnderecoID = ? \n" +
			"  AND MEndItemOSOrigemID = ? \n" +
			"  AND MEndItemModeloID = ? \n" +
			"  AND MEndItemStatus IN('L','F','P')";
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, idSubOS, modeloUnitarioID}, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return new BigDecimal(0);
		}else{
			return ((BigDecimal)row);	
		}
	}	

	/**
	 * Tells whether the origin order's checked models allow the requested area and rua. The cursor
	 * walks, through LEFT JOINs, from the order's items to their checked models, rules and
	 * addresses; a NULL code, meaning a detail or rule is absent, stores the requested pair and
	 * BREAK leaves the cursor loop, so the answer becomes true. Otherwise codes are split on '-'
	 * like in verificaCompatibilidadeRuaArea and the first numeric piece is stored with the
	 * address area. Unlike that method, an empty table adds nothing, so the count alone decides.
	 */
	public boolean verificaNecessidade(Integer idSubOS, String areaSeparacao, Integer ruaDestino){
		String query =
			"DECLARE @ENDERECOS_MODELO VARCHAR(140) \n" +
			"DECLARE @DELIMITADOR VARCHAR(100) \n" +
			"DECLARE @S VARCHAR(140) \n" +
			"DECLARE @subOS INT \n" +
			"DECLARE @RUAS_AREA_MODELO TABLE(Rua INT, Area CHAR(1)) \n" +
			"DECLARE @Area_Modelo CHAR(1) \n" +
			"DECLARE @Rua_Restrita INT \n" +
			"DECLARE @Area_Restrita CHAR(1) \n" +
			"DECLARE @RESULT INT \n" +
			"SET NOCOUNT ON \n" +
			" \n" +
			"SET @subOS = ? \n" +
			"SET @DELIMITADOR = '-' \n" +
			"SET @Area_Restrita = ? \n" +
			"SET @Rua_Restrita = ? \n" +
			" \n" +
			"DECLARE c_RUAS CURSOR FOR \n" +
			" SELECT DISTINCT \n" +
			"        Estoque, \n" +
			"        EstAreaSeparacao \n" +
			"   FROM MovEnderecosItems WITH(NOLOCK) \n" +
			"        LEFT JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			"        LEFT JOIN EstoquesRegras WITH(NOLOCK) ON MEIDModeloChecadoID = ERModeloID \n" +
			"        LEFT JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
			"  WHERE MEndItemMovEnderecoID = @subOS \n" +
			"    AND ISNULL(ERAtivo, 1) = 1 \n" +
			" \n" +
			"OPEN c_RUAS \n" +
			"FETCH NEXT FROM c_RUAS INTO @ENDERECOS_MODELO, @Area_Modelo \n" +
			"WHILE @@FETCH_STATUS = 0 \n" +
			"  BEGIN \n" +
			" \n" +
			"    IF @ENDERECOS_MODELO IS NULL \n" +
			"    BEGIN \n" +
			"      INSERT INTO @RUAS_AREA_MODELO (Rua, Area) VALUES (@Rua_Restrita, @Area_Restrita) \n" +
			"      BREAK \n" +
			"    END \n" +
			" \n" +
			"    IF LEN(@ENDERECOS_MODELO) > 0 SET @ENDERECOS_MODELO = @ENDERECOS_MODELO + @DELIMITADOR \n" +
			"    WHILE LEN(@ENDERECOS_MODELO) > 0 \n" +
			"    BEGIN \n" +
			"      SELECT @S = LTRIM(SUBSTRING(@ENDERECOS_MODELO, 1, CHARINDEX(@DELIMITADOR, @ENDERECOS_MODELO) - 1)) \n" +
			"      IF ISNUMERIC(@S) = 1 \n" +
			"      BEGIN \n" +
			"        INSERT INTO @RUAS_AREA_MODELO (Rua, Area) VALUES (CONVERT(INT, @S), @Area_Modelo) \n" +
			"        BREAK \n" +
			"      END \n" +
			"      SELECT @ENDERECOS_MODELO = SUBSTRING(@ENDERECOS_MODELO, CHARINDEX(@DELIMITADOR, @ENDERECOS_MODELO) + 1, LEN(@ENDERECOS_MODELO)) \n" +
			"    END \n" +
			" \n" +
			"    IF ISNUMERIC(@S) = 0 \n" +
			"      INSERT INTO @RUAS_AREA_MODELO (Rua, Area) VALUES (@Rua_Restrita, @Area_Modelo) \n" +
			" \n" +
			"    FETCH NEXT FROM c_RUAS INTO @ENDERECOS_MODELO, @Area_Modelo \n" +
			"  END \n" +
			" \n" +
			"CLOSE c_RUAS \n" +
			"DEALLOCATE c_RUAS \n" +
			" \n" +
			"SELECT @RESULT = COUNT(*) \n" +
			"  FROM @RUAS_AREA_MODELO \n" +
			" WHERE Rua = @Rua_Restrita \n" +
			"   AND Area = @Area_Restrita \n" +
			" \n" +
			"SELECT @RESULT";
		// Bound in SET order: origin order, area, then rua.
		Object[] parametros = {idSubOS, areaSeparacao, ruaDestino};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return false;
		}else{
			return (((Integer)row) > 0);
		}
	}
	
	/**
	 * Points the grid at a derived table of the items still on the origin address: product name,
	 * net quantity cast to INT, and order ID, dropping items whose net is zero. The address is
	 * passed as a parameter inside the SysEscopo, so no database call happens here and the timer
	 * measures only building the scope; the grid sorts by product, then order.
	 */
	public void populaGridProgresso(Integer enderecoMovelOrigemID, CadastroNavegacaoGrade grade){
		String queryFrom = 
			"(SELECT MovEnderecosItem_ID, \n" +
			"       Produto = (SELECT Modelo FROM Modelos WITH(NOLOCK) WHERE Modelo_ID = MEndItemModeloID), \n" +
			"       Quant = CAST(SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0)) AS INT), \n" +
			"       OS = MovEndereco_ID \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			" WHERE MEndTipo IN('e','o') \n" +
			"   AND MEndSituacao IN('F','A') \n" +
			"   AND MEndItemStatus IN('F','L','P') \n" +
			"   AND (MEIDQuantChecada > 0 AND MEIDStatus IN('F','L','P') OR MEIDQuantChecada < 0 AND MEIDStatus IN('L','F')) \n" +
			"   AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n" +
			"   AND MEIDEnderecoID = ? \n" +
			" GROUP BY MovEnderecosItem_ID, MovEndereco_ID, MEndItemModeloID \n" +
			"HAVING SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0)) <> 0 \n" +
			") X";
		Object[] parametros = {enderecoMovelOrigemID};
		Cronometro.start();
		String querySelect = "*";
		String queryWhere = "1=1";
		String queryOrderBy = "Produto, OS";
		String alias = "Criacao Armaz";
		SysEscopo se = new SysEscopo("CriacaoArmazenagemItems", alias, null, querySelect, queryFrom, queryWhere, parametros, queryOrderBy);
		grade.setSysEscopo(se);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
	}
	
	/**
	 * Builds the scope only on the first call, when the grid has none; later calls reapply the
	 * grid's existing filter so the current scope is refreshed instead of replaced. The list is
	 * every distinct address holding items with a non-zero net quantity in open 'e'/'o' orders,
	 * shown with its code under the column header End. Móvel.
	 */
	public void populaGridOrigensDisponiveis(CadastroNavegacaoGrade grade){
		Cronometro.start();
		if (grade.getSysEscopo() == null){
			String querySelect = "MEIDEnderecoID, Estoque [End. Móvel]";
			String queryFrom =
				"(SELECT DISTINCT \n" +
				"        MEIDEnderecoID, \n" +
				"        Estoque = (SELECT Estoque FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = MEIDEnderecoID) \n" +
				"   FROM MovEnderecos WITH(NOLOCK) \n" +
				"        INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
				"        INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
				"  WHERE MEndTipo IN('e','o') \n" +
				"    AND MEndSituacao IN('F','A') \n" +
				"    AND MEndItemStatus IN('F','L','P') \n" +
				"    AND (MEIDQuantChecada > 0 AND MEIDStatus IN('F','L','P') OR MEIDQuantChecada < 0 AND MEIDStatus IN('L','F','P')) \n" +
				"    AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n" +
				"  GROUP BY MovEndereco_ID, MEIDEnderecoID, MovEnderecosItem_ID, MEndItemQuant \n" +
				" HAVING SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0)) <> 0 \n" +
				") X";
			String queryWhere = "1=1";
			String queryOrderBy = "Estoque";
			SysEscopo sysEscopo = new SysEscopo("CriacaoArmaz", "X", null, querySelect, queryFrom, queryWhere, null, queryOrderBy);
			grade.setSysEscopo(sysEscopo);
		}else{
			grade.filtroReaplicar();
		}
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
	}
	
	/**
	 * Replaces the grid's scope with all open 'a' orders, each showing its address code and a
	 * label built from area and rua, sorted by address code; unlike populaGridOrigensDisponiveis
	 * the scope is rebuilt on every call.
	 */
	public void populaGridDestinosDisponiveis(CadastroNavegacaoGrade grade){
		String querySelect = "*";
		String queryFrom = 
			"(SELECT MovEndereco_ID, \n" +
			"        Estoque [End. Móvel], \n" +
			"        Percorrer = 'Área ' + MEndAreaSeparacao + ', Rua ' + CONVERT(VARCHAR(3), MEndRua) \n" +
			"   FROM MovEnderecos WITH(NOLOCK) \n" +
			"        INNER JOIN Estoques WITH(NOLOCK) ON MEndEnderecoID = Estoque_ID \n" +
			"  WHERE MEndTipo = 'a' \n" +
			"    AND MEndSituacao IN ('L') \n" +
			") X";
		String queryWhere = "1=1";
		String queryOrderBy = "[End. Móvel]";
		Cronometro.start();
		SysEscopo sysEscopo = new SysEscopo("CriacaoArmazenagemItems", "X", null, querySelect, queryFrom, queryWhere, null, queryOrderBy);
		grade.setSysEscopo(sysEscopo);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
	}
	
	/**
	 * Loads the orders getSubOSs would return for the address, plus each order's invoice number or
	 * '' when it has none, into the temporary table #CriacaoArmazSubOSs, then points the grid at
	 * it sorted by the first column. If creating the table fails, neither the batch nor the timer
	 * check runs.
	 */
	public void populaGridSubOS(Integer estoqueOrigem, CadastroNavegacaoGrade grade){
		String tabelaTemporaria = "#CriacaoArmazSubOSs";
		String[] strCampos = new String[]{
			"SubOS_ID  INT",
			"NumNF     VARCHAR(40)"
		};
		if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)){
			String query = 
				"DECLARE @RECEB TABLE(OSID INT, ModeloID INT, Quant INT, EstoqueID INT) \n" +
				"DECLARE @ARMAZ TABLE(OSID INT, SUBOSID INT, ModeloID INT, Quant INT, EstoqueID INT) \n" +
				"SET NOCOUNT ON \n" +
				" \n" +
				"INSERT @RECEB \n" +
				"SELECT MovEndereco_ID, \n" +
				"       MEIDModeloChecadoID, \n" +
				"       SUM(ISNULL(MEIDQuantChecada,0)), \n" +
				"       MEIDEnderecoID \n" +
				"  FROM MovEnderecos WITH(NOLOCK) \n" +
				"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
				"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
				" WHERE MEndTipo IN('e','o') \n" +
				"   AND MEndSituacao IN('F','A') \n" +
				"   AND MEndItemStatus='F' \n" +
				"   AND MEIDStatus IN('F') \n" +
				" GROUP BY MovEndereco_ID, MEIDModeloChecadoID, MEIDEnderecoID \n" +
				" \n" +
				"INSERT @ARMAZ \n" +
				"SELECT MovEndereco_ID, \n" +
				"       MEndItemOSOrigemID, \n" +
				"       MEndItemModeloID, \n" +
				"       SUM(ISNULL(MEndItemQuant,0)), \n" +
				"       MEndEnderecoID \n" +
				"  FROM MovEnderecos WITH(NOLOCK) \n" +
				"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
				" WHERE MEndTipo = 'a' \n" +
				"   AND MEndSituacao IN('L','F','P') \n" +
				"   AND MEndItemStatus IN('L','F','P') \n" +
				" GROUP BY MovEndereco_ID, MEndItemOSOrigemID, MEndItemModeloID, MEndEnderecoID \n" +
				" \n" +
				"INSERT " + tabelaTemporaria + " \n" +
				"SELECT DISTINCT \n" +
				"       RRR.OSID, \n" +
				"       NumNF = (SELECT ISNULL(MEndNumNF,'') FROM MovEnderecos WITH(NOLOCK) WHERE MovEndereco_ID = RRR.OSID) \n" +
				"  FROM @RECEB RRR \n" +
				" WHERE EstoqueID IN( SELECT DISTINCT RR.EstoqueID \n" +
				"                       FROM @RECEB RR \n" +
				"                      WHERE OSID IN( SELECT DISTINCT OSID \n" +
				"                                       FROM( SELECT OSID = R.OSID, \n" +
				"                                                    Quant = SUM(R.Quant) \n" +
				"                                               FROM @RECEB R \n" +
				"                                              GROUP BY R.OSID \n" +
				"                                              UNION ALL \n" +
				"                                             SELECT A.SUBOSID, Quant = -SUM(A.Quant) \n" +
				"                                               FROM @ARMAZ A \n" +
				"                                              GROUP BY A.SUBOSID \n" +
				"                                           ) X \n" +
				"                                      GROUP BY X.OSID \n" +
				"                                     HAVING SUM(Quant) <> 0 \n" +
				"                                   ) \n" +
				"                        AND RR.EstoqueID = ? \n" +
				"                   )";
			Cronometro.start();
			if (Local.getLocal().executaSQL(query, new Object[]{estoqueOrigem})){
				String querySelect = "SubOS_ID, NumNF [Num. Nota]";
				String queryWhere = "1=1";
				String queryOrderBy = "1";
				String alias = "CriacaoArmazSubOSs";
				SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
				grade.setSysEscopo(se);
			}
			Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		}
	}
	
	/**
	 * Resolves a scanned code to an active 'M' address in the branch other than the adjustment
	 * stock; unlike selecionarEnderecoOrigem it does not require items to be waiting there.
	 * Returns null when the code is unknown or the read fails.
	 */
	@Override
	public Integer getEnderecoMovelDestinoID(String ean) {
		String query =
			"DECLARE @FilialID INT \n" +
			"DECLARE @EstoqueEAN VARCHAR(255) \n" +
			"DECLARE @EstoqueAjusteID INT \n" +
			"SET @FilialID = ? \n" +
			"SET @EstoqueEAN = ? \n" +
			"SET @EstoqueAjusteID = ? \n" +
			"SELECT Estoque_ID \n" +
			"  FROM Estoques WITH(NOLOCK) \n" +
			" WHERE Estoque = @EstoqueEAN \n" +
			"   AND EstIsEndereco = 1 \n" +
			"   AND ISNULL(EstAtivo,1)=1 \n" +
			"   AND EstFilialID = @FilialID \n" +
			"   AND EstTipo = 'M' \n" +
			"   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
		// Bound in SET order: branch, code, then adjustment stock ID.
		Object[] parametros = {filialID, ean, Config.getConfig().getEstoqueAjusteID()};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return null;
		}else{
			return (Integer)row;	
		}
	}

	public boolean geraOSDaOrigem(Integer novaOSID, Integer estoqueOrigemID, Integer estoqueDestinoID) {
		String query =
			"DECLARE @NovaOSID INT \n" +
			"DECLARE @FilialID INT \n" +
			"DECLARE @MovEstoqueStatus INT \n" +
			"DECLARE @MovEstoqueStatus_Efetivado INT \n" +
			"DECLARE @MovEstoqueStatus_Previsto INT \n" +
			"DECLARE @DateNow DATETIME \n" +
			"DECLARE @EstoqueID INT \n" +
			"DECLARE @EstoqueDestinoID INT \n" +
			"DECLARE @OperadorID INT \n" +
			"DECLARE @ITEMS TABLE(SubOSID INT, SubOSItemID INT, ProcessoID INT, ModeloID INT, Quant DECIMAL(12,5)) \n" +
			"DECLARE @c_SubOSID INT \n" +
			"DECLARE @c_SubOSItemID INT \n" +
			"DECLARE @c_ProcessoID INT \n" +
			"DECLARE @c_ModeloID INT \n" +
			"DECLARE @c_Quant DECIMAL(12,5) \n" +
			"DECLARE @MovEnderecosItemID INT \n" +
			"DECLARE @MovEnderecosItemsDetalheID INT \n" +
			"DECLARE @NewMovEstoqueID INT \n" +
			"DECLARE @CFOPID INT \n" +
			"DECLARE @IsRatreavel BIT \n" +
			"SET NOCOUNT ON \n" +
			"SET @NovaOSID = ? \n" +
			"SET @FilialID = ? \n" +
			"SET @MovEstoqueStatus_Efetivado = ? \n" +
			"SET @MovEstoqueStatus_Previsto = ? \n" +
			"SET @DateNow = GETDATE() \n" +
			"SET @EstoqueID = ? \n" +
			"SET @EstoqueDestinoID = ? \n" +
			"SET @OperadorID = ? \n" +
			"INSERT INTO @ITEMS \n" +
			"SELECT MER.MovEndereco_ID, MEIR.MovEnderecosItem_ID, MER.MEndProcessoID, MEIR.MEndItemModeloID, SUM(dbo.GetModCompQuant(MEIDR.MEIDModeloChecadoID, MEIR.MEndItemModeloID) * ISNULL(MEIDR.MEIDQuantChecada,0)) \n" +
			"  FROM MovEnderecos MER WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems MEIR WITH(NOLOCK) ON MER.MovEndereco_ID = MEIR.MEndItemMovEnderecoID \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes MEIDR WITH(NOLOCK) ON MEIR.MovEnderecosItem_ID = MEIDR.MEIDMovEnderecosItemID \n" +
			" WHERE MER.MEndTipo IN('e','o') \n" +
			"   AND MER.MEndSituacao IN('F','A') \n" +
			"   AND MEIR.MEndItemStatus IN('F','P','L') \n" +
			"   AND (MEIDR.MEIDQuantChecada > 0 AND MEIDR.MEIDStatus IN('F','L','P') OR MEIDR.MEIDQuantChecada < 0 AND MEIDR.MEIDStatus IN('L','F')) \n" +
			"   AND ISNULL(MER.MEndSeparacaoRealizada,0) = 0 \n" +
			"   AND MEIDR.MEIDEnderecoID = @EstoqueID \n" +
			" GROUP BY MER.MovEndereco_ID, MEIR.MovEnderecosItem_ID, MER.MEndProcessoID, MEIR.MEndItemModeloID \n" +
			"HAVING SUM(dbo.GetModCompQuant(MEIDR.MEIDModeloChecadoID, MEIR.MEndItemModeloID) * ISNULL(MEIDR.MEIDQuantChecada,0)) <> 0 \n" +
			"IF EXISTS (SELECT * FROM @ITEMS) \n" +
			"BEGIN \n" +
			"  DECLARE c_Items CURSOR LOCAL FAST_FORWARD FOR \n" +
			"    SELECT SubOSID, SubOSItemID, ProcessoID, ModeloID, Quant \n" +
			"      FROM @ITEMS \n" +
			"  OPEN c_Items \n" +
			"  FETCH NEXT FROM c_Items INTO @c_SubOSID, @c_SubOSItemID, @c_ProcessoID, @c_ModeloID, @c_Quant \n" +
			"  WHILE @@FETCH_STATUS=0 \n" +
			"  BEGIN \n" +
			"    SET @MovEnderecosItemID = NULL \n" +
			"    SELECT @MovEnderecosItemID = MovEnderecosItem_ID \n" +
			"      FROM MovEnderecosItems WITH(NOLOCK) \n" +
			"     WHERE MEndItemMovEnderecoID = @NovaOSID \n" +
			"       AND MEndItemModeloID = @c_ModeloID \n" +
			"       AND MEndItemStatus = 'L' \n" +
			"       AND MEndItemOSOrigemID = @c_SubOSID \n" +
			"    IF @MovEnderecosItemID IS NOT NULL \n" +
			"    BEGIN \n" +
			"      UPDATE MovEnderecosItems SET MEndItemQuant = ISNULL(MEndItemQuant,0) + @c_Quant \n" +
			"         WHERE MovEnderecosItem_ID = @MovEnderecosItemID \n" +
			"    END \n" +
			"    ELSE \n" +
			"    BEGIN \n" +
			"      INSERT MovEnderecosItems (MEndItemMovEnderecoID, MEndItemModeloID, MEndItemQuant, MEndItemOSOrigemID, MEndItemStatus) \n" +
			"      VALUES (@NovaOSID, @c_ModeloID, @c_Quant, @c_SubOSID, 'L') \n" +
			"      IF ISNULL(@@ROWCOUNT,0) = 0 \n" +
			"      BEGIN \n" +
			"        SELECT -1 \n" +
			"        RETURN \n" +
			"      END \n" +
			"    END \n" +
			"    INSERT MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDModeloChecadoID, MEIDQuantChecada, MEIDEnderecoID, MEIDStatus, MEIDOperadorID, MEIDDataUltLeitura) \n" +
			"    VALUES (@c_SubOSItemID, @c_ModeloID, -@c_Quant, @EstoqueID, 'L', @OperadorID, @DateNow) \n" +
			"    IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
			"    BEGIN \n" +
			"      SET @MovEnderecosItemsDetalheID = SCOPE_IDENTITY() \n" +
			"    END \n" +
			"    ELSE \n" +
			"    BEGIN \n" +
			"      SELECT -1 \n" +
			"      RETURN \n" +
			"    END \n" +
			"    SELECT @CFOPID = CFACFOPID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @c_ProcessoID \n" +
			"    SELECT @IsRatreavel=CONVERT(BIT, CASE WHEN (StatusModelo & CONVERT(INT,-2147483648))=CONVERT(INT,-2147483648) THEN 1 ELSE 0 END) FROM Modelos (NOLOCK) WHERE Modelo_ID=@c_ModeloID \n" +
			"    SET @MovEstoqueStatus = CASE WHEN @IsRatreavel=1 THEN @MovEstoqueStatus_Previsto ELSE @MovEstoqueStatus_Efetivado END \n" +
			"    INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
			"    VALUES (@c_ProcessoID, @CFOPID, @EstoqueID, @FilialID, @MovEstoqueStatus, @c_ModeloID, -@c_Quant, @DateNow) \n" +
			"    IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
			"    BEGIN \n" +
			"      SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n" +
			"      UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDDestino=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n" +
			"      IF @IsRatreavel = 1 \n" +
			"      BEGIN \n" +
			"        --insere a movimentação de elementos de saída \n" +
			"        INSERT MovElementos (METMovEstoqueID, METElementoID, MetQuant) \n" +
			"        SELECT @NewMovEstoqueID, METElementoID, -SUM(MetQuant) \n" +
			"          FROM MovElementos (NOLOCK) \n" +
			"            INNER JOIN MovEnderecosItemsDetalhes (NOLOCK) ON METMovEstoqueID=MEIDMovEstoqueIDDestino AND MEIDEnderecoID=@EstoqueID\n" +
			"         WHERE MEIDMovEnderecosItemID=@c_SubOSItemID \n" +
			"           AND MEIDStatus IN('L','F') \n" +
			"           AND MEIDQuantChecada > 0 \n" +
			"         GROUP BY METElementoID \n" +
			"        --altera status da movimentação de saída \n" +
			"        UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID=@MovEstoqueStatus_Efetivado WHERE MovEstoque_ID=@NewMovEstoqueID \n" +
			"      END \n" +
			"    END \n" +
			"    INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
			"    VALUES (@c_ProcessoID, @CFOPID, @EstoqueDestinoID, @FilialID, @MovEstoqueStatus, @c_ModeloID, @c_Quant, @DateNow) \n" +
			"    IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
			"    BEGIN \n" +
			"      SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n" +
			"      IF @IsRatreavel = 1 \n" +
			"      BEGIN \n" +
			"        --insere a movimentação de elementos de entrada \n" +
			"        INSERT MovElementos (METMovEstoqueID, METElementoID, MetQuant) \n" +
			"        SELECT @NewMovEstoqueID, METElementoID, SUM(MetQuant) \n" +
			"          FROM MovElementos (NOLOCK) \n" +
			"            INNER JOIN MovEnderecosItemsDetalhes (NOLOCK) ON METMovEstoqueID=MEIDMovEstoqueIDDestino AND MEIDEnderecoID=@EstoqueID\n" +
			"         WHERE MEIDMovEnderecosItemID=@c_SubOSItemID \n" +
			"           AND MEIDStatus IN('L','F') \n" +
			"           AND MEIDQuantChecada > 0 \n" +
			"         GROUP BY METElementoID \n" +
			"        --altera status da movimentação de entrada \n" +
			"        UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID=@MovEstoqueStatus_Efetivado WHERE MovEstoque_ID=@NewMovEstoqueID \n" +
			"      END \n" +
			"    END \n" +
			"    ELSE IF ISNULL(@@ROWCOUNT,0) = 0 OR ISNULL(SCOPE_IDENTITY(),0) = 0 \n" +
			"    BEGIN \n" +
			"      SELECT -1 \n" +
			"      RETURN \n" +
			"    END \n" +
			"    FETCH NEXT FROM c_Items INTO @c_SubOSID, @c_SubOSItemID, @c_ProcessoID, @c_ModeloID, @c_Quant \n" +
			"  END \n" +
			"  CLOSE c_Items \n" +
			"  DEALLOCATE c_Items \n" +
			"END \n" +
			"SELECT 0";
		// Bound in SET order: the Receb status fills @MovEstoqueStatus_Efetivado, the Rastrea
		// status fills @MovEstoqueStatus_Previsto, and usuarioID becomes @OperadorID.
		Object[] parametros = {
			novaOSID,
			filialID,
			Config.getConfig().getMovEstoqueStatus_Receb(),
			Config.getConfig().getMovEstoqueStatus_Rastrea(),
			estoqueOrigemID,
			estoqueDestinoID,
			usuarioID
		};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return false;
		}else{
			// Success is the final SELECT 0; any -1 from a failure path, or a read error, gives
			// false.
			return (((Integer)row).equals(0));
		}
	}
	
	/**
	 * Lists pending items on the address whose model is the given one or lies down its composition
	 * chain. The loop adds the model, looks up its component in ModelosComposicaos and repeats
	 * until no component row is found; if a model repeats, RETURN ends the batch with no result
	 * set and the method gets no rows. Starting at model 7 whose component is 9, which has none,
	 * the set is {7, 9}. When several component rows exist, the variable keeps the last one read,
	 * so one branch is followed. Each row carries order, item, model and net remaining quantity.
	 */
	public ArrayList<Object[]> getSubOSsModelo(Integer estoqueID, Integer modeloID){
		String query = 
			"DECLARE @Componentes    TABLE(ModeloID INT) \n" +
			"DECLARE @EstoqueID INT \n" +
			"DECLARE @ModeloID INT \n" +
			"SET NOCOUNT ON \n" +
			"SET @EstoqueID = ? \n" +
			"SET @ModeloID = ? \n" +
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
			"       MovEndereco_ID, \n" +
			"       MovEnderecosItem_ID, \n" +
			"       MEndItemModeloID, \n" +
			"       QuantRestante = SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0)) \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			" WHERE MEndTipo IN('e','o') \n" +
			"   AND MEndSituacao IN('F','A') \n" +
			"   AND MEndItemStatus IN('F','L','P') \n" +
			"   AND (MEIDQuantChecada > 0 AND MEIDStatus IN('F','L','P') OR MEIDQuantChecada < 0 AND MEIDStatus IN('L','F','P')) \n" +
			"   AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n" +
			"   AND MEIDEnderecoID = @EstoqueID \n" +
			"   AND MEndItemModeloID IN(SELECT ModeloID FROM @Componentes) \n" +
			"GROUP BY MovEndereco_ID, MovEnderecosItem_ID, MEndItemModeloID \n" +
			"HAVING SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0)) <> 0";
		Object[] parametros = {estoqueID, modeloID};
		Cronometro.start();
		ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (rows == null || rows == Conexao.ERRO){
			return null;
		}else{
			return rows;
		}
	}

	public Integer insereRetirada(Integer idSubOS, Integer modeloUnitarioID, Integer modeloLidoID, Integer estoqueID, BigDecimal quant){
		String query = 
			"DECLARE @SubOSID INT \n" +
			"DECLARE @ModeloUnitarioID INT \n" +
			"DECLARE @ModeloLidoID INT \n" +
			"DECLARE @EstoqueID INT \n" +
			"DECLARE @Quant DECIMAL(12,5) \n" +
			"DECLARE @UsuarioID INT \n" +
			"DECLARE @NewRowID INT \n" +
			"SET @SubOSID = ? \n" +
			"SET @ModeloUnitarioID = ? \n" +
			"SET @ModeloLidoID = ? \n" +
			"SET @EstoqueID = ? \n" +
			"SET @Quant = ? \n" +
			"SET @UsuarioID = ? \n" +
			"SET NOCOUNT ON \n" +
			"INSERT MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDModeloChecadoID, MEIDEnderecoID, MEIDQuantChecada, MEIDStatus, MEIDOperadorID, MEIDDataUltLeitura) \n" +
			"SELECT MovEnderecosItem_ID, @ModeloLidoID, @EstoqueID, -@Quant, 'L', @UsuarioID, GETDATE() \n" +
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
			"WHERE MEndItemMovEnderecoID = @SubOSID \n" +
			"  AND MEndItemModeloID = @ModeloUnitarioID \n" +
			"  AND MEndItemStatus IN('F','P','L') \n" +
			"  AND ISNULL(MEndItemQuant,0) > 0 \n" +
			"IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
			"  SET @NewRowID = SCOPE_IDENTITY() \n" +
			"SELECT @NewRowID";
		// Bound in SET order; usuarioID becomes the operator stored on the detail.
		Object[] parametros = {idSubOS, modeloUnitarioID, modeloLidoID, estoqueID, quant, usuarioID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return null;
		}else{
			return (Integer)row;	
		}
	}
	
	/**
	 * Flags source orders whose separation is finished. It collects open 'e'/'o' orders with
	 * details at the address; with none, it selects 0 at once. Otherwise it sets
	 * MEndSeparacaoRealizada on each order whose items all balance: item quantity equals the sum
	 * of positive scaled checks in 'L'/'F' details, and the net sum including withdrawals is 0.
	 * Item 10, +10 checked and -10 withdrawn balances; -6 withdrawn leaves 4 and the order stays
	 * open. Status filters sit in the LEFT JOIN's ON clause so other-status details are ignored
	 * rather than dropping the item. It returns true whether or not any order was flagged.
	 */
	public boolean verificaSeparacaoRealizada(Integer estoqueOrigemID){
		String query = 
			"DECLARE @EstoqueID INT \n" +
			"DECLARE @COUNT INT \n" +
			"DECLARE @OSs TABLE(OSID INT) \n" +
			"SET NOCOUNT ON \n" +
			"SET @EstoqueID = ? \n" +
			"INSERT @OSs \n" +
			"SELECT DISTINCT MovEndereco_ID \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			" WHERE MEndTipo IN('e','o') \n" +
			"   AND MEndSituacao IN('F','A') \n" +
			"   AND MEndItemStatus IN('F','L','P') \n" +
			"   AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n" +
			"   AND MEIDEnderecoID = @EstoqueID \n" +
			" \n" +
			"IF NOT EXISTS (SELECT * FROM @OSs) \n" +
			"BEGIN \n" +
			"  SELECT 0 \n" +
			"  RETURN \n" +
			"END \n" +
			" \n" +
			"UPDATE MovEnderecos SET MEndSeparacaoRealizada = 1 \n" +
			"WHERE MovEndereco_ID IN( \n" +
			"  SELECT DISTINCT OSID FROM @OSs WHERE OSID NOT IN( \n" +
			"    SELECT MovEndereco_ID \n" +
			"      FROM MovEnderecos WITH(NOLOCK) \n" +
			"           INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
			"           LEFT JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND MEIDStatus IN('L','F') \n" +
			"     WHERE MEndTipo IN('e','o') \n" +
			"       AND MEndSituacao IN('F','A') \n" +
			"       AND MEndItemStatus IN('F','L','P') \n" +
			"       AND MovEndereco_ID IN(SELECT OSID FROM @OSs) \n" +
			"     GROUP BY MovEndereco_ID, MEndItemQuant, MovEnderecosItem_ID \n" +
			"    HAVING MEndItemQuant <> ISNULL(SUM(CASE WHEN MEIDQuantChecada < 0 THEN 0 ELSE dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0) END),0) \n" +
			"        OR SUM(CASE WHEN MEIDQuantChecada < 0 THEN MEIDQuantChecada ELSE dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEIDQuantChecada,0) END)<>0 \n" +
			"  ) \n" +
			") \n" +
			"SELECT 0";
		Object[] parametros = {estoqueOrigemID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return false;
		}else{
			// Integer.equals(0) autoboxes 0, so this is a value comparison; a read error gives
			// false.
			return (((Integer)row).equals(0));
		}
	}

	/**
	 * Posts a positive stock entry of the model at the destination address under the process's
	 * CFOP. For an 'F' address that is not an entry address it also needs the old address from
	 * dbo.GetEstoqueIDNovoAntigo and either adds to the linked EstoquesCaixasItems row, when the
	 * source item points to one and the CFOP equals the constant in the query, or inserts a 'REC'
	 * row. Each failure raises error 60001 at severity 11 and returns, which reaches executaSQL as
	 * an error.
	 */
	public boolean insereNoEndereco(
		Integer processoID,
		Integer movEnderecosItemID,
		Integer enderecoDestinoID,
		Integer modeloID,
		BigDecimal novaQuantidade
	){
		String query = 
			"DECLARE @XZW VARCHAR(255) \n" +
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
			"  IF ISNULL(@IsFixo,0) = 1 AND ISNULL(@IsEstoqueEntrada,0) = 0 \n" +
			"  BEGIN \n" +
			"    SELECT @MEndItemEstoquesCaixasItemID = CASE WHEN @MovEnderecosItemID IS NULL THEN NULL ELSE (SELECT MEndItemEstoquesCaixasItemID FROM MovEnderecosItems WITH(NOLOCK) WHERE MovEnderecosItem_ID = @MovEnderecosItemID) END \n" +
			"    IF @MEndItemEstoquesCaixasItemID IS NOT NULL AND @ProcessoID IS NOT NULL AND (SELECT CFACFOPID FROM Processos INNER JOIN CFOPsFases ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID=@ProcessoID) = 182 \n" +
			"      UPDATE EstoquesCaixasItems SET ECxIQuantChecada = ISNULL(ECxIQuantChecada,0) + ABS(@Quant), ECxIDataChecagem = @DateNow, ECxIVerificadorID = @UsuarioID \n" +
			"        WHERE EstoquesCaixasItem_ID = @MEndItemEstoquesCaixasItemID \n" +
			"    ELSE \n" +
			"      INSERT INTO EstoquesCaixasItems (ECxIProcessoID, ECxICFOPID, ECxIModeloID, ECxIQuant, ECxIQuantChecada, ECxIEstoquesEnderecoID, EstoquesCaixasItem, ECxIDataChecagem, ECxIVerificadorID, ECxIMovEstoqueID) \n" +
			"        VALUES (@ProcessoID, @CFOPID, @ModeloID, @Quant, ABS(@Quant), @EstoquesEnderecoID, 'REC', @DateNow, @UsuarioID, @NewMovEstoqueID) \n" +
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
			"END";
		// Bound in SET order; abs() makes the stored entry positive whatever sign the caller
		// passes.
		Object[] parametros = {
			usuarioID,
			processoID,
			movEnderecosItemID,
			enderecoDestinoID,
			filialID,
			Config.getConfig().getMovEstoqueStatus_Receb(),
			modeloID,
			novaQuantidade.abs()
		};
		Cronometro.start();
		boolean sucesso = Local.getLocal().executaSQL(query, parametros);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		return sucesso;
	}
	
	/**
	 * Mirror of insereNoEndereco for removal: the MovEstoques row carries -quantity at the given
	 * address and is linked to the withdrawal detail through MEIDMovEstoqueIDDestino. For an 'F'
	 * non-entry address, the box record is updated or a 'REC' row is inserted with -quantity as
	 * amount and the absolute value as checked quantity. Failures raise error 60001 the same way.
	 */
	@Override
	public boolean removeDoEndereco(
		Integer processoID,
		Integer movEnderecosItemID,
		Integer movEnderecosItemsDetalheID,
		Integer estoqueID,
		Integer modeloID,
		BigDecimal novaQuantidade
	){
		String query = 
			"DECLARE @XZW VARCHAR(255) \n" +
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
			"  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDDestino=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n" +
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
			"END";
		// The detail ID comes last because its SET is the last parameterized statement in the
		// batch; abs() makes the later -@Quant negative.
		Object[] parametros = {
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
		Cronometro.start();
		boolean sucesso = Local.getLocal().executaSQL(query, parametros);
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		return sucesso;
	}

	/**
	 * True when some open 'a' order on the address has an open item with an open detail, meaning
	 * storage work there has started but not finished; a read error gives false.
	 */
	public boolean isExisteOSIncompleta(Integer estoqueID){
		String query = 
			"DECLARE @Validacao BIT \n" +
			"DECLARE @EstoqueID INT \n" +
			"SET NOCOUNT ON \n" +
			"SET @EstoqueID = ? \n" +
			
			"IF EXISTS( \n" +
			"SELECT * \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID  \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			" WHERE MEndTipo = 'a' \n" +
			"   AND MEndEnderecoID = @EstoqueID \n" +
			"   AND MEndSituacao IN('L','P') \n" +
			"   AND MEndItemStatus IN('L','P') \n" +
			"   AND MEIDStatus IN('L','P') \n" +
			") \n" +
			"  SET @Validacao = 1 \n" +
			"ELSE \n" +
			"  SET @Validacao = 0 \n" +
			
			"SELECT @Validacao";
		Object[] parametros = {estoqueID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0); 
		Cronometro.check(String.valueOf(getClass().getSimpleName()) + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO){
			return false;
		}else{
			// The batch selects a BIT variable, which the cast expects to come back as Boolean.
			return ((Boolean)row);
		}
	}
}
