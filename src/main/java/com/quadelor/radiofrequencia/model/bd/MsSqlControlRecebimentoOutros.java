/*
 * Singleton SQL Server data access for the address-checking flow of orders kept in MovEnderecos
 * with type 'o': it lets an operator pick an open order and register counted products per address.
 * It then compares counted against expected quantities, and can reset counts and linked
 * MovEstoques statuses. Every query runs through Local.getLocal(), with the instance's filialID
 * and usuarioID as scope. Items and details count as open in status 'L' or 'P'; 'C' marks a
 * discarded count. A MovEnderecosItems row must exist before details can be inserted under it, so
 * criaMovEnderecosItems or getMovEnderecosItemID supplies the ID that the detail methods take.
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

public class MsSqlControlRecebimentoOutros extends MsSqlControl {
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile MsSqlControlRecebimentoOutros instance;

	private MsSqlControlRecebimentoOutros() {}
	
	/**
	 * Stores the new object only when inicializa() succeeds, so a failed start returns null and
	 * the next call tries again.
	 */
	public static MsSqlControlRecebimentoOutros getInstance() {
		if (instance == null) {
			synchronized (MsSqlControlRecebimentoOutros.class) {
				if (instance == null) {
					MsSqlControlRecebimentoOutros o = new MsSqlControlRecebimentoOutros();
					if (o.inicializa()) {
						instance = o;
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Looks up an active address stock of type 'M' in the current branch whose Estoque code equals
	 * the scanned EAN, excluding the configured adjustment stock. Returns null when nothing
	 * matches or the read fails.
	 */
	public Integer getEstoqueDestinoID(String ean) {
		String query = "" +
			"DECLARE @EAN VARCHAR(255) \n" +
			"DECLARE @FilialID INT \n" +
			"DECLARE @EstoqueAjusteID INT \n" +
			"SET @EAN = ? \n" +
			"SET @FilialID = ? \n" +
			"SET @EstoqueAjusteID = ? \n" +
			"SELECT Estoque_ID \n" +
			"  FROM Estoques WITH(NOLOCK) \n" +
			" WHERE Estoque = @EAN \n" +
			"   AND EstIsEndereco = 1 \n" +
			"   AND ISNULL(EstAtivo,1)=1 \n" +
			"   AND EstFilialID = @FilialID \n" +
			"   AND EstTipo = 'M' \n" +
			"   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
		// Order must follow the SET statements: EAN, branch, adjustment stock.
		Object[] parametros = new Object[]{ean, filialID, Config.getConfig().getEstoqueAjusteID()};
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) {
			return null;
		}
		return (Integer)row;
	}
	
	/**
	 * Sums the checked quantity per checked model and address for open details of open items that
	 * expect a positive quantity. A NULL checked quantity counts as 0.
	 */
	public ArrayList<Map<String, Object>> getDadosRecebimento(Integer idOS) {
		String query = "" +
			"   SELECT MEIDModeloChecadoID, \n" +
			"          MEIDEnderecoID, \n" +
			"          SUM(ISNULL(MEIDQuantChecada, 0)) AS QuantidadeChecada \n" +
			"     FROM MovEnderecosItems WITH(NOLOCK) \n" +
			"          INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			"    WHERE MEndItemMovEnderecoID = ? \n" +
			"      AND MEIDStatus IN('L','P') \n" +
			"      AND ISNULL(MEndItemStatus,'') IN('L','P') \n" +
			"      AND ISNULL(MEndItemQuant,0) > 0 \n" +
			" GROUP BY MEIDModeloChecadoID, MEIDEnderecoID \n" +
			" ORDER BY MEIDModeloChecadoID, MEIDEnderecoID";
		return Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[]{idOS});
	}
	
	@Deprecated
	public ArrayList<Map<String, Object>> getProdutosDoProcesso(Integer idOS) {
		String query = "";
		return Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[]{idOS});
	}
	
	/**
	 * Returns one row per order item whose expected quantity differs from the converted checked
	 * total. Each checked quantity is multiplied by dbo.GetModCompQuant(checked model, item
	 * model). Example: with a factor of 6 and a checked quantity of 2, the total is 12, so an item
	 * expecting 12 is left out and one expecting 10 comes back with Quant 12. An empty list means
	 * every item matched; null means the read failed.
	 */
	public ArrayList<Map<String, Object>> getResultadoChecagem(Integer idOS) {
		String query = "DECLARE @OSID INT \n"+
				"SET NOCOUNT ON \n"+
				"SET @OSID = ? \n"+
				" \n"+
				"SELECT Produto = MEndItemModeloID, \n"+
				"       Quant = SUM(dbo.GetModCompQuant(MEID.MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEID.MEIDQuantChecada,0)) \n"+
				"   FROM MovEnderecos WITH(NOLOCK) \n"+
				"        INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n"+
				"        LEFT JOIN MovEnderecosItemsDetalhes MEID WITH(NOLOCK) ON MovEnderecosItem_ID = MEID.MEIDMovEnderecosItemID \n"+
				"                    AND ISNULL(MEIDStatus,'') IN('L','P','F') \n"+
				"                    AND ISNULL(MEID.MEIDQuantChecada,0) > 0 \n"+
				"  WHERE ISNULL(MEndSituacao,'') IN('L','P','F','A') \n"+
				"    AND ISNULL(MEndItemStatus,'') IN('L','P','F') \n"+
				"    AND MovEndereco_ID = @OSID \n"+
				"  GROUP BY MEndItemModeloID, MovEnderecosItem_ID, MEndItemQuant \n"+
				" HAVING ISNULL(MEndItemQuant,0) <> sum(dbo.GetModCompQuant(MEID.MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEID.MEIDQuantChecada,0))";
		Object[] parametros = new Object[]{idOS};
		// Cronometro.start and check bracket the database call. The label is the class name plus
		// this method's name, taken from stack frame 1.
		Cronometro.start();
		ArrayList<Map<String, Object>> rows = Local.getLocal().readRegistrosToArrayListOfMap(query, parametros);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (rows == null || rows == Conexao.ERRO) {
			return null;
		} else {
			return rows;
		}
	}
	
	@Override
	public boolean reiniciarContagemItem(Integer movEnderecosItemID) {
		String query = "UPDATE MovEnderecosItemsDetalhes SET MEIDStatus = 'C' \n"+
				" WHERE MEIDMovEnderecosItemID = ? \n"+
				"   AND ISNULL(MEIDStatus,'') NOT IN ('C')";
		Cronometro.start();
		boolean resultado = Local.getLocal().executaSQL(query, new Object[] {movEnderecosItemID});
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		return resultado;
	}
	
	@Deprecated
	public ArrayList<Map<String, Object>> getDadosParaArmazenagemProdutos(Integer idOS) {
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
	 * Returns the distinct model IDs of open order items whose net weight, width, height, depth or
	 * weight in grams is NULL or zero. A read failure also gives an empty list, so an empty result
	 * alone does not prove that every model is complete.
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
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (rows == null || rows == Conexao.ERRO) {
			return modelos; 
		} else {
			for (Object[] row : rows) {
				modelos.add((Integer)row[0]);
			}
		}
		return modelos;
	}
	
	@Override
	public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID, Integer movEnderecosItemID) {
		Integer movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, multiplicador, enderecoDestinoID, modeloID);
		if (movEnderecosItemsDetalheID == null) {
			return null;
		}
		
		if (!atualizaRegistroMovEnderecosItems(movEnderecosItemID)) {
			return null;
		}
		
		return movEnderecosItemsDetalheID;
	}
	
	@Override
	public Integer criaMovEnderecosItems(Integer idOS, Integer modeloID) {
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
		Object[] parametros = new Object[]{idOS, modeloID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO) {
			return null;
		}
		return (Integer)row;
	}
	
	public Integer criaRegistroMovEnderecosItemsDetalhes(Integer movEnderecosItemID, BigDecimal quant, Integer enderecoID, Integer modeloID) {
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
		// The array follows the SET order (item, model, quantity, address, user), not the order of
		// the method's parameters.
		Object[] parametros = new Object[]{movEnderecosItemID, modeloID, quant, enderecoID, usuarioID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO) {
			return null;
		}
		return (Integer)row;
	}
	
	public boolean atualizaRegistroMovEnderecosItems(Integer idOS, Integer modeloUnitarioID) {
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
		// The model ID goes first here because the SQL sets @ModeloID before @OSID.
		boolean resultado = Local.getLocal().executaSQL(query, new Object[]{modeloUnitarioID, idOS});
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		return resultado;
	}
	
	/**
	 * Finds the open detail row for this item, address and checked model that belongs to the
	 * current operator, or returns null when there is none.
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
		Object row = Local.getLocal().readValorUnico(query, new Object[]{movEnderecosItemID, enderecoID, usuarioID, modeloChecadoID}, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO) {
			return null;
		}
		return (Integer)row;
	}
	
	/**
	 * True only when the order exists, is in 'L' or 'P', has type 'o' and is not yet separated,
	 * and the returned ID equals idOS.
	 */
	public boolean selecionarOS(Integer idOS) {
		String query = "SELECT MovEndereco_ID \n"
				+ "  FROM MovEnderecos WITH(NOLOCK) \n"
				+ " WHERE MovEndereco_ID = ? \n"
				+ "   AND MEndSituacao IN('L','P') \n"
				+ "   AND MEndTipo = 'o' \n"
				+ "   AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n"
				+ "   AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?)";
		// usuarioID is passed twice to fill both placeholders of the operator clause.
		Object[] parametros = new Object[]{idOS, usuarioID, usuarioID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO) {
			return false;
		}

		if (((Integer)row).compareTo(idOS) == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Lists the codes of active fixed ('F') address stocks that the model's active rules point to
	 * in the current branch, excluding the adjustment stock. Each row is a one-element array whose
	 * code is '' when NULL. An empty list means no rule matched; null means the read failed.
	 */
	public ArrayList<Object[]> getEnderecosSugeridos(Integer modeloID) {
		String query = "" +
			"DECLARE @FilialID INT \n" +
			"DECLARE @ModeloID INT \n" +
			"DECLARE @EstoqueAjusteID INT \n" +
			"SET NOCOUNT ON \n" +
			"SET @FilialID = ? \n" +
			"SET @ModeloID = ? \n" +
			"SET @EstoqueAjusteID = ? \n" +
			"SELECT ISNULL(Estoque, '') [Estoque] \n" +
			"  FROM (SELECT Estoque \n" +
			"          FROM EstoquesRegras WITH(NOLOCK) \n" +
			"               INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" +
			"         WHERE EREstoqueID IS NOT NULL \n" +
			"           AND ERModeloID = @ModeloID \n" +
			"           AND ISNULL(ERAtivo, 1) = 1 \n" +
			"           AND EstIsEndereco = 1 \n" +
			"           AND ISNULL(EstAtivo,1)=1 \n" +
			"           AND EstTipo = 'F' \n" +
			"           AND EstFilialID = @FilialID \n" +
			"           AND EREstoqueID NOT IN(@EstoqueAjusteID) \n" +
			"       ) X";
		Object[] parametros = new Object[]{filialID, modeloID, Config.getConfig().getEstoqueAjusteID()};
		ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
		if (rows == null || rows == Conexao.ERRO) {
			return null;
		}
		return rows;
	}
	
	/**
	 * Reads dbo.GetTotalChecado for the item. Both a missing row and a read failure give 0.
	 */
	public BigDecimal getQuantidadeChecadaProduto(Integer movEnderecosItemID) {
		String query = "SELECT dbo.GetTotalChecado(MovEnderecosItem_ID) \n"+
				"  FROM MovEnderecosItems WITH(NOLOCK) \n"+
				" WHERE MovEnderecosItem_ID = ?";
		Object row = Local.getLocal().readValorUnico(query, new Object[]{movEnderecosItemID}, 0);
		if (row == null || row == Conexao.ERRO) {
			return new BigDecimal(0);
		}
		return (BigDecimal)row;
	}
	
	/**
	 * On the first call, builds the grid's SysEscopo with the open, unseparated type 'o' orders;
	 * later calls only reapply the existing filter. Changes to these query parts therefore reach
	 * only a grid that has no scope yet.
	 */
	public void atualizaGrade(CadastroNavegacaoGrade gradeOS) {
		Cronometro.start();
		if (gradeOS.getSysEscopo() == null) {
			String querySelect = "MovEndereco_ID, MEndProcessoID [Processo ID], \n" +
					"(SELECT TOP 1 ProcItemOrProcessoID FROM ProcessosItems00225 WITH(NOLOCK) WHERE ProcItemProcessoID = MEndProcessoID) [Proc. Origem]";
			String queryFrom = "MovEnderecos WITH(NOLOCK)";
			String queryWhere = "MEndSituacao IN('L','P') \n"+
					" AND MEndTipo = 'o' \n"+
					" AND ISNULL(MEndSeparacaoRealizada,0) = 0 \n"+
					" AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?)";
			String queryOrderBy = "MovEndereco_ID";
			// Two usuarioID values fill the two placeholders in queryWhere.
			Object[] parametros = new Object[]{usuarioID, usuarioID};
			SysEscopo sysEscopo = new SysEscopo("MovEnderecos", "RecebimentoOutros", null, querySelect, queryFrom, queryWhere, parametros, queryOrderBy);
			gradeOS.setSysEscopo(sysEscopo);
		} else {
			gradeOS.filtroReaplicar();
		}
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
	}
	
	public boolean setQuarentena(Integer idOS, Integer modeloID) {
		String query = "UPDATE MovEnderecosItemsDetalhes";
		return true;
	}

	@Override
	public Integer getMovEnderecosItemID(Integer idOS, Integer modeloID) {
		String query = "SELECT MovEnderecosItem_ID \n"
				+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ " WHERE MEndItemMovEnderecoID = ? \n"
				+ "   AND MEndItemModeloID = ? \n"
				+ "   AND ISNULL(MEndItemStatus,'') IN('L','P')";
		Object[] parametros = new Object[]{idOS, modeloID};
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO) {
			return null;
		}
		return (Integer) row;
	}

	@Override
	public boolean isProdutoDaOrdemServico(Integer idOS, Integer modeloID) {
		String query = "SELECT MEndItemModeloID \n"
				+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ " WHERE MEndItemMovEnderecoID = ? \n"
				+ "   AND MEndItemModeloID = ? \n"
				+ "   AND ISNULL(MEndItemStatus,'') IN('L','P')";
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID}, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO) {
			return false;
		}
		return true;
	}

	@Override
	public boolean setSituacaoOSItens(Integer idOS, String status) {
		String query = "SET NOCOUNT ON \n"+
				"UPDATE MovEnderecosItems \n"+
				"   SET MEndItemStatus = ? \n"+
				" WHERE MEndItemMovEnderecoID = ? \n"+
				"   AND ISNULL(MEndItemStatus,'') IN('L','P') \n"+
				"   AND ISNULL(MEndItemQuant,0) > 0";
		Object[] parametros = new Object[]{status, idOS};
		Cronometro.start();
		boolean resultado = Local.getLocal().executaSQL(query, parametros);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		return resultado;
	}

	@Override
	public boolean atualizaMovEstoquesStatus(Integer movEnderecosItemID, Integer movEstoquesStatus) {
		String query = "DECLARE @MovEnderecosItemID INT \n"
				+ "DECLARE @MovEstoquesStatuID INT \n"
				+ "SET NOCOUNT ON \n"
				+ "SET @MovEnderecosItemID = ? \n"
				+ "SET @MovEstoquesStatuID = ? \n"
				+ "UPDATE MovEstoques SET MEStatuID = @MovEstoquesStatuID \n"
				+ "WHERE MovEstoque_ID IN(SELECT MEIDMovEstoqueIDDestino FROM MovEnderecosItemsDetalhes WITH(NOLOCK) WHERE MEIDMovEnderecosItemID = @MovEnderecosItemID AND MEIDStatus = 'C')";
		Object[] parametros = new Object[]{movEnderecosItemID, movEstoquesStatus};
		Cronometro.start();
		boolean resultado = Local.getLocal().executaSQL(query, parametros);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		return resultado;
	}

	@Override
	public boolean reiniciarOSMovEstoquesStatus(Integer idOS, Integer movEstoquesStatus) {
		String query = "DECLARE @OSID INT \n"+
				"DECLARE @MovEstoquesStatuID INT \n"+
				"SET NOCOUNT ON \n"+
				"SET @OSID = ? \n"+
				"SET @MovEstoquesStatuID = ? \n"+
				"UPDATE MovEstoques SET MEStatuID = @MovEstoquesStatuID \n"+
				"WHERE MovEstoque_ID IN(SELECT MEIDMovEstoqueIDDestino \n"+
				"                         FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n"+
				"                              INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n"+
				"                        WHERE MEndItemMovEnderecoID = @OSID \n"+
				"                      )";
		Object[] parametros = new Object[]{idOS, movEstoquesStatus};
		Cronometro.start();
		boolean resultado = Local.getLocal().executaSQL(query, parametros);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		return resultado;
	}
}
