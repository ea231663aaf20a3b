/*
 * Reads and writes transfer work orders on SQL Server. An order is a MovEnderecos row of type 't',
 * its expected products are MovEnderecosItems rows, and each scan is a MovEnderecosItemsDetalhes
 * row whose status 'L' becomes 'C' when a count is restarted. getInstance hands out one shared
 * instance, and only after its inherited inicializa succeeds. Almost every method builds a
 * parameterized query, runs it through Local.getLocal() between Cronometro.start and
 * Cronometro.check, and maps a null or Conexao.ERRO result to false, null or zero. The inherited
 * usuarioID and filialID scope many queries to the current operator and branch, and two methods
 * load a CadastroNavegacaoGrade through a SysEscopo.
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

public class MsSqlControlTransferencia extends MsSqlControl {

	/**
	 * volatile is what makes the double-checked locking in getInstance sound: without it another
	 * thread could see a non-null reference to an object whose fields are not yet visible.
	 */
	private static volatile MsSqlControlTransferencia instance = null;
	
	/**
	 * Private so that instances come only from getInstance, which also runs inicializa on them.
	 */
	@SuppressWarnings("unused")
	private MsSqlControlTransferencia() { }
	
	/**
	 * Returns the shared instance, or null when inicializa fails; a failed attempt leaves instance
	 * null, so the next call builds and initializes a fresh object and tries again.
	 */
	public static MsSqlControlTransferencia getInstance() {
		// Double-Checked Locking
		if (instance == null) {
			// The class lock serializes first-time creation; the second null check inside it stops
			// two threads that both passed the outer check from each creating an instance.
			synchronized (MsSqlControlTransferencia.class) {
				if (instance == null) {
					// Building into the local novo and assigning the field only after inicializa
					// returns true keeps other threads from ever reading a half-initialized
					// instance.
					MsSqlControlTransferencia novo = new MsSqlControlTransferencia();
					if (novo.inicializa())
						instance = novo;
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * True when the order has an item for this model at this origin address with status L, P or F.
	 * Any non-error value counts as found; the item ID itself is not inspected.
	 */
	public boolean isProdutoDaOrdemServico(Integer idOS, Integer modeloID, Integer enderecoOrigemID) {
		String query = 
			"SELECT MovEnderecosItem_ID \n" + 
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
			" WHERE MEndItemMovEnderecoID = ? \n" + 
			"   AND MEndItemModeloID = ? \n" + 
			"   AND MEndItemEnderecoID = ? \n" +
			"   AND MEndItemStatus IN('L','P','F')";
		
		// Cronometro.start and check bracket only the query; getStackTrace()[1] is the frame of
		// the running method, so the timing label reads as class name followed by method name.
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{ idOS, modeloID, enderecoOrigemID }, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

 		// A null result and the Conexao.ERRO sentinel, compared by identity, are both treated as
 		// "no such item", so a database failure also yields false.
 		if (!(row != null && row != Conexao.ERRO))
			return false;

		return true;
	}
	
	/**
	 * Counts the order's items at the given address regardless of model or status; note the
	 * parameters go in as estoqueID then idOS to match the order of the placeholders.
	 */
	public boolean isEnderecoOrigemDaOrdemServico(
			Integer idOS, 
			Integer estoqueID) {
	
		String query = 
			"SELECT COUNT(*) \n" + 
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
			" WHERE MEndItemEnderecoID = ? \n" + 
			"   AND MEndItemMovEnderecoID = ?";
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{ estoqueID, idOS }, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

 		if (!(row != null && row != Conexao.ERRO)) {
 			return false;
 		}
 		
 		// COUNT(*) comes back as an Integer, so any count above zero, for example 3, means the
 		// address belongs to the order.
 		if (((Integer)row).intValue() > 0)
 			return true;
 		
 		return false;
	}

	/**
	 * Remaining quantity = expected quantity (null taken as 0) minus dbo.GetTotalChecado for the
	 * matching item; expected 10 with 4 checked gives 6, and 12 checked gives -2, since nothing
	 * clamps the result.
	 */
	public BigDecimal getQuantidadeRestanteProduto(
			Integer idOS,
			Integer modeloID,
			Integer enderecoOrigemID) {
		
		String query = 
			"SELECT ISNULL(MEndItemQuant, 0) - dbo.GetTotalChecado(MovEnderecosItem_ID) \n" + 
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
			" WHERE MEndItemMovEnderecoID = ? \n" + 
			"   AND MEndItemModeloID = ? \n" + 
			"   AND MEndItemEnderecoID = ?";
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{ idOS, modeloID, enderecoOrigemID }, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		// Zero is returned both when the item is absent and on error, so callers cannot tell those
 		// cases from a fully checked item.
 		if (!(row != null && row != Conexao.ERRO))
 			return new BigDecimal(0);

		return (BigDecimal)row;
	}
	
	/**
	 * Nets expected against checked per product and address: the first half of the UNION adds each
	 * item's expected quantity negated, the second adds the summed live ('L') detail quantities.
	 * Expected 10 with 7 checked sums to -3 and is returned; expected 5 with 5 checked sums to 0
	 * and is dropped by the HAVING, so only unbalanced pairs remain.
	 */
	public ArrayList<Map<String, Object>> getResultadoChecagem(
			Integer idOS) {
		
		String query = 
			"  SELECT Produto, \n" + 
			"         Endereco, \n" + 
			"         SUM(QuantidadeChecada) Quant \n" + 
			"    FROM ( SELECT MEndItemModeloID AS Produto, \n" + 
			"                  MEndItemEnderecoID AS Endereco, \n" + 
			"                  -MEndItemQuant AS QuantidadeChecada \n" + 
			"             FROM MovEnderecosItems WITH(NOLOCK) \n" + 
			"            WHERE MEndItemMovEnderecoID = ? \n" + 
			
			"            UNION ALL \n" + 
			
			"           SELECT MEndItemModeloID, \n" + 
			"                  MEndItemEnderecoID AS Endereco, \n" + 
			"                  SUM(ISNULL(MEIDQuantChecada, 0)) AS QuantChecada \n" + 
			"             FROM MovEnderecosItems WITH(NOLOCK) \n" + 
			"                  LEFT JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND MEIDStatus = 'L' \n" + 
			"            WHERE MEndItemMovEnderecoID = ? \n" + 
			"            GROUP BY MEndItemModeloID, MEndItemEnderecoID \n" + 
			"         ) X \n" + 
			"  GROUP BY Produto, Endereco \n" + 
			"  HAVING SUM(QuantidadeChecada) <> 0";

		Cronometro.start();
		// idOS is passed twice because both halves of the UNION filter on the order; each map
		// carries the Produto, Endereco and Quant columns.
		ArrayList<Map<String, Object>> resultado = Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[]{ idOS, idOS });
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		return resultado;
	}
	
	/**
	 * Reads the expected quantity of the matching item; the GROUP BY folds matching rows that
	 * share the same quantity into one value. A null MEndItemQuant yields a null value and
	 * therefore zero.
	 */
	public BigDecimal getQuantProduto(
			Integer idOS,
			Integer modeloID,
			Integer enderecoOrigemID) {
		
		String query =
			"SELECT MEndItemQuant \n" +
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
			" WHERE MEndItemMovEnderecoID = ? \n" +
			"   AND MEndItemModeloID = ? \n" +
			"   AND MEndItemEnderecoID = ? \n" +
			" GROUP BY MEndItemQuant";
			
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{ idOS, modeloID, enderecoOrigemID }, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

		if (!(row != null && row != Conexao.ERRO))
			return new BigDecimal(0);

 		return (BigDecimal)row;
	}
	
	/**
	 * Sums only live ('L') detail quantities; because of the INNER JOIN an item without details
	 * makes SUM see no rows and return NULL, which this method reports as zero.
	 */
	public BigDecimal getQuantidadeChecadaProduto(
			Integer idOS, 
			Integer modeloID, 
			Integer enderecoOrigemID) {
		
		String query = 
			"SELECT SUM(ISNULL(MEIDQuantChecada, 0)) AS Total \n" + 
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" + 
			" WHERE MEndItemMovEnderecoID = ? \n" +
			"   AND MEIDStatus = 'L' \n" + 
			"   AND MEndItemModeloID = ? \n" + 
			"   AND MEndItemEnderecoID = ?";
			
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{ idOS, modeloID, enderecoOrigemID }, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		
 		if (!(row != null && row != Conexao.ERRO))
 			return new BigDecimal(0);
 		
 		return (BigDecimal)row;
	}

	/**
	 * Unlike the three-argument overload, this one uses dbo.GetTotalChecado, ignores the origin
	 * address, and accepts items in status L or P, with a null item status counted as L.
	 */
	public BigDecimal getQuantidadeChecadaProduto(
			Integer idOS, 
			Integer modeloUnitarioID) {
		
		String query = 
			"SELECT dbo.GetTotalChecado(MovEnderecosItem_ID) AS Total \n" + 
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
			" WHERE MEndItemMovEnderecoID = ? \n" +
			"   AND ISNULL(MEndItemStatus,'L') IN('L','P') \n" + 
			"   AND MEndItemModeloID = ?";
			
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{ idOS, modeloUnitarioID }, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		
 		if (!(row != null && row != Conexao.ERRO))
 			return new BigDecimal(0);
 		
 		return (BigDecimal)row;
	}
	
	/**
	 * Records one scan in two steps: insert a live detail row whose quantity is multiplicador,
	 * then refresh the parent item through atualizaRegistroMovEnderecosItems. The new detail ID is
	 * returned only when both succeed; a null result after the second step fails does not mean no
	 * detail row was written.
	 */
	public Integer insereProdutoDetalhes(
			Integer movEnderecosItemID,
			Integer modeloID,
			BigDecimal multiplicador,
			Integer enderecoOrigemID,
			Integer enderecoDestinoID) {
		
		Integer movEnderecosItemsDetalheID = null;
		
		movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(
				movEnderecosItemID,
				modeloID,
				multiplicador,
				enderecoOrigemID,
				enderecoDestinoID);
		if (movEnderecosItemsDetalheID == null)
			return null;
		
		if (!atualizaRegistroMovEnderecosItems(
				movEnderecosItemID))
			return null;

		return movEnderecosItemsDetalheID;
	}

	/**
	 * Finds the item by order, model and origin address with no status filter, returning null when
	 * none matches or the query fails.
	 */
	public Integer getMovEnderecosItemID(
			Integer idOS, 
			Integer modeloID,
			Integer enderecoOrigemID) {
		
		String query = 
			"SELECT MovEnderecosItem_ID \n" + 
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
			" WHERE MEndItemMovEnderecoID = ? \n" + 
			"   AND MEndItemModeloID = ? \n" + 
			"   AND MEndItemEnderecoID = ?";
			
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{ idOS, modeloID, enderecoOrigemID }, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

 		if (!(row != null && row != Conexao.ERRO))
 			return null;
 		
 		return (Integer)row;
	}

	/**
	 * This variant ignores the origin address and matches only items still in status 'L'.
	 */
	@Override
	public Integer getMovEnderecosItemID(
			Integer idOS, 
			Integer modeloID) {
		
		String query = 
			"SELECT MovEnderecosItem_ID \n" + 
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
			" WHERE MEndItemMovEnderecoID = ? \n" + 
			"   AND MEndItemModeloID = ? \n" + 
			"   AND MEndItemStatus = 'L'";
		
		Object[] parametros = {
				idOS, 
				modeloID
		};
			
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		
 		if (!(row != null && row != Conexao.ERRO))
 			return null;
 		
 		return (Integer)row;
	}
	
	/**
	 * Totals live detail quantities per model, item origin address and detail destination
	 * (MEIDEnderecoID), ordered by model then origin; the INNER JOIN leaves out items that have no
	 * live details.
	 */
	public ArrayList<Map<String, Object>> getDadosTransferencia(Integer idOS) {
		
		String query = 
			"SELECT MEndItemModeloID, \n" + 
			"       MEndItemEnderecoID, \n" + 
			"       MEIDEnderecoID, \n" + 
			"       SUM(ISNULL(MEIDQuantChecada, 0)) AS Quantidade \n" + 
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND MEIDStatus = 'L' \n" + 
			" WHERE MEndItemMovEnderecoID = ? \n" + 
			" GROUP BY MEndItemModeloID, MEndItemEnderecoID, MEIDEnderecoID \n" + 
			" ORDER BY MEndItemModeloID, MEndItemEnderecoID";
			
		Cronometro.start();
		ArrayList<Map<String, Object>> resultado = Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[]{ idOS });
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		return resultado;
	}
	
	/**
	 * Same totals as getDadosTransferencia but over details in status 'F', keyed by the item's
	 * MEndItemEnderecoDestinoID and ordered by the detail address first, so rows come grouped by
	 * the address they were read at.
	 */
	public ArrayList<Map<String, Object>> getDadosParaArmazenagemProdutos(
			Integer idOS) {
		
		String query = 
			"SELECT MEndItemModeloID, \n" + 
			"       MEIDEnderecoID, \n" + 
			"       MEndItemEnderecoDestinoID, \n" + 
			"       SUM(ISNULL(MEIDQuantChecada, 0)) AS Quant \n" + 
			"  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" + 
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n" + 
			" WHERE MEIDStatus = 'F' \n" + 
			"   AND MEndItemMovEnderecoID = ? \n" + 
			" GROUP BY MEndItemModeloID, MEIDEnderecoID, MEndItemEnderecoDestinoID \n" + 
			" ORDER BY MEIDEnderecoID, MEndItemModeloID, MEndItemEnderecoDestinoID";
			
		Cronometro.start();
		ArrayList<Map<String, Object>> resultado = Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[]{ idOS });
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		return resultado;
	}

	/**
	 * Restarts one item's count at one destination: marks its live details for enderecoDestinoID
	 * as 'C', then refreshes the item. True only if both steps succeed; the refresh is skipped
	 * when the cancellation fails.
	 */
	public boolean reiniciarContagemItem(
			Integer idOS,
			Integer modeloID,
			Integer enderecoOrigemID,
			Integer enderecoDestinoID) {
		
		boolean detalhesCancelados = false;
		boolean itemAtualizado = false;

		// If no item matches, movEnderecosItemID is null and the UPDATE compares against NULL,
		// which in SQL matches no rows.
		Integer movEnderecosItemID = getMovEnderecosItemID(idOS, modeloID, enderecoOrigemID);
		
		String query = 
			"UPDATE MovEnderecosItemsDetalhes \n" +
			"   SET MEIDStatus = 'C' \n" + 
			" WHERE MEIDMovEnderecosItemID = ? \n" + 
			"   AND MEIDStatus = 'L' \n" + 
			"   AND MEIDEnderecoID = ?";
		
		Cronometro.start();
		detalhesCancelados = Local.getLocal().executaSQL(query, new Object[]{ movEnderecosItemID, enderecoDestinoID });
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		
		if (detalhesCancelados) {
			itemAtualizado = atualizaRegistroMovEnderecosItems(movEnderecosItemID);
		}
		
		if (detalhesCancelados && itemAtualizado)
			return true;
		
		return false;
	}
	
	public Integer criaMovEnderecosItems(
			Integer idOS, 
			Integer modeloID,
			BigDecimal saldoAtual) {
		
		String query =
				"DECLARE @OSID INT \n" + 
				"DECLARE @ModeloID INT \n" + 
				"DECLARE @Quant DECIMAL(12,5) \n" + 
				"DECLARE @NewRowID INT \n" +
				"SET NOCOUNT ON \n" +
				"SET @OSID = ? \n" + 
				"SET @ModeloID = ? \n" + 
				"SET @Quant = ? \n" + 
				"INSERT INTO MovEnderecosItems (MEndItemMovEnderecoID, MEndItemModeloID, MEndItemQuant, MEndItemStatus) VALUES (@OSID, @ModeloID, @Quant, 'L') \n" +
				"IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
				"  SET @NewRowID = SCOPE_IDENTITY() \n" + 
				"SELECT @NewRowID";
		
		Object[] parametros = {
				idOS,
				modeloID,
				saldoAtual
		};
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		
 		if (!(row != null && row != Conexao.ERRO))
 			return null;
 		
 		return (Integer)row;
	}
	
	/**
	 * Inserts one live item per model for a stock location: models from the active location's
	 * rules enter with 0, models with a non-zero real balance enter with that balance, and the
	 * outer SUM merges them. Rules for A and B with balances A=5 and C=3 insert A=5, B=0 and C=3.
	 * Returns true when the insert added rows.
	 */
	public boolean criaMovEnderecosItems(
			Integer idOS, 
			Integer estoqueID,
			boolean saldoEstoque) {
		
		String query =
				"DECLARE @OSID INT \n" + 
				"DECLARE @EstoqueID INT \n" + 
				"DECLARE @FilialID INT \n" + 
				"SET NOCOUNT ON \n" +
				"SET @OSID = ? \n" + 
				"SET @EstoqueID = ? \n" + 
				"SET @FilialID = ? \n" + 
				"INSERT INTO MovEnderecosItems (MEndItemMovEnderecoID, MEndItemModeloID, MEndItemQuant, MEndItemStatus) \n" +
				"  SELECT @OSID, ModeloID, SUM(Saldo) Saldo, 'L' \n" +
				"    FROM ( \n" +
				"      SELECT ModeloID = ERModeloID, 0 Saldo \n" + 
				"        FROM EstoquesRegras WITH(NOLOCK) \n" + 
				"          INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n" + 
				"       WHERE ISNULL(EstAtivo,1) = 1 \n" +
				"         AND Estoque_ID = @EstoqueID \n" + 
				"         AND EstFilialID = @FilialID \n" +
				"      UNION ALL \n" +
				"      SELECT ModeloID = ESModeloID, \n" + 
				"             Saldo = CAST(SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) AS DECIMAL(12,5)) \n" + 
				"        FROM EstoqueSaldos WITH(NOLOCK) \n" + 
				"          INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON MovEstoquesStatu_ID = ESStatuID AND MESReal = 1 \n" + 
				"       WHERE ESAnoID = 9999 AND ESMesID = 99 AND ESDiaID = 99 \n" + 
				"         AND ESEstoqueID = @EstoqueID \n" + 
				"         AND ESFilialID = @FilialID \n" + 
				"       GROUP BY ESModeloID \n" + 
				"       HAVING CAST(SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) AS DECIMAL(12,5))<>0) X \n" +
				"  GROUP BY ModeloID \n" +
				"SELECT CONVERT(BIT, CASE WHEN ISNULL(@@ROWCOUNT,0) > 0 THEN 1 ELSE 0 END)";
	
		// filialID fills @FilialID, which restricts both the rules and the balances to the current
		// branch.
		Object[] parametros = {
				idOS,
				estoqueID,
				filialID
		};
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		
 		if (!(row != null && row != Conexao.ERRO))
 			return false;
 		
 		// The final SELECT converts @@ROWCOUNT to a BIT, which arrives as a Boolean; it must stay
 		// the statement right after the INSERT, since any statement between them would reset
 		// @@ROWCOUNT.
 		return (Boolean)row;
	}

	/**
	 * On first use builds a grid scope listing open (L or P) transfer orders opened by the current
	 * user, with the address and operator names; later calls only reapply the grid's filter, so
	 * the user ID captured in the first scope stays in effect.
	 */
	public void atualizaGridOS(
			CadastroNavegacaoGrade gradeOS) {
		
		Cronometro.start();
		if (gradeOS.getSysEscopo() == null) {
			// Chama monta Escopo
			
			// SELECT *
			String querySelect = "*";
			
			// FROM
			String queryFrom = 
				"( SELECT MovEndereco_ID, \n" +
				"         (SELECT Estoque FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = MEndEnderecoID) [Endereço], \n" +
				"         Operador = (SELECT Usuario FROM Usuarios WITH(NOLOCK) WHERE Usuario_ID = MEndOperadorAberturaID) \n" +
				"     FROM MovEnderecos WITH(NOLOCK) \n" +
				"   WHERE MEndSituacao IN('L','P') \n" +
				"     AND MEndTipo = 't' \n" +
				"     AND (0=1 OR ISNULL(MEndOperadorAberturaID, 0) = ?) \n" +
				") X";
			
			// WHERE
			String queryWhere = "1=1 ";
			
			// Clausula ORDER BY
			String queryOrderBy = "MovEndereco_ID";
			
			Object[] parametros = {
					usuarioID
			};
			
			// The "X" passed first matches the alias of the derived table in queryFrom.
			SysEscopo sysEscopo = new SysEscopo("X", "Transferencia", null, querySelect, queryFrom, queryWhere, parametros, queryOrderBy);
			
			gradeOS.setSysEscopo(sysEscopo);
		} else {
			// Reruns the scope already set on the grid instead of building a new one.
			gradeOS.filtroReaplicar();
		}
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
	}

	/**
	 * True only if the order exists, is an open (L or P) transfer of type 't' and was opened by
	 * the current user, with a null opener compared as 0.
	 */
	public boolean selecionarOS(Integer idOS) {
		// Efetua seleção das OS's
		String query = 
			"SELECT MovEndereco_ID \n" + 
			"  FROM MovEnderecos WITH(NOLOCK) \n" + 
			" WHERE MEndSituacao IN('L','P') \n" + 
			"   AND MEndTipo = 't' \n" + 
			"   AND MovEndereco_ID = ? \n" +
			"   AND ISNULL(MEndOperadorAberturaID,0) = ?";
		
		Object[] parametros = {
			idOS,
			usuarioID
		};

		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		
 		if (!(row != null && row != Conexao.ERRO))
 			return false;
 		
		// compareTo confirms that the ID read back equals the requested one, by value rather than
		// by Integer identity.
		if (((Integer)row).compareTo(idOS) == 0)
			return true;
		
		return false;
	}

	/**
	 * Fills a temporary table with one progress line per item and points the grid at it; the SQL
	 * used depends on tipoProcesso (182, then 35 or 225, then every other value, null included). A
	 * null idOS instead gives the grid a placeholder scope, and a failed table creation or insert
	 * leaves the grid's scope unchanged.
	 */
	public void populaGridProgresso(
			CadastroNavegacaoGrade gradeOS, 
			Integer idOS, 
			Integer tipoProcesso) {
		
		Cronometro.start();
        
		if (idOS != null) {
			
			// The '#' prefix makes it a SQL Server local temporary table, visible only to the
			// session that created it, so the grid's later query has to run on that same session.
			String tabelaTemporaria = "#Transferencias";
			
			// The IDENTITY column numbers rows as they are inserted; the other four columns are
			// filled as text for display.
			String[] strCampos = {
					"Transferencia_ID INT IDENTITY",
					"Destino          VARCHAR(512)",
					"Quant            VARCHAR(255)",
					"Produto          VARCHAR(255)",
					"Origem           VARCHAR(255)"};

			// Only when criaTabelaAuxiliar reports success are the rows inserted and the grid
			// repointed.
			if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)) {
				
				String query = "";
				Object[] parametros = null;
				
				// Lists items whose checked total differs from the expected quantity, with Quant
				// as checked/expected text: 3 checked of 10 gives "3/10", and the INT casts drop
				// decimals, so 2.5 shows as 2. Destino comes from the item's own destination,
				// blank when it has none.
				if (tipoProcesso != null && tipoProcesso.equals(182)) {
					// Builds a quoted, comma-separated list such as 'A','B' by appending each
					// value plus a comma and then cutting the last comma; the configured list must
					// not be empty, because substring(0, -1) would throw
					// StringIndexOutOfBoundsException.
					String areas = "";
					for (String s: Config.getConfig().getAreasDestinoRessuprimento())
						areas += "'" + s + "',";
					areas = areas.substring(0, areas.length() - 1);
					
					query = 
						"DECLARE @FilialID INT \n" +
						"DECLARE @OSID INT \n" +
						"DECLARE @EstoqueAjusteID INT \n" +
						"SET @FilialID = ? \n" +
						"SET @OSID = ? \n" +
						"SET @EstoqueAjusteID = ? \n" +
						"SET NOCOUNT ON \n" +
						"INSERT INTO " + tabelaTemporaria + " (Destino, Quant, Produto, Origem) \n" +
						"SELECT DISTINCT \n" +
						"       Destino = ISNULL((SELECT Estoque FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = MEIT.MEndItemEnderecoDestinoID),''), \n" + 
						"       Quant = CONVERT(VARCHAR, CAST(dbo.GetTotalChecado(MEIT.MovEnderecosItem_ID) AS INT)) + '/' + CONVERT(VARCHAR, CAST(ISNULL(MEIT.MEndItemQuant,0) AS INT)), \n" + 
						"       Produto = (SELECT EAN13+' - '+Modelo FROM Modelos WITH(NOLOCK) WHERE Modelo_ID = MEIT.MEndItemModeloID), \n" + 
						"       Origem = (SELECT Estoque FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = MEIT.MEndItemEnderecoID) \n" + 
						"  FROM MovEnderecosItems MEIT WITH(NOLOCK) \n" +
						" WHERE MEIT.MEndItemMovEnderecoID = @OSID \n" +
						"   AND ISNULL(MEIT.MEndItemQuant,-1) <> dbo.GetTotalChecado(MEIT.MovEnderecosItem_ID) \n" + 
						" ORDER BY 2";
					
					// Values go in the order of the three SET statements: branch, order, then the
					// adjustment stock from Config.
					parametros = new Object[]{
							filialID, 
							idOS, 
							Config.getConfig().getEstoqueAjusteID()
					};	
				} else if (tipoProcesso != null && (tipoProcesso.equals(35) || tipoProcesso.equals(225))) {
					// Same list-building as in the 182 branch, over the storage destination areas,
					// and with the same requirement that the list not be empty.
					String areas = "";
					for (String s: Config.getConfig().getAreasDestinoArmazenagem())
						areas += "'" + s + "',";
					areas = areas.substring(0, areas.length() - 1);

					query =
						"DECLARE @FilialID INT \n" + 
						"DECLARE @OSID INT \n" + 
						"SET @FilialID = ? \n" + 
						"SET @OSID = ? \n" + 
						"SET NOCOUNT ON \n" +
						"INSERT INTO " + tabelaTemporaria + " (Destino, Quant, Produto, Origem) \n" + 
						"SELECT Destino = LEFT(ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'M', @FilialID)+',','') + \n" + 
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'B', @FilialID)+',','') + \n" + 
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'P', @FilialID)+',','') + \n" + 
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'E', @FilialID)+',','') + \n" + 
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'G', @FilialID)+',','') + \n" + 
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'L', @FilialID)+',','') + \n" + 
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'I', @FilialID)+',','') + \n" + 
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'N', @FilialID),''), 512), \n" + 
						"       Quant = CONVERT(VARCHAR, CAST(dbo.GetTotalChecado(MovEnderecosItem_ID) AS INT)) + '/' + CONVERT(VARCHAR, CAST(ISNULL(MEndItemQuant,0) AS INT)), \n" + 
						"       Produto = (SELECT EAN13+' - '+Modelo FROM Modelos WITH(NOLOCK) WHERE Modelo_ID = MEndItemModeloID), \n" + 
						"       Origem = (SELECT Estoque FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = MEndItemEnderecoID) \n" + 
						"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
						" WHERE MEndItemMovEnderecoID = @OSID \n" + 
						"   AND ISNULL(MEndItemQuant,-1) <> dbo.GetTotalChecado(MovEnderecosItem_ID) \n" + 
						" ORDER BY 1";
					
					parametros = new Object[]{
							filialID, 
							idOS
					};
				} else {
					query = 
						"DECLARE @OSID INT \n" +
						"DECLARE @FilialID INT \n" +
						"SET @OSID = ? \n" +
						"SET @FilialID = ? \n" +
						"SET NOCOUNT ON \n" +
						"INSERT INTO " + tabelaTemporaria + " (Destino, Quant, Produto, Origem) \n" +
						"SELECT Destino = LEFT(ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'M', @FilialID)+',','') + \n" +
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'B', @FilialID)+',','') + \n" +
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'P', @FilialID)+',','') + \n" +
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'E', @FilialID)+',','') + \n" +
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'G', @FilialID)+',','') + \n" +
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'L', @FilialID)+',','') + \n" +
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'I', @FilialID)+',','') + \n" +
						"                 ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEndItemModeloID, 'N', @FilialID),''), 512), \n" +
						"       Quant = convert(varchar, \n" +
						"                       CAST(SUM(ISNULL(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * (CASE WHEN Destino.EstTipo IN('F') THEN MEIDQuantChecada ELSE 0 END),0)) AS INT) \n" +
						"               ) \n" +
						"               + '/' + \n" +
						"               convert(varchar, \n" +
						"                       CAST(SUM(ISNULL(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID) * (CASE WHEN Origem.EstTipo IN('F') THEN MEIDQuantChecada ELSE 0 END),0)) AS INT) \n" +
						"               ), \n" +
						"       Produto = (SELECT EAN13+' - '+Modelo FROM Modelos WITH(NOLOCK) WHERE Modelo_ID = MEndItemModeloID), \n" +
						"       Origem = (SELECT Estoque FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = MEndEnderecoID) \n" +
						"  FROM MovEnderecos WITH(NOLOCK) \n" +
						"       LEFT JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID AND ISNULL(MEndItemStatus,'') IN('L','P') \n" +
						"       LEFT JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND ISNULL(MEIDStatus,'') IN('L','P') \n" +
						"       LEFT JOIN Estoques Origem WITH(NOLOCK) ON MEIDEnderecoOrigemID = Origem.Estoque_ID AND ISNULL(Origem.EstIsEndereco,0) = 1 AND ISNULL(Origem.EstAtivo,1)=1 \n" +
						"       LEFT JOIN Estoques Destino WITH(NOLOCK) ON MEIDEnderecoID = Destino.Estoque_ID AND ISNULL(Destino.EstIsEndereco,0) = 1 AND ISNULL(Destino.EstAtivo,1)=1 \n" +
						" WHERE MEndItemMovEnderecoID = @OSID \n" +
						" GROUP BY MovEnderecosItem_ID, MEndItemModeloID, MEndItemQuant, MEndItemEnderecoID, MEndItemEnderecoDestinoID, MEndEnderecoID \n" +
						" ORDER BY MovEnderecosItem_ID";

					// The order matches this branch's SET statements, where @OSID comes before
					// @FilialID, unlike the other two branches.
					parametros = new Object[]{
							idOS, 
							filialID
					};
				}
	 
				// The grid is repointed only when the insert succeeds; it then reads the temporary
				// table sorted by Destino.
				if (Local.getLocal().executaSQL(query, parametros)) {
					// SELECT *
					String querySelect = "*";
					
					// Clausula WHERE
					String queryWhere = "1=1";
					
					// Clausula ORDER BY
					String queryOrderBy = "Destino";
					
					// Alias da tabela origem
					String alias = "Produtos";
					
					// The temporary table name serves as both the table argument and the FROM
					// source, and no parameters are needed because the rows are already in it.
					SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
					gradeOS.setSysEscopo(se);
				}
			}
		} else {
			// With no order selected the grid gets a one-row derived table with a single dummy
			// column; this SysEscopo constructor takes no parameter array.
			String querySelect = "*";
			String queryFrom = "(SELECT '' [dummy]) X";
			String queryWhere = "1=1";
			String queryOrderBy = "";
			SysEscopo se = new SysEscopo("X", "Transferencia", null, querySelect, queryFrom, queryWhere, queryOrderBy);
			gradeOS.setSysEscopo(se);
		}

		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
	}

	/**
	 * Opens an order without an origin stock, so MEndEnderecoID is stored as NULL.
	 */
	public Integer criaMovEnderecosTransferencia() {
		return criaMovEnderecosTransferencia(null);
	}
	
	/**
	 * Inserts an open ('L') transfer order of type 't' owned by the current user, stamped with
	 * GETDATE() and zero attempts, and returns its new ID, or null when the insert yields no
	 * identity or the query fails.
	 */
	public Integer criaMovEnderecosTransferencia(Integer estoqueOrigemID) {
		//Cria Ordem de Serviço
		String query =
				"DECLARE @EstoqueID INT \n" +
				"DECLARE @UsuarioID INT \n" + 
				"DECLARE @NewRowID INT \n" + 
				"SET NOCOUNT ON \n" + 
				"SET @EstoqueID = ? \n" + 
				"SET @UsuarioID = ? \n" + 
				"INSERT INTO MovEnderecos (MEndTipo, MEndEnderecoID, MEndSituacao, MEndOperadorAberturaID, MEndDataAbertura, MEndTentativas) \n" + 
		        "  VALUES ('t', @EstoqueID, 'L', @UsuarioID, GETDATE(), 0) \n" + 
				"IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" + 
		        "  SET @NewRowID = SCOPE_IDENTITY() \n" + 
				"SELECT @NewRowID";

		Object[] parametros = new Object[]{
			estoqueOrigemID,
			usuarioID
		};
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		if (!(row != null && row != Conexao.ERRO))
 			return null;
 		return (Integer)row;
	}
	
	/**
	 * Finds the live detail row for this exact item, scanned model, origin, destination and
	 * current operator; rows read by other operators or in any other status do not match, and null
	 * means no such row.
	 */
	public Integer getMovEnderecosItemsDetalhesID(
			Integer movEnderecosItemID,
			Integer modeloChecadoID,
			Integer enderecoOrigemID,
			Integer enderecoDestinoID) {
		
		String query = 
			"SELECT MovEnderecosItemsDetalhe_ID \n" + 
			"  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n" +
			" WHERE MEIDMovEnderecosItemID = ? \n" +
			"   AND MEIDModeloChecadoID = ? \n" +
			"   AND MEIDEnderecoOrigemID = ? \n" +
			"   AND MEIDEnderecoID = ? \n" +
			"   AND MEIDStatus = 'L' \n" +
			"   AND MEIDOperadorID = ?";

		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[] {movEnderecosItemID, modeloChecadoID, enderecoOrigemID, enderecoDestinoID, usuarioID}, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

 		if (row != null && row != Conexao.ERRO)
 			return (Integer)row;
		return null;
	}
	
	/**
	 * Inserts a live ('L') detail row stamped with GETDATE() and the current operator; quant is
	 * stored as DECIMAL(12,5), so it is rounded to five decimals. Returns the new ID, or null.
	 */
	public Integer criaRegistroMovEnderecosItemsDetalhes(
			Integer movEnderecosItemID,
			Integer modeloID,
			BigDecimal quant,
			Integer enderecoOrigemID,
			Integer enderecoDestinoID) {
		
		String query = 
				"DECLARE @MovEnderecosItemID INT \n" +
				"DECLARE @ModeloID INT \n" +
				"DECLARE @Quant DECIMAL(12,5) \n" +
				"DECLARE @EstoqueIDOrigem INT \n" +
				"DECLARE @EstoqueIDDestino INT \n" +
				"DECLARE @UsuarioID INT \n" +
				"DECLARE @NewRowID INT \n" +
				"SET NOCOUNT ON \n" +
				"SET @MovEnderecosItemID = ? \n" +
				"SET @ModeloID = ? \n" +
				"SET @Quant = ? \n" +
				"SET @EstoqueIDOrigem = ? \n" +
				"SET @EstoqueIDDestino = ? \n" +
				"SET @UsuarioID = ? \n" +
				"INSERT INTO \n" +
				" MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDModeloChecadoID, MEIDQuantChecada, MEIDEnderecoOrigemID, MEIDEnderecoID, MEIDStatus, MEIDDataUltLeitura, MEIDOperadorID) \n" +
				" VALUES (@MovEnderecosItemID, @ModeloID, @Quant, @EstoqueIDOrigem, @EstoqueIDDestino, 'L', GETDATE(), @UsuarioID) \n" +
				"IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
				"  SET @NewRowID = SCOPE_IDENTITY() \n" +
				"SELECT @NewRowID";
		
		Object[] parametros = new Object[]{
				movEnderecosItemID,
				modeloID,
				quant,
				enderecoOrigemID,
				enderecoDestinoID,
				usuarioID
		};
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		if (row != null && row != Conexao.ERRO)
 			return (Integer)row;
 		return null;
	}

	/**
	 * True when the order has an item for the model at this origin; ISNULL(MEndItemEnderecoID, ?)
	 * = ? makes an item with no origin, such as those criaMovEnderecosItems inserts, match any
	 * origin. A null estoqueOrigem compares NULL = NULL and so matches nothing.
	 */
	public boolean validaOrigem(Integer idOS, Integer modeloUnitarioID, Integer estoqueOrigem) {
		String query =
			"SELECT MovEnderecosItem_ID \n" +
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
			" WHERE MEndItemMovEnderecoID = ? \n" +
			"   AND MEndItemModeloID = ? \n" +
			"   AND ISNULL(MEndItemEnderecoID, ?) = ?";
		
		// estoqueOrigem is passed twice, once as the ISNULL fallback and once as the value
		// compared.
		Object[] parametros = new Object[]{ idOS, modeloUnitarioID, estoqueOrigem, estoqueOrigem};
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
 		
 		if (!(row != null && row != Conexao.ERRO))
 			return false;
 		
		return true;
	}

	/**
	 * True only when the item's stored destination equals estoqueDestinoID; an item without a
	 * destination reads as null and gives false.
	 */
	public boolean validaDestino(Integer movEnderecosItemID, Integer estoqueDestinoID) {
		String query =
			"DECLARE @MovEnderecosItemID INT \n" +
			"SET @MovEnderecosItemID = ? \n" +
			"SET NOCOUNT ON \n" +
			"SELECT MEndItemEnderecoDestinoID \n" +
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
			" WHERE MovEnderecosItem_ID = @MovEnderecosItemID";
		
		Object[] parametros = new Object[]{ movEnderecosItemID };

		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

 		if (!(row != null && row != Conexao.ERRO))
 			return false;

		// Integer.equals compares by value, and a null estoqueDestinoID simply yields false.
		return ((Integer)row).equals(estoqueDestinoID);
	}
	
	/**
	 * Checks that adding this scan keeps the remaining quantity at or above zero: expected 10,
	 * checked 8 and a scan of 3 gives -1 and false, while a scan of 2 gives 0 and true. When the
	 * item has no expected quantity the CASE yields the multiplier itself, so any non-negative
	 * scan passes.
	 */
	public boolean validaQuantRestante(Integer idOS, Integer modeloUnitarioID, BigDecimal multiplicadorUnitario, Integer estoqueOrigem) {
		String query =
			"SELECT QuantRestante = (CASE WHEN MEndItemQuant IS NULL THEN ? ELSE MEndItemQuant - dbo.GetTotalChecado(MovEnderecosItem_ID) - ? END) \n" +
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
			" WHERE MEndItemMovEnderecoID = ? \n" +
			"   AND MEndItemModeloID = ? \n" +
			"   AND ISNULL(MEndItemEnderecoID, ?) = ?";

		// The multiplier appears twice, once for the THEN branch and once for the subtraction,
		// before the order, model and the origin given twice for the ISNULL test.
		Object[] parametros = new Object[]{ multiplicadorUnitario, multiplicadorUnitario, idOS, modeloUnitarioID, estoqueOrigem, estoqueOrigem };
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

 		if (!(row != null && row != Conexao.ERRO))
 			return false;
 		
		if (((BigDecimal)row).compareTo(new BigDecimal(0)) >= 0)
			return true;
		
		return false;
	}

	/**
	 * Same check for an item known by ID, but a null expected quantity counts as 0 here, so such
	 * an item fails any positive scan: 0 - 0 - 1 = -1.
	 */
	public boolean validaQuantRestante(
			Integer movEnderecosItemID,
			BigDecimal multiplicadorUnitario) {
		
		String query =
				"DECLARE @MovEnderecosItemID INT \n" +
				"DECLARE @Quant DECIMAL(12,5) \n" +
				"SET @MovEnderecosItemID = ? \n" +
				"SET @Quant = ? \n" +
				"SELECT ISNULL(MEndItemQuant,0) - dbo.GetTotalChecado(MovEnderecosItem_ID) - @Quant \n" +
				"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
				" WHERE MovEnderecosItem_ID = @MovEnderecosItemID";
		
		Object[] parametros = new Object[]{
				movEnderecosItemID,
				multiplicadorUnitario
		};
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
 		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

 		if (!(row != null && row != Conexao.ERRO))
 			return false;

		// compareTo ignores scale, so a result of 0.00000 still counts as zero, which
		// BigDecimal.equals would not.
		if (((BigDecimal)row).compareTo(new BigDecimal(0)) >= 0)
			return true;
		
		return false;
	}	

	/**
	 * Decides whether an order can be closed; a free transfer must balance its movements per
	 * model, any other transfer must have every item fully checked.
	 */
	public boolean verificaConclusaoOS(
			Integer idOS, 
			boolean isTransferenciaLivre) {
		
		String query = null;
		
		Object[] parametros = {
				idOS
		};
		
		// Collects four totals per model from live items and details: A out of fixed ('F')
		// origins, B into mobile ('M') destinations, C out of mobile origins and D into fixed
		// destinations. The order fails if any model has A different from D or B different from C;
		// A=10 with D=6 sums to -4 and fails, and a model present in A with no D also fails.
		if (isTransferenciaLivre) {
			// Verifica se as saídas e entradas de cada produto se equilibram
			query =
			"DECLARE @OSID INT \n" +
			"DECLARE @Result Table(ModeloID INT, Quant DECIMAL(12,5), TipoMovimento VARCHAR(255)) \n" +
			"DECLARE @Validacao BIT \n" +
			"SET @OSID = ? \n" +
			"SET NOCOUNT ON \n" +
			"insert @Result \n" +
			"select MEndItemModeloID, \n" +
			"       TotalSaiOrigemFixo = sum(MEIDQuantChecada), \n" +
			"       'A' \n" +
		    "from MovEnderecosItems WITH(NOLOCK)  \n" +
		    "     INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID  \n" +
		    "     INNER JOIN Estoques WITH(NOLOCK) ON MEIDEnderecoOrigemID = Estoque_ID \n" +
		    "where MEndItemMovEnderecoID = @OSID \n" +
		    "and EstTipo = 'F' \n" +
		    "and MEndItemStatus IN('L','P') \n" +
		    "and MEIDStatus IN('L','P') \n" +
		    "group by MEndItemModeloID \n" +
		    " \n" +
		    "insert @Result \n" +
			"select MEndItemModeloID, \n" +
			"       TotalEntMovel = sum(MEIDQuantChecada), \n" +
			"       'B' \n" +
			"from MovEnderecosItems WITH(NOLOCK)  \n" +
			"     INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID  \n" +
			"     INNER JOIN Estoques WITH(NOLOCK) ON MEIDEnderecoID = Estoque_ID \n" +
			"where MEndItemMovEnderecoID = @OSID \n" +
			"and EstTipo = 'M' \n" +
			"and MEndItemStatus IN('L','P') \n" +
			"and MEIDStatus IN('L','P') \n" +
			"group by MEndItemModeloID \n" +
			" \n" +
			"insert @Result \n" +
			"select MEndItemModeloID, \n" +
			"       TotalSaiMovel = sum(MEIDQuantChecada), \n" +
			"       'C' \n" +
			"from MovEnderecosItems WITH(NOLOCK)  \n" +
			"     INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID  \n" +
			"     INNER JOIN Estoques WITH(NOLOCK) ON MEIDEnderecoOrigemID = Estoque_ID \n" +
			"where MEndItemMovEnderecoID = @OSID \n" +
			"and EstTipo = 'M' \n" +
			"and MEndItemStatus IN('L','P') \n" +
			"and MEIDStatus IN('L','P') \n" +
			"group by MEndItemModeloID \n" +
			" \n" +
			"insert @Result \n" +
			"select MEndItemModeloID, \n" +
			"       TotalEntDestinoFixo = sum(MEIDQuantChecada), \n" +
			"       'D' \n" +
			"from MovEnderecosItems WITH(NOLOCK)  \n" +
			"     INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID  \n" +
			"     INNER JOIN Estoques WITH(NOLOCK) ON MEIDEnderecoID = Estoque_ID \n" +
			"where MEndItemMovEnderecoID = @OSID \n" +
			"and EstTipo = 'F' \n" +
			"and MEndItemStatus IN('L','P') \n" +
			"and MEIDStatus IN('L','P') \n" +
			"group by MEndItemModeloID \n" +
			" \n" +
			"if exists ( \n" +
			"  select ModeloID \n" +
			"  from @Result \n" +
			"  where TipoMovimento IN('A','D') \n" +
			"  group by ModeloID \n" +
			"  having SUM(CASE WHEN ISNULL(TipoMovimento,'') = 'A' THEN -Quant ELSE Quant END) <> 0 \n" +
			") OR exists (\n" +
			"  select ModeloID \n" +
			"  from @Result \n" +
			"  where TipoMovimento IN('B','C') \n" +
			"  group by ModeloID \n" +
			"  having SUM(CASE WHEN ISNULL(TipoMovimento,'') = 'C' THEN -Quant ELSE Quant END) <> 0 \n" +
			") \n" +
			"  SET @Validacao = 0 \n" +
			"ELSE \n" +
			"  SET @Validacao = 1 \n" +
			"SELECT @Validacao";

			Cronometro.start();
			Object row = Local.getLocal().readValorUnico(query, parametros, 0);
			Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

			if (!(row != null && row != Conexao.ERRO))
				return false;
			
			// The final SELECT returns a BIT, which arrives as a Boolean.
			return (Boolean)row;
		} else {
			// Verifica se todos os itens foram checados
			query =	"SELECT COUNT(MovEnderecosItem_ID) \n" +
					"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
					" WHERE ISNULL(MEndItemQuant,0) <> dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
					"   AND MEndItemStatus IN('L','P') \n" +
					"   AND MEndItemMovEnderecoID = ?";
						
			// Counts open (L or P) items whose expected quantity, null taken as 0, differs from
			// dbo.GetTotalChecado; a count of zero means the order is complete.
			Cronometro.start();
			Object row = Local.getLocal().readValorUnico(query, parametros, 0);
			Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
			
			if (!(row != null && row != Conexao.ERRO))
				return false;
			
			if (((Integer)row).compareTo(Integer.valueOf(0)) == 0) {
				return true;
			}
			
			return false;
		}
	}

	/**
	 * True when no other transfer order of the same process still holds work: an order counts
	 * while it is open (L or P) or has an item whose expected and checked quantities differ. idOS
	 * itself is excluded, and a NULL MEndItemQuant makes that comparison unknown, so such an item
	 * does not count.
	 */
	public boolean verificaConclusaoPartes(Integer idOS, Integer processoID) {
		String query =
			"        SELECT COUNT(MovEnderecosItem_ID) \n" + 
			"          FROM MovEnderecos M2 WITH(NOLOCK) \n" + 
			"               INNER JOIN MovEnderecosItems MI2 WITH(NOLOCK) ON M2.MovEndereco_ID = MI2.MEndItemMovEnderecoID \n" + 
			"         WHERE M2.MEndTipo IN('t') \n" + 
			"           AND M2.MEndProcessoID = ? \n" + 
			"           AND (M2.MEndSituacao IN('L','P') OR MI2.MEndItemQuant <> dbo.GetTotalChecado(MI2.MovEnderecosItem_ID)) \n" + 
			"           AND M2.MovEndereco_ID <> ?";

		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{processoID, idOS}, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
				
		if (!(row != null && row != Conexao.ERRO))
			return false;
		
		if (((Integer)row).compareTo(Integer.valueOf(0)) == 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * For process type 182 checks that every 'r' order of the process is closed and fully checked;
	 * for 35 it returns false at once. tipoProcesso must be non-null because equals is called on
	 * it.
	 */
	public boolean verificaConclusaoOSOrigem(
			Integer processoID,
			Integer tipoProcesso) {
		
		String query = "";
		
		if (tipoProcesso.equals(182)) {
			query =	"        SELECT COUNT(MovEnderecosItem_ID) \n" + 
					"          FROM MovEnderecos M1 WITH(NOLOCK) \n" + 
					"               INNER JOIN MovEnderecosItems MI1 WITH(NOLOCK) ON M1.MovEndereco_ID = MI1.MEndItemMovEnderecoID \n" + 
					"         WHERE M1.MEndTipo IN('r') \n" + 
					"           AND M1.MEndProcessoID = ? \n" + 
					"           AND (M1.MEndSituacao IN('L','P') OR MI1.MEndItemQuant <> dbo.GetTotalChecado(MI1.MovEnderecosItem_ID))";
		} else if (tipoProcesso.equals(35)) {
			// OBS: Não há o que verificar quando o processo é armazenagem
			return false;
		}
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{processoID}, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
				
		if (!(row != null && row != Conexao.ERRO))
			return false;
		
		// A zero count, with no query error, means every source order of the process is done.
		if (((Integer)row).compareTo(Integer.valueOf(0)) == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the origin an order is restricted to: the order's own address when it has no
	 * process, otherwise an item's address. TOP 1 has no ORDER BY, so with several items the query
	 * does not fix which item's address comes back; an order without items gives null.
	 */
	public Integer getOrigemRestrita(
			Integer idOS) {
		
		String query =
				"SET NOCOUNT ON \n" + 
				"SELECT TOP 1 \n" +
				"       EnderecoID = (CASE WHEN MEndProcessoID IS NULL THEN MEndEnderecoID ELSE MEndItemEnderecoID END) \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" + 
				"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" + 
				"WHERE MEndItemMovEnderecoID = ?";
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		
		if (!(row != null && row != Conexao.ERRO))
			return null;
		
		return (Integer)row;
	}
	
	public Integer getMovEnderecosItemOrigemID(Integer movEnderecosItemID) {
		String query = 
				"DECLARE @MovEnderecosItemID INT \n" +
				"DECLARE @MovEnderecosItemIDRessupr INT \n" +
				"DECLARE @ProcessoID INT \n" +
				"DECLARE @OSIDRessupr INT \n" + 
				"DECLARE @ModeloID INT \n" + 
				"SET NOCOUNT ON \n" +
				"SELECT @MovEnderecosItemID = MovEnderecosItem_ID, @ModeloID = MEndItemModeloID, @OSIDRessupr = MEndItemOSOrigemID \n" + 
				"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
				" WHERE MovEnderecosItem_ID = ? \n" +
				"SELECT @ProcessoID = MEndProcessoID, @MovEnderecosItemIDRessupr = MovEnderecosItem_ID \n" +
				"  FROM MovEnderecos WITH(NOLOCK) \n" +
				"       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
				" WHERE MovEndereco_ID = @OSIDRessupr \n" +
				"   AND MEndItemModeloID = @ModeloID \n" +
				"   AND MEndItemStatus IN('F') \n" +
				"SELECT @MovEnderecosItemIDRessupr";

		Object[] parametros = {
				movEnderecosItemID
		};
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		
		if (!(row != null && row != Conexao.ERRO))
			return null;

		return (Integer)row;
	}

	/**
	 * Returns the model of the given item, or null when the item is missing or the query fails.
	 */
	public Integer getMEndItemModeloID(Integer movEnderecosItemID) {
		
		String query =
				"SELECT MEndItemModeloID FROM MovEnderecosItems WITH(NOLOCK) WHERE MovEnderecosItem_ID = ?";
		
		Object[] parametros = {movEnderecosItemID};
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

		if (!(row != null && row != Conexao.ERRO))
			return null;

		return (Integer)row;
	}
	
	/**
	 * Returns true for every idOS without running any query.
	 */
	public boolean validaQuantEsperada(
			Integer idOS) {
		
		return true;
	}

	/**
	 * Returns the newest (highest ID) open transfer order with no process that the current user
	 * opened on this stock, or null, so an open order can be picked up again instead of creating a
	 * new one.
	 */
	public Integer getUltimaOSAberta(Integer estoqueID) {
		
		String query =
			"DECLARE @EstoqueID INT \n" +
			"DECLARE @UsuarioID INT \n" +
			"SET @EstoqueID = ? \n" +
			"SET @UsuarioID = ? \n" +
			"SET NOCOUNT ON \n" +
			"SELECT TOP 1 MovEndereco_ID \n" +
			"  FROM MovEnderecos WITH(NOLOCK) \n" +
			" WHERE MEndTipo = 't' \n" +
			"   AND MEndSituacao IN('L','P') \n" +
			"   AND MEndProcessoID IS NULL \n" +
			"   AND MEndEnderecoID = @EstoqueID \n" +
			"   AND ISNULL(MEndOperadorAberturaID, 0) = @UsuarioID \n" +
			"ORDER BY MovEndereco_ID DESC";

		Object[] parametros = {estoqueID, usuarioID};
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (!(row != null && row != Conexao.ERRO))
			return null;
 		return (Integer)row;

	}

	/**
	 * Returns a mobile ('M') destination used by the order's details in status L, F or P,
	 * excluding the adjustment stock set in Config; TOP 1 has no ORDER BY, so with several
	 * candidates which one is returned is not fixed.
	 */
	public Integer getEstoqueMovelRestritoID(Integer idOS) {
		
		String query =
			"DECLARE @EstoqueAjusteID INT \n" +
			"DECLARE @OSID INT \n" +
			"SET NOCOUNT ON \n" +
			"SET @EstoqueAjusteID = ? \n" +
			"SET @OSID = ? \n" +
			"SELECT TOP 1 Estoque_ID \n" +
			"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
			"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" +
			"       INNER JOIN Estoques WITH(NOLOCK) ON MEIDEnderecoID = Estoque_ID \n" +
			" WHERE MEndItemMovEnderecoID = @OSID \n" +
			"   AND MEndItemStatus IN('L','F','P') \n" +
			"   AND MEIDStatus IN('L','F','P') \n" +
			"   AND Estoque_ID NOT IN(@EstoqueAjusteID) \n" +
			"   AND ISNULL(EstTipo,'') = 'M'";

		// The values follow the SET order, adjustment stock first and order second, which is the
		// reverse of the method's parameter.
		Object[] parametros = {Config.getConfig().getEstoqueAjusteID(), idOS};
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (!(row != null && row != Conexao.ERRO))
			return null;
 		return (Integer)row;
	}

}
