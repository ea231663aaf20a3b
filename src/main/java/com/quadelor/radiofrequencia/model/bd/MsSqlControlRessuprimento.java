/*
 * Data access for service orders whose MEndTipo is 'r', run against SQL Server through
 * Local.getLocal(): it reads and updates order items (MovEnderecosItems), their per-check detail
 * rows (MovEnderecosItemsDetalhes) and stock movements. Most methods branch on tipoOperacao, where
 * 1 works with positive MEIDQuantChecada values (origin checks) and 2 with negative ones (transfer
 * checks), so queries select rows by the sign of that column. Running totals come from the
 * database functions GetTotalChecado and GetTotalChecadoRessupr, and the grid methods bind a
 * CadastroNavegacaoGrade to a SysEscopo over a query or a temporary table. Every read turns null
 * or Conexao.ERRO into false, zero, null or an empty list, depending on the method. The current
 * user and branch come from the usuarioID and filialID fields that the class inherits.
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
 * Single shared instance; every query below uses the usuarioID and filialID fields inherited from
 * MsSqlControl, so the instance must be initialised before any of them runs.
 */
public class MsSqlControlRessuprimento extends MsSqlControl {
	
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built object, so a
	 * thread that sees a non-null value also sees its initialised state.
	 */
	private static volatile MsSqlControlRessuprimento instance;
	
	private MsSqlControlRessuprimento() {
		
	}
	
	/**
	 * Lazily builds the singleton under a class lock; the second null check inside the lock stops
	 * two threads that both passed the first check from each creating an instance.
	 */
	public static MsSqlControlRessuprimento getInstance() {
		if (instance == null) {
			synchronized(MsSqlControlRessuprimento.class) {
				if (instance == null) {
					MsSqlControlRessuprimento novo=new MsSqlControlRessuprimento();
					// The candidate is published only when inicializa() reports success; on
					// failure instance stays null, this call returns null, and the next call tries
					// again from scratch.
					if (novo.inicializa()) {
						instance=novo;
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns true only when the order exists, is in situation 'L' or 'P' and has type 'r'; the
	 * returned ID is compared back to idOS rather than just tested for presence.
	 */
	public boolean selecionarOS(Integer idOS) {
		String query = "SELECT MovEndereco_ID \n"
				+ "  FROM MovEnderecos WITH(NOLOCK) \n"
				+ " WHERE MovEndereco_ID = ? \n"
				+ "   AND MEndSituacao IN ('L', 'P') \n"
				+ "   AND MEndTipo = 'r' \n"
				+ "   AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?)";
		// Three placeholders, so the array holds idOS followed by usuarioID twice, in the order
		// they appear in the query.
		Object[] parametros = new Object[] { idOS, usuarioID, usuarioID };
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		// A missing row (order closed, wrong type or unknown) and a read error both map to false,
		// so callers cannot tell them apart.
		if (row == null || row == Conexao.ERRO) return false;
		if (((Integer) row).compareTo(idOS) == 0) return true;
		return false;
	}
	
	/**
	 * Reads the ordered quantity of one model within the order, counting items in status 'L', 'F'
	 * or 'P'; no match or an error yields zero instead of null.
	 */
	public BigDecimal getQuantidadeProduto(Integer idOS, Integer modeloID) {
		String query = "SELECT MEndItemQuant \n"
				+ "FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ "WHERE MEndItemMovEnderecoID = ? \n"
				+ "  AND MEndItemModeloID = ? \n"
				+ "  AND MEndItemStatus IN('L','F','P')";
		Object row = Local.getLocal().readValorUnico(query, new Object[] { idOS, modeloID }, 0);
		if (row == null || row == Conexao.ERRO) return new BigDecimal(0);
		return (BigDecimal) row;
	}
	
	/**
	 * Esse método retorna a quantidade checada do item, conforme o tipo de operação.
	 * @param movEnderecosItemID - ID do MovEnderecosItems com a checagem de origem ou transferência.
	 * @param tipoOperacao - tipo de operação realizada.
	 * @return - quantidade checada do item para a operação informada.
	 */
	public BigDecimal getQuantidadeChecadaProdutoUnitario(Integer movEnderecosItemID, int tipoOperacao) {
		// The query text depends on tipoOperacao: 1 reads the origin-check total through
		// GetTotalChecado, 2 reads the transfer-check total through GetTotalChecadoRessupr, both
		// for the same MovEnderecosItems ID.
		String query = "";
		switch (tipoOperacao) {
			case 1:
				query = "SELECT dbo.GetTotalChecado(?)";
				break;
			case 2:
				query = "SELECT dbo.GetTotalChecadoRessupr(?)";
				break;
		}
		Object[] parametros = { movEnderecosItemID };
		// Cronometro.start and check wrap only the database read, so the logged time covers the
		// query alone.
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		// getStackTrace()[1] is the frame of the running method (index 0 is getStackTrace itself),
		// so the log label becomes the class name followed by this method's name.
		Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		if (row == null || row == Conexao.ERRO) return new BigDecimal(0);
		return (BigDecimal) row;
	}
	
	/**
	 * Sums only positive checks (origin side) whose checked model equals modeloID, across every
	 * item of the order, with detail status 'L' or 'F'. Checks recorded under a different model on
	 * the same item are left out, hence the name.
	 */
	public BigDecimal getQuantidadeChecadaProdutoExato(Integer idOS, Integer modeloID) {
		String query = "SELECT SUM(ISNULL(MEIDQuantChecada, 0)) \n"
				+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ "       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND MEIDQuantChecada > 0 \n"
				+ " WHERE MEndItemMovEnderecoID = ? \n"
				+ "   AND MEIDModeloChecadoID = ? \n"
				+ "   AND MEIDStatus IN('L','F')";
		// SUM over no matching rows yields NULL in SQL; a null or error result is returned as
		// zero, so no positive checks and a failed read look the same to the caller.
		Object row = Local.getLocal().readValorUnico(query, new Object[] { idOS, modeloID }, 0);
		if (row == null || row == Conexao.ERRO) return new BigDecimal(0);
		return (BigDecimal) row;
	}
	
	/**
	 * Points the grid at the addresses of the current branch that hold a positive balance of any
	 * model present in the order, one row per address, with the address name shown as Origem.
	 */
	public void populaGradeEstoquesOrigems(CadastroNavegacaoGrade grade, Integer idOS) {
		String querySelect = "Estoque_ID, ISNULL(Estoque, '') [Origem]";
		// The derived table is aliased X; stock must be of type 'F', flagged as an address, active
		// (a NULL EstAtivo counts as active) and in a status with MESReal = 1. Grouping by address
		// and filtering on the summed ESQtdEnt plus ESQtdSai keeps only addresses whose net total
		// is above zero.
		String queryFrom = "(SELECT Estoque_ID, \n"
				+ "        Estoque \n"
				+ "   FROM Estoques WITH(NOLOCK) \n"
				+ "        INNER JOIN EstoqueSaldos WITH(NOLOCK) ON Estoque_ID = ESEstoqueID AND ESAnoID = 9999 AND ESMesID = 99 AND ESDiaID = 99 AND ESFilialID = ? \n" // Só pega os endereços que tem saldos
				+ "        INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON ESStatuID = MovEstoquesStatu_id AND MESReal = 1 \n"
				+ "        INNER JOIN MovEnderecosItems WITH(NOLOCK) ON ESModeloID = MEndItemModeloID AND MEndItemMovEnderecoID = ? \n"
				+ "  WHERE EstIsEndereco = 1 \n"
				+ "    AND EstTipo = 'F' \n"
				+ "    AND EstFilialID = ? \n"
				+ "    AND ISNULL(EstAtivo,1) = 1 \n"
				+ "  GROUP BY Estoque_ID, Estoque \n"
				+ " HAVING SUM(ISNULL(ESQtdEnt, 0) + ISNULL(ESQtdSai, 0)) > 0 \n)"
				+ " X ";
		String queryWhere = "1=1";
		String queryOrderBy = "1";
		String alias = "Enderecos";
		// The parameter array follows the placeholder order in queryFrom: ESFilialID, then
		// MEndItemMovEnderecoID, then EstFilialID, so filialID appears twice around idOS.
		SysEscopo se = new SysEscopo("X", alias, null, querySelect, queryFrom, queryWhere, new Object[] { filialID, idOS, filialID }, queryOrderBy);
		grade.setSysEscopo(se);
	}
	
	/**
	 * Fills the local temporary table #Produtos with the items of the order still pending for the
	 * given operation, then binds the grid to that table. Values of tipoOperacao other than 1 or 2
	 * leave the grid as it was.
	 */
	public void populaGradeProdutos(CadastroNavegacaoGrade grade, Integer idOS, int tipoOperacao) {
		// The leading # makes this a SQL Server local temporary table, which belongs to the
		// connection that created it; the SysEscopo built below names the same table, so the grid
		// reads what this method inserted.
		String tabelaTemporaria = "#Produtos";
		switch (tipoOperacao) {
			case 1:
				// Cria a tabela temporária
				String[] strCampos = { 
						"MovEnderecosItem_ID INT",
						"Origem              VARCHAR(512)",
						"Progresso           VARCHAR(255)",
						"EAN                 VARCHAR(255)",
						"Modelo              VARCHAR(255)" };
				// If the auxiliary table cannot be created the method returns without touching the
				// grid, so the grid keeps its previous scope.
				if (!Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)) return;
				// Monta a string de números de áreas
				String areas = "";
				for (String s : Config.getConfig().getAreasOrigemRessuprimento()) {
					areas += "'" + s + "',";
				}
				areas = areas.substring(0, areas.length() - 1);
				// Monta a query de preenchimento da tabela temporária
	    		String query = "DECLARE @FilialID INT \n"
	    				+ "DECLARE @IDOS INT \n"
	    				+ "DECLARE @EstoqueAjusteID INT \n"
	    				+ "SET NOCOUNT ON \n"
	    				+ "SET @FilialID = ? \n"
	    				+ "SET @IDOS = ? \n"
	    				+ "SET @EstoqueAjusteID = ? \n"
	    				+ "INSERT " + tabelaTemporaria + " \n"
	    				+ " SELECT MovEnderecosItem_ID, \n"
	    				+ "        Origem = LEFT(ISNULL(dbo.GetEstoquesEnderecosAgrupado(MEI.MEndItemModeloID, 'M', @FilialID),''), 512), \n"
	    				+ "        Progresso = CONVERT(VARCHAR, CAST(dbo.GetTotalChecado(MovEnderecosItem_ID) AS INT)) + '/' + CONVERT(VARCHAR, CAST(ISNULL(MEndItemQuant, 0) AS INT)), \n"
	    				+ "        EAN = (SELECT EAN13 FROM Modelos WITH(NOLOCK) WHERE Modelo_ID = MEndItemModeloID), \n"
	    				+ "        Modelo = (SELECT Modelo FROM Modelos WITH(NOLOCK) WHERE Modelo_ID = MEndItemModeloID) \n"
	    				+ "   FROM MovEnderecosItems MEI WITH(NOLOCK) \n"
	    				+ "        LEFT JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND MEIDStatus IN('L','P') AND ISNULL(MEIDQuantChecada,0) > 0 \n"
	    				+ "  WHERE MEndItemMovEnderecoID = @IDOS \n"
	    				+ "    AND MEI.MEndItemStatus IN('L','P') \n"
	    				+ "  GROUP BY MovEnderecosItem_ID, MEI.MEndItemModeloID, MEI.MEndItemQuant \n"
	    				+ " HAVING dbo.GetTotalChecado(MovEnderecosItem_ID) <> ISNULL(MEndItemQuant,0)";
	    		// The batch declares three placeholders, so three values are bound in SET order:
	    		// branch, order ID and adjustment stock ID from Config.
	    		Object[] parameters = { filialID, idOS, Config.getConfig().getEstoqueAjusteID() };
	    		// The INSERT lists items whose GetTotalChecado total differs from the ordered
	    		// quantity. Progresso shows checked over ordered as whole numbers: 3 checked of 10
	    		// ordered becomes 3/10. Origem is cut to 512 characters to fit the column.
	    		if (!Local.getLocal().executaSQL(query, parameters)) return;
	    		// Amarra a tabela temporária ao query da grid
				String querySelect = "*";
				String queryWhere = "1=1";
				String queryOrderBy = "Origem";
				String alias = "Origens";
				// Binds the grid to the temporary table with no filter and no parameters, sorted
				// by Origem so the operator walks the list by location.
				SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
				grade.setSysEscopo(se);
				break;
			case 2:
				// Cria a tabela temporária
				String[] strCampos2 = { 
						"Produtos_ID         INT IDENTITY",
						"Destino             VARCHAR(512)",
						"Restante            INT",
						"EAN                 VARCHAR(255)",
						"Modelo              VARCHAR(255)" };
				// The transfer variant declares an IDENTITY key because no item ID is stored; the
				// INSERT below therefore names its four columns explicitly and leaves Produtos_ID
				// to the server.
				if (!Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos2)) return;
				// Monta a string de números de áreas
				String areas2 = "";
				for (String s : Config.getConfig().getAreasDestinoRessuprimento()) {
					areas2 += "'" + s + "',";
				}
				areas2 = areas2.substring(0, areas2.length() - 1);
				// Monta a query de preenchimento da tabela temporária
	    		String query2 = "DECLARE @FilialID INT \n"
	    				+ "DECLARE @IDOS INT \n"
	    				+ "DECLARE @EstoqueAjusteID INT \n"
	    				+ "SET NOCOUNT ON \n"
	    				+ "SET @FilialID = ? \n"
	    				+ "SET @IDOS = ? \n"
	    				+ "SET @EstoqueAjusteID = ? \n"
	    				+ "INSERT " + tabelaTemporaria + " (Destino, Restante, EAN, Modelo) \n"
	    				+ " SELECT \n"
	    				+ "        Destino = LEFT(ISNULL((SELECT Estoque FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = MEI.MEndItemEnderecoDestinoID),''), 512), \n"
	    				+ "        Restante = CAST(dbo.GetTotalChecado(MovEnderecosItem_ID) - dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) AS INT), \n"
	    				+ "        EAN = (SELECT EAN13 FROM Modelos WITH(NOLOCK) WHERE Modelo_ID = MEndItemModeloID), \n"
	    				+ "        Modelo = (SELECT Modelo FROM Modelos WITH(NOLOCK) WHERE Modelo_ID = MEndItemModeloID) \n"
	    				+ "   FROM MovEnderecosItems MEI WITH(NOLOCK) \n"
	    				+ "        LEFT JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND MEIDStatus IN('L','P') AND ISNULL(MEIDQuantChecada,0) < 0 \n"
	    				+ "  WHERE MEndItemMovEnderecoID = @IDOS \n"
	    				+ "    AND MEI.MEndItemStatus IN('L','P') \n"
	    				+ "  GROUP BY MovEnderecosItem_ID, MEI.MEndItemModeloID, MEI.MEndItemEnderecoDestinoID \n"
	    				+ " HAVING dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) <> dbo.GetTotalChecado(MovEnderecosItem_ID)";
	    		// Same three parameters as the origin case, bound in the same SET order.
	    		Object[] parameters2 = { filialID, idOS, Config.getConfig().getEstoqueAjusteID() };
	    		// Restante is origin-checked minus transfer-checked: 8 checked at origin with 5
	    		// already placed gives 3. Only items where the two totals differ are inserted, and
	    		// Destino is the name of the item's destination stock cut to 512 characters.
	    		if (!Local.getLocal().executaSQL(query2, parameters2)) return;
	    		// Amarra a tabela temporária ao query da grid
				String querySelect2 = "*";
				String queryWhere2 = "1=1";
				String queryOrderBy2 = "Destino";
				String alias2 = "Destinos";
				// Sorted by Destino, the destination address name, instead of origin.
				SysEscopo se2 = new SysEscopo(tabelaTemporaria, alias2, null, querySelect2, tabelaTemporaria, queryWhere2, null, queryOrderBy2);
				grade.setSysEscopo(se2);
				break;
		}
	}
	
	/**
	 * Finds an active fixed ('F') address stock of the current branch whose name (Estoque) equals
	 * the scanned text and whose separation area matches areaSeparacao. Returns its ID, or null
	 * when nothing matches or the read fails.
	 */
	public Integer getEstoqueFixoID(String ean, String areaSeparacao) {
		String query = "DECLARE @EAN VARCHAR(255) \n"
				+ "DECLARE @FilialID INT \n"
				+ "DECLARE @EstoqueAjusteID INT \n"
				+ "DECLARE @Area CHAR(1) \n"
				+ "SET @EAN = ? \n"
				+ "SET @FilialID = ? \n"
				+ "SET @EstoqueAjusteID = ? \n"
				+ "SET @Area = ? \n"
				+ "SELECT Estoque_ID \n"
				+ "  FROM Estoques WITH(NOLOCK) \n"
				+ " WHERE EstIsEndereco = 1 \n"
				+ "   AND ISNULL(EstAtivo,1)=1 \n"
				+ "   AND Estoque = @EAN \n"
				+ "   AND EstFilialID = @FilialID \n"
				+ "   AND EstAreaSeparacao = @Area \n"
				+ "   AND EstTipo = 'F'";
		// Four values for the four SET placeholders, in order: scanned text, branch, adjustment
		// stock ID and area.
		Object[] parametros = new Object[] { ean, filialID, Config.getConfig().getEstoqueAjusteID(), areaSeparacao };
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return null;
		return (Integer) row;
	}
	
	/**
	 * Esse método verifica quantas unidades ainda restam do item, conforme o tipo de operação.
	 * @param movEnderecosItemID - ID do MovEnderecosItems com a checagem de origem ou transferência.
	 * @param tipoOperacao - tipo de operação realizada.
	 * @return - quantidade restante: a checar em origem, ou checada em origem mas pendente em destino.
	 */
	public BigDecimal getQuantidadeRestanteProduto(Integer movEnderecosItemID, int tipoOperacao) {
		// Both branches read only items in status 'L' or 'P' with a positive ordered quantity; an
		// item outside that set returns no row and therefore zero.
		String query;
		Object[] parametros;
		// Monta query
		switch (tipoOperacao) {
			case 1:
				// Origin: ordered minus origin-checked, e.g. 10 ordered with 4 checked gives 6.
				query = "DECLARE @MovEnderecosItemID INT \n"
						+ "SET @MovEnderecosItemID = ? \n"
						+ "SELECT ISNULL(MEndItemQuant, 0) - dbo.GetTotalChecado(MovEnderecosItem_ID) \n"
						+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
						+ " WHERE MovEnderecosItem_ID = @MovEnderecosItemID \n"
						+ "   AND MEndItemStatus IN('L','P') \n"
						+ "   AND ISNULL(MEndItemQuant,0) > 0 \n"
						+ " GROUP BY MEndItemQuant, MovEnderecosItem_ID";
				parametros = new Object[] { movEnderecosItemID };
				break;
			case 2:
				// Transfer: origin-checked minus transfer-checked, e.g. 6 checked at origin with 2
				// placed gives 4; MEndItemQuant does not enter the subtraction here.
				query = "DECLARE @MovEnderecosItemID INT \n"
						+ "SET @MovEnderecosItemID = ? \n"
						+ "SELECT dbo.GetTotalChecado(MovEnderecosItem_ID) - dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) \n"
						+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
						+ " WHERE MovEnderecosItem_ID = @MovEnderecosItemID \n"
						+ "   AND MEndItemStatus IN('L','P') \n"
						+ "   AND ISNULL(MEndItemQuant,0) > 0 \n"
						+ " GROUP BY MovEnderecosItem_ID";
				parametros = new Object[] { movEnderecosItemID };
				break;
			default:
				// Any other operation code gets zero without reaching the database.
				return new BigDecimal(0);
		}
		// Retorna valor
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return new BigDecimal(0);
		return (BigDecimal) row;
	}
	
	/**
	 * Writes one check detail row through the inherited criaRegistroMovEnderecosItemsDetalhes,
	 * then refreshes the item's stored total for the same operation. Returns the new detail ID, or
	 * null when either step fails.
	 */
	public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador, Integer enderecoOrigemID, Integer enderecoDestinoID, Integer movEnderecosItemID, int tipoOperacao) {
		Integer movEnderecosItemsDetalheID = null;
		// Executa inserção dependendo da operação
		switch (tipoOperacao) {
			case 1:
				movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, multiplicador, enderecoOrigemID, enderecoDestinoID, modeloID);
		    	if (movEnderecosItemsDetalheID == null) return null;
				break;
			case 2:
				// Transfer checks are stored with the sign flipped (a multiplier of 3 is written
				// as -3); the '< 0' filters in the other queries rely on this to tell transfer
				// rows from origin rows.
				movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, multiplicador.negate(), enderecoOrigemID, enderecoDestinoID, modeloID);
		    	if (movEnderecosItemsDetalheID == null) return null;
				break;
		}
		// Ajusta total conferido no MovEnderecosItems
		if (!atualizaRegistroMovEnderecosItems(movEnderecosItemID, tipoOperacao)) return null;
		return movEnderecosItemsDetalheID;
	}
	
	/**
	 * Copies the total computed by the database function into the item's stored column:
	 * GetTotalChecado into MEndItemQuantChecada for 1, GetTotalChecadoRessupr into
	 * MEndItemQuantChecadaRessupr for 2.
	 */
	public boolean atualizaRegistroMovEnderecosItems(Integer movEnderecosItemID, int tipoOperacao) {
		String query = "";
		switch (tipoOperacao) {
			case 1:
				query = "UPDATE MovEnderecosItems \n"
						+ "   SET MEndItemQuantChecada = dbo.GetTotalChecado(MovEnderecosItem_ID) \n"
						+ " WHERE MovEnderecosItem_ID = ?";
				break;
			case 2:
				query = "UPDATE MovEnderecosItems \n"
						+ "   SET MEndItemQuantChecadaRessupr = dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) \n"
						+ " WHERE MovEnderecosItem_ID = ?";
				break;
		}
		return Local.getLocal().executaSQL(query, new Object[] { movEnderecosItemID });
	}
	
	/**
	 * Looks for an existing open ('L') detail row of the current operator that matches item,
	 * origin address, destination address and checked model. Operation 1 matches only positive
	 * quantities and 2 only negative ones, so a row of one side is never returned for the other.
	 */
	public Integer getMovEnderecosItemsDetalhesID(Integer movEnderecosItemID, Integer enderecoOrigemID, Integer enderecoDestinoID, Integer modeloChecadoID, int tipoOperacao) {
		String query = "";
		Object[] parametros = null;
		switch (tipoOperacao) {
			case 1:
				query = "DECLARE @MovEnderecosItemID INT \n"
						+ "DECLARE @EstoqueOrigemID INT \n"
						+ "DECLARE @EstoqueDestinoID INT \n"
						+ "DECLARE @OperadorID INT \n"
						+ "DECLARE @ModeloID INT \n"
						+ "SET @MovEnderecosItemID = ? \n"
						+ "SET @EstoqueOrigemID = ? \n"
						+ "SET @EstoqueDestinoID = ? \n"
						+ "SET @OperadorID = ? \n"
						+ "SET @ModeloID = ? \n"
						+ "SELECT MovEnderecosItemsDetalhe_ID \n"
						+ "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n"
						+ "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n"
						+ " WHERE MEIDMovEnderecosItemID = @MovEnderecosItemID \n"
						+ "   AND MEIDEnderecoOrigemID = @EstoqueOrigemID \n"
						+ "   AND MEIDEnderecoID = @EstoqueDestinoID \n"
						+ "   AND MEIDStatus = 'L' \n"
						+ "   AND MEIDOperadorID = @OperadorID \n"
						+ "   AND MEIDModeloChecadoID = @ModeloID \n"
						+ "   AND ISNULL(MEIDQuantChecada,0) > 0";
				// usuarioID fills @OperadorID, limiting the match to rows recorded by the
				// signed-in operator.
				parametros = new Object[] { movEnderecosItemID, enderecoOrigemID, enderecoDestinoID, usuarioID, modeloChecadoID };
				break;
			case 2:
				query = "DECLARE @MovEnderecosItemID INT \n"
						+ "DECLARE @EstoqueOrigemID INT \n"
						+ "DECLARE @EstoqueDestinoID INT \n"
						+ "DECLARE @OperadorID INT \n"
						+ "DECLARE @ModeloID INT \n"
						+ "SET @MovEnderecosItemID = ? \n"
						+ "SET @EstoqueOrigemID = ? \n"
						+ "SET @EstoqueDestinoID = ? \n"
						+ "SET @OperadorID = ? \n"
						+ "SET @ModeloID = ? \n"
						+ "SELECT MovEnderecosItemsDetalhe_ID \n"
						+ "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n"
						+ "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n"
						+ " WHERE MEIDMovEnderecosItemID = @MovEnderecosItemID \n"
						+ "   AND MEIDEnderecoOrigemID = @EstoqueOrigemID \n"
						+ "   AND MEIDEnderecoID = @EstoqueDestinoID \n"
						+ "   AND MEIDStatus = 'L' \n"
						+ "   AND MEIDOperadorID = @OperadorID \n"
						+ "   AND MEIDModeloChecadoID = @ModeloID \n"
						+ "   AND ISNULL(MEIDQuantChecada,0) < 0";
				parametros = new Object[] { movEnderecosItemID, enderecoOrigemID, enderecoDestinoID, usuarioID, modeloChecadoID };
				break;
		}
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return null;
		return (Integer) row;
	}
	
	/**
	 * Returns the ID of the order item for this model that already has MEndItemEnderecoID set and
	 * is in status 'L' or 'P'; null when there is none or the read fails.
	 */
	public Integer getMovEnderecosItemUnitarioID(Integer idOS, Integer modeloID) {
		String query = "SELECT MovEnderecosItem_ID \n"
				+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ " WHERE MEndItemMovEnderecoID = ? \n"
				+ "   AND MEndItemModeloID = ? \n"
				+ "   AND MEndItemStatus IN('L','P') \n"
				+ "   AND MEndItemEnderecoID IS NOT NULL";
		Object row = Local.getLocal().readValorUnico(query, new Object[] { idOS, modeloID }, 0);
		if (row == null || row == Conexao.ERRO) return null;
		return (Integer) row;
	}
	
	/**
	 * Builds a list of EAN and quantity still missing at origin (ordered minus GetTotalChecado)
	 * for each item of the order whose check is not complete. Each map is one result row, keyed by
	 * the EAN and Quant aliases.
	 */
	public ArrayList<Map<String, Object>> getResultadoChecagemColeta(Integer idOS) {
		String query = "DECLARE @OSID INT \n"
				// Assume valores da chamada
				+ "SET @OSID = ? \n"
				// Retorna comparativo
				+ "SELECT EAN = EAN13, \n"
				+ "       Quant = ISNULL(MEndItemQuant,0) - dbo.GetTotalChecado(MovEnderecosItem_ID) \n"
				+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ "       LEFT JOIN Modelos WITH(NOLOCK) ON MEndItemModeloID = Modelo_ID \n"
				+ " WHERE MEndItemMovEnderecoID = @OSID \n"
				+ "   AND MEndItemStatus IN('L','P') \n"
				+ " GROUP BY EAN13, MEndItemQuant, MovEnderecosItem_ID \n"
				+ "HAVING ISNULL(MEndItemQuant,0) <> dbo.GetTotalChecado(MovEnderecosItem_ID)";
		// Returns null on a read failure, while an order with every item complete gives whatever
		// empty result readRegistrosToArrayListOfMap produces.
		ArrayList<Map<String, Object>> rows = Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[] { idOS });
		if (rows == null || rows == Conexao.ERRO) return null;
		return rows;
	}
	
	/**
	 * Same layout as the origin summary, but Quant is origin-checked minus transfer-checked, and
	 * only items where the two totals differ are listed.
	 */
	public ArrayList<Map<String, Object>> getResultadoChecagemRessuprimento(Integer idOS) {
		String query = "DECLARE @OSID INT \n"
				// Assume valores da chamada
				+ "SET @OSID = ? \n"
				// Retorna comparativo
				+ "SELECT EAN = EAN13, \n"
				+ "       Quant = dbo.GetTotalChecado(MovEnderecosItem_ID) - dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) \n"
				+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ "       LEFT JOIN Modelos WITH(NOLOCK) ON MEndItemModeloID = Modelo_ID \n"
				+ " WHERE MEndItemMovEnderecoID = @OSID \n"
				+ "   AND MEndItemStatus IN('L','P') \n"
				+ " GROUP BY EAN13, MovEnderecosItem_ID \n"
				+ "HAVING dbo.GetTotalChecado(MovEnderecosItem_ID) <> dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID)";
		ArrayList<Map<String, Object>> rows = Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[] { idOS });
		if (rows == null || rows == Conexao.ERRO) return null;
		return rows;
	}
	
	/**
	 * Collects the distinct models on the order, with a positive quantity, whose registration has
	 * a zero or missing net weight, width, height, depth or weight in grams.
	 */
	public ArrayList<Integer> verificaCubagemOS(Integer idOS) {
		String query = "SELECT DISTINCT MEndItemModeloID \n"
				+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ "       INNER JOIN Modelos WITH(NOLOCK) ON MEndItemModeloID = Modelo_ID \n"
				+ " WHERE MEndItemMovEnderecoID = ? \n"
				+ "   AND MEndItemStatus IN('L','P') \n"
				+ "   AND ISNULL(MEndItemQuant,0) > 0 \n"
				+ "   AND ( ISNULL(PesoLiq, 0) = 0 \n"
				+ "         OR ISNULL(ModLargura, 0) = 0 \n"
				+ "         OR ISNULL(ModAltura, 0) = 0 \n"
				+ "         OR ISNULL(ModProfundidade, 0) = 0 \n"
				+ "         OR ISNULL(ModPesoEmGramas, 0) = 0 \n"
				+ "       )";
		ArrayList<Integer> modelos = new ArrayList<Integer>();
		ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, new Object[] { idOS });
		// Unlike the other list readers, this one returns an empty list on failure rather than
		// null, so callers cannot tell an error from an order with complete data.
		if (rows == null || rows == Conexao.ERRO) return modelos;
		for (Object[] row : rows) {
			modelos.add((Integer) row[0]);
		}
		return modelos;
	}
	
	/**
	 * Changes every item of the order from any status in antigoStatus to novoStatus, except that
	 * 'P' as the new status returns true without running anything.
	 */
	public boolean setSituacaoOSItems(Integer idOS, String[] antigoStatus, String novoStatus) {
		// Para o status pendente não há alteração nos itens
		if (novoStatus.equals("P")) return true;
		// Prepara os marcadores e parâmetros correspondentes aos status a verificar
		String antigoStatus2 = "";
		// Layout of parametros: index 0 is the new status, indexes 1 to n are the old statuses,
		// and the last slot is the order ID. With {"L","P"} the array is [novo, "L", "P", idOS]
		// and the placeholders read "?, ?".
		Object[] parametros = new Object[antigoStatus.length + 2];
		parametros[0] = novoStatus;
		for (int i = 0; i < antigoStatus.length; i++) {
			antigoStatus2 += "?, ";
			parametros[i + 1] = antigoStatus[i];
		}
		parametros[parametros.length - 1] = idOS;
		// Removes the trailing ", " left by the loop; an empty antigoStatus leaves the placeholder
		// string empty, so the check avoids a negative substring length.
		if (antigoStatus2.length() > 2) antigoStatus2 = antigoStatus2.substring(0, antigoStatus2.length() - 2);
		// Atualiza registros conforme OS informada
		String query = "UPDATE MovEnderecosItems \n"
				+ "   SET MEndItemStatus = ? \n"
				+ " WHERE MovEnderecosItem_ID IN \n"
				+ "       ( SELECT MovEnderecosItem_ID \n"
				+ "           FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ "                INNER JOIN MovEnderecos WITH(NOLOCK) ON MEndItemMovEnderecoID = MovEndereco_ID \n"
				+ "          WHERE MEndItemStatus IN(" + antigoStatus2 + ") \n"
				+ "            AND MEndItemMovEnderecoID = ? \n"
				+ "       )";
		// The UPDATE goes through an IN subquery joined to MovEnderecos, so only items whose order
		// row exists are changed.
		return Local.getLocal().executaSQL(query, parametros);
	}
	
	/**
	 * True when the order still matches type 'r', situation 'L' or 'P', and in total the
	 * quantities checked in equal the quantities ordered while the checks out cancel them. Each
	 * check is weighted by dbo.GetModCompQuant for the checked model against the item model.
	 */
	public boolean verificaConclusaoOS(Integer idOS, Integer processoID) {
		String query = "DECLARE @OSID INT \n"
				+ "SET @OSID = ? \n"
				+ "SET NOCOUNT ON \n"
				+ "SELECT MovEndereco_ID \n"
				+ "  FROM (SELECT MovEndereco_ID, \n"
				+ "              QuantPed = ISNULL(MEndItemQuant,0), \n"
				+ "              QuantEnt = sum(CASE WHEN MEID.MEIDQuantChecada > 0 THEN dbo.GetModCompQuant(MEID.MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEID.MEIDQuantChecada,0) ELSE 0 END), \n"
				+ "              QuantSai = sum(CASE WHEN MEID.MEIDQuantChecada < 0 THEN dbo.GetModCompQuant(MEID.MEIDModeloChecadoID, MEndItemModeloID) * ISNULL(MEID.MEIDQuantChecada,0) ELSE 0 END) \n"
				+ "         FROM MovEnderecos WITH(NOLOCK) \n"
				+ "              INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n"
				+ "              LEFT JOIN MovEnderecosItemsDetalhes MEID WITH(NOLOCK) ON MovEnderecosItem_ID = MEID.MEIDMovEnderecosItemID AND (ISNULL(MEID.MEIDQuantChecada,0) > 0 AND ISNULL(MEIDStatus,'') IN('L','P') OR ISNULL(MEID.MEIDQuantChecada,0) < 0 AND ISNULL(MEIDStatus,'') IN('L','P')) \n"
				+ "        WHERE MEndTipo = 'r' \n"
				+ "          AND MEndSituacao IN('L','P') \n"
				+ "          AND MEndItemStatus IN('L','P') \n"
				+ "          AND MovEndereco_ID = @OSID \n"
				+ "        GROUP BY MovEndereco_ID, MovEnderecosItem_ID, MEndItemQuant \n"
				+ "       ) X \n"
				+ " GROUP BY MovEndereco_ID \n"
				+ "HAVING (SUM(QuantPed) = SUM(QuantEnt)) \n"
				+ "   AND (SUM(QuantPed) + SUM(QuantSai) = 0)";
		Object[] parametros = new Object[] { idOS };
		// Example: 10 ordered, +10 checked in and -10 checked out give 10 = 10 and 10 + (-10) = 0,
		// so the HAVING keeps a row and the method returns true. With one unit still out the row
		// is filtered away and the read yields no value.
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		// Any returned value counts as done; its content is not inspected.
		if (row == null || row == Conexao.ERRO) return false;
		else return true;
	}
	
	/**
	 * The first call builds the grid scope listing open orders of type 'r'; later calls keep that
	 * scope and only reapply its filter, so the query is defined once per grid.
	 */
	public void atualizaGrade(CadastroNavegacaoGrade gradeOS) {
		if (gradeOS.getSysEscopo() == null) {
			String querySelect = "MovEndereco_ID, MEndProcessoID [Processo ID]";
			String queryFrom = "MovEnderecos WITH(NOLOCK)";
			String queryWhere = "MEndSituacao IN('L','P') \n"
					+ " AND MEndTipo = 'r' \n"
					+ " AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?)";
			String queryOrderBy = "MovEndereco_ID";
			// Two placeholders in queryWhere, both bound to usuarioID.
			Object[] parametros = new Object[] { usuarioID, usuarioID };
			SysEscopo sysEscopo = new SysEscopo("MovEnderecos", "Ressuprimento", null, querySelect, queryFrom, queryWhere, parametros, queryOrderBy);
			gradeOS.setSysEscopo(sysEscopo);
		} else {
			gradeOS.filtroReaplicar();
		}
	}
	
	/**
	 * Lists the destination addresses that a stock rule (EstoquesRegras) assigns to the model:
	 * active rule, active fixed address of the current branch in one of the configured destination
	 * areas, and not the adjustment stock. Each row is an array holding one EREstoqueID.
	 */
	public ArrayList<Object[]> getDestinosDoProduto(Integer modeloID) {
		String areasSeparacao = "";
		for (String s : Config.getConfig().getAreasDestinoRessuprimento()) {
			areasSeparacao += "'" + s + "',";
		}
		// Turns the configured areas into a quoted SQL list, e.g. ["A","B"] gives 'A','B'. At
		// least one area must be configured, because with none the substring end becomes -1 and
		// throws.
		areasSeparacao = areasSeparacao.substring(0, areasSeparacao.length() - 1);
		String query = "DECLARE @FilialID INT \n"
				+ "DECLARE @ModeloID INT \n"
				+ "DECLARE @EstoqueAjusteID INT \n"
				+ "SET NOCOUNT ON \n"
				+ "SET @FilialID = ? \n"
				+ "SET @ModeloID = ? \n"
				+ "SET @EstoqueAjusteID = ? \n"
				+ "SELECT EREstoqueID \n"
				+ "  FROM EstoquesRegras WITH(NOLOCK) \n"
				+ "       INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n"
				+ " WHERE EREstoqueID IS NOT NULL \n"
				+ "   AND ERModeloID = @ModeloID \n"
				+ "   AND ISNULL(ERAtivo, 1) = 1 \n"
				+ "   AND EstAreaSeparacao IN(" + areasSeparacao + ") \n"
				+ "   AND EstIsEndereco = 1 \n"
				+ "   AND ISNULL(EstAtivo,1)=1 \n"
				+ "   AND EstTipo = 'F' \n"
				+ "   AND EstFilialID = @FilialID \n"
				+ "   AND EREstoqueID NOT IN(@EstoqueAjusteID)";
		// Three values for the three SET placeholders: branch, model and adjustment stock ID, in
		// SET order.
		Object[] parametros = new Object[] { filialID, modeloID, Config.getConfig().getEstoqueAjusteID() };
		ArrayList<Object[]> rows = Local.getLocal().readRegistrosToArrayListOfArray(query, parametros);
		if (rows == null || rows == Conexao.ERRO) return null;
		return rows;
	}
	
	/**
	 * True when the order has an item for this model of the matching kind: operation 1 looks for
	 * items without MEndItemEnderecoID, operation 2 for items with one.
	 */
	public boolean isProdutoDaOrdemServico(Integer idOS, Integer modeloID, int tipoOperacao) {
		String query = null;
		switch (tipoOperacao) {
			case 1:
				query = "SELECT MovEnderecosItem_ID \n"
						+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
						+ " WHERE MEndItemMovEnderecoID = ? \n"
						+ "   AND MEndItemModeloID = ? \n"
						+ "   AND MEndItemEnderecoID IS NULL";
				break;
			case 2:
				query = "SELECT MovEnderecosItem_ID \n"
						+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
						+ " WHERE MEndItemMovEnderecoID = ? \n"
						+ "   AND MEndItemModeloID = ? \n"
						+ "   AND MEndItemEnderecoID IS NOT NULL";
				break;
		}
		Object row = Local.getLocal().readValorUnico(query, new Object[] { idOS, modeloID }, 0);
		if (row == null || row == Conexao.ERRO) return false;
		return true;
	}
	
	/**
	 * Counts the order's check detail rows that point at entry stocks (EstIsEntrada = 1) other
	 * than the adjustment stock, for open items with a positive ordered quantity. Any count above
	 * zero means stock still sits in entry addresses.
	 */
	public boolean isNecessitaTransferencia(Integer idOS) {
		String query = "DECLARE @OSID INT \n"
				+ "DECLARE @EstoqueAjusteID INT \n"
				+ "SET @OSID = ? \n"
				+ "SET @EstoqueAjusteID = ? \n"
				+ "SELECT COUNT(*) \n"
				+ "  FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ "       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n"
				+ "       INNER JOIN Estoques WITH(NOLOCK) ON MEIDEnderecoID = Estoque_ID \n"
				+ " WHERE MEndItemMovEnderecoID = @OSID \n"
				+ "   AND MEndItemStatus IN('L','P') \n"
				+ "   AND MEIDStatus IN('L','P') \n"
				+ "   AND ISNULL(MEndItemQuant,0) > 0 \n"
				+ "   AND ISNULL(EstIsEntrada,0) = 1 \n"
				+ "   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
		Object[] parametros = new Object[] { idOS, Config.getConfig().getEstoqueAjusteID() };
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return false;
		// COUNT(*) always returns one row, so a null here only comes from a read failure, which is
		// reported as false.
		if (((Integer) row).compareTo(0) > 0) return true;
		return false;
	}
	
	/**
	 * Moves negative (transfer) checks that landed in entry stocks into a child order of type 't'
	 * linked to this one. Returns true when the batch ends with 0, which also happens when there
	 * is nothing to move.
	 */
	public boolean criaOSTransferencia(Integer idOS) {
		// The batch groups those checks per model, entry stock, destination and box item into
		// @Items, with quantities weighted by GetModCompQuant and made positive by ABS. It reuses
		// an open 't' order with the same parent and process and area 'E', or creates one. Each
		// grouped line then either becomes a new item in status 'L' or adds its quantity to an
		// identical existing item, and any failed write ends the batch with -1.
		String query = "DECLARE @OSID INT \n"
				+ "DECLARE @ProcessoID INT \n"
				+ "DECLARE @NovaOSID INT \n"
				+ "DECLARE @Items TABLE(ModeloID INT, Quant DECIMAL(12,5), EstoqueID INT, EstoqueDestinoID INT, EstoquesCaixasItemID INT) \n"
				+ "DECLARE @ModeloID INT \n"
				+ "DECLARE @Quant DECIMAL(12,5) \n"
				+ "DECLARE @EstoqueID INT \n"
				+ "DECLARE @EstoqueDestinoID INT \n"
				+ "DECLARE @MovEnderecosItemID INT \n"
				+ "DECLARE @EstoquesCaixasItemID INT \n"
				+ "SET NOCOUNT ON \n"
				+ " \n"
				+ "SET @OSID=? \n"
				+ " \n"
				+ "INSERT @Items \n"
				+ "  SELECT MEndItemModeloID, \n"
				+ "         ABS(SUM(dbo.GetModCompQuant(MEIDModeloChecadoID, MEndItemModeloID)* MEIDQuantChecada)), \n"
				+ "         MEIDEnderecoID, \n"
				+ "         EstoqueDestinoID = MEndItemEnderecoDestinoID, \n"
				+ "         MEndItemEstoquesCaixasItemID \n"
				+ "    FROM MovEnderecosItems WITH(NOLOCK) \n"
				+ "         INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n"
				+ "         INNER JOIN Estoques WITH(NOLOCK) ON MEIDEnderecoID = Estoque_ID \n"
				+ "   WHERE MEndItemMovEnderecoID = @OSID \n"
				+ "     AND MEndItemStatus IN('L','P') \n"
				+ "     AND ISNULL(MEndItemQuant,0) > 0 \n"
				+ "     AND ISNULL(MEIDQuantChecada,0) < 0 \n"
				+ "     AND MEIDStatus IN('L','P') \n"
				+ "     AND ISNULL(EstIsEntrada,0) = 1 \n"
				+ "   GROUP BY MEndItemModeloID, MEIDEnderecoID, MEndItemEstoquesCaixasItemID, MEndItemEnderecoDestinoID \n"
				+ "   ORDER BY MEndItemModeloID \n"
				+ " \n"
				+ "IF @@ROWCOUNT = 0 \n"
				+ "BEGIN \n"
				+ "  SELECT 0 \n"
				+ "  RETURN \n"
				+ "END \n"
				+ " \n"
				+ "SELECT @ProcessoID = MEndProcessoID FROM MovEnderecos WITH(NOLOCK) WHERE MovEndereco_ID=@OSID \n"
				+ " \n"
				+ "  DECLARE Tabela CURSOR LOCAL FAST_FORWARD FOR \n"
				+ "  SELECT ModeloID, Quant, EstoqueID, EstoqueDestinoID, EstoquesCaixasItemID \n"
				+ "    FROM @Items \n"
				+ "   ORDER BY ModeloID \n"
				+ "  OPEN Tabela \n"
				+ "  FETCH NEXT FROM Tabela INTO @ModeloID, @Quant, @EstoqueID, @EstoqueDestinoID, @EstoquesCaixasItemID \n"
				+ "  WHILE @@FETCH_STATUS=0 \n"
				+ "  BEGIN \n"
				+ "    SELECT @NovaOSID = MovEndereco_ID FROM MovEnderecos WITH(NOLOCK) WHERE MEndTipo = 't' AND MEndMovEnderecoID=@OSID /*AND MEndEnderecoID=@EstoqueID*/ AND MEndProcessoID=@ProcessoID AND MEndSituacao IN('L') AND MEndAreaSeparacao='E' \n"
				+ "    IF @NovaOSID IS NULL \n"
				+ "    BEGIN \n"
				+ " \n"
				+ "      INSERT INTO MovEnderecos (MEndTipo, MEndMovEnderecoID, /*MEndEnderecoID,*/ MEndProcessoID, MEndSituacao, MEndAreaSeparacao) \n"
				+ "      SELECT 't', @OSID, /*@EstoqueID,*/ @ProcessoID, 'L', 'E' \n"
				+ "      IF @@ROWCOUNT = 0 OR ISNULL(SCOPE_IDENTITY(),0) = 0 \n"
				+ "      BEGIN \n"
				+ "        SELECT -1 \n"
				+ "        RETURN \n"
				+ "      END \n"
				+ " \n"
				+ "      SET @NovaOSID = SCOPE_IDENTITY() \n"
				+ " \n"
				+ "    END \n"
				+ " \n"
				+ " \n"
				+ "      SET @MovEnderecosItemID = NULL \n"
				+ "      SELECT @MovEnderecosItemID = MovEnderecosItem_ID FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID=@NovaOSID AND MEndItemOSOrigemID=@OSID AND MEndItemModeloID=@ModeloID AND MEndItemEnderecoID=@EstoqueID AND MEndItemEnderecoDestinoID=@EstoqueDestinoID AND MEndItemEstoquesCaixasItemID=@EstoquesCaixasItemID AND MEndItemStatus='L' \n"
				+ "      IF @MovEnderecosItemID IS NULL \n"
				+ "      BEGIN \n"
				+ "        INSERT MovEnderecosItems(MEndItemMovEnderecoID, MEndItemOSOrigemID, MEndItemModeloID, MEndItemQuant, MEndItemEstoquesCaixasItemID, MEndItemEnderecoID, MEndItemEnderecoDestinoID, MEndItemStatus) \n"
				+ "          SELECT @NovaOSID, @OSID, @ModeloID, @Quant, @EstoquesCaixasItemID, @EstoqueID, @EstoqueDestinoID, 'L' \n"
				+ "        IF @@ROWCOUNT = 0 \n"
				+ "        BEGIN \n"
				+ "          SELECT -1 \n"
				+ "          RETURN \n"
				+ "        END \n"
				+ " \n"
				+ "      END \n"
				+ "      ELSE \n"
				+ "      BEGIN \n"
				+ "        UPDATE MovEnderecosItems SET MEndItemQuant = ISNULL(MEndItemQuant,0) + @Quant \n"
				+ "          WHERE MovEnderecosItem_ID = @MovEnderecosItemID \n"
				+ "        IF @@ROWCOUNT = 0 \n"
				+ "        BEGIN \n"
				+ "          SELECT -1 \n"
				+ "          RETURN \n"
				+ "        END \n"
				+ "      END \n"
				+ " \n"
				+ "  FETCH NEXT FROM Tabela INTO @ModeloID, @Quant, @EstoqueID, @EstoqueDestinoID, @EstoquesCaixasItemID \n"
				+ "  END \n"
				+ " \n"
				+ "CLOSE Tabela \n"
				+ "DEALLOCATE Tabela \n"
				+ "SELECT 0";
		Object[] parametros = new Object[] { idOS };
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return false;
		// Only 0 counts as success; -1 from any failed write inside the cursor loop, a null or an
		// error all give false.
		return ((Integer) row).equals(0);
	}
	
	/**
	 * Preenche o campo MovEstoquesEnderecoID (e o endereço da caixa) quando estiverem vazios.
	 * @param movEnderecosItemID - ID do item checado.
	 * @param processoID - ID do processo referente ao item checado.
	 * @param estoqueID - ID do estoque referente ao item checado.
	 * @param modeloID - ID do modelo referente ao item checado.
	 * @return - true se o ajuste foi concluído.
	 */
	public boolean ajustaCampoMovEstoquesEnderecoID(Integer movEnderecosItemID, Integer processoID, Integer estoqueID, Integer modeloID) {
		// The batch looks up the Movimentos00182 row of this process and item along with its box
		// item. When either address field is missing it resolves the address through
		// dbo.GetEstoqueIDNovoAntigo and fills only the empty fields. SELECT 0 is reached only on
		// completion; every early RETURN leaves no result, which the Java side reads as failure.
		String query = "DECLARE @FilialID INT \n"
				+ "DECLARE @ProcessoID INT \n"
				+ "DECLARE @EstoqueID INT \n"
				+ "DECLARE @EstoquesEnderecoID INT \n"
				+ "DECLARE @ModeloID INT \n"
				+ "DECLARE @MovEnderecosItemID INT \n"
				+ " \n"
				+ "DECLARE @ECXID INT \n"
				+ "DECLARE @MovEstoquesEnderecoID INT \n"
				+ "DECLARE @ECxIEstoquesEnderecoID INT \n"
				+ " \n"
				+ "SET NOCOUNT ON \n"
				+ "SET @FilialID = ? \n"
				+ "SET @MovEnderecosItemID = ? \n"
				+ "SET @ProcessoID = ? \n"
				+ "SET @EstoqueID = ? \n"
				+ "SET @ModeloID = ? \n"
				+ " \n"
				+ "SELECT @ECXID = MovMovEstoquesEnderecoID, @MovEstoquesEnderecoID=MovEstoquesEnderecoID, @ECxIEstoquesEnderecoID = ECxIEstoquesEnderecoID \n"
				+ "  FROM Movimentos00182 WITH(NOLOCK) \n"
				+ "       LEFT JOIN EstoquesCaixasItems WITH(NOLOCK) ON MovMovEstoquesEnderecoID = EstoquesCaixasItem_ID \n"
				+ " WHERE MovProcessoID = @ProcessoID \n"
				+ "   AND MovMovEnderecosItemID = @MovEnderecosItemID \n"
				+ " \n"
				+ "IF @ECXID IS NULL RETURN \n"
				+ " \n"
				+ "IF @MovEstoquesEnderecoID IS NULL OR @ECxIEstoquesEnderecoID IS NULL \n"
				+ "BEGIN \n"
				+ "SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n"
				+ "  IF @EstoquesEnderecoID IS NULL RETURN \n"
				+ " \n"
				+ "  IF @MovEstoquesEnderecoID IS NULL \n"
				+ "  BEGIN \n"
				+ "    UPDATE Movimentos00182 SET MovEstoquesEnderecoID = @EstoquesEnderecoID \n"
				+ "     WHERE MovProcessoID = @ProcessoID \n"
				+ "       AND MovMovEnderecosItemID = @MovEnderecosItemID \n"
				+ "    IF ISNULL(@@ROWCOUNT,0) = 0 RETURN \n"
				+ "  END \n"
				+ " \n"
				+ "  IF @ECxIEstoquesEnderecoID IS NULL \n"
				+ "  BEGIN \n"
				+ "    UPDATE EstoquesCaixasItems SET ECxIEstoquesEnderecoID = @EstoquesEnderecoID \n"
				+ "     WHERE EstoquesCaixasItem_ID = @ECXID \n"
				+ "    IF ISNULL(@@ROWCOUNT,0) = 0 RETURN \n"
				+ "  END \n"
				+ "END \n"
				+ "SELECT 0";
		// Five values bound in SET order: branch, item, process, stock and model. @FilialID and
		// @ModeloID are set but not read by the batch.
		Object[] parametros = new Object[] { filialID, movEnderecosItemID, processoID, estoqueID, modeloID };
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return false;
		// With both fields already filled the update block is skipped and the batch still selects
		// 0, so that case counts as success too.
		return ((Integer) row).equals(0);
	}
	
	/**
	 * Verifica se o campo MovEstoquesEnderecoID corresponde ao endereço do estoque informado.
	 * @param movEnderecosItemID - ID do item checado.
	 * @param processoID - ID do processo referente ao item checado.
	 * @param estoqueID - ID do estoque referente ao item checado.
	 * @param modeloID - ID do modelo referente ao item checado.
	 * @return - resultado de validação.
	 */
	public boolean validaEnderecoDestinoProcesso(Integer movEnderecosItemID, Integer processoID, Integer estoqueID, Integer modeloID) {
		// Returns 1 only when both address fields on the movement row and its box item are filled
		// and the address from GetEstoqueIDNovoAntigo for the given stock equals
		// MovEstoquesEnderecoID. A missing movement row, an empty field or an unresolved address
		// ends the batch with no result, which becomes false.
		String query = "DECLARE @FilialID INT \n"
				+ "DECLARE @ProcessoID INT \n"
				+ "DECLARE @EstoqueID INT \n"
				+ "DECLARE @EstoquesEnderecoID INT \n"
				+ "DECLARE @ModeloID INT \n"
				+ "DECLARE @MovEnderecosItemID INT \n"
				+ "DECLARE @Validacao BIT \n"
				+ " \n"
				+ "DECLARE @ECXID INT \n"
				+ "DECLARE @MovEstoquesEnderecoID INT \n"
				+ "DECLARE @ECxIEstoquesEnderecoID INT \n"
				+ " \n"
				+ "SET NOCOUNT ON \n"
				+ "SET @FilialID = ? \n"
				+ "SET @MovEnderecosItemID = ? \n"
				+ "SET @ProcessoID = ? \n"
				+ "SET @EstoqueID = ? \n"
				+ "SET @ModeloID = ? \n"
				+ " \n"
				+ "SELECT @ECXID = MovMovEstoquesEnderecoID, @MovEstoquesEnderecoID=MovEstoquesEnderecoID, @ECxIEstoquesEnderecoID = ECxIEstoquesEnderecoID \n"
				+ "  FROM Movimentos00182 WITH(NOLOCK) \n"
				+ "       LEFT JOIN EstoquesCaixasItems WITH(NOLOCK) ON MovMovEstoquesEnderecoID = EstoquesCaixasItem_ID \n"
				+ " WHERE MovProcessoID = @ProcessoID \n"
				+ "   AND MovMovEnderecosItemID = @MovEnderecosItemID \n"
				+ " \n"
				+ "IF @ECXID IS NULL RETURN \n"
				+ " \n"
				+ "IF @MovEstoquesEnderecoID IS NULL OR @ECxIEstoquesEnderecoID IS NULL RETURN \n"
				+ " \n"
				+ "SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n"
				+ "IF @EstoquesEnderecoID IS NULL RETURN \n"
				+ " \n"
				+ "SET @Validacao = CASE WHEN @EstoquesEnderecoID = @MovEstoquesEnderecoID THEN 1 ELSE 0 END \n"
				+ "SELECT @Validacao";
		Object[] parametros = new Object[] { filialID, movEnderecosItemID, processoID, estoqueID, modeloID };
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return false;
		// The BIT selected by the batch is cast to Boolean.
		return (Boolean) row;
	}
	
	/**
	 * Verifica se os dados do processo da OS estão consistentes entre as tabelas do banco.
	 * @param idOS - OS da qual está sendo validado tais dados.
	 * @return - resultado de validação.
	 */
	public boolean validaDadosProcesso(Integer idOS) {
		// Checks, for the process of the order, that no Movimentos00182 row lacks either
		// MovEstoquesEnderecoID or the address on its box item. An order with no process ends with
		// no result and returns false; a process with no movement rows passes, since NOT EXISTS is
		// then true.
		String query = "DECLARE @OSID INT \n"
				+ "DECLARE @ProcessoID INT \n"
				+ "DECLARE @Validacao BIT \n"
				+ " \n"
				+ "SET NOCOUNT ON \n"
				+ "SET @OSID = ? \n"
				+ "SELECT @ProcessoID = MEndProcessoID FROM MovEnderecos WITH(NOLOCK) WHERE MovEndereco_ID = @OSID \n"
				+ "IF @ProcessoID IS NULL RETURN \n"
				+ " \n"
				+ "SELECT @Validacao = CASE WHEN EXISTS(SELECT * \n"
				+ "                          FROM Movimentos00182 WITH(NOLOCK) \n"
				+ "                               LEFT JOIN EstoquesCaixasItems WITH(NOLOCK) ON MovMovEstoquesEnderecoID = EstoquesCaixasItem_ID \n"
				+ "                         WHERE MovProcessoID = @ProcessoID \n"
				+ "                           AND (MovEstoquesEnderecoID IS NULL OR ECxIEstoquesEnderecoID IS NULL) \n"
				+ "                       ) \n"
				+ "              THEN 0 ELSE 1 END \n"
				+ "SELECT @Validacao";
		Object[] parametros = new Object[] { idOS };
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return false;
		// Read failure and a missing process both yield false, the same as an inconsistent
		// process.
		return (Boolean) row;
	}
	
	/**
	 * Records a stock exit for a check: it inserts a MovEstoques row with the negated quantity in
	 * the given stock and stores its ID on the detail row as MEIDMovEstoqueIDOrigem. Operation 1
	 * also writes an EstoquesCaixasItems row tagged 'REC' when the stock is fixed and not an entry
	 * stock. Failures inside the batch raise error 60001 with severity 11, which returns an error
	 * to the client.
	 */
	@Deprecated
	public boolean removeDoEnderecoX(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, Integer modeloID, BigDecimal novaQuantidade, int tipoOperacao) {
		String query = "";
		switch (tipoOperacao) {
			case 1:
				// For a fixed, non-entry stock the batch first requires an address from
				// GetEstoqueIDNovoAntigo and stops with an error before any insert if there is
				// none. @CFOPID comes from the CFOP phase of the process.
				query = "DECLARE @XZW VARCHAR(255) \n"
						+ "DECLARE @UsuarioID INT \n"
						+ "DECLARE @ProcessoID INT \n"
						+ "DECLARE @MovEnderecosItemID INT \n"
						+ "DECLARE @EstoqueID INT \n"
						+ "DECLARE @FilialID INT \n"
						+ "DECLARE @MovEstoqueStatus INT \n"
						+ "DECLARE @ModeloID INT \n"
						+ "DECLARE @Quant DECIMAL(12,5) \n"
						+ "DECLARE @DateNow DATETIME \n"
						+ "DECLARE @IsEstoqueEntrada BIT \n"
						+ "DECLARE @MovEnderecosItemsDetalheID INT \n"
						+ "DECLARE @EstoquesEnderecoID INT \n"
						+ "DECLARE @NewMovEstoqueID INT \n"
						+ "DECLARE @IsFixo BIT \n"
						+ "DECLARE @CFOPID INT \n"
						+ "SET NOCOUNT ON \n"
						+ "SET @UsuarioID = ? \n"
						+ "SET @ProcessoID = ? \n"
						+ "SET @MovEnderecosItemID = ? \n"
						+ "SET @EstoqueID = ? \n"
						+ "SET @FilialID = ? \n"
						+ "SET @MovEstoqueStatus = ? \n"
						+ "SET @ModeloID = ? \n"
						+ "SET @Quant = ? \n"
						+ "SET @DateNow = GETDATE() \n"
						+ "SET @MovEnderecosItemsDetalheID = ? \n"
						+ "SELECT @IsEstoqueEntrada = EstIsEntrada, \n"
                        + "       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n"
                        + "  FROM Estoques WITH(NOLOCK) \n"
                        + " WHERE Estoque_ID = @EstoqueID \n"
						+ "IF ISNULL(@IsEstoqueEntrada,0) = 0 AND @IsFixo = 1 \n"
						+ "BEGIN \n"
						+ "  SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n"
						+ "  IF @EstoquesEnderecoID IS NULL \n"
						+ "  BEGIN \n"
						+ "    SET @XZW='Endereço antigo não encontrado.' \n"
						+ "    RAISERROR(60001,11,1, @XZW) \n"
						+ "    RETURN \n"
						+ "  END \n"
						+ "END \n"
						+ "SELECT @CFOPID = CFACFOPID FROM CFOPsFases WHERE CFOPsFase_ID = (SELECT ProcCFOPsFaseID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID) \n"
						+ "INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n"
						+ "  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, @MovEstoqueStatus, @ModeloID, -@Quant, @DateNow) \n"
						+ "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n"
                        + "BEGIN \n"
                		+ "  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n"
                		+ "  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDOrigem=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n"
                        + "  IF ISNULL(@IsFixo,0) = 1 AND ISNULL(@IsEstoqueEntrada,0) = 0 \n"
                		+ "  BEGIN \n"
                		+ "      INSERT INTO EstoquesCaixasItems (ECxIProcessoID, ECxICFOPID, ECxIModeloID, ECxIQuant, ECxIQuantChecada, ECxIEstoquesEnderecoID, EstoquesCaixasItem, ECxIDataChecagem, ECxIVerificadorID, ECxIMovEstoqueID) \n"
                		+ "        VALUES (@ProcessoID, @CFOPID, @ModeloID, -@Quant, ABS(@Quant), @EstoquesEnderecoID, 'REC', @DateNow, @UsuarioID, @NewMovEstoqueID) \n"
                		+ "    IF ISNULL(@@ROWCOUNT,0) = 0 \n"
                		+ "    BEGIN \n"
                		+ "      SET @XZW='Erro ao registrar saldo antigo.' \n"
                		+ "      RAISERROR(60001,11,1, @XZW) \n"
						+ "      RETURN \n"
						+ "    END \n"
                		+ "  END \n"
                		+ "END \n"
						+ "ELSE \n"
						+ "BEGIN \n"
						+ "  SET @XZW='Erro ao registrar novo saldo.' \n"
                        + "  RAISERROR(60001,11,1, @XZW) \n"
			    		+ "  RETURN \n"
						+ "END";
				break;
			case 2:
				// Same steps as operation 1 up to linking the new movement to the detail row, but
				// no box item is written.
				query = "DECLARE @XZW VARCHAR(255) \n"
						+ "DECLARE @UsuarioID INT \n"
						+ "DECLARE @ProcessoID INT \n"
						+ "DECLARE @MovEnderecosItemID INT \n"
						+ "DECLARE @EstoqueID INT \n"
						+ "DECLARE @FilialID INT \n"
						+ "DECLARE @MovEstoqueStatus INT \n"
						+ "DECLARE @ModeloID INT \n"
						+ "DECLARE @Quant DECIMAL(12,5) \n"
						+ "DECLARE @DateNow DATETIME \n"
						+ "DECLARE @IsEstoqueEntrada BIT \n"
						+ "DECLARE @MovEnderecosItemsDetalheID INT \n"
						+ "DECLARE @EstoquesEnderecoID INT \n"
						+ "DECLARE @NewMovEstoqueID INT \n"
						+ "DECLARE @MEndItemEstoquesCaixasItemID INT \n"
						+ "DECLARE @IsFixo BIT \n"
						+ "DECLARE @CFOPID INT \n"
						+ "SET NOCOUNT ON \n"
						+ "SET @UsuarioID = ? \n"
						+ "SET @ProcessoID = ? \n"
						+ "SET @MovEnderecosItemID = ? \n"
						+ "SET @EstoqueID = ? \n"
						+ "SET @FilialID = ? \n"
						+ "SET @MovEstoqueStatus = ? \n"
						+ "SET @ModeloID = ? \n"
						+ "SET @Quant = ? \n"
						+ "SET @DateNow = GETDATE() \n"
						+ "SET @MovEnderecosItemsDetalheID = ? \n"
						+ "SELECT @IsEstoqueEntrada = EstIsEntrada, \n"
                        + "       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n"
                        + "  FROM Estoques WITH(NOLOCK) \n"
                        + " WHERE Estoque_ID = @EstoqueID \n"
						+ "IF ISNULL(@IsEstoqueEntrada,0) = 0 AND @IsFixo = 1 \n"
						+ "BEGIN \n"
						+ "  SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n"
						+ "  IF @EstoquesEnderecoID IS NULL \n"
						+ "  BEGIN \n"
						+ "    SET @XZW='Endereço antigo não encontrado.' \n"
						+ "    RAISERROR(60001,11,1, @XZW) \n"
						+ "    RETURN \n"
						+ "  END \n"
						+ "END \n"
						+ "SELECT @CFOPID = CFACFOPID FROM CFOPsFases WHERE CFOPsFase_ID = (SELECT ProcCFOPsFaseID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID) \n"
						+ "INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n"
						+ "  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, @MovEstoqueStatus, @ModeloID, -@Quant, @DateNow) \n"
						+ "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n"
                        + "BEGIN \n"
                		+ "  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n"
                		+ "  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDOrigem=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n"
						+ "END \n"
						+ "ELSE \n"
						+ "BEGIN \n"
						+ "  SET @XZW='Erro ao registrar novo saldo.' \n"
                        + "  RAISERROR(60001,11,1, @XZW) \n"
			    		+ "  RETURN \n"
						+ "END";
				break;
		}
		// Nine values in SET order: user, process, item, stock, branch, receiving status from
		// Config, model, quantity and detail ID. The quantity is passed as an absolute value, so
		// the direction comes only from the -@Quant in the SQL.
		Object[] parametros = new Object[] { usuarioID, processoID, movEnderecosItemID, estoqueID, filialID, Config.getConfig().getMovEstoqueStatus_Receb(), modeloID, novaQuantidade.abs(), movEnderecosItemsDetalheID };
		Cronometro.start();
		// The result is only the executaSQL flag; the batch selects nothing, so no ID comes back
		// to Java.
		boolean sucesso = Local.getLocal().executaSQL(query, parametros);
		Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		return sucesso;
	}
	
	/**
	 * Mirror of removeDoEnderecoX for the destination: it inserts a positive MovEstoques row in
	 * enderecoDestinoID and stores its ID on the detail row as MEIDMovEstoqueIDDestino. The same
	 * RAISERROR 60001 paths report failures.
	 */
	@Deprecated
	public boolean insereNoEnderecoX(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID, Integer modeloID, BigDecimal novaQuantidade, int tipoOperacao) {
		String query = "";
		switch (tipoOperacao) {
			case 1:
				query = "DECLARE @XZW VARCHAR(255) \n"
						+ "DECLARE @UsuarioID INT \n"
						+ "DECLARE @ProcessoID INT \n"
						+ "DECLARE @MovEnderecosItemID INT \n"
						+ "DECLARE @EstoqueID INT \n"
						+ "DECLARE @FilialID INT \n"
						+ "DECLARE @MovEstoqueStatus INT \n"
						+ "DECLARE @ModeloID INT \n"
						+ "DECLARE @Quant DECIMAL(12,5) \n"
						+ "DECLARE @DateNow DATETIME \n"
						+ "DECLARE @IsEstoqueEntrada BIT \n"
						+ "DECLARE @MovEnderecosItemsDetalheID INT \n"
						+ "DECLARE @EstoquesEnderecoID INT \n"
						+ "DECLARE @NewMovEstoqueID INT \n"
						+ "DECLARE @MEndItemEstoquesCaixasItemID INT \n"
						+ "DECLARE @IsFixo BIT \n"
						+ "DECLARE @CFOPID INT \n"
						+ "SET NOCOUNT ON \n"
						+ "SET @UsuarioID = ? \n"
						+ "SET @ProcessoID = ? \n"
						+ "SET @MovEnderecosItemID = ? \n"
						+ "SET @EstoqueID = ? \n"
						+ "SET @FilialID = ? \n"
						+ "SET @MovEstoqueStatus = ? \n"
						+ "SET @ModeloID = ? \n"
						+ "SET @Quant = ? \n"
						+ "SET @DateNow = GETDATE() \n"
						+ "SET @MovEnderecosItemsDetalheID = ? \n"
						+ "SELECT @IsEstoqueEntrada = EstIsEntrada, \n"
                        + "       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n"
                        + "  FROM Estoques WITH(NOLOCK) \n"
                        + " WHERE Estoque_ID = @EstoqueID \n"
						+ "IF ISNULL(@IsEstoqueEntrada,0) = 0 AND @IsFixo = 1 \n"
						+ "BEGIN \n"
						+ "  SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n"
						+ "  IF @EstoquesEnderecoID IS NULL \n"
						+ "  BEGIN \n"
						+ "    SET @XZW='Endereço antigo não encontrado.' \n"
						+ "    RAISERROR(60001,11,1, @XZW) \n"
						+ "    RETURN \n"
						+ "  END \n"
						+ "END \n"
						+ "SELECT @CFOPID = CFACFOPID FROM CFOPsFases WHERE CFOPsFase_ID = (SELECT ProcCFOPsFaseID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID) \n"
						+ "INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n"
						+ "  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, @MovEstoqueStatus, @ModeloID, @Quant, @DateNow) \n"
						+ "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n"
                        + "BEGIN \n"
                		+ "  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n"
                		+ "  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDDestino=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n"
						+ "END \n"
						+ "ELSE \n"
						+ "BEGIN \n"
						+ "  SET @XZW='Erro ao registrar novo saldo.' \n"
                        + "  RAISERROR(60001,11,1, @XZW) \n"
						+ "  RETURN \n"
						+ "END";
				break;
			case 2:
				// Operation 2 adds box handling for a fixed, non-entry destination. When the item
				// has a box item and the CFOP of the process equals 182, the checked quantity,
				// date and checker of that box item are updated. Otherwise a new 'REC' box item is
				// inserted. The @@ROWCOUNT check that follows applies to whichever of the two
				// statements ran.
				query = "DECLARE @XZW VARCHAR(255) \n"
						+ "DECLARE @UsuarioID INT \n"
						+ "DECLARE @ProcessoID INT \n"
						+ "DECLARE @MovEnderecosItemID INT \n"
						+ "DECLARE @EstoqueID INT \n"
						+ "DECLARE @FilialID INT \n"
						+ "DECLARE @MovEstoqueStatus INT \n"
						+ "DECLARE @ModeloID INT \n"
						+ "DECLARE @Quant DECIMAL(12,5) \n"
						+ "DECLARE @DateNow DATETIME \n"
						+ "DECLARE @IsEstoqueEntrada BIT \n"
						+ "DECLARE @MovEnderecosItemsDetalheID INT \n"
						+ "DECLARE @EstoquesEnderecoID INT \n"
						+ "DECLARE @NewMovEstoqueID INT \n"
						+ "DECLARE @MEndItemEstoquesCaixasItemID INT \n"
						+ "DECLARE @IsFixo BIT \n"
						+ "DECLARE @CFOPID INT \n"
						+ "SET NOCOUNT ON \n"
						+ "SET @UsuarioID = ? \n"
						+ "SET @ProcessoID = ? \n"
						+ "SET @MovEnderecosItemID = ? \n"
						+ "SET @EstoqueID = ? \n"
						+ "SET @FilialID = ? \n"
						+ "SET @MovEstoqueStatus = ? \n"
						+ "SET @ModeloID = ? \n"
						+ "SET @Quant = ? \n"
						+ "SET @DateNow = GETDATE() \n"
						+ "SET @MovEnderecosItemsDetalheID = ? \n"
						+ "SELECT @IsEstoqueEntrada = EstIsEntrada, \n"
                        + "       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n"
                        + "  FROM Estoques WITH(NOLOCK) \n"
                        + " WHERE Estoque_ID = @EstoqueID \n"
						+ "IF ISNULL(@IsEstoqueEntrada,0) = 0 AND @IsFixo = 1 \n"
						+ "BEGIN \n"
						+ "  SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n"
						+ "  IF @EstoquesEnderecoID IS NULL \n"
						+ "  BEGIN \n"
						+ "    SET @XZW='Endereço antigo não encontrado.' \n"
						+ "    RAISERROR(60001,11,1, @XZW) \n"
						+ "    RETURN \n"
						+ "  END \n"
						+ "END \n"
						+ "SELECT @CFOPID = CFACFOPID FROM CFOPsFases WHERE CFOPsFase_ID = (SELECT ProcCFOPsFaseID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID) \n"
						+ "INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n"
						+ "  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, @MovEstoqueStatus, @ModeloID, @Quant, @DateNow) \n"
						+ "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n"
                        + "BEGIN \n"
                		+ "  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n"
                		+ "    UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDDestino=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n"
                        + "  IF ISNULL(@IsFixo,0) = 1 AND ISNULL(@IsEstoqueEntrada,0) = 0 \n"
                		+ "  BEGIN \n"
                		+ "    SELECT @MEndItemEstoquesCaixasItemID = CASE WHEN @MovEnderecosItemID IS NULL THEN NULL ELSE (SELECT MEndItemEstoquesCaixasItemID FROM MovEnderecosItems WITH(NOLOCK) WHERE MovEnderecosItem_ID = @MovEnderecosItemID) END \n"
                		+ "    IF @MEndItemEstoquesCaixasItemID IS NOT NULL AND @ProcessoID IS NOT NULL AND (SELECT CFACFOPID FROM Processos INNER JOIN CFOPsFases ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID=@ProcessoID) = 182 \n"
                		+ "      UPDATE EstoquesCaixasItems SET ECxIQuantChecada = ISNULL(ECxIQuantChecada,0) + ABS(@Quant), ECxIDataChecagem = @DateNow, ECxIVerificadorID = @UsuarioID \n"
                		+ "        WHERE EstoquesCaixasItem_ID = @MEndItemEstoquesCaixasItemID \n"
                		+ "    ELSE \n"
                		+ "      INSERT INTO EstoquesCaixasItems (ECxIProcessoID, ECxICFOPID, ECxIModeloID, ECxIQuant, ECxIQuantChecada, ECxIEstoquesEnderecoID, EstoquesCaixasItem, ECxIDataChecagem, ECxIVerificadorID, ECxIMovEstoqueID) \n"
                		+ "        VALUES (@ProcessoID, @CFOPID, @ModeloID, @Quant, ABS(@Quant), @EstoquesEnderecoID, 'REC', @DateNow, @UsuarioID, @NewMovEstoqueID) \n"
                		+ "    IF ISNULL(@@ROWCOUNT,0) = 0 \n"
                		+ "    BEGIN \n"
                		+ "      SET @XZW='Erro ao registrar saldo antigo.' \n"
                		+ "      RAISERROR(60001,11,1, @XZW) \n"
                		+ "      RETURN \n"
                		+ "    END \n"
                        + "  END \n"
						+ "END \n"
						+ "ELSE \n"
						+ "BEGIN \n"
						+ "  SET @XZW='Erro ao registrar novo saldo.' \n"
                		+ "  RAISERROR(60001,11,1, @XZW) \n"
			    		+ "  RETURN \n"
						+ "END";
				break;
		}
		// Same nine parameters in the same order as removeDoEnderecoX, with enderecoDestinoID in
		// the stock slot; the absolute quantity is added as given, since this SQL does not negate
		// it.
		Object[] parametros = new Object[] { usuarioID, processoID, movEnderecosItemID, enderecoDestinoID, filialID, Config.getConfig().getMovEstoqueStatus_Receb(), modeloID, novaQuantidade.abs(), movEnderecosItemsDetalheID };
		Cronometro.start();
		boolean sucesso = Local.getLocal().executaSQL(query, parametros);
		Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		return sucesso;
	}
	
}
