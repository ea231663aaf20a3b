/*
 * Serves as the data-access layer for the warehouse client. Each method builds a T-SQL batch,
 * binds positional parameters and runs it through Local.getLocal(). It then reads one value, one
 * row or a list, or points a CadastroNavegacaoGrade at a query or a session temp table. Shared
 * state sits in static fields that inicializa fills on first use: the user id, the user's branch
 * id and the user's group ids, which many scripts bind as @UsuarioID or @FilialID. Callers get the
 * shared object through getInstance, which returns null while that lookup fails. The methods cover
 * addresses, products, addressing orders (MovEnderecos) with their items and per-reading details,
 * stock movements, element traceability and process phases.
 */
package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.radiofrequencia.model.MovEndereco;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.sys.escopo.SysEscopo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.Date;

public class MsSqlControl{

	/**
	 * These are static, so they are shared by every instance. They are bound as SQL parameters or
	 * concatenated into query text, so they must be set before any call.
	 *
	 * Shared by all instances. Opening and closing write this value as the operator, so it stays
	 * null until something assigns it.
	 *
	 * Shared by every instance. Queries that bind usuarioID or filialID read whatever was last
	 * stored here, so these must be set before those calls.
	 *
	 * Both stay null until assigned. A null branch makes every EstFilialID or ESFilialID
	 * comparison fail, so those queries find nothing.
	 */
	protected static Integer usuarioID = null;
	protected static Integer filialID = null;
	/**
	 * In this class the field is only cleared by inicializa and read by getOSFilialId. While it is
	 * null, getOSFilialId falls back to filialID.
	 */
	protected MovEndereco movEndereco = null;
	
	/**
	 * Group ids of the current user. inicializa loads them once through Local.getGrupos, and
	 * because the field is static they are kept for every later instance. Both isMemberOf
	 * overloads check against this list.
	 */
	protected static ArrayList<Integer> grupos = null;
	
	/**
	 * Holds the single shared object. It is volatile so that the unlocked first test in
	 * getInstance sees a fully constructed object. It is assigned only from the constructor, and
	 * only when inicializa succeeds.
	 */
	protected static volatile MsSqlControl instance;


	/**
	 * Publishes this object as the singleton only when inicializa returns true. A failed
	 * construction leaves instance untouched, and that is how getInstance detects the failure.
	 */
	protected MsSqlControl(){
		if ( inicializa() ) instance = this;
	}

	/**
	 * Double-checked locking: the outer test skips the class lock once the singleton exists, and
	 * the inner test stops two threads from both building one. When initialization fails, instance
	 * stays null and null is returned. The next call then tries again, for example after
	 * Local.getLocal() starts returning a session.
	 */
	public static MsSqlControl getInstance(){	
		if ( instance == null ){
			synchronized ( MsSqlControl.class ){
				if ( instance == null ){
					MsSqlControl msSqlControl = new MsSqlControl();
					// a inicialização falhou: descarta a instância criada
					if ( instance == null ){
						try{
							msSqlControl.finalize();
						}
						catch (Throwable e){
							e.printStackTrace();
						}
					}
				}					
			}
		}
		return instance;
	}

	/**
	 * Fills the shared ids in a fixed order. The user id comes from Local first, because the
	 * branch query needs it as its parameter; the group list follows. Returns false when there is
	 * no Local session or any of the three values is missing. Ids stored before the failure stay
	 * in the static fields even on a false result.
	 */
	protected boolean inicializa(){
		if ( Local.getLocal() == null ) return false;

		movEndereco = null;

		// These fields are static and shared. Once both ids and the groups are known, later
		// instances skip the lookups but still clear movEndereco.
		if(usuarioID != null && filialID != null && grupos != null && !grupos.isEmpty()){
			return true;
		}

		Object value;
		boolean usuarioOk = false;
		boolean filialOk = false;
		boolean gruposOk = false;

		usuarioID = Local.getLocal().getUsuarioId();
		if ( usuarioID != null ) usuarioOk = true;

		// ISNULL makes a user row whose USFilialID is NULL yield 1. So filialOk fails only when
		// the user has no row or the read reports Conexao.ERRO, and then filialID keeps whatever
		// it held before. The cast at the assignment requires the column to come back as an
		// Integer.
		final String query = 
				"SELECT ISNULL(USFilialID, 1) AS USFilialID \n" +
						"  FROM Usuarios WITH(NOLOCK) \n" +
						"  WHERE Usuario_ID = ?";

		value = Local.getLocal().readValorUnico( query, new Object[]{usuarioID}, 0);
		if(value != null && value != Conexao.ERRO) {
			filialID = (Integer)value;
			filialOk = true;
		}

		// Groups are fetched only when the list is null or empty, so a list loaded by an earlier
		// call is reused as it is.
		if ( grupos==null || grupos.isEmpty() ) grupos = Local.getLocal().getGrupos(usuarioID);
		if ( grupos != null && !grupos.isEmpty() ) gruposOk = true;
		
		if ( usuarioOk && filialOk && gruposOk){//sem elas a aplicação não funciona.
			return true;
		}else{
			return false;
		}
	}

	public Integer getFilialID() {
		return filialID;
	}

	public Integer getUsuarioID() {
		return usuarioID;
	}
	
	/**
	 * Prefers the branch of the current order over the user's branch. Example: a movEndereco
	 * reporting branch 7 gives 7. A null movEndereco, or one reporting 0 or a negative value,
	 * gives filialID.
	 */
	public Integer getOSFilialId(){
		int osFilialId = movEndereco!=null?movEndereco.getFilialId():0;
		return osFilialId>0?osFilialId:filialID;
	}

	public void quitApp() {
	}


	/**
	 * A null id returns false without touching the list. Otherwise this is a plain contains check
	 * on the groups loaded by inicializa.
	 */
	public boolean isMemberOf(Integer grupoID){
		if(grupoID == null)
			return false;
		else
			return grupos.contains(grupoID);
	}

	/**
	 * Returns true as soon as any of the user's groups appears in the given list. Example: user
	 * groups [2, 5] checked against [5, 9] give true on the second group. A null or empty argument
	 * gives false without scanning.
	 */
	public boolean isMemberOf(ArrayList<Integer> gruposID){
		if ( gruposID != null && !gruposID.isEmpty() ){
			for ( Integer i : grupos ){
				if ( gruposID.contains(i) ){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An EAN counts as an address when getEstoqueID finds one, so this check inherits every filter
	 * of that lookup: address flag, active, the user's branch, and not the adjustment stock.
	 */
	public boolean isEndereco(String EAN) {
		if(getEstoqueID(EAN) != null){
			return true;
		}
		return false;
	}

	/**
	 * Looks up the address by its code. The row must be flagged as an address, be active (NULL
	 * counts as active), belong to the user's branch and not be the configured adjustment stock.
	 * The adjustment id goes into a NOT IN with a single value, so a null configuration value
	 * makes that test never true and no address is found.
	 */
	public Integer getEstoqueID(String EAN) {
		final String query = 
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
						"   AND Estoque_ID NOT IN(@EstoqueAjusteID)";

		Object[] parametros = new Object[]{
				EAN,
				filialID, 
				Config.getConfig().getEstoqueAjusteID()
		};

		Object value;
		
		// Cronometro.start and Cronometro.check bracket each database call. The label is the
		// runtime class's simple name plus getStackTrace()[1], the frame of the method doing the
		// timing, for example "MsSqlControl -> getEstoqueID".
		Cronometro.start();
		value = Local.getLocal().readValorUnico( query, parametros, 0 );
		Cronometro.check( getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName() );
		
		// A null read and Conexao.ERRO both map to null. Any other value is cast to Integer, so
		// Estoque_ID must come back as an Integer.
		if ( value == null || value == Conexao.ERRO ) return null;

		return (Integer)value;
	}

	/**
	 * Returns the address code with its ABC curve in parentheses; for example, code A-01 with
	 * curve B gives "A-01(B)". When the curve is NULL, '('+NULL+')' is NULL under default SQL
	 * Server settings and ISNULL turns it into '', leaving just the code. Unlike getEstoqueID,
	 * this lookup does not restrict the branch.
	 */
	public String getEstoqueEAN(Integer estoqueID) {
		final String query = 
				"DECLARE @EstoqueID INT \n" +
						"DECLARE @EstoqueAjusteID INT \n" +
						"SET @EstoqueID = ? \n" +
						"SET @EstoqueAjusteID = ? \n" +
						"SELECT Estoque + ISNULL('('+EstCurvaABC+')','') \n" +
						"  FROM Estoques WITH(NOLOCK) \n" +
						" WHERE EstIsEndereco = 1 \n" +
						"   AND ISNULL(EstAtivo,1)=1 \n" +
						"   AND Estoque_ID = @EstoqueID \n" +
						"   AND Estoque_ID NOT IN(@EstoqueAjusteID)";

		Object[] parametros = new Object[]{
				estoqueID, 
				Config.getConfig().getEstoqueAjusteID()
		};

		Object value;
		
		Cronometro.start();
		value = Local.getLocal().readValorUnico( query, parametros, 0 );
		Cronometro.check( getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName() );

		if ( value == null || value == Conexao.ERRO ) return null;

		return value.toString();
	}

	/**
	 * Returns true only when the address exists, is active, is not the adjustment stock and has
	 * EstTipo exactly 'F'. The CASE gives 0 for any other or NULL type, and a missing row gives no
	 * value, so both end as false.
	 */
	public boolean isEstoqueFixo(Integer estoqueID) {
		final String query = 
				"DECLARE @EstoqueID INT \n" +
						"DECLARE @FilialID INT \n" +
						"DECLARE @EstoqueAjusteID INT \n" +
						"SET @EstoqueID = ? \n" +
						"SET @FilialID = ? \n" +
						"SET @EstoqueAjusteID = ? \n" +
						"SELECT CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END \n" +
						"  FROM Estoques WITH(NOLOCK) \n" +
						" WHERE EstIsEndereco = 1 \n" +
						"   AND ISNULL(EstAtivo,1)=1 \n" +
						"   AND Estoque_ID NOT IN(@EstoqueAjusteID) \n" +
						"   AND Estoque_ID = @EstoqueID";

		Object[] parametros = new Object[]{
				estoqueID, 
				filialID, 
				Config.getConfig().getEstoqueAjusteID()
		};

		Object value;
		
		Cronometro.start();
		value = Local.getLocal().readValorUnico( query, parametros, 0 );
		Cronometro.check( getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName() );
		
		if ( value == null || value == Conexao.ERRO ) return false;

		return ((Integer)value).equals(1);
	}

	/**
	 * Delegates to getModeloID, so any model with that EAN13 counts, whatever the branch.
	 */
	public boolean isModelo(String EAN) {
		if(getModeloID(EAN) != null){
			return true;
		}
		return false;
	}

	/**
	 * Matches the model by EAN13 only. Returns null when no model has that code or the read fails.
	 */
	public Integer getModeloID(String EAN){
		final String query = "SELECT Modelo_ID \n" +
				"  FROM Modelos WITH(NOLOCK) \n" +
				" WHERE EAN13 = ?";

		Object value;
		
		Cronometro.start();
		value = Local.getLocal().readValorUnico( query, new Object[]{ EAN }, 0 );
		Cronometro.check( getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName() );
		
		if ( value == null || value == Conexao.ERRO ) return null;

		return (Integer)value;
	}

	/**
	 * Finds the addressing order of a process, looking only at orders in situation 'F' or 'L'.
	 * Orders in other situations are ignored and give null.
	 */
	public Integer getOSIDByProcessoID(int processoId) {
		final String query = 
				"SELECT MovEndereco_ID \n" +
						"  FROM MovEnderecos (NOLOCK) \n" +
						" WHERE MEndProcessoID = ? \n" +
						"   AND MEndSituacao IN('F','L')";

		Object value;
		
		Cronometro.start();
		value = Local.getLocal().readValorUnico( query, new Object[]{ processoId }, 0 );
		Cronometro.check( getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName() );
		
		if ( value == null || value == Conexao.ERRO ) return null;

		return (Integer)value;
	}
	
	/**
	 * Counts the items of the order that name the given origin order, with the order in situation
	 * 'F' or 'L' and the item in status 'L'. A count above zero gives true. A zero count, a null
	 * read or Conexao.ERRO give false.
	 */
	public boolean isValidaOSOrigemID(int idOS, int idOSOrigemID) {
		final String query = 
				"SELECT COUNT(*) \n" +
						"  FROM MovEnderecos (NOLOCK) INNER JOIN MovEnderecosItems (NOLOCK) ON MovEndereco_ID=MEndItemMovEnderecoID\n" +
						" WHERE MovEndereco_ID = ? \n" +
						"   AND MEndItemOSOrigemID = ? \n" +
						"   AND MEndSituacao IN('F','L') \n" +
						"   AND MEndItemStatus IN('L')";

		Object value;
		Cronometro.start();
		value = Local.getLocal().readValorUnico( query, new Object[]{idOS, idOSOrigemID}, 0 );
		Cronometro.check( getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName() );
		
		if ( value == null || value == Conexao.ERRO ) return false;
		if ( ((Integer)value).intValue() > 0 ) return true;
		return false;
	}

	/**
	 * Returns "U" for every model; the argument is never read.
	 */
	public String getProdutoTipoChecagem(Integer modeloID){
		return "U";
	}
	
	/**
	 * Process and item ids are left null. The argument order changes here: the destination comes
	 * first in this overload, but it is forwarded as the fourth argument of the six-argument
	 * overload, after the detail id.
	 */
	public boolean insereNoEndereco(Integer enderecoDestinoID, Integer movEnderecosItemsDetalheID, Integer modeloID, BigDecimal quant) {
		return insereNoEndereco(null, null, movEnderecosItemsDetalheID, enderecoDestinoID, modeloID, quant);
	}

	/**
	 * Always requests the old-address bookkeeping (last argument true). The new movement id is
	 * reduced to a boolean: any id means success.
	 */
	public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID, Integer modeloID, BigDecimal quant) {

		final Integer movEstoqueID = insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, enderecoDestinoID, modeloID, quant, true);
		if ( movEstoqueID != null ) return true;
		return false;
	}
	
	/**
	 * Records stock entering an address in one batch. It inserts a MovEstoques row with the
	 * positive quantity, links that row to the reading detail as its destination movement and runs
	 * the traceability procedure in mode 'E'. For fixed non-entry addresses it can also update
	 * old-address box items. Returns the new MovEstoques id, or null when the read fails or the
	 * script raises before its final SELECT.
	 */
	public Integer insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID, Integer modeloID, BigDecimal quant, boolean atualizaEnderecoAntigo) {

		// The script first reads whether the destination is an entry stock and whether it is fixed
		// ('F'). A fixed non-entry address must map to an old counterpart through
		// dbo.GetEstoqueIDNovoAntigo; otherwise the script raises and returns before writing
		// anything. When an item id is given, the process falls back to the item's order process,
		// then to its origin order's process. The box item is taken from the item, else from the
		// first box item of that process with the same model, else from the first whose
		// composition contains the model.
		final String query =
				"DECLARE @XZW VARCHAR(255) \n" +
						"DECLARE @UsuarioID INT \n" +
						"DECLARE @ProcessoID INT \n" +
						"DECLARE @MovEnderecosItemID INT \n" +
						"DECLARE @EstoqueID INT \n" +
						"DECLARE @FilialID INT \n" +
						"DECLARE @MovEstoqueStatusPrevisto INT \n" +
						"DECLARE @MovEstoqueStatusEfetivado INT \n" +
						"DECLARE @ModeloID INT \n" +
						"DECLARE @Quant DECIMAL(12,5) \n" +
						"DECLARE @DateNow DATETIME \n" +
						"DECLARE @IsRastreavel BIT\n" +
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
						"SET @MovEstoqueStatusPrevisto = ? \n" +
						"SET @MovEstoqueStatusEfetivado = ? \n" +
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
						"IF @MovEnderecosItemID IS NOT NULL\n" +
						"BEGIN\n" +
						"  SELECT @ProcessoID=COALESCE(@ProcessoID, (SELECT MEndProcessoID FROM MovEnderecos (NOLOCK) WHERE MovEndereco_ID=MEndItemMovEnderecoID), (SELECT MEndProcessoID FROM MovEnderecos (NOLOCK) WHERE MovEndereco_ID=MEndItemOSOrigemID)), \n" +
						"         @MEndItemEstoquesCaixasItemID = MEndItemEstoquesCaixasItemID\n" +
						"    FROM MovEnderecosItems (NOLOCK) \n" +
						"   WHERE MovEnderecosItem_ID=@MovEnderecosItemID\n" +
						"  IF @MEndItemEstoquesCaixasItemID IS NULL\n" +
						"    SELECT TOP 1 @MEndItemEstoquesCaixasItemID = EstoquesCaixasItem_ID FROM EstoquesCaixasItems (NOLOCK) WHERE ECxIProcessoID=@ProcessoID AND ECxIModeloID=@ModeloID\n" +
						"  IF @MEndItemEstoquesCaixasItemID IS NULL\n" +
						"    SELECT TOP 1 @MEndItemEstoquesCaixasItemID = EstoquesCaixasItem_ID FROM EstoquesCaixasItems (NOLOCK) WHERE ECxIProcessoID=@ProcessoID AND @ModeloID IN(SELECT ModeloID FROM dbo.GetIDModelosComposicao(ECxIModeloID, 0))\n" +
						"END\n" +
						"SELECT @CFOPID = CFACFOPID FROM CFOPsFases INNER JOIN Processos ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID \n" +
						
						"\nSELECT @IsRastreavel=CONVERT(BIT, CASE WHEN (StatusModelo & CONVERT(INT,-2147483648))=CONVERT(INT,-2147483648) THEN 1 ELSE 0 END) \n" +
						"  FROM Modelos WITH(NOLOCK) \n" +
						" WHERE Modelo_ID = @ModeloId\n" +
						
						"\nINSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n" +
						"  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, CASE WHEN @IsRastreavel = 1 THEN @MovEstoqueStatusPrevisto ELSE @MovEstoqueStatusEfetivado END, @ModeloID, @Quant, @DateNow) \n" +
						"IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
						"BEGIN \n" +
						"  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n" +
						"  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDDestino=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n" +
						"--gerar movimentação de elementos caso exista\n"+
						"EXEC dbo.InsereRastreabilidadeMovEnderecos @MovEnderecosItemsDetalheID, @Modo='E'\n" +
						"IF @IsRastreavel = 1\n"+
						"  BEGIN\n"+
						"  UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID=@MovEstoqueStatusEfetivado WHERE MovEstoque_ID=@NewMovEstoqueID\n"+
						"  END\n"+
						( !atualizaEnderecoAntigo ? "" : 
						"  IF ISNULL(@IsFixo,0) = 1 AND ISNULL(@IsEstoqueEntrada,0) = 0 \n" +
								"  BEGIN \n" +
								"    IF @MEndItemEstoquesCaixasItemID IS NOT NULL AND @ProcessoID IS NOT NULL AND @CFOPID IN(6,182) \n" +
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
								"  END \n"
						) +
						"END \n" +
						"ELSE \n" +
						"BEGIN \n" +
						"  SET @XZW='Erro ao registrar novo saldo.' \n" +
						"  RAISERROR(60001,11,1, @XZW) \n" +
						"  RETURN \n" +
						"END \n" +
						"SELECT @NewMovEstoqueID NewMovEstoqueID";

		// The order must match the ten ? in the SET statements: user, process, item, destination,
		// branch, the two statuses, model, quantity, detail. Models whose StatusModelo has the
		// sign bit set start in the getMovEstoqueStatus_Rastrea status. After
		// dbo.InsereRastreabilidadeMovEnderecos runs they move to the getMovEstoqueStatus_Receb
		// status, which other models get at once. quant.abs() drops the sign because the script
		// decides the sign itself.
		Object[] parametros = new Object[]{
				usuarioID,
				processoID, 
				movEnderecosItemID,
				enderecoDestinoID, 
				filialID, 
				Config.getConfig().getMovEstoqueStatus_Rastrea(), 
				Config.getConfig().getMovEstoqueStatus_Receb(), 
				modeloID, 
				quant.abs(),
				movEnderecosItemsDetalheID
		};
	
		Object value;

		Cronometro.start();
		// With atualizaEnderecoAntigo true, the script also settles the old address of fixed
		// non-entry destinations. If a box item and a process are known and the CFOP is one of the
		// two ids listed, it adds the absolute quantity to that box item's checked quantity and
		// stamps the user and time. Otherwise it inserts a new 'REC' box item that points at the
		// new movement. If neither statement writes a row, the batch raises.
		value = Local.getLocal().readValorUnico( query, parametros, 0 );
		Cronometro.check( getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName() );
		
		// A RAISERROR followed by RETURN ends the batch before SELECT @NewMovEstoqueID, so no id
		// comes back. A successful run returns the SCOPE_IDENTITY of the MovEstoques insert, which
		// is cast to Integer.
		if ( value == null || value == Conexao.ERRO ) return null;

		return (Integer)value;
	}
	
	/**
	 * Same shape as the four-argument insereNoEndereco: process and item are null, and the address
	 * argument moves from first to fourth position when forwarded.
	 */
	public boolean removeDoEndereco(Integer estoqueID, Integer movEnderecosItemsDetalheID, Integer modeloID, BigDecimal quant) {
		return removeDoEndereco(null, null, movEnderecosItemsDetalheID, estoqueID, modeloID, quant);
	}

	/**
	 * Runs the seven-argument removal with the old-address bookkeeping switched on and turns the
	 * new movement id into true or false.
	 */
	public boolean removeDoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, Integer modeloID, BigDecimal quant) {

		final Integer movEstoqueId = removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, estoqueID, modeloID, quant, true);
		if ( movEstoqueId != null ) return true;
		return false;
	}

	public Integer removeDoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID
			, Integer estoqueID, Integer modeloID, BigDecimal quant, boolean atualizaEnderecoAntigo){

		StringBuilder query = new StringBuilder();
	    query.append("DECLARE @XZW VARCHAR(255) \n");
	    query.append("DECLARE @UsuarioID INT \n");
	    query.append("DECLARE @ProcessoID INT \n");
	    query.append("DECLARE @MovEnderecosItemID INT \n");
	    query.append("DECLARE @EstoqueID INT \n");
	    query.append("DECLARE @FilialID INT \n");
	    query.append("DECLARE @MovEstoqueStatusPrevistoID INT \n");
	    query.append("DECLARE @MovEstoqueStatusEfetivadoID INT \n");
	    query.append("DECLARE @ModeloID INT \n");
	    query.append("DECLARE @IsRastreavel BIT\n"); 
	    query.append("DECLARE @Quant DECIMAL(12,5) \n");
	    query.append("DECLARE @DateNow DATETIME \n");
	    query.append("DECLARE @IsEstoqueEntrada BIT \n");
	    query.append("DECLARE @MovEnderecosItemsDetalheID INT \n");
	    query.append("DECLARE @EstoquesEnderecoID INT \n");
	    query.append("DECLARE @NewMovEstoqueID INT \n");
	    query.append("DECLARE @MEndItemEstoquesCaixasItemID INT \n");
	    query.append("DECLARE @IsFixo BIT \n");
	    query.append("DECLARE @CFOPID INT \n");
	    // NOCOUNT stops the row counts of the intermediate inserts and updates from being sent
	    // back ahead of the final SELECT that the caller reads.
	    query.append("SET NOCOUNT ON \n");
	    query.append("SET @UsuarioID = ? \n");
	    query.append("SET @ProcessoID = ? \n");
	    query.append("SET @MovEnderecosItemID = ? \n");
	    query.append("SET @EstoqueID = ? \n");
	    query.append("SET @FilialID = ? \n");
	    query.append("SET @MovEstoqueStatusPrevistoID = ? \n");
	    query.append("SET @MovEstoqueStatusEfetivadoID = ? \n");
	    query.append("SET @ModeloID = ? \n");
	    query.append("SET @Quant = ? \n");
	    query.append("SET @DateNow = GETDATE() \n");
	    query.append("SET @MovEnderecosItemsDetalheID = ? \n");
	    query.append("SELECT @IsEstoqueEntrada = EstIsEntrada, \n");
	    query.append("       @IsFixo = (CASE WHEN 'F' IN(ISNULL(EstTipo,'')) THEN 1 ELSE 0 END) \n");
	    query.append("  FROM Estoques WITH(NOLOCK) \n");
	    query.append(" WHERE Estoque_ID = @EstoqueID \n");
	    // A fixed address that is not an entry stock must have an old counterpart. Without one the
	    // batch raises and stops before any movement is written.
	    query.append("IF ISNULL(@IsEstoqueEntrada,0) = 0 AND @IsFixo = 1 \n");
	    query.append("BEGIN \n");
	    query.append("  SELECT @EstoquesEnderecoID = dbo.GetEstoqueIDNovoAntigo(@EstoqueID) \n");
	    query.append("  IF @EstoquesEnderecoID IS NULL \n");
	    query.append("  BEGIN \n");
	    query.append("    SET @XZW='Endereço antigo não encontrado.' \n");
	    query.append("    RAISERROR(60001,11,1, @XZW) \n");
	    query.append("    RETURN \n");
	    query.append("  END \n");
	    query.append("END \n");
	    // With no item id, the process stays as passed (possibly null) and the box-item variable
	    // stays null.
	    query.append("IF @MovEnderecosItemID IS NOT NULL\n");
	    query.append("BEGIN\n");
	    // COALESCE keeps a process id that was passed in. Otherwise it falls back to the item's
	    // own order process, then to its origin order's process.
	    query.append("  SELECT @ProcessoID=COALESCE(@ProcessoID, (SELECT MEndProcessoID FROM MovEnderecos (NOLOCK) WHERE MovEndereco_ID=MEndItemMovEnderecoID), (SELECT MEndProcessoID FROM MovEnderecos (NOLOCK) WHERE MovEndereco_ID=MEndItemOSOrigemID)) \n");
	    query.append("    FROM MovEnderecosItems (NOLOCK) \n");
	    query.append("   WHERE MovEnderecosItem_ID=@MovEnderecosItemID\n");
	    if(atualizaEnderecoAntigo){
		    // The box item comes from the item itself or, failing that, from the first box item of
		    // the resolved process with the same model.
		    query.append("  SELECT @MEndItemEstoquesCaixasItemID = COALESCE(MEndItemEstoquesCaixasItemID, (SELECT TOP 1 EstoquesCaixasItem_ID FROM EstoquesCaixasItems (NOLOCK) WHERE ECxIProcessoID=@ProcessoID AND ECxIModeloID=@ModeloID))\n");
		    query.append("    FROM MovEnderecosItems (NOLOCK) \n");
		    query.append("   WHERE MovEnderecosItem_ID=@MovEnderecosItemID\n");
		    query.append("  --IF @MEndItemEstoquesCaixasItemID IS NULL\n");
		    query.append("  --  SELECT TOP 1 @MEndItemEstoquesCaixasItemID = EstoquesCaixasItem_ID FROM EstoquesCaixasItems (NOLOCK) WHERE ECxIProcessoID=@ProcessoID AND ECxIModeloID=@ModeloID\n");
		    // Last fallback: the first box item of the process whose model's composition, as
		    // listed by dbo.GetIDModelosComposicao, contains the moved model.
		    query.append("  IF @MEndItemEstoquesCaixasItemID IS NULL\n");
		    query.append("    SELECT TOP 1 @MEndItemEstoquesCaixasItemID = EstoquesCaixasItem_ID FROM EstoquesCaixasItems (NOLOCK) WHERE ECxIProcessoID=@ProcessoID AND @ModeloID IN(SELECT ModeloID FROM dbo.GetIDModelosComposicao(ECxIModeloID, 0))\n");
	    }
	    query.append("END\n");
	    // The CFOP comes from the process's current phase. With a null process it stays null, and
	    // the movement is written with a null MECFOPID.
	    query.append("SELECT @CFOPID = CFACFOPID FROM CFOPsFases (NOLOCK) INNER JOIN Processos (NOLOCK) ON ProcCFOPsFaseID = CFOPsFase_ID WHERE Processo_ID = @ProcessoID \n");
	    // Sets @IsRastreavel when StatusModelo has its sign bit set, which is what ANDing with the
	    // INT minimum value tests. Every script in this class that separates tracked models uses
	    // the same test.
	    query.append("SELECT @IsRastreavel=CONVERT(BIT, CASE WHEN (StatusModelo & CONVERT(INT,-2147483648))=CONVERT(INT,-2147483648) THEN 1 ELSE 0 END) \n");
	    query.append("  FROM Modelos WITH(NOLOCK) \n");
	    query.append(" WHERE Modelo_ID = @ModeloID\n");
	    query.append("\n");
	    query.append("INSERT INTO MovEstoques (MEProcessoID, MECFOPID, MEEstoqueID, MEFilialID, MEStatuID, MEModeloID, MEQuant, MEDataMovEstoque) \n");
	    // Tracked models start in @MovEstoqueStatusPrevistoID and switch to
	    // @MovEstoqueStatusEfetivadoID only after the traceability procedure has run. Other models
	    // get the second status directly.
	    query.append("  VALUES (@ProcessoID, @CFOPID, @EstoqueID, @FilialID, CASE WHEN @IsRastreavel = 1 THEN @MovEstoqueStatusPrevistoID ELSE @MovEstoqueStatusEfetivadoID END, @ModeloID, -@Quant, @DateNow) \n");
	    // Both @@ROWCOUNT and SCOPE_IDENTITY must be positive for the movement to count as
	    // written. Otherwise the ELSE branch raises 'Erro ao registrar novo saldo.'.
	    query.append("IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n");
	    query.append("BEGIN \n");
	    query.append("  SELECT @NewMovEstoqueID = SCOPE_IDENTITY() \n");
	    // The new movement becomes the detail's origin movement, the counterpart of the
	    // MEIDMovEstoqueIDDestino that insereNoEndereco writes.
	    query.append("  UPDATE MovEnderecosItemsDetalhes SET MEIDMovEstoqueIDOrigem=@NewMovEstoqueID WHERE MovEnderecosItemsDetalhe_ID = @MovEnderecosItemsDetalheID \n");
	    query.append("  --gerar movimentação de elementos caso exista\n");
	    query.append("  EXEC dbo.InsereRastreabilidadeMovEnderecos @MovEnderecosItemsDetalheID, @Modo='S'\n");
	    query.append("  IF @IsRastreavel = 1\n");
	    query.append("    BEGIN\n");
	    query.append("    UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID=@MovEstoqueStatusEfetivadoID WHERE MovEstoque_ID=@NewMovEstoqueID\n");	    
	    query.append("    END\n");	    
	    // Same old-address bookkeeping as insereNoEndereco, with two differences. The UPDATE
	    // branch does not test @CFOPID. A new 'REC' box item stores -@Quant as its quantity and
	    // ABS(@Quant) as its checked quantity.
	    if(atualizaEnderecoAntigo){
		    query.append("  IF ISNULL(@IsFixo,0) = 1 AND ISNULL(@IsEstoqueEntrada,0) = 0 \n");
		    query.append("  BEGIN \n");
		    query.append("    IF @MEndItemEstoquesCaixasItemID IS NOT NULL AND @ProcessoID IS NOT NULL /*AND @CFOPID IN(6, 182)*/ \n");
		    query.append("      UPDATE EstoquesCaixasItems SET ECxIQuantChecada = ISNULL(ECxIQuantChecada,0) + ABS(@Quant), ECxIDataChecagem = @DateNow, ECxIVerificadorID = @UsuarioID \n");
		    query.append("        WHERE EstoquesCaixasItem_ID = @MEndItemEstoquesCaixasItemID \n");
		    query.append("    ELSE \n");
		    query.append("      INSERT INTO EstoquesCaixasItems (ECxIProcessoID, ECxICFOPID, ECxIModeloID, ECxIQuant, ECxIQuantChecada, ECxIEstoquesEnderecoID, EstoquesCaixasItem, ECxIDataChecagem, ECxIVerificadorID, ECxIMovEstoqueID) \n");
		    query.append("        VALUES (@ProcessoID, @CFOPID, @ModeloID, -@Quant, ABS(@Quant), @EstoquesEnderecoID, 'REC', @DateNow, @UsuarioID, @NewMovEstoqueID) \n");
		    // This check covers both branches: if neither the UPDATE nor the INSERT wrote a row,
		    // the batch raises and stops before returning the id.
		    query.append("    IF ISNULL(@@ROWCOUNT,0) = 0 \n");
		    query.append("    BEGIN \n");
		    query.append("      SET @XZW='Erro ao registrar saldo antigo.' \n");
		    query.append("      RAISERROR(60001,11,1, @XZW) \n");
		    query.append("      RETURN \n");
		    query.append("    END \n");
		    query.append("  END \n");
	    }
	    query.append("END \n");
	    query.append("ELSE \n");
	    query.append("BEGIN \n");
	    query.append("  SET @XZW='Erro ao registrar novo saldo.' \n");
	    query.append("  RAISERROR(60001,11,1, @XZW) \n");
	    query.append("  RETURN \n");
	    query.append("END\n");
	    query.append("SELECT @NewMovEstoqueID NewMovEstoqueID");

	    // Same ten-parameter order as insereNoEndereco. The sign of quant is dropped because the
	    // script writes -@Quant.
	    Object[] parametros = new Object[]{
	    		usuarioID
				,processoID
				,movEnderecosItemID
				,estoqueID
				,filialID
				,Config.getConfig().getMovEstoqueStatus_Rastrea()
				,Config.getConfig().getMovEstoqueStatus_Receb()
				,modeloID
				,quant.abs()
				,movEnderecosItemsDetalheID
	    };
	    
		Cronometro.start();
	    Object row = Local.getLocal().readValorUnico(query.toString(), parametros, 0);
		Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		
		if(row == null || row == Conexao.ERRO)
			return null;
		else
			return (Integer)row;
	}
	
	/**
	 * Runs no SQL itself: it hands the grid a SysEscopo built from select, from, where and
	 * order-by pieces. filialID and modeloID are concatenated into the dbo.getSaldosEnderecos
	 * call, so a null id appears as the SQL keyword null. A non-empty where replaces the default
	 * 'Saldo > 0' rather than adding to it, and the GROUP BY is appended after it. For example,
	 * 'Saldo > 5' becomes 'Saldo > 5' followed by the GROUP BY line.
	 */
	public void getEnderecosDoProdutoToGrade(Integer modeloID, CadastroNavegacaoGrade grade, String where, String orderBy) {
		
		// Quant sums the balance rows of each address and casts the sum to INT. The display name
		// carries the ABC curve the same way as getEstoqueEAN.
		String querySelect = "Estoque_ID, Quant = CAST(SUM(Saldo) AS INT), Estoque + ISNULL('('+EstCurvaABC+')','') Estoque";
		String queryFrom = "Estoques (NOLOCK) INNER JOIN dbo.getSaldosEnderecos("+filialID+", "+modeloID+", NULL) ON Estoque_ID=EstoqueID";
		String queryWhere = "Saldo > 0";
		if(where != null && where.length() > 0)
			queryWhere = where;
		queryWhere+="\nGROUP BY Estoque_ID, Estoque, EstCurvaABC, EstOrdem";
		// A non-empty orderBy replaces the default sort by address name.
		String queryOrderBy = "Estoque";
		if(orderBy != null && orderBy.length() > 0)
			queryOrderBy = orderBy;
		String alias = "Endereços do Produto";
		
		SysEscopo se = new SysEscopo("Estoques", alias, null, querySelect, queryFrom, queryWhere, null, queryOrderBy);
		grade.setSysEscopo(se);
	}

	/**
	 * Fills the temp table #EnderecosDoProduto and then points the grid at it. If
	 * criaTabelaAuxiliar fails, nothing else runs and the grid keeps its previous source. If the
	 * INSERT batch fails, the grid is also left unchanged, though the timing is still recorded.
	 */
	public void getEnderecosDoProdutoToGrade(Integer modeloID, CadastroNavegacaoGrade grade){
		String tabelaTemporaria = "#EnderecosDoProduto";
		String[] strCampos = new String[]{
			"Estoque_ID            INT",
			"Quant                 INT",
			"Endereco              VARCHAR(256)",
		};
		
		if(Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)){
			StringBuilder query = new StringBuilder();
			query.append("DECLARE @FilialID INT \n");
			query.append("DECLARE @ModeloID INT \n");
			query.append("DECLARE @EstoqueAjusteID INT \n");
			query.append("SET NOCOUNT ON \n");
			query.append("SET @FilialID = ? \n");
			query.append("SET @ModeloID = ? \n");
			query.append("SET @EstoqueAjusteID = ? \n");
			
			// The INSERT lists no columns, so the three selected values land in Estoque_ID, Quant
			// and Endereco by position. The display column is called Estoque in the query and
			// Endereco in the table.
			query.append("INSERT ").append(tabelaTemporaria).append(" \n");
			query.append("SELECT Estoque_ID, \n");
			query.append("       Quant = SUM(Quant), \n");
			query.append("       Estoque \n");
			// The derived table unites two sets in the user's branch: addresses with a positive
			// real balance for the model, and fixed ('F') addresses with an active rule for the
			// model at quantity 0. The outer GROUP BY adds them up. Example: an address with
			// balance 7 and a rule yields rows 7 and 0 and is listed once with 7; an address with
			// only a rule is listed with 0.
			query.append("  FROM( \n");
			query.append("        SELECT Estoque_ID, \n");
			query.append("               Quant = SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)), \n");
			query.append("               Estoque + ISNULL('('+EstCurvaABC+')','') Estoque \n");
			query.append("          FROM Estoques WITH(NOLOCK) \n");
			query.append("               INNER JOIN EstoqueSaldos WITH(NOLOCK, INDEX (EstoqueSaldos_ESEstoqueID)) ON Estoque_ID = ESEstoqueID \n");
			query.append("               INNER JOIN MovEstoquesStatus WITH(NOLOCK) ON movestoquesstatu_id = esstatuid \n");
			// Balances are read only from the row keyed ESAnoID 9999, ESMesID 99 and ESDiaID 99,
			// and only for statuses flagged MESReal. Every balance query in this class uses the
			// same keys.
			query.append("         WHERE ESAnoID = 9999 \n");
			query.append("           AND ESMesID = 99 \n");
			query.append("           AND ESDiaID = 99 \n");
			query.append("           AND MESReal = 1 \n");
			query.append("           AND EstIsEndereco = 1 \n");
			query.append("           AND EstFilialID = @FilialID \n");
			query.append("           AND ISNULL(EstAtivo,1) = 1 \n");
			query.append("           AND ESFilialID = @FilialID \n");
			query.append("           AND ESModeloID = @ModeloID \n");
			query.append("           AND Estoque_ID NOT IN(@EstoqueAjusteID) \n");
			query.append("         GROUP BY Estoque_ID, Estoque, EstCurvaABC \n");
			// HAVING drops addresses whose summed entries and exits are zero or negative, so only
			// rule-bound addresses can appear with 0.
			query.append("        HAVING SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) > 0 \n");
			query.append("         UNION \n");
			query.append("        SELECT DISTINCT \n");
			query.append("               Estoque_ID, \n");
			query.append("               Quant = 0.0, \n");
			query.append("               Estoque + ISNULL('('+EstCurvaABC+')','') \n");
			query.append("          FROM EstoquesRegras WITH(NOLOCK) \n");
			query.append("               INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n");
			query.append("         WHERE EREstoqueID IS NOT NULL \n");
			query.append("           AND ERModeloID = @ModeloID \n");
			query.append("           AND EstFilialID = @FilialID \n");
			query.append("           AND ISNULL(ERAtivo, 1) = 1 \n");
			query.append("           AND ISNULL(EstAtivo,1) = 1 \n");
			query.append("           AND EstIsEndereco = 1 \n");
			query.append("           AND EstTipo = 'F' \n");
			query.append("           AND EREstoqueID NOT IN(@EstoqueAjusteID) \n");
			query.append("      ) X \n");
			query.append("GROUP BY Estoque_ID, Estoque /*, Tipo*/");
			
			// Bound in the order of the three SET statements: branch, model, adjustment stock.
			Object[] parametros = new Object[]{
					filialID
					,modeloID
					,Config.getConfig().getEstoqueAjusteID()
			};

			Cronometro.start();
			if(Local.getLocal().executaSQL(query.toString(), parametros)){
				String querySelect = "*";
				String queryWhere = "1=1";
				// Sorts by the display name stored in Endereco.
				String queryOrderBy = "Endereco";
				String alias = "Endereços do Produto";
				
				SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
				grade.setSysEscopo(se);
			}
			Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		}
	}

	/**
	 * Mirrors the two-argument getEnderecosDoProdutoToGrade with address and product swapped. It
	 * fills #ProdutosDoEndereco with the models that have a positive real balance at the address,
	 * plus the models tied to it by an active rule of a fixed address. The grid then shows
	 * Modelo_ID, Quant and the description.
	 */
	public void getProdutosDoEnderecoToGrade(Integer enderecoID, CadastroNavegacaoGrade grade){
		String tabelaTemporaria = "#ProdutosDoEndereco";
		String[] strCampos = new String[]{
			"Modelo_ID  INT",
			"Quant      INT",
			"Modelo     VARCHAR(256)",
		};
		
		if(Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)){
			StringBuilder query = new StringBuilder();
			query.append("DECLARE @FilialID INT \n");
			query.append("DECLARE @EstoqueID INT \n");
			query.append("DECLARE @EstoqueAjusteID INT \n");
			query.append("SET NOCOUNT ON \n");
			query.append("SET @FilialID = ? \n");
			query.append("SET @EstoqueID = ? \n");
			query.append("SET @EstoqueAjusteID = ? \n");
			
			query.append("INSERT ").append(tabelaTemporaria).append(" \n");
			query.append("SELECT Modelo_ID, \n");
			// CONVERT(INT, ...) truncates any fraction, so a summed balance of 2.7 is listed as 2.
			query.append("       Quant = CONVERT(INT, SUM(Quant)), \n");
			query.append("       Modelo \n");
			query.append("  FROM( SELECT Modelo_ID, \n");
			query.append("               Quant = SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)), \n");
			// The description puts the model's ABC curve first: curve A and name Cabo give
			// '(A)Cabo'. Without a curve it is just the name.
			query.append("               ISNULL('('+ModCurvaABC+')','') + Modelo Modelo \n");
			query.append("          FROM EstoqueSaldos WITH(NOLOCK, INDEX (EstoqueSaldos_ESEstoqueID)) \n");
			query.append("               INNER JOIN Modelos WITH(NOLOCK) ON ESModeloID = Modelo_ID \n");
			query.append("               INNER JOIN MovEstoquesStatus WITH(NOLOCK) on esstatuid = movestoquesstatu_id \n");
			query.append("               INNER JOIN Estoques WITH(NOLOCK) ON ESEstoqueID = Estoque_ID \n");
			query.append("         WHERE ESAnoID = 9999 \n");
			query.append("           AND ESMesID = 99 \n");
			query.append("           AND ESDiaID = 99 \n");
			query.append("           AND MESReal = 1 \n");
			query.append("           AND ESEstoqueID = @EstoqueID \n");
			query.append("           AND EstIsEndereco = 1 \n");
			query.append("           AND EstFilialID = @FilialID \n");
			query.append("           AND ESFilialID = @FilialID \n");
			query.append("           AND ISNULL(EstAtivo,1) = 1 \n");
			query.append("           AND ESEstoqueID NOT IN(@EstoqueAjusteID) \n");
			query.append("         GROUP BY Modelo_ID, Modelo, ModCurvaABC \n");
			query.append("        HAVING SUM(ISNULL(ESQtdEnt,0) + ISNULL(ESQtdSai,0)) > 0 \n");
			query.append("         UNION \n");
			query.append("        SELECT DISTINCT \n");
			query.append("               Modelo_ID, \n");
			query.append("               Quant = 0, \n");
			query.append("               ISNULL('('+ModCurvaABC+')','') + Modelo \n");
			query.append("          FROM EstoquesRegras WITH(NOLOCK) \n");
			query.append("               INNER JOIN Estoques WITH(NOLOCK) ON EREstoqueID = Estoque_ID \n");
			query.append("               INNER JOIN Modelos WITH(NOLOCK) ON ERModeloID = Modelo_ID \n");
			query.append("         WHERE EREstoqueID = @EstoqueID \n");
			query.append("           AND ERModeloID IS NOT NULL \n");
			query.append("           AND ISNULL(ERAtivo, 1) = 1 \n");
			query.append("           AND ISNULL(EstAtivo,1) = 1 \n");
			query.append("           AND EstIsEndereco = 1 \n");
			query.append("           AND EstTipo = 'F' \n");
			query.append("           AND EREstoqueID NOT IN(@EstoqueAjusteID) \n");
			query.append("      ) X \n");
			query.append("GROUP BY Modelo_ID, Modelo /*, Tipo*/");
			
			// Bound in the order of the SET statements: branch, address, adjustment stock.
			Object[] parametros = new Object[]{
					filialID
					,enderecoID
					,Config.getConfig().getEstoqueAjusteID()
			};

			Cronometro.start();
			if(Local.getLocal().executaSQL(query.toString(), parametros)){
				String querySelect = "Modelo_ID, Quant, Modelo [Descrição]";
				String queryWhere = "1=1";
				String queryOrderBy = "Modelo";
				String alias = "Produtos do Endereço";
				
				SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
				grade.setSysEscopo(se);
			}
			Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		}
	}
	
	/**
	 * Creates #EnderecosVazios and calls dbo.getEnderecosVazio with the user's branch, model,
	 * quantity, adjustment stock and the saldoParcial flag. When both steps succeed, the grid is
	 * pointed at the temp table. Ordem is an IDENTITY column, so rows are numbered in insertion
	 * order and the grid sorts by that number.
	 */
	public void getEnderecosVazioToGrade(Integer modeloID, BigDecimal quant, CadastroNavegacaoGrade grade, boolean saldoParcial) {

		String tabelaTemporaria = "#EnderecosVazios";
		String[] strCampos = new String[] { "Estoque_ID INT", "Endereco VARCHAR(256)", "QuantEspacoLivre INT", "Ordem INT IDENTITY" };

		if (Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)) {
			String query = "EXEC dbo.getEnderecosVazio @FilialID = ?, @ModeloID = ?, @Quant = ?, @EstoqueAjusteID = ?, @SaldoParcial = ? ";

			Object[] parametros = new Object[] { 
					filialID
					, modeloID
					, quant
					, Config.getConfig().getEstoqueAjusteID()
					, saldoParcial 
					};

			Cronometro.start();
			if (Local.getLocal().executaSQL(query, parametros)) {

				String querySelect = "Estoque_ID, Endereco, QuantEspacoLivre, Ordem";
				String queryWhere = "1=1";
				String queryOrderBy = "Ordem";
				String alias = "Endereços Vazio";

				SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
				grade.setSysEscopo(se);
			}
			Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
		}
	}

	/**
	 * Builds a grid of the element readings of one reading detail (serial or lot number and
	 * quantity) without running any query. Each date prefers the value typed at reading time and
	 * falls back to the element master's date for the same model and identification. The id is
	 * written into the WHERE text as an int, and a null id becomes 0.
	 */
	public void getMovElementosDoProdutosToGrade(Integer movEnderecosItemsDetalheID, CadastroNavegacaoGrade grade) {
		Cronometro.start();
		String alias = "Elementos do Produto";
		String querySelect = "MovEndItemsElemento_ID, MEndIEQuant Quant, MEndIEIdent [Nr Série/Lote], ISNULL(MEndIEDataValidade, Validade) Vencimento, ISNULL(MEndIEDataFabricacao, Fabricacao) Fabrição";
		String queryFrom = "MovEnderecosItemsDetalhes (NOLOCK) INNER JOIN MovEndItemsElementos (NOLOCK) ON MovEnderecosItemsDetalhe_ID=MEndIEItemsDetalheID LEFT JOIN (SELECT ETModeloID, ETIIdentificacao Idents, ETDataFabricacao Fabricacao, ETDataValidade Validade FROM Elementos (NOLOCK) INNER JOIN ElementosIdents (NOLOCK) ON Elemento_ID=ETIElementoID) X ON ETModeloID=MEIDModeloChecadoID AND Idents=MEndIEIdent";
		String queryWhere = new StringBuilder("MovEnderecosItemsDetalhe_ID=").append(movEnderecosItemsDetalheID != null ? movEnderecosItemsDetalheID.intValue() : 0).toString();
		String queryOrderBy = "1";
		SysEscopo se = new SysEscopo("MovElementos", alias, null, querySelect, queryFrom, queryWhere, null, queryOrderBy);
		grade.setSysEscopo(se);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
	}
	
	public Integer getMovEnderecosItemID(Integer idOS, Integer modeloID) {
		return getMovEnderecosItemID(idOS, modeloID, false);
	}
	
	/**
	 * Finds the order item for a model, optionally walking down the model composition first.
	 * buscaComposicao chooses the literal WHILE 0=0 (loop runs) or WHILE 0=1 (loop skipped).
	 * Inside the loop each model is recorded and a repeat raises. The loop stops when the order
	 * has an item in status 'L' for the current model, or when that model has no component.
	 * Example: reading model 100, composed of 50, with an order item for 50, moves on from 100 to
	 * 50 and stops there.
	 */
	public Integer getMovEnderecosItemID(Integer idOS, Integer modeloID, boolean buscaComposicao) {
		String query = new StringBuilder()
		.append("DECLARE @IdOS INT  \n")
		.append("DECLARE @ModeloID INT \n")
		.append("DECLARE @XZW VARCHAR(512) \n")
		.append("DECLARE @MovEnderecosItemID INT \n")
		.append("DECLARE @Componentes TABLE(ModeloID INT) \n")
		.append("SET NOCOUNT ON  \n")
		.append("SET @IdOS = ? \n")
		.append("SET @ModeloID = ? \n")
		.append(" \n")
		.append("WHILE 0=").append(buscaComposicao ? 0 : 1).append(" \n").append("  BEGIN \n")
		.append("  IF EXISTS(SELECT * FROM @Componentes WHERE ModeloID=@ModeloID) \n").append("    BEGIN \n")
		.append("    SET @XZW='Produto encontrado mais de uma vez na mesma composição. Não será possível completar a tarefa.' \n")
		.append("    RAISERROR(60001,11,1, @XZW) \n").append("    RETURN --1 \n").append("    END \n")
		.append("  INSERT @Componentes(ModeloID) VALUES(@ModeloID) \n")
		.append("  IF EXISTS(SELECT * FROM MovEnderecosItems (NOLOCK) WHERE MEndItemMovEnderecoID=@IdOS AND MEndItemModeloID=@ModeloID AND MEndItemStatus IN('L')) BREAK \n")
		.append("  SELECT @ModeloID=ModCompComponenteID FROM ModelosComposicaos (NOLOCK) WHERE ModCompModeloID=@ModeloID \n")
		.append("  IF @@ROWCOUNT=0 BREAK \n").append("  END \n").append(" \n")
		.append("SELECT @MovEnderecosItemID=MovEnderecosItem_ID \n")
		.append("  FROM MovEnderecosItems WITH(NOLOCK) \n")
		.append(" WHERE MEndItemMovEnderecoID = @IdOS \n")
		.append("   AND MEndItemModeloID = @ModeloID \n")
		.append("   AND ISNULL(MEndItemStatus,'') IN('L','P')\n")
		.append("IF @MovEnderecosItemID IS NULL\n")
		.append("  BEGIN\n")
		.append("  UPDATE MovEnderecosItems WITH(ROWLOCK) SET @MovEnderecosItemID=MovEnderecosItem_ID, MEndItemModeloID = @ModeloID WHERE MEndItemMovEnderecoID = @IdOS AND MEndItemModeloID IS NULL\n")
		.append("  END\n")
		.append("SELECT @MovEnderecosItemID").toString();
		
		// After the loop, the item is looked up in status 'L' or 'P'. When none exists, the UPDATE
		// claims items of the order that have no model yet: it writes the model into every such
		// item and captures one of their ids in the same statement. This lets the first reading of
		// a model bind a blank item.
		Cronometro.start();
		Object result = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		// Null or Conexao.ERRO becomes null. A repeated model in the composition raises before the
		// final SELECT, so that case also ends without an id.
		return result == null || result == Conexao.ERRO ? null : (Integer)result;
	}
	
	/**
	 * Picks the item for the model whose origin order belongs to the given process, is still open
	 * ('L' or 'P') and is not over-checked (quantity at least the checked amount). Ordering by
	 * MEndItemQuantChecada ascending chooses the least-checked item, and SQL Server sorts NULL
	 * first. Example: items checked NULL, 2 and 5 return the NULL one.
	 */
	public Integer getMovEnderecosItemIDWithProcessoID(Integer idOS, Integer modeloID, Integer ProcessoID) {
		String query = "SELECT TOP 1 MovEnderecosItem_ID \n" + 
				"  FROM MovEnderecosItems (NOLOCK) \n" + 
				"    INNER JOIN MovEnderecos (NOLOCK) ON MovEndereco_ID=MEndItemOSOrigemID\n" + 
				" WHERE MEndItemMovEnderecoID = ? \n" + 
				"   AND MEndItemModeloID = ? \n" + 
				"   AND MEndProcessoID = ? \n" + 
				"   AND ISNULL(MEndItemStatus,'') IN('L','P')\n" + 
				"   AND MEndItemQuant >= ISNULL(MEndItemQuantChecada,0)\n" + 
				"ORDER BY MEndItemQuantChecada";
		
		Cronometro.start();
		Object result = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID, ProcessoID}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		return result == null || result == Conexao.ERRO ? null : (Integer)result;		
	}
	
	/**
	 * Same filters as getMovEnderecosItemIDWithProcessoID, but pinned to one item id. It returns
	 * that id only when the item belongs to the order, carries the model, is open and is not
	 * over-checked; otherwise null.
	 */
	public Integer getMovEnderecosItemIDWithMovEnderecosItemID(Integer idOS, Integer modeloID, Integer movEnderecosItemID) {
		String query = "SELECT TOP 1 MovEnderecosItem_ID \n" + 
				"  FROM MovEnderecosItems (NOLOCK) \n" + 
				" WHERE MEndItemMovEnderecoID = ? \n" + 
				"   AND MEndItemModeloID = ? \n" + 
				"   AND MovEnderecosItem_ID = ? \n" + 
				"   AND ISNULL(MEndItemStatus,'') IN('L','P')\n" + 
				"   AND MEndItemQuant >= ISNULL(MEndItemQuantChecada,0)\n" + 
				"ORDER BY MEndItemQuantChecada";
		
		Cronometro.start();
		Object result = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID, movEnderecosItemID}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		return result == null || result == Conexao.ERRO ? null : (Integer)result;		
	}	
	
	/**
	 * True when some reading detail of the order is already linked to this volume item. The value
	 * read is a detail id, and a positive id means found. A missing row or Conexao.ERRO gives
	 * false.
	 */
	public boolean isEtiquetaLida(Integer idOS, Integer volumesItemID) {
		String query = "SELECT MovEnderecosItemsDetalhe_ID FROM MovEnderecosItems (NOLOCK) INNER JOIN MovEnderecosItemsDetalhes (NOLOCK) ON MovEnderecosItem_ID=MEIDMovEnderecosItemID WHERE MendItemMovEnderecoID=? AND MEIDEstoquesCaixasVolItemID=?";
		Object[] parametros = {idOS, volumesItemID};
		Object o = Local.getLocal().readValorUnico(query, parametros, 0);
		return o == null || o == Conexao.ERRO ? false : (Integer)o > 0;
	}	
	
	/**
	 * MEndNumNF is returned through toString, so a numeric column would still come back as text.
	 */
	public String getNumeroNF(Integer idOS) {
		String query = "SELECT MEndNumNF \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Cronometro.start();
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		return o == null || o == Conexao.ERRO ? null : o.toString();
	}
	
	/**
	 * Unlike getNumeroNF, this casts to String, so MEndModo must come back as a String.
	 */
	public String getModoContagem(Integer idOS) {
		String query = "SELECT MEndModo \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" + 
				" WHERE MovEndereco_ID = ?";

		Cronometro.start();
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());

		return o == null || o == Conexao.ERRO ? null : (String)o;
	}
		
	
	/**
	 * Writes the status on the order header only; setSituacaoOSItens and setSituacaoOSDetalhes
	 * handle items and details. The result is whatever executaSQL reports.
	 */
	public boolean setSituacaoOS(Integer idOS, String status) {
		String query = "UPDATE MovEnderecos WITH(ROWLOCK)\n" + 
				"   SET MEndSituacao = ? \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, new Object[]{status, idOS});
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;
	}
	
	/**
	 * Only items currently in 'L' or 'P' change. Items with any other status, or with NULL (turned
	 * into '' by ISNULL), keep their status.
	 */
	public boolean setSituacaoOSItens(Integer idOS, String status) {
		String query = "UPDATE MovEnderecosItems WITH(ROWLOCK)\n" + 
				"   SET MEndItemStatus = ? \n" + 
				" WHERE MEndItemMovEnderecoID = ? \n" + 
				"   AND ISNULL(MEndItemStatus,'') IN('L','P')";
		
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, new Object[]{status, idOS});
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;		
	}
	
	/**
	 * A new status of 'P' is accepted without running any SQL and reported as success. Otherwise
	 * each old status is quoted into the IN list. Only details with a positive checked quantity,
	 * on items of this order in 'L', 'P' or 'F', receive the new status.
	 */
	public boolean setSituacaoOSDetalhes(Integer idOS, String[] antigoStatus, String novoStatus) {
		if (novoStatus.equals("P")) {
			return true;
		} else {
			String antigoStatus2 = "";
			// status values go into the SQL text as literals, so quotes are doubled
			for (String s : antigoStatus)
				antigoStatus2 = new StringBuilder(antigoStatus2).append("'").append(String.valueOf(s).replace("'", "''")).append("', ").toString();
			// Removes the trailing ", " left by the loop; for example {"L","F"} gives "'L', 'F'".
			if (antigoStatus2.length() > 2) antigoStatus2 = antigoStatus2.substring(0, antigoStatus2.length() - 2);
			String query = new StringBuilder("UPDATE MovEnderecosItemsDetalhes WITH(ROWLOCK)\n")
				.append("   SET MEIDStatus = ? \n")
				.append(" WHERE MovEnderecosItemsDetalhe_ID IN \n")
				.append("       (SELECT MovEnderecosItemsDetalhe_ID \n")
				.append("          FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n")
				.append("               INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n")
				.append("         WHERE MEIDStatus IN(").append(antigoStatus2).append(") \n")
				.append("           AND ISNULL(MEIDQuantChecada,0) > 0 \n")
				.append("           AND MEndItemMovEnderecoID = ? \n")
				.append("           AND ISNULL(MEndItemStatus,'') IN('L','P','F') \n")
				.append("       )").toString();
					
			Object[] parametros = {novoStatus, idOS};		
			
			Cronometro.start();
			boolean o = Local.getLocal().executaSQL(query, parametros);
			Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
			return o;			
		}
	}

	/**
	 * Same as setSituacaoOSDetalhes with three differences: it only touches items whose origin
	 * order is idSubOS, only items in 'L' or 'P', and it has no positive-checked-quantity
	 * condition. A new status of 'P' again returns true with no SQL.
	 */
	public boolean setSituacaoSubOSDetalhes(Integer idOS, Integer idSubOS, String[] antigoStatus, String novoStatus) {
		if (novoStatus.equals("P")) {
			return true;
		} else {
			String antigoStatus2 = "";
			// status values go into the SQL text as literals, so quotes are doubled
			for (String s : antigoStatus)
				antigoStatus2 = new StringBuilder(antigoStatus2).append("'").append(String.valueOf(s).replace("'", "''")).append("', ").toString();
			if (antigoStatus2.length() > 2)
				antigoStatus2 = antigoStatus2.substring(0, antigoStatus2.length() - 2);
			String query = new StringBuilder("UPDATE MovEnderecosItemsDetalhes WITH(ROWLOCK)\n")
					.append("   SET MEIDStatus = ? \n")
					.append(" WHERE MovEnderecosItemsDetalhe_ID IN \n").append("       ( SELECT MovEnderecosItemsDetalhe_ID \n")
					.append("          FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n")
					.append("               INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n")
					.append("         WHERE MEIDStatus IN(").append(antigoStatus2).append(") \n")
					.append("           AND MEndItemMovEnderecoID = ? \n")
					.append("           AND MEndItemOSOrigemID = ? \n")
					.append("           AND ISNULL(MEndItemStatus,'') IN('L','P') \n").append("       )").toString();
			Object[] parametros = {novoStatus, idOS, idSubOS};
			Cronometro.start();
			boolean o = Local.getLocal().executaSQL(query, parametros);
			Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
			return o;
		}
	}
	
 	/**
 	 * Sets one detail's status by its id; no other row is touched.
 	 */
 	public boolean setSituacaoMovEnderecosItemsDetalhes(Integer movEnderecosItemDetalheID, String status) {
		String query = "UPDATE MovEnderecosItemsDetalhes WITH(ROWLOCK) \n" + 
				"   SET MEIDStatus = ? \n" + 
				" WHERE MovEnderecosItemsDetalhe_ID = ?";
		
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, new Object[]{status, movEnderecosItemDetalheID});
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;
	}
	
 	/**
 	 * Recomputes a detail's checked quantity from its element readings, keeping the sign of the
 	 * previous value. For example, -5 with readings summing to 3 becomes -3, and 5 becomes 3. With
 	 * no readings the SUM is NULL, and so is the new value. The same UPDATE captures the item id
 	 * and the value read. dbo.MovEndItemsRecalculaQuantChecada then recalculates the item, and a
 	 * negative value also refreshes MEndItemQuantChecadaRessupr from dbo.GetTotalChecadoRessupr.
 	 */
 	public boolean setQuantMovEnderecosItemsDetalhes(Integer movEnderecosItemDetalheID) {
		String query = "DECLARE @QuantChecada DECIMAL(12,0) \n" + 
				"DECLARE @MovEnderecosItemID INT \n" + 
				"SET NOCOUNT ON \n" + 
				"UPDATE MovEnderecosItemsDetalhes WITH(ROWLOCK) \n" + 
				"   SET @MovEnderecosItemID=MEIDMovEnderecosItemID, @QuantChecada=MEIDQuantChecada, MEIDQuantChecada = CASE WHEN MEIDQuantChecada<0 THEN -1 ELSE 1 END * (SELECT SUM(MEndIEQuant) FROM MovEndItemsElementos (NOLOCK) WHERE MEndIEItemsDetalheID=MovEnderecosItemsDetalhe_ID) \n" + 
				" WHERE MovEnderecosItemsDetalhe_ID = ?\n" + 
				"EXEC dbo.MovEndItemsRecalculaQuantChecada @MovEnderecosItemID\n" + 
				"IF @QuantChecada < 0\n" + 
				"  BEGIN\n" + 
				"  UPDATE MovEnderecosItems WITH(ROWLOCK)\n" + 
				"    SET MEndItemQuantChecadaRessupr = dbo.GetTotalChecadoRessupr(MovEnderecosItem_ID) \n" + 
				"  WHERE MovEnderecosItem_ID = @MovEnderecosItemID\n" + 
				"  END";
		
 		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, new Object[]{movEnderecosItemDetalheID});
 		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;
	}

	/**
	 * Returns the user id stored as the order's opener. Returns null when none is set, the order
	 * is missing or the read fails.
	 */
	public Integer getOperadorAbertura(Integer idOS) {
		String query = "SELECT MEndOperadorAberturaID \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" +
				" WHERE MovEndereco_ID = ?";
		
		Cronometro.start();
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0); 
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		return o == null || o == Conexao.ERRO ? null : (Integer)o;		
	}

	/**
	 * Writes the static usuarioID as the opener and stamps the opening time with the server's
	 * GETDATE(), so inicializa must have run first.
	 */
	public boolean setOperadorAbertura(Integer idOS) {
		String query = "UPDATE MovEnderecos WITH(ROWLOCK)\n" + 
				"   SET MEndOperadorAberturaID = ?, \n" + 
				"       MEndDataAbertura = GETDATE() \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Object[] parametros = {usuarioID, idOS}; 
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, parametros); 
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;		
	}	
	
	/**
	 * Returns the column value as read, with no cast; the caller decides its type.
	 */
	public Object getDataAbertura(Integer idOS) {
		String query = "SELECT MEndDataAbertura \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Cronometro.start();
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		return o == null || o == Conexao.ERRO ? null : o;
	}
	
	/**
	 * Stamps only the opening time and leaves the opener unchanged.
	 */
	public boolean setDataAbertura(Integer idOS) {
		String query = "UPDATE MovEnderecos WITH(ROWLOCK)\n" + 
				"   SET MEndDataAbertura = GETDATE() \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, new Object[]{idOS});  
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;		
	}	
	
	/**
	 * Same as getOperadorAbertura for the closing user, but not timed.
	 */
	public Integer getOperadorFechamento(Integer idOS) {
		String query = "SELECT MEndOperadorFechamentoID \n" + 
				"  FROM MovEnderecos WITH(NOLOCK) \n" +
				" WHERE MovEndereco_ID = ?";
		
 		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);  		
		return o == null || o == Conexao.ERRO ? null : (Integer)o;		
	}	
	
	/**
	 * Records the static usuarioID as the closer, together with the server time. reiniciarOS
	 * clears both again.
	 */
	public boolean setOperadorFechamento(Integer idOS) {
		String query = "UPDATE MovEnderecos WITH(ROWLOCK)\n" + 
				"   SET MEndOperadorFechamentoID = ?, \n" + 
				"       MEndDataFechamento = GETDATE() \n" + 
				" WHERE MovEndereco_ID = ?";
		
		Object[] parametros = {usuarioID, idOS}; 
		Cronometro.start();
		boolean o = Local.getLocal().executaSQL(query, parametros); 
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		return o;	
	}	
	
	/**
	 * True when the order has an open item ('L' or 'P') for the model. Closed items and failed
	 * reads give false.
	 */
	public boolean isProdutoDaOrdemServico(Integer idOS, Integer modeloID) {
		String query = "SELECT MEndItemModeloID \n" + 
				"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
				" WHERE MEndItemMovEnderecoID = ? \n" + 
				"   AND MEndItemModeloID = ? \n" +
				"   AND ISNULL(MEndItemStatus,'') IN('L','P')";
		
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloID}, 0);
		return o == null || o == Conexao.ERRO ? false : true;		
	}
	
	/**
	 * Counts the order's details whose status is not 'C'; a NULL status counts. Zero means nothing
	 * to restart: 0 gives true and 3 gives false. A failed read also gives true.
	 */
	public boolean isNadaAReiniciar(Integer idOS) {
		String query = "SELECT COUNT(*) \n" + 
				"  FROM MovEnderecosItems WITH(NOLOCK) \n" + 
				"       INNER JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID \n" + 
				" WHERE MEndItemMovEnderecoID = ? \n" + 
				"   AND ISNULL(MEIDStatus,'') NOT IN ('C')";
		
		Cronometro.start();
		Object o = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
		Cronometro.check(new StringBuilder(getClass().getSimpleName()).append(" -> ").append(Thread.currentThread().getStackTrace()[1].getMethodName()).toString());
		
		return o == null || o == Conexao.ERRO ? true : (Integer)o == 0 ? true : false;
	}	

	/*
	 * SQL helpers that reset, create and update warehouse addressing records,
	 * and the process-phase queries.
	 */
    public boolean reiniciarOS( Integer idOS ) {
        boolean result = false;

        // The guard refuses the restart while any order in 'L', 'F' or 'P' has items whose origin
        // order is this one. When the restart is allowed, the order goes back to 'L', its closing
        // user and time are cleared, and MEndTentativas is incremented, with NULL counting as 0.
        String query = "IF (SELECT COUNT(*) FROM MovEnderecos (NOLOCK) INNER JOIN MovEnderecosItems (NOLOCK) ON MovEndereco_ID=MEndItemMovEnderecoID WHERE MEndSituacao IN('L','F','P') AND MEndItemOSOrigemID=?)>0\n" +
                "  BEGIN\n" +
                "  RAISERROR(60001,11,1, 'O.S não pode ser reinicializada, existem O.S(s) de armazenagem criadas.') \n" +
                "  RETURN\n" +
                "  END\n" +
                "UPDATE MovEnderecos WITH(ROWLOCK)\n" +
                "   SET MEndDataFechamento = NULL, \n" +
                "       MEndOperadorFechamentoID = NULL, \n" +
                "       MEndSituacao = 'L', \n" +
                "       MEndTentativas = ISNULL(MEndTentativas, 0) + 1 \n" +
                " WHERE MovEndereco_ID = ?";

        Cronometro.start();
        // idOS is bound twice: first to the guard's MEndItemOSOrigemID, then to the order being
        // reset.
        result= Local.getLocal().executaSQL(query, new Object[]{idOS, idOS});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    /**
     * Clears the checked quantity of every item of the order except those in status 'C'. Items
     * with a NULL status are included, because ISNULL turns it into ''.
     */
    public boolean reiniciarOSItems( Integer idOS ) {
        boolean result = false;

        String query = "UPDATE MovEnderecosItems WITH(ROWLOCK)\n" +
                "   SET MEndItemQuantChecada = NULL \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND ISNULL(MEndItemStatus,'') NOT IN('C')";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{idOS});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    /**
     * Marks as 'C' every detail not already in 'C' whose item belongs to the order and is in 'L'
     * or 'P'. reiniciarOS and reiniciarOSItems reset the header and the items; the three calls run
     * as separate statements.
     */
    public boolean reiniciarOSItemsDetalhes( Integer idOS ) {
        boolean result = false;

        String query = "UPDATE MovEnderecosItemsDetalhes WITH(ROWLOCK)\n" +
                "   SET MEIDStatus = 'C' \n" +
                " WHERE MovEnderecosItemsDetalhe_ID IN \n" +
                "       ( SELECT MovEnderecosItemsDetalhe_ID \n" +
                "           FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                "                INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n" +
                "          WHERE MEIDStatus NOT IN ('C') \n" +
                "            AND MEndItemMovEnderecoID = ? \n" +
                "            AND ISNULL(MEndItemStatus,'') IN('L','P') \n" +
                "       )";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{idOS});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    /**
     * Sets the given status on the destination movement of every detail of the order, whatever the
     * detail's status. A detail without a destination movement adds a NULL to the IN list, which
     * matches no row.
     */
    public boolean reiniciarOSMovEstoquesStatus( Integer idOS, Integer movEstoquesStatus ) {
        boolean result = false;

        String query = "DECLARE @OSID INT \n" +
                "DECLARE @MovEstoquesStatuID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @OSID = ? \n" +
                "SET @MovEstoquesStatuID = ? \n" +
                "UPDATE MovEstoques SET MEStatuID = @MovEstoquesStatuID \n" +
                "WHERE MovEstoque_ID IN(SELECT MEIDMovEstoqueIDDestino \n" +
                "                         FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                "                              INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n" +
                "                        WHERE MEndItemMovEnderecoID = @OSID \n" +
                "                      )";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{idOS, movEstoquesStatus});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    /**
     * Marks as 'C' every detail of one item that is not already in 'C'.
     */
    public boolean reiniciarContagemItem( Integer movEnderecosItemID ) {
        boolean result = false;

        String query = "UPDATE MovEnderecosItemsDetalhes SET MEIDStatus = 'C' \n" +
                " WHERE MEIDMovEnderecosItemID = ? \n" +
                "   AND ISNULL(MEIDStatus,'') NOT IN ('C')";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{movEnderecosItemID});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    /**
     * Reads the origin and destination movement ids from the item's details in status 'C' and sets
     * the given status on those movements. When several such details exist, the variable
     * assignment keeps the values of one row only, so a single pair of movements is updated. A
     * missing id skips its own UPDATE.
     */
    public boolean atualizaMovEstoquesStatus( Integer movEnderecosItemID, Integer movEstoquesStatus ) {
        boolean result = false;

        String query = "DECLARE @OrigemMovEstoqueID INT \n" +
                "DECLARE @DestinoMovEstoqueID INT \n" +
                "DECLARE @MovEnderecosItemID INT \n" +
                "DECLARE @MovEstoquesStatuID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @MovEnderecosItemID = ? \n" +
                "SET @MovEstoquesStatuID = ? \n" +
                "SELECT @OrigemMovEstoqueID=MEIDMovEstoqueIDOrigem, @DestinoMovEstoqueID=MEIDMovEstoqueIDDestino FROM MovEnderecosItemsDetalhes WITH(NOLOCK) WHERE MEIDMovEnderecosItemID = @MovEnderecosItemID AND MEIDStatus = 'C'\n" +
                "IF @OrigemMovEstoqueID IS NOT NULL UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID = @MovEstoquesStatuID WHERE MovEstoque_ID=@OrigemMovEstoqueID\n" +
                "IF @DestinoMovEstoqueID IS NOT NULL UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID = @MovEstoquesStatuID WHERE MovEstoque_ID=@DestinoMovEstoqueID\n";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{movEnderecosItemID, movEstoquesStatus});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    /**
     * Calls dbo.ProcAvancaFase and names the next phase explicitly. The two shorter overloads
     * leave out the trailing named parameters.
     */
    public boolean avancaFase( Integer processoID, Integer faseAtualID, Integer novaFaseID ) {
        boolean result = false;

        String query = "EXEC dbo.ProcAvancaFase @ProcessoID=?, @FaseAtualID=?, @NextCFOPsFaseID=?";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID, faseAtualID, novaFaseID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean avancaFase( Integer processoID, Integer faseAtualID ) {
        boolean result = false;

        String query = "EXEC dbo.ProcAvancaFase @ProcessoID=?, @FaseAtualID=?";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID, faseAtualID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    /**
     * Passes only the process id to the procedure.
     */
    public boolean avancaFase( Integer processoID ) {
        boolean result = false;

        String query = "EXEC dbo.ProcAvancaFase @ProcessoID=?";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean carregaProcesso( Integer processoID ) {
        boolean result = false;

        String query = "EXEC dbo.GetSet @ProcessoID=?, @Modo = 'C'";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean salvaProcesso( Integer processoID ) {
        boolean result = false;

        String query = "EXEC dbo.GetSet @ProcessoID=?, @Modo = 'S'";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    public boolean descarregaProcesso( Integer processoID ) {
        boolean result = false;

        String query = "EXEC dbo.GetSet @ProcessoID=?, @Modo = 'D'";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{ processoID });
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    /**
     * Finds the item's reading detail at an address that is still in status 'L' and was read by
     * the current static usuarioID. Another user's open detail is therefore not returned.
     */
    public Integer getMovEnderecosItemsDetalhesID( Integer movEnderecosItemID, Integer enderecoID ) {
        Integer result = null;
        Object object;

        String query = "SELECT MovEnderecosItemsDetalhe_ID \n" +
                "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                " WHERE MEIDMovEnderecosItemID = ? \n" +
                "   AND MEIDEnderecoID = ? \n" +
                "   AND MEIDStatus = 'L' \n" +
                "   AND MEIDOperadorID = ?";

        object = Local.getLocal().readValorUnico(query, new Object[]{ movEnderecosItemID, enderecoID, usuarioID }, 0);
        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    /**
     * Returns the order's process id, or null when the order is missing or the read fails.
     */
    public Integer getProcessoID( Integer idOS ) {
        Integer result = null;
        Object object;

        String query = "SELECT MEndProcessoID \n" +
                "  FROM MovEnderecos WITH(NOLOCK) \n" +
                " WHERE MovEndereco_ID = ?";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    /**
     * Returns the process's current phase (ProcCFOPsFaseID), or null.
     */
    public Integer getProcessoFaseID( Integer processoID ) {
        Integer result = null;
        Object object;

        String query = "SELECT ProcCFOPsFaseID \n" +
                "  FROM Processos WITH(NOLOCK) \n" +
                " WHERE Processo_ID = ?";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{processoID}, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    /**
     * Reads CFAChecagemEntrada of the process's current phase and casts it to Boolean, so the
     * column must come back as a bit. A missing row or failed read gives false.
     */
    public boolean isFaseChecagemEntrada( Integer processoID ) {
        boolean result = false;
        Object object;

        String query = "SELECT CFAChecagemEntrada \n" +
                "  FROM Processos (NOLOCK) INNER JOIN CFOPsFases (NOLOCK) ON CFOPsFase_ID=ProcCFOPsFaseID\n" +
                " WHERE Processo_ID = ?";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{processoID}, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Boolean) object;

        return result;
    }

    /**
     * Delegates the lookup of a phase by name and process type to dbo.GetCFOPsFaseID; this call is
     * not timed.
     */
    public Integer getFaseID( String nomeFase, Integer tipoProcesso ) {
        Integer result = null;
        Object object;

        String query = "SELECT dbo.GetCFOPsFaseID(?, ?)";

        object = Local.getLocal().readValorUnico(query, new Object[]{nomeFase, tipoProcesso}, 0);
        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    /**
     * Creates one open ('L') item per model found at the address. Models bound by a rule get a 0
     * row, models with a non-zero real balance get their balance, and the outer GROUP BY sums
     * them. Example: a rule for model 10, balance 4 for 10 and balance 2 for 11 give items (10, 4)
     * and (11, 2). The returned id is SCOPE_IDENTITY, the last identity of that multi-row insert,
     * or null when nothing was inserted.
     */
    public Integer criaMovEnderecosItems( Integer idOS, Integer estoqueID ) {
        Integer result = null;
        Object object;

        String query = "DECLARE @OSID INT \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @FilialID INT \n" +
                "DECLARE @NewRowID INT \n" +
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
                "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                "  SET @NewRowID = SCOPE_IDENTITY() \n" +
                "SELECT @NewRowID";

        Cronometro.start();
        // Bound in the order of the SET statements: order, address, then the static filialID.
        object = Local.getLocal().readValorUnico(query, new Object[]{idOS, estoqueID, filialID }, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    /**
     * Refreshes the item's checked total from dbo.GetTotalChecado, so it must run after each new
     * detail is written, as insereProdutoDetalhes does.
     */
    public boolean atualizaRegistroMovEnderecosItems( Integer movEnderecosItemID ) {
        boolean result = false;

        String query = "UPDATE MovEnderecosItems WITH(ROWLOCK)\n" +
                "   SET MEndItemQuantChecada = dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
                " WHERE MovEnderecosItem_ID = ?";

        Cronometro.start();
        result = Local.getLocal().executaSQL(query, new Object[]{movEnderecosItemID});
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        return result;
    }

    /**
     * Inserts an open ('L') detail for the item at an address, with the given quantity, the
     * current time and the static user id, but no checked model. Returns the new id, or null.
     */
    public Integer criaRegistroMovEnderecosItemsDetalhes( Integer movEnderecosItemID, BigDecimal quant, Integer enderecoID ) {
        Integer result = null;
        Object object;

        String query = "DECLARE @MovEnderecosItemID INT \n" +
                "DECLARE @Quant DECIMAL(12,5) \n" +
                "DECLARE @EstoqueID INT \n" +
                "DECLARE @UsuarioID INT \n" +
                "DECLARE @NewRowID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @MovEnderecosItemID = ? \n" +
                "SET @Quant = ? \n" +
                "SET @EstoqueID = ? \n" +
                "SET @UsuarioID = ? \n" +
                "INSERT INTO MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDQuantChecada, MEIDEnderecoID, MEIDStatus, MEIDDataUltLeitura, MEIDOperadorID) \n" +
                "VALUES (@MovEnderecosItemID, @Quant, @EstoqueID, 'L', GETDATE(), @UsuarioID) \n" +
                "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                "  SET @NewRowID = SCOPE_IDENTITY() \n" +
                "SELECT @NewRowID";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{ movEnderecosItemID, quant, enderecoID, usuarioID }, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    public Integer criaRegistroMovEnderecosItemsDetalhes( Integer movEnderecosItemID, BigDecimal quant, Integer enderecoOrigemID, Integer enderecoDestinoID, Integer modeloID ) {
        return criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, quant, enderecoOrigemID, enderecoDestinoID, modeloID, null);
    }

    /**
     * Full form of the detail insert: it records the checked model, the origin and destination
     * addresses and, optionally, the volume item the reading belongs to. A null volumesItemID
     * leaves the detail unlinked, which is the state faltaEtiqueta looks for and
     * setVinculoEtiquetaChecagem fills.
     */
    public Integer criaRegistroMovEnderecosItemsDetalhes( Integer movEnderecosItemID, BigDecimal quant, Integer enderecoOrigemID, Integer enderecoDestinoID, Integer modeloID, Integer volumesItemID ) {
        Integer result = null;
        Object object;

        String query = "DECLARE @MovEnderecosItemID INT \n" +
                "DECLARE @ModeloID INT \n" +
                "DECLARE @Quant DECIMAL(12,5) \n" +
                "DECLARE @EstoqueIDOrigem INT \n" +
                "DECLARE @EstoqueIDDestino INT \n" +
                "DECLARE @UsuarioID INT \n" +
                "DECLARE @VolumesItemID INT \n" +
                "DECLARE @NewRowID INT \n" +
                "SET NOCOUNT ON \n" +
                "SET @MovEnderecosItemID = ? \n" +
                "SET @ModeloID = ? \n" +
                "SET @Quant = ? \n" +
                "SET @EstoqueIDOrigem = ? \n" +
                "SET @EstoqueIDDestino = ? \n" +
                "SET @UsuarioID = ? \n" +
                "SET @VolumesItemID = ? \n" +
                "INSERT INTO MovEnderecosItemsDetalhes (MEIDMovEnderecosItemID, MEIDModeloChecadoID, MEIDQuantChecada, MEIDEnderecoOrigemID, MEIDEnderecoID, MEIDStatus, MEIDDataUltLeitura, MEIDOperadorID, MEIDEstoquesCaixasVolItemID) \n" +
                "VALUES (@MovEnderecosItemID, @ModeloID, @Quant, @EstoqueIDOrigem, @EstoqueIDDestino, 'L', GETDATE(), @UsuarioID, @VolumesItemID) \n" +
                "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
                "  SET @NewRowID = SCOPE_IDENTITY() \n" +
                "SELECT @NewRowID";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{ movEnderecosItemID, modeloID, quant, enderecoOrigemID, enderecoDestinoID, usuarioID, volumesItemID }, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = (Integer) object;

        return result;
    }

    @Deprecated
    public boolean isUsuarioResponsavel( Integer idOS ) {
        // Starts as true, so an order without any open detail, or a failed read, counts as
        // belonging to the current user. Otherwise the user who made the most recent open reading
        // decides.
        boolean result = true;
        Object object;

        String query = "SELECT TOP 1 MEIDOperadorID \n" +
                "  FROM MovEnderecosItemsDetalhes WITH(NOLOCK) \n" +
                "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MEIDMovEnderecosItemID = MovEnderecosItem_ID \n" +
                " WHERE MEndItemMovEnderecoID = ? \n" +
                "   AND MEIDStatus = 'L' \n" +
                " ORDER BY MEIDDataUltLeitura DESC";

        object = Local.getLocal().readValorUnico(query, new Object[]{idOS}, 0);
        if (object!=null && object!=Conexao.ERRO)
            result = ((Integer) object).equals(usuarioID);

        return result;
    }

    /**
     * The column value is never inspected: any non-null result other than Conexao.ERRO gives true,
     * and a missing process gives false.
     */
    public boolean isProcessoCarregado( Integer processoID ) {
        boolean result = false;
        Object object;

        String query = "SELECT UsBloqID \n" +
                "  FROM Processos \n" +
                " WHERE Processo_ID = ?";

        object = Local.getLocal().readValorUnico(query, new Object[]{processoID}, 0);
        if (object!=null && object!=Conexao.ERRO)
            result = true;

        return result;
    }

    /**
     * ISNULL substitutes the current user for an empty UsBloqID, so an unlocked process and one
     * locked by this user both compare equal and give false. Example: with user 12, UsBloqID 30
     * gives true, while NULL or 12 give false. A missing process or failed read also give false.
     */
    public boolean isProcessoBloqueado( Integer processoID ) {
        boolean result = false;
        Object object;

        String query = "SELECT ISNULL(UsBloqID, ?) \n" +
                "  FROM Processos \n" +
                " WHERE Processo_ID = ?";

        Cronometro.start();
        object = Local.getLocal().readValorUnico(query, new Object[]{usuarioID, processoID}, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

        if (object!=null && object!=Conexao.ERRO)
            result = !((Integer) object).equals(usuarioID);

        return result;
    }

    /**
     * Chains three steps and returns null at the first failure. It finds the order item for the
     * model (without composition search), inserts an open detail at the destination with the
     * multiplier as its checked quantity, then refreshes the item's checked total. Rows written by
     * earlier steps stay in place when a later step fails.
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


    /**
     * Adds up an order item's checked quantities, each converted down its composition chain. For
     * every open detail ('L' or 'P'), the cursor follows ModelosComposicaos from the read model to
     * the last component, multiplying the ModCompIndice1 factors. Example: a detail of 2 for model
     * A, with A→B factor 12 and B→C factor 10, contributes 2 × 120 = 240. A model met twice on one
     * chain raises and closes the cursor with no value, which this method turns into 0.
     */
    public BigDecimal getQuantidadeChecadaProdutoUnitario(Integer idOS, Integer modeloUnitarioID) {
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
                "            CLOSE c_Detalhes \n" +
                "            DEALLOCATE c_Detalhes \n" +
                "            RETURN \n" +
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
        // Bound in the order of the two ? in the SET @OsItemID subquery: order, then model.
        Object row = Local.getLocal().readValorUnico(query, new Object[]{idOS, modeloUnitarioID}, 0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if (row != null && row != Conexao.ERRO) {
            return (BigDecimal) row;
        }
        return new BigDecimal(0);

    }

    /**
     * The remaining quantity is the item's quantity (NULL counts as 0) minus dbo.GetTotalChecado;
     * for example 10 − 7 = 3. A failed read gives 0, the same as a fully checked item.
     */
    public BigDecimal getQuantidadeRestanteProduto(Integer movEnderecosItemID) {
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
        return new BigDecimal(0);
    }


    /**
     * Delegates to Local.rollbackStatements, which decides what gets undone.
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

    /**
     * Returns the order's situation as text, or an empty string when the order is missing or the
     * read fails.
     */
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
        return "";
    }

    /**
     * The address is available when no order of type 'a' or 'r' in situation 'L' or 'P' holds it
     * as MEndEnderecoID. Each item row of such orders is counted, so one order with three items
     * gives 3 and false. A failed read gives true.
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
            if (((Integer) row).intValue() == 0) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs dbo.AtualizaQuantChecadaRecebimento for the process and order and returns executaSQL's
     * result.
     */
    public boolean atualizaProcItemQuantChecada(Integer processoID, Integer OSID) {
        String query = "EXEC dbo.AtualizaQuantChecadaRecebimento @ProcessoID=?, @OSID=?";
        Cronometro.start();
        boolean executado = Local.getLocal().executaSQL(query, new Object[]{processoID, OSID});
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        return executado;
    }


    /**
     * Returns the address's ABC curve through toString, or null.
     */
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

    /**
     * Returns the model's EAN13 through toString, or null.
     */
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

    /**
     * Formats '[EAN13(curve) - name]', for example '[789(A) - Cabo]'. Without a curve the
     * parentheses are dropped.
     */
    public String getModeloEANDescricao(Integer modeloID) {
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


    /**
     * Resolves a scanned EAN to the model the order actually lists. Starting at the model with
     * that EAN13, it steps down ModelosComposicaos until the order has an item in 'L', 'P' or 'F'
     * for the current model, or until the chain ends; a model seen twice raises. Example: the EAN
     * of box 100, composed of 50, with an order item for 50, gives 50. When no item matches
     * anywhere on the chain, the last component reached is returned.
     */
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
                "        RETURN \n" +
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
     * Same walk as the EAN overload, but it starts from a model id instead of a barcode and is
     * timed.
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
                "        RETURN \n" +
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
     * Same walk as getModeloUnitarioID(idOS, modeloID), but it also scales the quantity by the
     * product of the ModCompIndice1 factors passed on the way. It returns the row [model,
     * quantity]. Example: 2 of box 100, with 100→50 factor 12 and an item for 50, gives [50, 24].
     * When the starting model already has an item, the factor stays 1.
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
                "        RETURN \n" +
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
        // Returns one row for the volume number of the order and process. The columns are, in
        // order: volume item id, model id, address id, address code, model name and volume
        // quantity. Returns null when no such volume exists.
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

    /**
     * Finds the first volume label still waiting to be matched with unlinked readings. It picks
     * one origin order and model among the order's positive open readings that have no volume
     * item, and gathers every such reading for that pair. It then lists that model's volumes, for
     * the origin order's process, that are not linked to a gathered reading. The row holds
     * process, volume number, model, EAN13, name, the unlinked checked total and the volume's
     * quantity, for the lowest volume number.
     */
    public Object[] faltaEtiqueta(Integer idOS) {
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
        // Each volume quantity is divided by the number of volume rows with the same process,
        // order and model; for example, ECxVIQuant 10 over two such rows counts 5 for each. NULLIF
        // turns a zero count into NULL instead of dividing by zero. Null means nothing is pending
        // or the read failed.
        Object[] row = Local.getLocal().readRegistroUnicoToArray(query, new Object[]{idOS});
        if (row != null && row != Conexao.ERRO) {
            return row;
        }
        return null;
    }

	/**
	 * Lists every item of one volume number for the order and process. Each model's checked
	 * quantity is summed from readings whose origin order belongs to that process, and
	 * QuantChecada is NULL when the model has no reading. An empty result and a failed read both
	 * give null.
	 */
	public ArrayList<Map<String, Object>> getEtiquetaFaltaChecar(Integer idOS, Integer processoID, Integer nrVolume) {
		ArrayList<Map<String,Object>> registros;
		String query;
		query="DECLARE @OSID INT\n";
		query+="DECLARE @ProcessoID INT\n";
		query+="DECLARE @Checagem TABLE(MovEnderecoID INT, ProcessoID INT, ModeloID INT, Quant DECIMAL(12,5))\n";
		query+="SET NOCOUNT ON\n";
		query+="\n";
		// Both variables are set from the first two ? in a single SELECT; the volume number is the
		// third ?, further down.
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
		query+="    (SELECT SUM(Quant) FROM @Checagem WHERE MovEnderecoID=ECxVIMovEnderecoID AND ProcessoID=ECxVIProcessoID AND ModeloID=ECxVIModeloID) QuantChecada,\n";
		query+="    (SELECT Estoque FROM Estoques (NOLOCK) WHERE Estoque_ID=ECxVIEstoqueID) Endereco, \n";
		query+="    (SELECT Modelo FROM Modelos (NOLOCK) WHERE Modelo_ID=ECxVIModeloID) Modelo\n";
		query+="  FROM EstoquesCaixasVolumesItems (NOLOCK)\n";
		query+="  WHERE ECxVIMovEnderecoID = @OSID\n";
		query+="    AND ECxVIProcessoID = @ProcessoID\n";
		query+="    AND ECxVINrVolume = ?\n";
		query+="    --AND ECxVIQuant <> ISNULL(Quant,0)\n";
		
		registros = Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[] { idOS, processoID, nrVolume });
		if (registros == null || registros.size() < 1 || registros == Conexao.ERRO) return null;
		return registros;
	}

	/**
	 * Finds the volume item of the order, process, model and volume number, then writes its id
	 * into every reading of that order and model that is not yet linked. When no volume item
	 * matches, the variable stays NULL and the UPDATE writes NULL over NULL, so the readings stay
	 * unlinked.
	 */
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
		query+="SELECT @VolumesItemID=EstoquesCaixasVolumesItem_ID FROM EstoquesCaixasVolumesItems (NOLOCK) WHERE ECxVIMovEnderecoID = @OSID AND ECxVIProcessoID = @ProcessoID AND ECxVIModeloID=@ModeloID AND ECxVINrVolume = @NrVolume\n";
		query+="UPDATE MovEnderecosItemsDetalhes \n";
		query+="    SET MEIDEstoquesCaixasVolItemID=@VolumesItemID\n";
		query+="  FROM MovEnderecosItemsDetalhes\n";
		query+="    INNER JOIN MovEnderecosItems (NOLOCK) ON MovEnderecosItem_ID=MEIDMovEnderecosItemID\n";
		query+="  WHERE MEndItemMovEnderecoID = @OSID\n";
		query+="    AND MEndItemModeloID = @ModeloID\n";
		query+="    AND MEIDEstoquesCaixasVolItemID IS NULL\n";
		
		return Local.getLocal().executaSQL(query, new Object[] { idOS, processoID, nrVolume, modeloId });
	}

	/**
	 * Walks the composition with no order to stop at: it follows ModCompComponenteID down to the
	 * last component and scales the quantity by the product of the ModCompIndice1 factors.
	 * Example: model 100 ×3, with 100→50 factor 12 and no component under 50, gives [50, 36]. A
	 * model without components returns itself and the quantity unchanged.
	 */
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
		"        RETURN \n" + 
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
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		if (row == null || row == Conexao.ERRO) return null;
		return row;
	}
	
	/**
	 * Converts a reading into the model registered on the old counterpart of a fixed, non-entry
	 * address. Non-fixed or entry addresses return before any SELECT, giving null. With no
	 * registered model, the read model and quantity come back unchanged. Otherwise the walk stores
	 * each model with its cumulative factor and stops at the registered one: read 100 ×3, with
	 * 100→50 factor 12 and 50 registered, gives [50, 36]. If the chain never reaches it, the final
	 * SELECT finds nothing and the method returns null.
	 */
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
		"        RETURN \n" + 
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
		// Parameters follow the three SET ... = ? lines: address, model read, quantity read.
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
	 * Returns the model registered on the address's old counterpart, found through
	 * dbo.GetEstoqueIDNovoAntigo, or null when there is none.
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
	 * Multiplies the conversion from dbo.GetModCompQuant by the quantity read. A failed read gives
	 * 0.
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

		if (row == null || row == Conexao.ERRO) return new BigDecimal(0);
		return (BigDecimal)row;
	}

	/**
	 * True when the requested model is the read model itself or lies on the read model's component
	 * chain. The walk stops on reaching it or at the end of the chain, and the final SELECT
	 * returns it only if it was recorded. Example: with 100→50→20, read 100 and requested 20 gives
	 * true, and requested 70 gives false. A repeat in the chain raises, which gives false.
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
		"        RETURN \n" + 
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
	
	/**
	 * Delegates to dbo.GetModeloUnitarioID.
	 */
	public Integer getModeloUnitarioID(Integer modeloID) {
		String query = "SELECT dbo.GetModeloUnitarioID(?)";
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, new Object[] { modeloID }, 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());
		
		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}
	
	/**
	 * Uses the first Saldo returned by dbo.getSaldosEnderecos for the branch, model and address.
	 * Converting through toString turns any numeric type into a BigDecimal. A failed or empty read
	 * gives 0.
	 */
	public BigDecimal getSaldoProdutoEndereco(Integer modeloID, Integer estoqueID) {
		String query = "SELECT Saldo FROM dbo.getSaldosEnderecos(?, ?, ?)";
		Object[] parametros = new Object[3];
		parametros[0] = filialID;
		parametros[1] = modeloID;
		parametros[2] = estoqueID;
		
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return new BigDecimal(0);
		return new BigDecimal(row.toString());
	}
	
	/**
	 * Finds an active address of type 'M' in the user's branch with the given code, excluding the
	 * adjustment stock. Here the branch is bound before the code, matching the order of the SET
	 * statements.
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
		
		Object[] parametros = new Object[3];
		parametros[0] = filialID;
		parametros[1] = ean;
		parametros[2] = Config.getConfig().getEstoqueAjusteID();
		
		Object row = Local.getLocal().readValorUnico(query, parametros, 0);
		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}

	/**
	 * Same as getEstoqueID(String), but limited to addresses of type 'F'.
	 */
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
	 * Finds type 'F' addresses of the user's branch whose separation area is one of those given.
	 * The area placeholders come after the three SET placeholders in the text, so the areas are
	 * appended after ean, branch and adjustment stock. Example: areas ["A","B"] produce "?,?" and
	 * five parameters in all.
	 */
	public Integer getEstoqueFixoID(String ean, ArrayList<String> areasSeparacao) {
		// one placeholder per area, the values go in as parameters
		String areas="";
		for (String areaSeparacao : areasSeparacao) { areas+="?,"; }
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
		parametros.addAll(areasSeparacao);
		
		Cronometro.start();
		Object row = Local.getLocal().readValorUnico(query, parametros.toArray(), 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		if (row == null || row == Conexao.ERRO) return null;
		return (Integer)row;
	}

	/**
	 * Same as the area-filtered getEstoqueFixoID, but for addresses of type 'M'.
	 */
	public Integer getEstoqueMovelID(String ean, ArrayList<String> areasSeparacao) {
		// one placeholder per area, the values go in as parameters
		String areas="";
		for (String areaSeparacao : areasSeparacao) { areas+="?,"; }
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
	 * Finds type 'M' addresses that have any non-null separation area.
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
	 * Area-filtered address lookup with no type condition.
	 */
	public Integer getEstoqueID(String ean, ArrayList<String> areasSeparacao) {
		// one placeholder per area, the values go in as parameters
		String areas="";
		for (String areaSeparacao : areasSeparacao) { areas+="?,"; }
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

    /**
     * Unlike the other area lookups, types and areas are written into the SQL as quoted literals
     * rather than bound; for example, types ["F","M"] give "'F','M'". Only ean, branch and
     * adjustment stock are parameters.
     */
    public Integer getEstoqueID(String ean, ArrayList<String> tiposEndereco, ArrayList<String> areasSeparacao){
        String areaSeparacao = "", tipoEndereco = "";
        Object retorno;

        // quotes inside the values are doubled so they stay inside the SQL literal
        for (String s :tiposEndereco)
            tipoEndereco += "'"+s.replace("'", "''")+"',";
        tipoEndereco = tipoEndereco.substring(0, tipoEndereco.length()-1);

        for (String s : areasSeparacao)
            areaSeparacao += "'" + s.replace("'", "''") + "',";
        areaSeparacao = areaSeparacao.substring(0, areaSeparacao.length()-1);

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
                "   AND EstAreaSeparacao IN("+areaSeparacao+") \n" +
                "   AND Estoque_ID NOT IN(@EstoqueAjusteID)";
        Object[] data = {ean, filialID, Config.getConfig().getEstoqueAjusteID()};

        retorno = Local.getLocal().readValorUnico(sql, data, 0);
        if(retorno != null && retorno != Conexao.ERRO)
            return (Integer) retorno;
        return null;
    }

    /**
     * Returns the order's own process. When that is NULL, it returns the process of the order
     * referenced by MEndMovEnderecoID, reached through the LEFT JOIN. Returns null when both are
     * NULL.
     */
    public Integer getProcessoIDOrigem(Integer idOS){
        Object retorno;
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

    /**
     * Returns the CFACFOPID of the process's current phase, the same value the movement scripts
     * store as MECFOPID.
     */
    public Integer getTipoProcesso(Integer processoID){
        Object retorno;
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

    /**
     * Sets the order's address. isEnderecoMovelDisponivel treats an address as taken while an open
     * order of type 'a' or 'r' holds it in this column.
     */
    public boolean atualizaMEndEnderecoID(Integer idOS, Integer estoqueID){
        String sql = "UPDATE MovEnderecos \n" +
                "   SET MEndEnderecoID = ? \n"  +
                " WHERE MovEndereco_ID = ?";
        Object[] data = {estoqueID, idOS};
        return Local.getLocal().executaSQL(sql,data);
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

    /**
     * Maps an address to its old counterpart through dbo.GetEstoqueIDNovoAntigo, or null when
     * there is none.
     */
    public Integer getEnderecoLegadoID(Integer estoqueID){
        Object retorno;
        String sql = "SELECT dbo.GetEstoqueIDNovoAntigo(?)";
        Object[] data = {estoqueID};
        Cronometro.start();
        retorno = Local.getLocal().readValorUnico(sql,data,0);
        Cronometro.check(this.getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
        if(retorno != null && retorno != Conexao.ERRO)
            return (Integer) retorno;
        return null;
    }

    /**
     * True only when three conditions hold. The address's old counterpart must be registered with
     * exactly this model. Every rule of the address must name this model (a NULL model counts as
     * different). At least one active plain rule for the model must exist, meaning one without
     * ERFabricanteID, ERChModeloID or ERChEstoqueID. A missing counterpart ends the script with no
     * result, which gives false.
     */
    public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID, Integer modeloID){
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
        if(ret != null && ret != Conexao.ERRO)
            return (Boolean) ret;
        return false;
    }

    /**
     * Checks whether the address's old registration agrees with its balances. Addresses that are
     * not active, fixed, non-entry addresses pass with 1. A missing counterpart, or more than one
     * plain model rule, ends the script without selecting anything, so the result is false.
     * Otherwise the result is true when the registered model (NULL read as -1) is among the models
     * dbo.getSaldosEnderecos returns for the address.
     */
    public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID){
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
        // The branch is bound first, matching SET @FilialID before SET @EstoqueID.
        Object[] data = {filialID, estoqueID};
        Object ret = Local.getLocal().readValorUnico(comando,data,0);
        if(ret != null && ret != Conexao.ERRO)
            return (Boolean) ret;
        return false;
    }

    /**
     * Re-registers a fixed address for a new model in one batch. It moves the old counterpart's
     * real balances to the adjustment stock, registers the new model on the counterpart, zeroes
     * the address's own real balances and brings its rules in line, logging rule changes in
     * EnderecosVinculosLogs. The only result is whether executaSQL succeeded.
     */
    public boolean ajustaEstoquesEnderecoAntigo(Integer estoqueID, Integer modeloID){
        // Step one: without an old counterpart the batch raises and stops. Otherwise each model
        // with a non-zero real balance on the counterpart becomes a cursor row. For each row, a
        // movement of that quantity goes to the adjustment stock, and tracked models get
        // MovElementos from the address's element balances, then the effective status. A 'REC' box
        // item records the negated quantity, with its absolute value as checked. Example: 4 units
        // of model 10 give a movement of 4 and a box item of -4.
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
                "UPDATE MovEstoques WITH(ROWLOCK) SET MEStatuID=StatuID FROM MovEstoques WITH(ROWLOCK) INNER JOIN @MovEstoques ON MovEstoque_ID=MovEstoqueID INNER JOIN @EstoqueSaldos S ON MEFilialID=S.FilialID AND MEEstoqueID=S.EstoqueID AND MEModeloID=S.ModeloID AND MEQuant=S.Quant WHERE MovEstoque_ID=MovEstoqueID AND MEStatuID=@MovEstoqueStatusPrevistoID\n" +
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


        // Step two: the counterpart gets the new model and a NULL maximum. Each real balance of
        // the address itself, if it is a fixed non-entry address of the branch, is reversed; a
        // balance of 8 gives a movement of -8. Tracked models start in the Rastrea status, receive
        // negated element movements through the OUTPUT table, then switch back to the balance's
        // own status. Parameters follow the SET order: branch, user, address, model, the two
        // statuses, adjustment stock.
        Object[] data = {filialID,
                usuarioID,
                estoqueID,
                modeloID,
                Config.getConfig().getMovEstoqueStatus_Rastrea(),
                Config.getConfig().getMovEstoqueStatus_Receb(),
                Config.getConfig().getEstoqueAjusteID()};
        // Step three handles the rules. If the address has a rule for another model (or a NULL
        // model), or an inactive rule for this model, those rules are logged and every rule of the
        // address is set to the new model. One rule is inserted if none was updated, and the
        // result is logged. Otherwise, an active rule for the model is inserted and logged when
        // none exists yet.
        return Local.getLocal().executaSQL(comando, data);
    }

    /**
     * Vincula novo modeloID ao estoqueID
     * 
     * @param estoqueID
     * @param modeloID
     * @return true se realizou atualizacao ou false para erro
     */
    public boolean setVinculoEstoquesRegras(Integer estoqueID, Integer modeloID) {
        // Registers the model on the old counterparts returned by
        // dbo.GetEstoqueIDNovoAntigoModeloID, unless one already carries it: an unassigned
        // counterpart (NULL model) is claimed first, else rows are inserted. Then, if no active
        // rule for the model exists, the current rules are logged, an active rule with a NULL
        // model is claimed or a new one inserted, and the rules are logged again.
        String query =  
                   "DECLARE @ModeloID INT \n" +
                    "DECLARE @EstoqueID INT \n" +
                    "SET @EstoqueID = ? \n" +
                    "SET @ModeloID = ? \n" +
                    "IF NOT EXISTS (SELECT * FROM EstoquesEnderecos (NOLOCK) WHERE EstoquesEndereco_ID IN(SELECT EstoquesEnderecoID FROM dbo.GetEstoqueIDNovoAntigoModeloID(@EstoqueID, @ModeloID))) \n" +
                    "BEGIN \n" +
                    "  UPDATE EstoquesEnderecos SET EEModeloID = @ModeloID, EEQuantMaxima = NULL WHERE EstoquesEndereco_ID IN(SELECT EstoquesEnderecoID FROM dbo.GetEstoqueIDNovoAntigoModeloID(@EstoqueID, NULL)) AND EEModeloID IS NULL \n" +
                    "  IF @@ROWCOUNT=0 \n" +
                    "  BEGIN \n" +
                    "    INSERT EstoquesEnderecos (EstoquesEndereco_ID, EEModeloID, EEQuantMaxima) SELECT EstoquesEnderecoID, @ModeloID, NULL FROM dbo.GetEstoqueIDNovoAntigoModeloID(@EstoqueID, @ModeloID) \n" +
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
            
            return Local.getLocal().executaSQL(query, parametros);
    }
    
    /**
     * Casts the bit to Boolean, with NULL read as 0 through ISNULL. A missing address or failed
     * read gives false.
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
                return (Boolean) row;
            } else {
                return false;
            }
    }
    
    /**
     * Reads ModUnitario as a Boolean, treating NULL as 0.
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
    
    /**
     * Runs dbo.IsProdutoRastreavel and reads its result with 1 as the last argument of
     * readValorUnico, where every other read in this class passes 0. A failure gives false.
     */
    public boolean isProdutoRastreavel(Integer modeloID) {
            String query =  "EXEC dbo.IsProdutoRastreavel ?";
            
            Object[] parametros = new Object[]{modeloID};
            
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
                        
        // The script answers 0 at once for addresses that are not fixed or are entry stocks, and
        // raises when the old counterpart is missing. Otherwise 1 means some box item of this
        // model on that counterpart is tied to a movement whose status is planned, reserved or 15,
        // and its checked quantity still differs from its absolute quantity; ECxIQuant -5 with 3
        // checked is one such case. A raise or failed read gives false.
        Object[] parametros = new Object[]{modeloID, estoqueID};
        
        Cronometro.start();
            Object row = Local.getLocal().readValorUnico(query, parametros, 0);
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
                        
        // Same test as the two-argument form, but the model is the one registered on the old
        // counterpart rather than one supplied by the caller.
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
     * Returns EstAreaSeparacao as a String, or null.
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
                        
        // The script returns no rows for non-fixed or entry addresses and raises when the old
        // counterpart is missing. Otherwise it lists each rule model with 0 plus each non-zero
        // real balance, summed per model; a rule for 10 and a balance of 4 for 10 give [10, 4].
        // Parameters are the address, then the static branch.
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
        // The second argument is written to MEIDMovEstoqueIDOrigem, the column removeDoEndereco
        // fills with the new movement id. Nothing in MovEstoques changes.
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
        // The second argument is written to MEIDMovEstoqueIDDestino, the column insereNoEndereco
        // fills and reiniciarOSMovEstoquesStatus reads.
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
        // Areas are compared with NULL read as '', so two addresses without an area count as
        // equal. If either id is missing, the join yields no row, @Validacao stays NULL, and the
        // final SELECT returns that NULL.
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
        // Delegates with a quantity of 0.
        return isProdutoCabeEndereco(estoqueID, modeloID, new BigDecimal(0));
    }
    
    /**
     * Passes the static branch, address, model and quantity to dbo.IsProdutoCabeEndereco. A failed
     * read gives true, unlike most checks in this class, which give false.
     */
    public boolean isProdutoCabeEndereco(Integer estoqueID, Integer modeloID, BigDecimal quant) {
        String query =  "SELECT dbo.IsProdutoCabeEndereco(?, ?, ?, ?)";
                        
        Object[] parametros = new Object[]{filialID, estoqueID, modeloID, quant};
        
        Cronometro.start();
            Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        if ((row!=null) && (row != Conexao.ERRO)) {
            return (Boolean) row;
        } else {
            return true;
        }
    }
    

    /**
     * Also gives true when the read fails.
     */
    public boolean isProdutoEnderecoRestrito(Integer estoqueID, Integer modeloID) {
        String query =  "SELECT dbo.IsProdutoEnderecoRestrito(?, ?)";
                        
        Object[] parametros = new Object[]{estoqueID, modeloID};
        
        Cronometro.start();
            Object row = Local.getLocal().readValorUnico(query, parametros, 0);
        Cronometro.check(getClass().getSimpleName() + " -> " +  Thread.currentThread().getStackTrace()[1].getMethodName());
        
        if ((row!=null) && (row != Conexao.ERRO)) {
            return (Boolean) row;
        } else {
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
        
        // Lists, for one address, items of orders of type 'e' or 'o' in situation 'F' or 'A' whose
        // separation is not done and that have a non-zero reading at that address. Only items
        // whose quantity differs from dbo.GetTotalChecado are kept; quantity 10 with 7 checked is
        // listed.
        Object[] parametros = new Object[]{enderecoId};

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
	 * Each method runs one SQL batch through Local.getLocal() with positional ? parameters and maps
	 * both null and Conexao.ERRO to null (or false), so callers cannot tell an empty result from a
	 * failed query. Reads use NOLOCK and may see uncommitted rows.
	 */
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
		// QuantEltoChecadoTotal adds the element readings of every detail of the same item that is
		// in 'L', 'P' or 'F' and shares the sign of this detail's checked quantity. Each reading
		// is converted to the item's model through dbo.GetModCompQuant. Example: two positive
		// details of box model 100, with readings 1 and 2 and a factor of 12, give 36. METQuant is
		// the total of elements moved under the destination movement.
		Object[] dados = new Object[]{ MovEnderecosItemsDetalhe_ID };
		
		Cronometro.start();
		Object[] resultados = Local.getLocal().readRegistroUnicoToArray(consultaG, dados);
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
				"  IF EXISTS(SELECT * FROM @Composicaos WHERE ModeloID=@ModeloID) BREAK\n" +
				"  INSERT @Composicaos VALUES(@ModeloID)\n" +
				"  END\n" +
				"SELECT Elemento_ID, ETDataFabricacao, ETDataValidade\n" +
				"  FROM Elementos (NOLOCK)\n" +
				"    INNER JOIN ElementosIdents (NOLOCK) ON Elemento_ID=ETIElementoID\n" +
				" WHERE ETModeloID IN(SELECT ModeloID FROM @Composicaos)\n" +
				"   AND ETIIdentificacao=? \n";
		// The order must match the two ? in the script: model id first, then identification. The
		// loop follows ModelosComposicaos from the model to its component, then to that
		// component's component, and stops when a step finds no row or reaches a model already
		// collected. An element is therefore found under any model of that chain.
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
		// Only items of tracked models (StatusModelo sign bit set) are checked. The LEFT JOINs
		// keep items with no reading, so their total is 0 and they are listed unless their
		// quantity is also 0. Example: quantity 10 with one element reading of a box model
		// converting at 6 gives 6, so the item is listed. An empty list means nothing is pending,
		// while null means the read failed.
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
		// A detail counts as open while its origin or destination movement still carries the
		// getMovEstoqueStatus_Rastrea status. That is the status insereNoEndereco and
		// removeDoEndereco give tracked models until traceability has run.
		Object resultado = Local.getLocal().readValorUnico(consulta, new Object[] { MovEnderecosItem_ID, Modelo_ID, Config.getConfig().getMovEstoqueStatus_Rastrea() }, 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());

		// Verifica se a Query possui valores para retornar.
		if(resultado == null || resultado == Conexao.ERRO)
			return null;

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

		// A detail is pending when its checked quantity differs from the sum of its element
		// readings, with NULL read as 0 on both sides; 5 checked with readings of 3 is pending.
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
		
		// object_id gives NULL for a name that does not exist, which reaches resultado as null and
		// gives false. A null row also gives false.
		Object[] resultados = Local.getLocal().readRegistroUnicoToArray(consulta, new Object[] { nomeObjeto });
    	Object resultado = ((resultados==null)?null:resultados[0]);
    	
    	// Verifica se o resultado foi válido
        if(resultado == null || resultado == Conexao.ERRO || (Integer)resultado == 0)
        	return false;
        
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
    	// Parameters follow the six SET statements, the last being the auxiliary stock from
    	// configuration. A positive quantity moves the element from the auxiliary stock to the
    	// movement's stock, and a negative one from that stock to the auxiliary stock. Example: 2
    	// on a movement at stock 40 goes from auxiliary to 40. Inside its own transaction, the
    	// script calls dbo.MovElementoInsAux with the absolute quantity. A NULL or non-zero return
    	// ends the batch with no id; on success, MovElementos keeps the signed quantity and its id
    	// is returned.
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
		// Counts open items ('L' or 'P') whose quantity differs from dbo.GetTotalChecado. A count
		// of zero means the order is complete and gives true: items at 10/10 and 5/5 give true, an
		// item at 10/8 gives false. A failed read gives false.
		String consulta = 
				"SELECT COUNT(*) \n" +
				"  FROM MovEnderecosItems WITH(NOLOCK) \n" +
				" WHERE MEndItemMovEnderecoID = ? \n" +
				"   AND MEndItemStatus IN('L','P') \n" +
				"   AND (MEndItemQuant <> dbo.GetTotalChecado(MovEnderecosItem_ID) \n" +
				"       )";
		
		Cronometro.start();
		Object resultado = Local.getLocal().readValorUnico(consulta, new Object[] { idOS }, 0);
		Cronometro.check(this.getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName());
		
		// retorno do resultado gerado da consulta no banco de dados
    	if(resultado == null || resultado == Conexao.ERRO)
    		return false;
    	else
    		return ((Integer)resultado).equals(0);	
	}
}
