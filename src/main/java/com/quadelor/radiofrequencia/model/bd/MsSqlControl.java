package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.radiofrequencia.model.MovEndereco;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MsSqlControl{

	protected static Integer usuarioID = null;
	protected static Integer filialID = null;
	protected MovEndereco movEndereco = null;
	
	protected static ArrayList<Integer> grupos = null;
	
	protected static MsSqlControl instance;


	protected MsSqlControl(){
		// The instance is published only when initialisation succeeds. On failure getInstance
		// returns null, and the next call tries again.
		if ( inicializa() ) instance = this;
	}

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

	protected boolean inicializa(){
		if ( Local.getLocal() == null ) return false;

		movEndereco = null;

		// These fields are static and shared. Once both ids are known, later instances skip the
		// lookups but still clear movEndereco.
		if(usuarioID != null && filialID != null){
			return true;
		}

		Object value;
		boolean ok1 = false;
		boolean ok2 = false;
		boolean ok3 = false;

		usuarioID = Local.getLocal().getUsuarioId();
		if ( usuarioID != null ) ok1 = true;

		// A user with no branch set falls back to branch 1.
		final String query = 
				"SELECT ISNULL(USFilialID, 1) AS USFilialID \n" +
						"  FROM Usuarios WITH(NOLOCK) \n" +
						"  WHERE Usuario_ID = ?";

		value = Local.getLocal().readValorUnico( query, new Object[]{usuarioID}, 0);
		if(value != null && value != Conexao.ERRO) {
			filialID = (Integer)value;
			ok2 = true;
		}

		// Groups are loaded only when they are missing or empty, so a loaded list is reused.
		if ( grupos==null || grupos.isEmpty() ) grupos = Local.getLocal().getGrupos(usuarioID);
		if ( grupos != null && !grupos.isEmpty() ) ok3 = true;
		
		// All three values are needed for true. Whatever loaded before a failure stays in the
		// static fields.
		if ( ok1 && ok2 && ok3){//sem elas a aplicação não funciona.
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
	
	public Integer getOSFilialId(){
		// The OS branch is used when it is positive. Otherwise the user's branch is used. For
		// example, a null movEndereco or a branch of 0 both give filialID.
		int osFilialId = movEndereco!=null?movEndereco.getFilialId():0;
		return osFilialId>0?osFilialId:filialID;
	}

	public void quitApp() {
	}


	/**
	 * A null group is never a member.
	 */
	public boolean isMemberOf(Integer grupoID){
		if(grupoID == null)
			return false;
		else
			return grupos.contains(grupoID);
	}

	/**
	 * True when any given group is one of the user's groups. A null or empty list gives false.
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

	public boolean isEndereco(String EAN) {
		if(getEstoqueID(EAN) != null){
			return true;
		}
		return false;
	}

	/**
	 * Matches only active addresses (a null EstAtivo counts as active) in the user's branch, and
	 * never the adjustment stock. No row or an error gives null.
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
		
		Cronometro.start();
		value = Local.getLocal().readValorUnico( query, parametros, 0 );
		// Stack frame 1 is the running method, so the timer is labelled with its name.
		Cronometro.check( getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName() );
		
		if ( value == null || value == Conexao.ERRO ) return null;

		return (Integer)value;
	}

	/**
	 * The code is suffixed with the ABC curve, so "A01" with curve "B" gives "A01(B)". With a null
	 * curve, ISNULL leaves just "A01".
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
	 * An address is fixed when EstTipo is 'F'. No row or an error gives false.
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

	public boolean isModelo(String EAN) {
		if(getModeloID(EAN) != null){
			return true;
		}
		return false;
	}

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
	 * Only OS records in situation F or L are found. No match or an error gives null.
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
	 * True when the OS, in situation F or L, has at least one item with status L that points to
	 * the given origin OS.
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
	 * Every model gets "U".
	 */
	public String getProdutoTipoChecagem(Integer modeloID){
		return "U";
	}
	
	/**
	 * Arguments are reordered for the full overload: detail goes before destination, and process
	 * and item are null.
	 */
	public boolean insereNoEndereco(Integer enderecoDestinoID, Integer movEnderecosItemsDetalheID, Integer modeloID, BigDecimal quant) {
		return insereNoEndereco(null, null, movEnderecosItemsDetalheID, enderecoDestinoID, modeloID, quant);
	}

	public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID, Integer modeloID, BigDecimal quant) {

		// The old-address balance step is always requested here.
		final Integer movEstoqueID = insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, enderecoDestinoID, modeloID, quant, true);
		if ( movEstoqueID != null ) return true;
		return false;
	}
	
	/**
	 * Returns the new MovEstoques id, or null when the batch fails or raises an error. No row is
	 * written for a fixed, non-entry address that has no old address, because that check runs
	 * before the insert.
	 */
	public Integer insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID, Integer modeloID, BigDecimal quant, boolean atualizaEnderecoAntigo) {

		// NOCOUNT ON keeps row counts from the inserts and updates out of the results, so the
		// closing SELECT of @NewMovEstoqueID is the value that is read.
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

		// The order must match the "SET @x = ?" lines exactly: user, process, item, address,
		// branch, tracked status, received status, model, quantity, detail.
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
		value = Local.getLocal().readValorUnico( query, parametros, 0 );
		Cronometro.check( getClass().getSimpleName()+" -> "+Thread.currentThread().getStackTrace()[1].getMethodName() );
		
		if ( value == null || value == Conexao.ERRO ) return null;

		return (Integer)value;
	}
	
	/**
	 * Arguments are reordered for the full overload: detail goes before address, and process and
	 * item are null.
	 */
	public boolean removeDoEndereco(Integer estoqueID, Integer movEnderecosItemsDetalheID, Integer modeloID, BigDecimal quant) {
		return removeDoEndereco(null, null, movEnderecosItemsDetalheID, estoqueID, modeloID, quant);
	}

	public boolean removeDoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, Integer modeloID, BigDecimal quant) {

		final Integer movEstoqueId = removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, estoqueID, modeloID, quant, true);
		if ( movEstoqueId != null ) return true;
		return false;
	}
}
