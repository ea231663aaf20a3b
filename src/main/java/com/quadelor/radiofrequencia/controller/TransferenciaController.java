package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlTransferencia;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Controller para as classes de transferencia
 */
public final class TransferenciaController {

  /**
   * One shared instance for the whole program, created lazily by getTransferenciaController.
   */
  private static TransferenciaController controller;

  /**
   * Every method of this controller delegates to this one object, including commitTran and
   * rollbackTran.
   */
  private MsSqlControlTransferencia msSqlControlTransferencia;

  /**
   * Construtor privado pois a classe é SINGLETON
   */
  private TransferenciaController() {
    // inicia a nossa camada MsSql
    msSqlControlTransferencia = MsSqlControlTransferencia.getInstance();
  }

  /**
   * Returns the same instance on every call after the first.
   */
  public static TransferenciaController getTransferenciaController() {
    if (controller == null) {
      // Building the controller also fetches the MsSqlControlTransferencia instance, so that
      // instance is obtained on the first call here.
      controller = new TransferenciaController();
    }
    return controller;
  }

  /**
   *
   * @param ean recebe o ean para buscar o estoque id para a origem na
   *            transferência
   * @return Integer que é o Id do estoque de origem da transferencia.
   */
  public Integer getEstoqueID(String ean) {
    return msSqlControlTransferencia.getEstoqueID(ean);
  }
  
  public Integer getEnderecoLegadoID(Integer estoqueID){
    return msSqlControlTransferencia.getEnderecoLegadoID(estoqueID);
  }

  /**
   *
   * @param ean recebe o ean para buscar o estoque id para o destino na
   *            transferência
   * @return Integer que é o Id do estoque de destino da transferencia.
   */
  public Integer getEstoqueDestinoID(String ean) {
    // The destination lookup goes through RecebimentoController, not msSqlControlTransferencia, so
    // it follows the recebimento rules for an EAN.
    return RecebimentoController.getRecebimentoController().getEstoqueDestinoID(ean);
  }

  /**
   *
   * @param ean recebe o ean para buscar o estoque id para a origem na
   *            transferência
   * @param tiposEndereco Array com os tipos de endereço válidos
   * @param areasSeparacao Array com as áreas de separação válidas
   * @return Integer que é o Id do estoque de origem da transferencia.
   */
  public Integer getEstoqueID(String ean, ArrayList<String> tiposEndereco, ArrayList<String> areasSeparacao) {
    // Same lookup as the one-argument getEstoqueID, but limited to the given address types and
    // separation areas.
    return msSqlControlTransferencia.getEstoqueID(ean, tiposEndereco, areasSeparacao);
  }

  /**
   * 
   * @param ean
   * @return retorna o estoqueID
   */
  public Integer getEnderecoFixoID(String ean) {
    // Goes to getEstoqueFixoID in the data layer, the same call getEstoqueFixoID below makes, so
    // both methods give the same result for the same EAN.
    return msSqlControlTransferencia.getEstoqueFixoID(ean);
  }

  /**
   * retorna o as informações do modelo_id para gerar a transferência mais simples possivel
   * 
   * @param valor recebe o ean ou o modelo_id do produto
   * @return o modelo_id caso o controller recebe o código EAN
   */
  public Integer getModeloID(String valor) {
    return msSqlControlTransferencia.getModeloID(valor);
  }

  /**
   * verifica se o endereço está disponivel para uso *
   * 
   * @param enderecoID
   * @return boolean true se estiver disponivel
   */
  public boolean isEnderecoMovelDisponivel(Integer enderecoID, Integer idOS) {
    return msSqlControlTransferencia.isEnderecoMovelDisponivel(enderecoID, idOS);
  }

  /**
   * Verifica se o produto está na ordem de separação selecionada
   *
   * @param idOS
   * @param modeloID
   * @return se o produto estiver em outras ordens de serviço retorna true
   */
  public boolean isProdutoDaOrdemServico(Integer idOS, Integer modeloID) {
    return msSqlControlTransferencia.isProdutoDaOrdemServico(idOS, modeloID);
  }

  /**
   * Verifica se o produto está na ordem de recebimento selecionada
   *
   * @param idOS            Id da ordem de serviço
   * @param modeloID        Id de modelo que será transferido
   * @param enderecoOrigemID
   * @return se o produto estiver em outras ordens de serviço retorna true
   */
  public boolean isProdutoDaOrdemServico(Integer idOS, Integer modeloID, Integer enderecoOrigemID) {
    return msSqlControlTransferencia.isProdutoDaOrdemServico(idOS, modeloID, enderecoOrigemID);
  }

  /**
   * retorna 'E' ou 'Q' referente ao tipo de checagem do produto
   * 
   * @param modeloID
   * @return
   */
  public String getProdutoTipoChecagem(Integer modeloID) {
    // Also answered by RecebimentoController; per the doc above the result is 'E' or 'Q'.
    return RecebimentoController.getRecebimentoController().getProdutoTipoChecagem(modeloID);

  }

  /**
   * Passes multiplicador through unchanged and returns the id the data layer gives for the new
   * detail row.
   */
  public Integer insereProdutoDetalhes(Integer movEnderecosItemID, Integer modeloID, BigDecimal multiplicador, Integer enderecoOrigemID, Integer enderecoDestinoID) {
    return msSqlControlTransferencia.insereProdutoDetalhes(movEnderecosItemID, modeloID, multiplicador, enderecoOrigemID, enderecoDestinoID);
  }

  /**
   * Cria o item de separação quando ele não existe e retorna ele
   *
   * @param idOS       Id da ordem de serviço
   * @param modeloID   idModelo do produto
   * @param saldoAtual Saldo atual no estoque
   * @return Reornará o mov_enderecos_id
   */
  public Integer criaMovEnderecosItems(Integer idOS, Integer modeloID, BigDecimal saldoAtual) {
    // The third argument is a BigDecimal balance, and an Integer id comes back. The boolean
    // overload below takes a stock id instead of a model id.
    return msSqlControlTransferencia.criaMovEnderecosItems(idOS, modeloID, saldoAtual);
  }

  /**
   * Here the second argument is a stock id and the result is a success flag, not an id. Which
   * overload runs depends only on the static type of the third argument.
   */
  public boolean criaMovEnderecosItems(Integer idOS, Integer estoqueID, boolean saldoEstoque) {
    return msSqlControlTransferencia.criaMovEnderecosItems(idOS, estoqueID, saldoEstoque);
  }

  /**
   * Retorna o número do operador responsável pela abertura da OS
   * 
   * @param idOS
   * @return
   */
  public Integer getOperadorAbertura(Integer idOS) {
    return msSqlControlTransferencia.getOperadorAbertura(idOS);
  }

  /**
   * Atualiza o operador abertura na tabela mov_enderecos
   * 
   * @param idOS
   * @return
   */
  public boolean setOperadorAbertura(Integer idOS) {
    return msSqlControlTransferencia.setOperadorAbertura(idOS);
  }

  /**
   * Retorna a data da Abertura da OS
   * 
   * @param idOS
   * @return
   */
  public Object getDataAbertura(Integer idOS) {
    return msSqlControlTransferencia.getDataAbertura(idOS);
  }

  /**
   * Atualiza a data_abertura na tabela mov_enderecos
   * 
   * @param idOS
   * @return
   */
  public boolean setDataAbertura(Integer idOS) {
    return msSqlControlTransferencia.setDataAbertura(idOS);
  }

  /**
   * dá um commit na transação
   */
  public void commitTran() {
    msSqlControlTransferencia.commitTran();
  }

  /**
   * dá um rollback na transação
   */
  public void rollbackTran() {
    msSqlControlTransferencia.rollbackTran();
  }

  /**
   * retorna a quantidade restante disponível para produto de origem no caso da transferencia o estoqueIDOrifgem não é usado
   *
   * @param idOS            idOS Id da ordem de serviço
   * @param ultimoProdutoIDLido      idModelo do produto para o modelo do produto
   * @param enderecoOrigemID idOrigem Id do endereço de origem do produto
   * @return retornar a quantidade restante para o pedido
   */
  public BigDecimal getQuantidadeRestanteProduto(Integer idOS, Integer ultimoProdutoIDLido, Integer enderecoOrigemID){
    return msSqlControlTransferencia.getQuantidadeRestanteProduto(idOS,ultimoProdutoIDLido,enderecoOrigemID);
  }

  /**
   * Verifica se o endereço da mov_enderecos é o mesmo do estoqueID
   *
   * @param idOS      id da Ordem de serviço de separação
   * @param estoqueID id de estoque que será comparado com o mov_endereços
   * @return retorna true caso seja filtrado um registro
   */
  public boolean isEnderecoOrigemDaOrdemServico(Integer idOS, Integer estoqueID){
    return msSqlControlTransferencia.isEnderecoOrigemDaOrdemServico(idOS,estoqueID);
  }

  /**
   * Fecha a ordem de serviço em todas as tabelas
   *
   * @param idOS
   * @param statusFinal status final da OS; com 'P' apenas a OS e o operador de fechamento são atualizados
   * @return
   */
  public boolean concluirOS(Integer idOS, String statusFinal) {
    // statusFinal must not be null, since toUpperCase is called on it. The comparison ignores
    // case, so "p" takes the same path as "P".
    if (statusFinal.toUpperCase().equals("P")) {
      // With "P" only the OS status and the closing operator are written; items and details keep
      // their current status. The || short-circuits, so if setSituacaoOS fails,
      // setOperadorFechamento is never called.
      if (!setSituacaoOS(idOS, statusFinal) || !setOperadorFechamento(idOS)) {
        return false;
      }
    } else {
      // The order is OS header, then all items, then details, then the closing operator. The first
      // step that returns false stops the chain. Steps already done are not undone here, so the
      // caller chooses between commitTran and rollbackTran.
      if (!setSituacaoOS(idOS, statusFinal) 
          || !setSituacaoOSItens(idOS, statusFinal) 
          || !setSituacaoOSDetalhes(idOS, new String[]{"L"}, statusFinal) 
          || !setOperadorFechamento(idOS)) {
        return false;
      }
    }
    // Reached only when every update on the chosen path returned true.
    return true;
  }

  /**
   * atualiza o status para a OS_id
   *
   * @param idOS      Persiste a informação de status em mov_enderecos, atualizando o status para a OS_id
   * @param status    Status a ser parssado para uma OS
   * @return boolean
   */
  public boolean setSituacaoOS(Integer idOS, String status) {
    return msSqlControlTransferencia.setSituacaoOS(idOS, status);

  }

  /**
   * atualiza o status para a OS_id
   *
   * @param idOS      Persiste a informação de status em mov_enderecos_item, atualizando o status de todos os itens da OS_ID
   * @param status    status a ser adicionado a Ordem de Serviço
   * @return
   */
  public boolean setSituacaoOSItens(Integer idOS, String status) {
    return msSqlControlTransferencia.setSituacaoOSItens(idOS, status);

  }

  /**
   * atualiza o status para a OS_id
   *
   * @param idOS        Persiste a informação de status em mov_enderecos_item_detalhe, atualizando o status para pendente ('P') para sucesso ('S') ou status downloaded para vazio ('L') ...
   * @param antigoStatus Status atual presente na tabela mov_enderecos_item_detalhe
   * @param novoStatus   status a ser adicionado
   * @return boolean
   */
  public boolean setSituacaoOSDetalhes(Integer idOS, String[] antigoStatus, String novoStatus) {
    return msSqlControlTransferencia.setSituacaoOSDetalhes(idOS, antigoStatus, novoStatus);
  }

  /**
   * Atualiza o operador fechamento na tabela mov_enderecos
   *
   * @param idOS
   * @return
   */
  public boolean setOperadorFechamento(Integer idOS) {
    return msSqlControlTransferencia.setOperadorFechamento(idOS);
  }

  public ArrayList<Map<String, Object>> getResultadoChecagem(Integer idOS) {
    return msSqlControlTransferencia.getResultadoChecagem(idOS);
  }

  /**
   * retorna a quantidade solicitada para o produto
   * 
   * @param idOS
   * @param modeloID
   * @param enderecoOrigemID
   * @return
   */
  public BigDecimal getQuantProduto(Integer idOS, Integer modeloID, Integer enderecoOrigemID) {
    return msSqlControlTransferencia.getQuantProduto(idOS, modeloID, enderecoOrigemID);
  }

  /**
   * retorna a quantidade checada para um produto caso não encontrado retornará -1
   * 
   * @param idOS
   * @param modeloID
   * @param enderecoOrigemID
   * @return
   */
  public BigDecimal getQuantidadeChecadaProduto(Integer idOS, Integer modeloID, Integer enderecoOrigemID) {
    return msSqlControlTransferencia.getQuantidadeChecadaProduto(idOS, modeloID, enderecoOrigemID);
  }

  /**
   * Takes a modeloUnitarioID and no source address, unlike the three-argument overload above.
   */
  public BigDecimal getQuantidadeChecadaProduto(Integer idOS, Integer modeloUnitarioID) {
    return msSqlControlTransferencia.getQuantidadeChecadaProduto(idOS, modeloUnitarioID);
  }

  /**
   * Retorna as informações necessárias para transferencia
   * 
   * @param idOS
   * @return
   */
  public ArrayList<Map<String, Object>> getDadosTransferencia(Integer idOS) {
    return msSqlControlTransferencia.getDadosTransferencia(idOS);
  }

  public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID,  Integer modeloID, BigDecimal quant){
    // movEnderecosItemsDetalheID and quant are passed through as given; no check on sign or scale
    // is made here.
    return msSqlControlTransferencia.insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, enderecoDestinoID, modeloID, quant);
  }

  public boolean removeDoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, Integer modeloID, BigDecimal quant){
    // Takes the source stock id where insereNoEndereco takes the destination address id; other
    // arguments are in the same order.
    return msSqlControlTransferencia.removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, estoqueID, modeloID, quant);
  }

  /**
   * parte do recebimento que pega os dados do movEndereçosItem para armazenar no endereço
   * 
   * @param idOS
   * @return
   */
  public ArrayList<Map<String, Object>> getDadosParaArmazenagemProdutos(Integer idOS) {
    return msSqlControlTransferencia.getDadosParaArmazenagemProdutos(idOS);
  }

  /**
   * Reinicia a contagem de um item caso a quantidade contada seja menor que a quantidade solicitada
   *
   * @param idOS            Id da Ordem de Serviço
   * @param ultimoProdutoIDLido      Id do modelo a ser reiniciada a contagem
   * @param enderecoOrigemID id do endereço de origem ou do endereço fixo
   * @param enderecoDestinoID id do endereço de destino da transferência
   * @return Retornará verdadeiro caso sucesso ou falso caso der erro
   */
  public boolean reiniciarContagemItem(Integer idOS, Integer ultimoProdutoIDLido, Integer enderecoOrigemID, Integer enderecoDestinoID){
    return msSqlControlTransferencia.reiniciarContagemItem(idOS,ultimoProdutoIDLido,enderecoOrigemID,enderecoDestinoID);
  }

  /**
   * Atualiza o grid da tela de transferencia, mudando os resultados da contagem
   *
   * @param gradeOS Objeto do tipo Jtable onde será mostrado os dados de contagem
   */
  public void atualizaGridOS(CadastroNavegacaoGrade gradeOS) {
    // Writes into the grid passed in and returns nothing, so the caller must hold the grid that is
    // shown.
    msSqlControlTransferencia.atualizaGridOS(gradeOS);
  }

  /**
   * Seleciona oa OS
   *
   * @param idOS
   */
  public boolean selecionarOS(Integer idOS) {
    return msSqlControlTransferencia.selecionarOS(idOS);
  }

  /**
   * Faz a busca de array e passar para o grid
   *
   * @param gradeOS
   * @param idOS
   * @param tipoProcesso
   */
  public void populaGridProgresso(CadastroNavegacaoGrade gradeOS, Integer idOS, Integer tipoProcesso) {
    // Fills the given grid in place; tipoProcesso is passed through to the data layer as is.
    msSqlControlTransferencia.populaGridProgresso(gradeOS, idOS, tipoProcesso);
  }

  /**
   * Faz a busca no banco de dados e devolve o saldo atual do produto para ser comparado com o solicitado
   * 
   * @param modeloID
   * @param estoqueID se for zero considera todos os produtos do estoque
   * @return
   */
  public BigDecimal getSaldoProdutoEndereco(Integer modeloID, Integer estoqueID) {
    return msSqlControlTransferencia.getSaldoProdutoEndereco(modeloID, estoqueID);
  }

  /**
   * cria a Ordem de serviço do tipo Transferencia
   * 
   * @return
   */
  public Integer criaMovEnderecosTransferencia() {
    // Same as the one-argument form with estoqueOrigemID set to null.
    return criaMovEnderecosTransferencia(null);
  }

  public Integer criaMovEnderecosTransferencia(Integer estoqueOrigemID) {
    return msSqlControlTransferencia.criaMovEnderecosTransferencia(estoqueOrigemID);
  }

  /**
   * retorna o vetor com o modeloUnitarioID e multiplicador para mov_enderecos_detalhe a partir do modeloID E multiplicador que vem da tela
   * 
   * @param modeloID
   * @param multiplicador
   * @return vetor com o modeloUnitarioID e o multiplicador
   */
  public Object[] getModeloUnitarioID(Integer modeloID, BigDecimal multiplicador) {
    // Returns an untyped array; per the doc above it holds the modeloUnitarioID and the
    // multiplier, so callers cast by position.
    return msSqlControlTransferencia.getModeloUnitarioID(modeloID, multiplicador);
  }

  /**
   * retorna o vetor com o modeloUnitarioID e multiplicador para mov_enderecos_detalhe a partir do modeloID E multiplicador que vem da tela
   *
   * @param modeloID
   * @param multiplicador
   * @return vetor com o modeloUnitarioID e o multiplicador
   */
  public Object[] getModeloUnitarioID(Integer idOS, Integer modeloID, BigDecimal multiplicador) {
    // Same as the two-argument form but also given idOS.
    return msSqlControlTransferencia.getModeloUnitarioID(idOS, modeloID, multiplicador);
  }

  /**
   * retorna o EAN do modelo
   * 
   * @return o valor em String do EAN do modelo
   */
  public String getModeloEAN(Integer modeloID) {
    return msSqlControlTransferencia.getModeloEAN(modeloID);
  }

  public Integer getMEndEnderecoID(Integer idOS) {
    return msSqlControlTransferencia.getMEndEnderecoID(idOS);
  }

  /**
   * retorna o EAN do estoque
   * 
   * @param estoqueID
   * @return
   */
  public String getEstoqueEAN(Integer estoqueID) {
    return msSqlControlTransferencia.getEstoqueEAN(estoqueID);
  }

  /**
   * pega o ID do endereço móvel
   * 
   * @param ean
   * @return
   */
  public Integer getEstoqueMovelID(String ean, ArrayList<String> areasSeparacao) {
    // Limited to the given separation areas; the one-argument getEstoqueMovelID below takes no
    // areas.
    return msSqlControlTransferencia.getEstoqueMovelID(ean, areasSeparacao);
  }

  /**
   * Retorna o ProcessoIDOrigem na Tabela OSProcessoControle
   * 
   * @param idOS
   * @return Processo ID de origem para caso seja um produto
   */
  public Integer getProcessoIDOrigem(Integer idOS) {
    return msSqlControlTransferencia.getProcessoIDOrigem(idOS);
  }

  /**
   * Retorna o id do tipo de processo
   * 
   * @param processoID
   * @return
   */
  public Integer getTipoProcesso(Integer processoID) {
    return msSqlControlTransferencia.getTipoProcesso(processoID);
  }

  /**
   * Valida se o modelo e o estoque escaneado comferem com o modelo e o estoque da ordem de serviço de origem.
   * 
   * @param idOS
   * @param modeloUnitarioID
   * @param estoqueOrigem
   * @return - true caso os itens sejam válidos
   */
  public boolean validaOrigem(Integer idOS, Integer modeloUnitarioID, Integer estoqueOrigem) {
    return msSqlControlTransferencia.validaOrigem(idOS, modeloUnitarioID, estoqueOrigem);
  }

  /**
   * Verifica se o modelo e o estoque escaneado comferem com o modelo e o estoque da ordem de serviço de destino .
   *
   * @param movEnderecosItemID
   * @param estoqueDestinoID
   * @return - true caso os itens sejam válidos
   */
  public boolean validaDestino(Integer movEnderecosItemID, Integer estoqueDestinoID) {
    return msSqlControlTransferencia.validaDestino(movEnderecosItemID, estoqueDestinoID);
  }

  /**
   * Faz a validação de quantidades restantes para condicionar na tela não permitir pegar uma quantidade maior que o saldo restante
   * 
   */
  public boolean validaQuantRestante(Integer idOS, Integer modeloUnitarioID, BigDecimal multiplicadorUnitario, Integer estoqueOrigem) {
    // Checks by OS, unit model and source stock; the two-argument overload below works from
    // movEnderecosItemID alone.
    return msSqlControlTransferencia.validaQuantRestante(idOS, modeloUnitarioID, multiplicadorUnitario, estoqueOrigem);

  }

  /**
   * verifica a conclusao passando a quantidade diretamente ele já pega o multiplicador
   *
   * @param movEnderecosItemID
   * @param multiplicadorUnitario
   * @return
   */
  public boolean validaQuantRestante(Integer movEnderecosItemID, BigDecimal multiplicadorUnitario) {
    return msSqlControlTransferencia.validaQuantRestante(movEnderecosItemID,multiplicadorUnitario);
  }

  /**
   * Verifica se a Ordem de serviço confere com a quantidade do modelo separada, caso não conferir ou seja maior será marcada como pendentes ('P')
   * 
   * @param idOS
   * @return false caso tenha divergencia na hora de verificar a conclusao
   */
  public boolean verificaConclusaoOS(Integer idOS, boolean isTransferenciaLivre) {
    // isTransferenciaLivre is passed through unchanged.
    return msSqlControlTransferencia.verificaConclusaoOS(idOS, isTransferenciaLivre);

  }

  /**
   * Verifica se já finalizou todas as partes do produto para carregar a parte não armazenada
   * 
   * @param idOS
   * @param processoIdOrigem
   * @return
   */
  public boolean verificaConclusaoPartes(Integer idOS, Integer processoIdOrigem) {
    return msSqlControlTransferencia.verificaConclusaoPartes(idOS, processoIdOrigem);
  }

  /**
   * Verifica se o a Ordem de serviço de origem igual a ordem de serviço de origem está finalizada retorna veradeiro se estiver e falso se não estiver
   *
   * @param processoIdOrigem está no BD.OSProcessoControle
   * @param tipoProcesso o Id do tipo de processo
   * @return true se a ordem de serviço de origem estiver finalizada
   */
  public boolean verificaConclusaoOSOrigem(Integer processoIdOrigem, Integer tipoProcesso) {
    return msSqlControlTransferencia.verificaConclusaoOSOrigem(processoIdOrigem, tipoProcesso);
  }

  /**
   * Verifica se a fase está carregada
   * 
   * @param processoID
   * @return
   */
  public boolean isProcessoCarregado(Integer processoID) {
    return msSqlControlTransferencia.isProcessoCarregado(processoID);
  }

  /**
   * verifica se o processo não está carregado
   * 
   * @param processoID
   * @return
   */
  public boolean isProcessoBloqueado(Integer processoID) {
    return msSqlControlTransferencia.isProcessoBloqueado(processoID);
  }

  /**
   * Marca como carregado um registro
   * 
   * @param processoID
   * @return
   */
  public boolean carregaProcesso(Integer processoID) {
    return msSqlControlTransferencia.carregaProcesso(processoID);
  }

  /**
   * descarrega o processo
   * 
   * @param processoID
   * @return
   */
  public boolean descarregaProcesso(Integer processoID) {
    return msSqlControlTransferencia.descarregaProcesso(processoID);
  }

  /**
   * Usado na conclusão do processo para salvar uma fase concluida
   * 
   * @param processoID
   * @return
   */
  public boolean salvaProcesso(Integer processoID) {
    return msSqlControlTransferencia.salvaProcesso(processoID);
  }
  
  /**
   * retorna o ID da fase na tabela OsProcessoControle
   * 
   * @param processoID
   * @return
   */
  public Integer getProcessoFaseID(Integer processoID) {
    return msSqlControlTransferencia.getProcessoFaseID(processoID);
  }

  /**
   * Atualiza o 'mEndEnderecoID' em mov_enderecos que seja o endereço consultado pelo usuário
   * 
   * @param idOS
   * @param estoqueID
   * @return
   */
  public boolean atualizaMEndEnderecoID(Integer idOS, Integer estoqueID) {
    return msSqlControlTransferencia.atualizaMEndEnderecoID(idOS, estoqueID);
  }

  /**
   * retorna uma Origem fixa caso exista imposição senão retorna 0
   * 
   * @param idOS
   * @return
   */
  public Integer getOrigemRestrita(Integer idOS) {
    return msSqlControlTransferencia.getOrigemRestrita(idOS);

  }

  /**
   * retorna o estoqueID
   * 
   * @param ean
   * @return
   */
  public Integer getEstoqueMovelID(String ean) {
    return msSqlControlTransferencia.getEstoqueMovelID(ean);
  }

  /**
   * retorna o estoqueID restrito a ordem de separação
   * 
   * @param idOS
   * @return
   */
  public Integer getEstoqueMovelRestritoID(Integer idOS) {
    return msSqlControlTransferencia.getEstoqueMovelRestritoID(idOS);
  }

  /**
   * Passando o EAN retorna o estoqueID de um endereço fixo
   * 
   * @param ean
   * @return
   */
  public Integer getEstoqueFixoID(String ean) {
    return msSqlControlTransferencia.getEstoqueFixoID(ean);
  }

  /**
   * verifica se o endereco é fixo
   *
   * @param estoqueID
   * @return
   */
  public boolean isEstoqueFixo(Integer estoqueID) {
    return msSqlControlTransferencia.isEstoqueFixo(estoqueID);
  }

  /**
   * Valida se o produto pertence ao cadastro do endereço
   * 
   * @param modeloID
   * @param estoqueID
   * @return true se o produto pertencer ao cadastro do endereço
   */
  public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID, Integer modeloID) {
    // The stock id comes first here, although the doc lists modeloID first; the one-argument
    // overload below takes only the stock id.
    return msSqlControlTransferencia.validaCadastroEnderecoAntigoModelo(estoqueID, modeloID);
  }

  /**
   * Retorna o movEnderecosItemID na tabela mov_enderecos_item
   * 
   * @param idOS
   * @param modeloID
   * @return
   */
  public Integer getMovEnderecosItemID(Integer idOS, Integer modeloID) {
    return msSqlControlTransferencia.getMovEnderecosItemID(idOS, modeloID);
  }

  /**
   * verifica se o estoque é do tipo Entrada
   * 
   * @param estoqueID
   * @return
   */
  public boolean isEstoqueEntrada(Integer estoqueID) {
    return msSqlControlTransferencia.isEstoqueEntrada(estoqueID);
  }

  /**
   * Verifica se o produto é rastreavel se a resposta for true ele passará para frente a rastreabilidade
   * 
   * @param id
   * @return
   */
  public boolean isProdutoRastreavel(Integer id) {
    return msSqlControlTransferencia.isProdutoRastreavel(id);
  }

  /**
   * passa o modeloID e o movEnderecosItemId e a partir dele verifica se o produto na ordem de separação não existe na rastreabilidade produto, a partir do id retornado é possível dar update se precisar
   * 
   * @param movEnderecosItemID
   * @param modeloID
   * @return
   */
  public Integer getRastreabilidadePendenteID(Integer movEnderecosItemID, Integer modeloID) {
    return msSqlControlTransferencia.getRastreabilidadePendenteID(movEnderecosItemID, modeloID);
  }

  /**
   * retorna o movEnderecosItemID de origem
   * 
   * @param movEnderecosItemID
   * @return
   */
  public Integer getMovEnderecosItemOrigemID(Integer movEnderecosItemID) {
    return msSqlControlTransferencia.getMovEnderecosItemOrigemID(movEnderecosItemID);
  }

  /**
   * retorna o tipo de estoque área de separação
   * 
   * @param estoqueID
   * @return
   */
  public String getArea(Integer estoqueID) {
    return msSqlControlTransferencia.getArea(estoqueID);
  }

  /**
   * retorna o vetor com o modeloUnitarioID e multiplicador considerando o endereço
   *
   * @param estoqueID
   * @param modeloID
   * @param multiplicador
   *
   * @return
   */
  public Object[] getModeloUnitarioIDEndereco(Integer estoqueID, Integer modeloID, BigDecimal multiplicador) {
    // Like getModeloUnitarioID, but the result also depends on the given stock id.
    return msSqlControlTransferencia.getModeloUnitarioIDEndereco(estoqueID, modeloID, multiplicador);
  }

  /**
   * Retorna o id do modelo cadastrado para o endereço
   * 
   * @param estoqueID
   * @return
   */
  public Integer getModeloIDCadastrado(Integer estoqueID) {
    return msSqlControlTransferencia.getModeloIDCadastrado(estoqueID);
  }

  public BigDecimal GetModCompQuant(Integer modeloLidoID, Integer modeloPedidoID, BigDecimal multiplicadorLido) {
    // modeloLidoID is the model read and modeloPedidoID the model ordered; keep this order when
    // calling.
    return msSqlControlTransferencia.GetModCompQuant(modeloLidoID, modeloPedidoID, multiplicadorLido);
  }

  /**
   * retorna o modeloid
   * 
   * @param movEnderecosItemID
   * @return
   */
  public Integer getMEndItemModeloID(Integer movEnderecosItemID) {
    return msSqlControlTransferencia.getMEndItemModeloID(movEnderecosItemID);
  }

  public ArrayList<Object[]> getModeloSaldoAtualCadastrado(Integer estoqueID) {
    // Each array in the list is untyped, so callers read its fields by position.
    return msSqlControlTransferencia.getModeloSaldoAtualCadastrado(estoqueID);
  }

  /**
   * Este goetodo valida a quantidade esperada e a recebida de acordo com a ordem de separação.
   *
   * @param idOS
   * @return boolean
   */
  public boolean validaQuantEsperada(Integer idOS) {
    return msSqlControlTransferencia.validaQuantEsperada(idOS);
  }

  /**
   * Retorna a última ordem de serviço aberta para o estoqueID permitindo validar se a ordem de separação aberta contempla mais este produto deste endereço fixo
   *
   * @param estoqueID
   * @return int ideOS da ordem aberta para o estoque passado
   */
  public Integer getUltimaOSAberta(Integer estoqueID) {
    return msSqlControlTransferencia.getUltimaOSAberta(estoqueID);
  }

  /**
   * Passando o ModeloComposição ID e o modeloMovimentacaoID ele determina qual o modelo movimentação unitario, para isto ele verifica na tabela modeloCodigo um codigo EAN que NÃO está no modelo Movimentação
   *
   * @param modeloLidoID
   * @param modeloPedidoID
   * @return
   */
  public boolean validaModCompQuant(Integer modeloLidoID, Integer modeloPedidoID) {
    // Same argument order as GetModCompQuant: model read first, model ordered second.
    return msSqlControlTransferencia.validaModCompQuant(modeloLidoID, modeloPedidoID);
  }

  /**
   * Verifica se é permitido o produto em um endereço caso esta validação retorne false isso quer dizer que o produto não pode ser armazenado neste endereço
   * 
   * @param estoqueID
   * @return false caso o produto não possa ser armazenado no endereço
   */
  public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID) {
    return msSqlControlTransferencia.validaCadastroEnderecoAntigoModelo(estoqueID);
  }

  public String getModeloEANDescricao(Integer modeloID) {
    return msSqlControlTransferencia.getModeloEANDescricao(modeloID);

  }

  /**
   * Lê o banco de dados e passa para o view a ABC correspondente ao ID do endereço caso não encontrar será atribuído zero ''.''
   * 
   * @param estoqueId
   * @return
   */
  public String getEnderecoCurvaABC(Integer estoqueId) {
    return msSqlControlTransferencia.getEnderecoCurvaABC(estoqueId);
  }

  public String getSituacaoOS(Integer idOS) {
    return msSqlControlTransferencia.getSituacaoOS(idOS);
  }

  /**
   *
   * @param modeloID ID do modelo de movimentação para ser pesquisado
   * @param grade Objeto do tipo cadastroNavegacaoGrade para popular com os resultados da pesquisa
   */
  public void getEnderecosSugeridosToGrade(Integer modeloID, CadastroNavegacaoGrade grade) {
    // Delegated to ArmazenamentoController, which fills the given grid directly; nothing is
    // returned.
    ArmazenamentoController.getArmazenamentoController().getEnderecosSugeridosToGrade(modeloID, grade);
  }

  /**
   * Certifica que o produto cabe no endereço passado, conforme regras definidas
   * 
   * @param estoqueID
   * @param modeloID
   * @param quant
   * @return
   */
  public boolean isProdutoCabeEndereco(Integer estoqueID, Integer modeloID, BigDecimal quant) {
    return msSqlControlTransferencia.isProdutoCabeEndereco(estoqueID, modeloID, quant);
  }

  public boolean isProdutoEnderecoRestrito(Integer estoqueID, Integer modeloID){
    // Gets the same two ids as isProdutoCabeEndereco, stock first, without the quantity.
    return msSqlControlTransferencia.isProdutoEnderecoRestrito(estoqueID, modeloID);
  }


}
