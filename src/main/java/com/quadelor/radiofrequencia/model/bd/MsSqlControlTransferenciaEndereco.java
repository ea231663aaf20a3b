/*
 * Runs SQL Server queries for transfer work orders, which are MovEnderecos rows of type 'n'. It
 * finds the newest open order for a stock location, creates new orders, feeds the order list and a
 * per-product progress list to a grid, and records item details. Every query goes through
 * Local.getLocal() with positional '?' parameters, timed between Cronometro.start and
 * Cronometro.check. A null or Conexao.ERRO result becomes null or false. The usuarioID and
 * filialID values, and the two helpers used by insereProdutoDetalhes, are inherited from
 * MsSqlControl. Callers reach the class only through getInstance.
 */
package com.quadelor.radiofrequencia.model.bd;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Cronometro;
import com.quadelor.sys.escopo.SysEscopo;

import java.math.BigDecimal;

public class MsSqlControlTransferenciaEndereco extends MsSqlControl {
  /**
   * Volatile, so a thread that sees a non-null value on the unlocked first check also sees a fully
   * built object.
   */
  private static volatile MsSqlControlTransferenciaEndereco instance;
  private MsSqlControlTransferenciaEndereco() {
  }

  /**
   * Double-checked locking builds one instance and publishes it only if inicializa() returns true.
   * If inicializa() fails, this call returns null and the next call tries again.
   */
  public static MsSqlControlTransferenciaEndereco getInstance() {
    if (instance == null) {
      synchronized (MsSqlControlTransferenciaEndereco.class) {
        if (instance == null) {
          MsSqlControlTransferenciaEndereco novoObj = new MsSqlControlTransferenciaEndereco();
          if (novoObj.inicializa()) {
            instance = novoObj;
          }
        }
      }
    }
    return instance;
  }

  /**
   * Reads column 0 of the item query for the given order. The cast assumes the driver returns the
   * model ID as an Integer.
   */
  public Integer getMEndItemModeloID(Integer idOS){
    String query = "SELECT MEndItemModeloID FROM MovEnderecosItems WITH(NOLOCK) WHERE MEndItemMovEnderecoID = ?";
    Object[] parametros = new Object[]{
        idOS
    };
    Cronometro.start();
    Object row = Local.getLocal().readValorUnico(query,
                                                 parametros,
                                                 0);
    Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
    
    // Conexao.ERRO is compared by identity as the sentinel that readValorUnico returns on a failed
    // query, so it must be checked before the cast.
    if (row != null && row != Conexao.ERRO)
    {
      return (Integer) row;
    }
    
    return null;
  }
  
  /**
   * TOP 1 with descending ID picks the newest match: if orders 12 and 15 are both open ('L') with
   * no process for the location, 15 is returned.
   */
  public Integer getUltimaOSAberta(Integer estoqueID){
    
    // SET NOCOUNT ON suppresses row-count messages, so the SELECT result is what readValorUnico
    // reads.
    String query = "DECLARE @EstoqueID INT \n" +
        "SET @EstoqueID = ? \n" +
        "SET NOCOUNT ON \n" +
        "SELECT TOP 1 MovEndereco_ID \n" +
        "  FROM MovEnderecos WITH(NOLOCK) \n" +
        " WHERE MEndTipo = 'n' \n" +
        "   AND MEndSituacao IN('L') \n" +
        "   AND MEndProcessoID IS NULL \n" +
        "   AND MEndEnderecoID = @EstoqueID \n" +
        "ORDER BY MovEndereco_ID DESC";
    
    Object[] parametros = new Object[]{ 
        estoqueID
    };
    
    Cronometro.start();
    Object row = Local.getLocal().readValorUnico(query, 
        parametros,
        0);
    Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

    if (row != null && row != Conexao.ERRO)
    {
      return (Integer) row;
    }
    
    return null;
  }
  
  /**
   * Opens a new type 'n' order in state 'L' for the origin location, stamped with the current user
   * and time. It returns the new identity, or null when the insert produced no row.
   */
  public Integer criaMovEnderecosTransferencia(Integer estoqueOrigemID)
  {
    String query = "DECLARE @EstoqueID INT \n" +
        "DECLARE @UsuarioID INT \n" +
        "DECLARE @NewRowID INT \n" +
        "SET NOCOUNT ON \n" +
        "SET @EstoqueID = ? \n" +
        "SET @UsuarioID = ? \n" +
        "INSERT INTO MovEnderecos (MEndTipo, MEndEnderecoID, MEndSituacao, MEndOperadorAberturaID, MEndDataAbertura, MEndTentativas) \n" +
        "  VALUES ('n', @EstoqueID, 'L', @UsuarioID, GETDATE(), 0) \n" +
        "IF ISNULL(@@ROWCOUNT,0) > 0 AND ISNULL(SCOPE_IDENTITY(),0) > 0 \n" +
        "  SET @NewRowID = SCOPE_IDENTITY() \n" +
        "SELECT @NewRowID";
    
    // The order must match the SET statements: origin first, then user.
    Object[] parametros = new Object[]{ 
        estoqueOrigemID,
        usuarioID
    };
    
    Cronometro.start();
    Object row = Local.getLocal().readValorUnico(query, 
        parametros,
        0);
    Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());

    if (row != null && row != Conexao.ERRO)
    {
      return (Integer) row;
    }
    
    return null;
  }
  
  /**
   * The first call builds the grid's scope. Later calls only reapply the existing filter, so the
   * query text is never rebuilt. The 1=1 OR makes the operator condition always true, so open
   * ('L') and 'P' orders from every operator are listed.
   */
  public void atualizaGridOS(CadastroNavegacaoGrade gradeOS) {
    Cronometro.start();
    if(gradeOS.getSysEscopo() == null)
    {
      String querySelect = "*";
      String queryFrom = "( SELECT MovEndereco_ID, \n" +
          "         (SELECT Estoque FROM Estoques WITH(NOLOCK) WHERE Estoque_ID = MEndEnderecoID) [Endereço] \n" +
          "    FROM MovEnderecos WITH(NOLOCK) \n" +
          "   WHERE MEndSituacao IN('L','P') \n" +
          "     AND MEndTipo = 'n' \n" +
          "     AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?) \n" +
          ") X";
      String queryWhere = "1=1 ";
      String queryOrderBy = "MovEndereco_ID";       
      // Two values fill the two placeholders in the operator condition even though that condition
      // never filters.
      Object[] parametros = new Object[]{usuarioID, usuarioID};

      SysEscopo sysEscopo = new SysEscopo("X","Transferencia", null, querySelect, queryFrom, queryWhere, parametros, queryOrderBy);
      gradeOS.setSysEscopo(sysEscopo);
    }
    else
    {
      gradeOS.filtroReaplicar();
    }
    Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
  }

  /**
   * Returns true only when the ID names a type 'n' order in state 'L' or 'P'. The returned ID is
   * compared again with compareTo.
   */
  public boolean selecionarOS(Integer idOS) {
    String query = "SELECT MovEndereco_ID \n" +
        "  FROM MovEnderecos WITH(NOLOCK) \n" +
        " WHERE MEndSituacao IN('L','P') \n" +
        "   AND MEndTipo = 'n' \n" +
        "   AND MovEndereco_ID = ? \n" +
        "   AND (1=1 OR ISNULL(MEndOperadorAberturaID, ?) = ?)";

    Object[] parametros = new Object[]{
        idOS, usuarioID, usuarioID
    };
    
    Cronometro.start();
    Object row = Local.getLocal().readValorUnico(query,
        parametros,
        0);
    Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
    
    if (row != null && row != Conexao.ERRO)
    {
      if(((Integer) row).compareTo(idOS) == 0)
        return true;
    }
    
    return false;
  }

  /**
   * With an order ID, rebuilds the #Transferencias temporary table with one row per order item and
   * points the grid at it. With null, shows an empty placeholder scope. If creating the table or
   * filling it fails, the grid keeps its previous scope.
   */
  public void populaGridProgresso(CadastroNavegacaoGrade gradeOS, Integer idOS)
  {
    Cronometro.start();
    if(idOS != null){
      String tabelaTemporaria = "#Transferencias";
      String[] strCampos = new String[]{"Transferencia_ID INT IDENTITY",
"Destino          VARCHAR(512)",
"Quant            VARCHAR(255)",
"Produto          VARCHAR(255)",
"Origem           VARCHAR(255)"};
      
      if(Local.getLocal().criaTabelaAuxiliar(tabelaTemporaria, strCampos)){
        String query = "DECLARE @OSID INT \n" +
            "DECLARE @FilialID INT \n" +
            "SET @OSID = ? \n" +
            "SET @FilialID = ? \n" +
            "SET NOCOUNT ON \n" +
            "INSERT INTO "+tabelaTemporaria+" (Destino, Quant, Produto, Origem) \n"+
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
            "       LEFT JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
            "       LEFT JOIN MovEnderecosItemsDetalhes WITH(NOLOCK) ON MovEnderecosItem_ID = MEIDMovEnderecosItemID AND MEIDStatus = 'L' \n" +
            "       LEFT JOIN Estoques Origem WITH(NOLOCK) ON MEIDEnderecoOrigemID = Origem.Estoque_ID AND ISNULL(Origem.EstIsEndereco,0) = 1 AND ISNULL(Origem.EstAtivo,1)=1 \n" +
            "       LEFT JOIN Estoques Destino WITH(NOLOCK) ON MEIDEnderecoID = Destino.Estoque_ID AND ISNULL(Destino.EstIsEndereco,0) = 1 AND ISNULL(Destino.EstAtivo,1)=1 \n" +
            " WHERE MEndItemMovEnderecoID = @OSID \n" +
            " GROUP BY MovEnderecosItem_ID, MEndItemModeloID, MEndItemQuant, MEndItemEnderecoID, MEndItemEnderecoDestinoID, MEndEnderecoID \n" +
            " ORDER BY MovEnderecosItem_ID";
        
        // Parameter order matches @OSID then @FilialID.
        Object[] parametros = new Object[]{            
            idOS,
            filialID};
        
        if(Local.getLocal().executaSQL(query, parametros)){
          
          String querySelect = "*";
          String queryWhere = "1=1";
          String queryOrderBy = "Destino";      
          String alias = "Produtos";
          
          // The temporary table name serves both as the scope name and as its FROM source, so the
          // grid reads the rows just inserted.
          SysEscopo se = new SysEscopo(tabelaTemporaria, alias, null, querySelect, tabelaTemporaria, queryWhere, null, queryOrderBy);
          gradeOS.setSysEscopo(se);
        }
      }
    }
    else{
      String querySelect = "*";
    // A one-row, one-column source so the grid has a valid query with nothing from any order.
    String queryFrom = "(SELECT '' [dummy]) X";
    String queryWhere = "1=1";
    String queryOrderBy = "";   
    
    // The seven-argument constructor is used because this query has no parameters.
    SysEscopo se = new SysEscopo("X","Transferencia", null, querySelect, queryFrom, queryWhere, queryOrderBy);
    gradeOS.setSysEscopo(se);
    }
    
    Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
  }

  /**
   * Gives the location an order's items must come from. This is the order's own location when it
   * has no process, otherwise an item's location. The INNER JOIN means an order without items
   * yields no row and null. TOP 1 without ORDER BY takes whichever item the server returns first.
   */
  public Integer getOrigemRestrita(Integer idOS) {
    String query = "DECLARE @OSID INT \n" +
        "SET NOCOUNT ON \n" +
        "SET @OSID = ? \n" +
        "SELECT TOP 1 \n" +
        "       EnderecoID = (CASE WHEN MEndProcessoID IS NULL THEN MEndEnderecoID ELSE MEndItemEnderecoID END) \n" +
        "  FROM MovEnderecos WITH(NOLOCK) \n" +
        "       INNER JOIN MovEnderecosItems WITH(NOLOCK) ON MovEndereco_ID = MEndItemMovEnderecoID \n" +
        "WHERE MEndItemMovEnderecoID = @OSID";

    Cronometro.start();
    Object row = Local.getLocal().readValorUnico(query,
        new Object[]{idOS},
        0);
    Cronometro.check(getClass().getSimpleName() + " -> " + Thread.currentThread().getStackTrace()[1].getMethodName());
    
    if (row != null && row != Conexao.ERRO)
    {
      return (Integer) row;
    }
    return null;
  }

  /**
   * Creates the detail record, then updates its parent item. It returns the new detail ID, or null
   * if either step fails. A detail row created before a failed update is not removed here.
   */
  public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador,
      Integer enderecoOrigemID, Integer enderecoDestinoID,
      Integer movEnderecosItemID) 
  {
    Integer movEnderecosItemsDetalheID = null;
    
    movEnderecosItemsDetalheID = criaRegistroMovEnderecosItemsDetalhes(movEnderecosItemID, multiplicador, enderecoOrigemID, enderecoDestinoID, modeloID);
    if(movEnderecosItemsDetalheID == null)
      return null;
    
    if (!atualizaRegistroMovEnderecosItems(movEnderecosItemID))
      return null;

    return movEnderecosItemsDetalheID;
  }
}
