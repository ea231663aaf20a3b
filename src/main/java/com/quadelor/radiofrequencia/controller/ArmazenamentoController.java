package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlArmazenagem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Single shared facade for storage operations. Every method hands its call to the
 * MsSqlControlArmazenagem obtained once at construction. None of these methods commits on its own,
 * so callers close each unit of work with commitTran or rollbackTran.
 */
public final class ArmazenamentoController {
	
	/**
	 * Created lazily by getArmazenamentoController and then reused for the rest of the run.
	 */
	private static ArmazenamentoController armazenamentoController = null;
    private MsSqlControlArmazenagem msSqlControlArmazenagem;
    
    /**
     * The constructor is private, so getArmazenamentoController is the only way to get an
     * instance.
     */
    private ArmazenamentoController() {
    	inicializa();
    }
    
    /**
     * Builds the instance on the first call and returns the same object on every later call.
     */
    public static ArmazenamentoController getArmazenamentoController() {
    	if (armazenamentoController==null) {
    		armazenamentoController = new ArmazenamentoController();
    		}
    		// The instance is stored whatever inicializa returned.
    		return armazenamentoController;
    }
    
    /**
     * Returns false when MsSqlControlArmazenagem.getInstance() yields null. In that case the field
     * stays null and every delegating method would throw on use.
     */
    protected boolean inicializa() {
    	if ((msSqlControlArmazenagem=MsSqlControlArmazenagem.getInstance())!=null)
    		return true;
    	else
    		return false;
    }
	
	//WMS modelo
	public Integer getModeloID(String valor) {
		return msSqlControlArmazenagem.getModeloID(valor);
	}
	
	public boolean isEndereco(String valor){
		return msSqlControlArmazenagem.isEndereco(valor);
	}
	
	public boolean isModelo(String valor){
		return msSqlControlArmazenagem.isModelo(valor);
	}
	
	//inserir no endereço == entradas
		public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID,
										Integer enderecoDestinoID, Integer modeloID, BigDecimal novaQuantidade){
			// A return value above zero counts as success. Zero or a negative count yields false,
			// so callers cannot tell "nothing inserted" from other failures. The trailing argument
			// is always false from this facade.
			if(msSqlControlArmazenagem.insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, 
														enderecoDestinoID, modeloID, novaQuantidade, false) > 0)
						return true;
					else
						return false;
		}
	
	//remover do endereço == baixas
	public boolean removeDoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, 
									Integer modeloID, BigDecimal novaQuantidade){
		// Same success rule as insertion: only a positive result is true. The trailing argument is
		// always false here too.
		if(msSqlControlArmazenagem.removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, estoqueID, modeloID, novaQuantidade, false)>0){
			return true;
		}else{
			return false;
		}
	}
	
	public Integer getEstoqueID(String ean) {
		return msSqlControlArmazenagem.getEstoqueID(ean);
	}
	
	public Integer getEstoqueID(String ean, ArrayList<String> areasSeparacao){
		return msSqlControlArmazenagem.getEstoqueID(ean, areasSeparacao);
	}
	
	public Integer getEstoqueFixoID(String ean, ArrayList<String> areasSeparacao){
		return msSqlControlArmazenagem.getEstoqueFixoID(ean, areasSeparacao);
	}
	
	public Integer getMovEnderecosItemID(Integer idOS, Integer subOS, Integer modeloID){
		return msSqlControlArmazenagem.getMovEnderecosItemID(idOS, subOS, modeloID);
	}
	
	public Integer getMovEnderecosItemsDetalhesID(Integer modeloID, Integer movEnderecosItemID, Integer enderecoID){
		return msSqlControlArmazenagem.getMovEnderecosItemsDetalhesID(modeloID, movEnderecosItemID, enderecoID);
	}
	
	public String getNumeroNF(Integer idOS){
		return msSqlControlArmazenagem.getNumeroNF(idOS);
	}
	
	public String getNomeEstoqueOrigemByOSID(Integer idOS) {
		return msSqlControlArmazenagem.getNomeEstoqueOrigemByOSID(idOS);
	}

	public Integer getEstoqueIDOrigem(Integer idOS) {
		return msSqlControlArmazenagem.getEstoqueIDOrigem(idOS);
	}

	public ArrayList<Map<String, Object>> getDadosArmazenagem(Integer idOS){
		return msSqlControlArmazenagem.getDadosArmazenagem(idOS);
	}
	
	/**
	 * statusFinal must not be null because toUpperCase is called on it. The comparison ignores
	 * case, so "p" takes the same branch as "P". Nothing is committed here, so the caller commits
	 * or rolls back.
	 */
	public boolean concluirOS(Integer idOS, String statusFinal){
		// For "P" only the OS header status and the closing operator are updated. Items and
		// details keep their current status.
		if(statusFinal.toUpperCase().equals("P")){
			if(setSituacaoOS(idOS, statusFinal) && setOperadorFechamento(idOS))
				return true;
		}else{
			// The steps run in order and stop at the first false. Updates already made are not
			// undone here; the caller's rollbackTran does that. Only details whose status is
			// currently "L" move to statusFinal. Details in any other status stay as they are.
			if(	setSituacaoOS(idOS, statusFinal) &&
				setSituacaoOSItens(idOS, statusFinal) &&
				setSituacaoOSDetalhes(idOS, new String[] {"L"}, statusFinal) &&
				setOperadorFechamento(idOS))
				return true;			
		}
		// Reached whenever any step returned false, including the first one.
		return false;
	}
	
	/**
	 * Updates the sub-OS status, then moves its details from "L" to statusFinal. The second step
	 * is skipped when the first fails, and nothing is undone here.
	 */
	public boolean concluirSubOS(Integer idOS, Integer idSubOS, String statusFinal){
		if(setSituacaoSubOS(idOS, idSubOS, statusFinal) &&
		   setSituacaoSubOSDetalhes(idOS, idSubOS, new String[] {"L"}, statusFinal))
			return true;
		return false;
	}
	
	public boolean setSituacaoOS(Integer idOS, String status){
		return msSqlControlArmazenagem.setSituacaoOS(idOS, status);
	}

	public boolean setSituacaoOSDetalhes(Integer idOS, String[] antigoStatus,String novoStatus){
		return msSqlControlArmazenagem.setSituacaoOSDetalhes(idOS, antigoStatus, novoStatus);
	}
	
	public boolean setSituacaoOSItens(Integer idOS, String status){
		return msSqlControlArmazenagem.setSituacaoOSItens(idOS, status);
	}

	public boolean setSituacaoSubOS(Integer idOS, Integer idSubOS, String status){
		return msSqlControlArmazenagem.setSituacaoSubOS(idOS, idSubOS, status);
	}
	
	public boolean setSituacaoSubOSDetalhes(Integer idOS, Integer idSubOS, String[] antigoStatus,String novoStatus){
		return msSqlControlArmazenagem.setSituacaoSubOSDetalhes(idOS, idSubOS, antigoStatus, novoStatus);
	}

	public Integer getOperadorAbertura(Integer idOS){
		return msSqlControlArmazenagem.getOperadorAbertura(idOS);
	}
	
	public boolean setOperadorAbertura(Integer idOS){
		return msSqlControlArmazenagem.setOperadorAbertura(idOS);
	}
	
	public Object getDataAbertura(Integer idOS){
		return msSqlControlArmazenagem.getDataAbertura(idOS);
	}
	
	public boolean setDataAbertura(Integer idOS){
		return msSqlControlArmazenagem.setDataAbertura(idOS);
	}
	
	public Integer getOperadorFechamento(Integer idOS){
		return msSqlControlArmazenagem.getOperadorFechamento(idOS);
	}
	
	public boolean setOperadorFechamento(Integer idOS){
		return msSqlControlArmazenagem.setOperadorFechamento(idOS);
	}
	
	public boolean isProdutoDaSubOS(Integer idOS, Integer modeloID){
		return msSqlControlArmazenagem.isProdutoDaSubOS(idOS, modeloID);
	}
	
	public boolean isEnderecoDestinoDaOrdemServico(Integer idOS, Integer enderecoID){
		return msSqlControlArmazenagem.isEnderecoDestinoDaOrdemServico(idOS, enderecoID);
	}

	public String getProdutoTipoChecagem(Integer modeloID)	{
		return msSqlControlArmazenagem.getProdutoTipoChecagem(modeloID);
	}
	
	/**
	 * Avança uma fase de um determinado processo
	 * @param processoID - PK da tabela processo
	 * @param faseIDAtual - Fase atual
	 * @param novaFaseID - Fase seguinte
	 * @return true - se atualizou com sucesso <br/>
	 * false - se não atualizou
	 */
	public boolean avancaFase (Integer processoID, Integer faseIDAtual, Integer novaFaseID)	{
		// Moves the process from faseIDAtual to novaFaseID.
		return msSqlControlArmazenagem.avancaFase(processoID, faseIDAtual, novaFaseID);
	}
	
	/**
	 * Verifica a atual fase e avança um processo
	 * @param processoID - PK da tabela processo
	 * @return boolean - true se atualizou com sucesso o processo <br/>
	 * 				   - false se não houve atualização
	 */
	public boolean avancaFase (Integer processoID) {
		// The current phase is looked up by the data layer, so callers pass only the process ID.
		return msSqlControlArmazenagem.avancaFase(processoID);
	}
	
	public ArrayList<Object[]> getSubOSsFinalizadas(Integer idOS) {
		return msSqlControlArmazenagem.getSubOSsFinalizadas(idOS);		
	}
	
	@Deprecated
	public boolean reiniciarContagemItem(Integer movEnderecosItemID, Integer enderecoDestinoID) {
		return msSqlControlArmazenagem.reiniciarContagemItem(movEnderecosItemID, enderecoDestinoID);
	}
	
	public boolean verificaConclusaoOS(Integer idOS) {
		return msSqlControlArmazenagem.verificaConclusaoOS(idOS);
	}
	
	public boolean verificaConclusaoSubOS(Integer idSubOS) {
		return msSqlControlArmazenagem.verificaConclusaoSubOS(idSubOS);
	}
	
	public boolean verificaConclusaoSubOSParcial(Integer idOS, Integer idSubOS) {
		return msSqlControlArmazenagem.verificaConclusaoSubOSParcial(idOS, idSubOS);
	}
	
	/**
	 * Obtém o identificador do processo amarrado a uma OS
	 * @param idOS - PK da tabela movenderecos
	 * @return Integer - Identificador do processo amarrado
	 */
	public Integer getProcessoID (Integer idOS) {
		return msSqlControlArmazenagem.getProcessoID(idOS);
	}
	
	public Integer getProcessoFaseID (Integer processoID) {
		return msSqlControlArmazenagem.getProcessoFaseID(processoID);
	}
	
	/**
	 * Verifica se um determinado processo está carregado
	 * @param processoID - PK da tabela processo
	 * @return boolean - true se está carregado <br/>
	 * 				   - false se não está
	 */
	public boolean isProcessoCarregado (Integer processoID) {
		return msSqlControlArmazenagem.isProcessoCarregado(processoID);
	}
	
	/**
	 * Verifica se o processo selecionado está bloqueado
	 * @param processoID - PK da tabela Processo
	 * @return boolean - true se está bloqueado <br/>
	 * 				   - false se não está bloqueado
	 */
	public boolean isProcessoBloqueado (Integer processoID){
		return msSqlControlArmazenagem.isProcessoBloqueado(processoID);
	}
	
	/**
	 * Obtém a quantidade checada de um produto de um processo
	 * 
	 * @param movEnderecosItemID - PK da tabela MovEnderecosItems
	 * @return Big Decimal - quantidade checada
	 */
	public BigDecimal getQuantidadeChecadaProduto(Integer movEnderecosItemID){
		// Counts over all addresses of the item. The overload below narrows the count to one
		// destination address.
		return msSqlControlArmazenagem.getQuantidadeChecadaProduto(movEnderecosItemID);
	}
	
	/**
	 * Obtém a quantidade checada de um produto em um processo considerando o endereço
	 * 
	 * @param movEnderecosItemID - PK da tabela MovEndereçosItems
	 * @param enderecoDestinoID - PK do endereço destino
	 * @return BigDecimal - quantidade checada
	 */
	public BigDecimal getQuantidadeChecadaProduto(Integer movEnderecosItemID, Integer enderecoDestinoID){
		return msSqlControlArmazenagem.getQuantidadeChecadaProduto(movEnderecosItemID, enderecoDestinoID);
	}

	public boolean insereProdutosRestantes(Integer idOS, Integer idSubOS, Integer enderecoOrigemID, Integer enderecoDestinoID){
		return false;
	}
	
	/**
	 * Insere um produto no endereço <b>MovEnderecosItemsDetalhes</b>
	 * 
	 * @param modeloID - PK da tabela Modelo
	 * @param multiplicador - multiplicador do produto lido
	 * @param enderecoDestinoID - PK do endereço no qual o produto está sendo endereçado
	 * @param movEnderecosItemID - PK da tabela MovEnderecosItems
	 * @return Integer identificador da tabela MovEnderecosItemsDetalhes
	 */	
	public Integer insereProdutoDetalhes (Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID, Integer movEnderecosItemID) {
		return msSqlControlArmazenagem.insereProdutoDetalhes(modeloID, multiplicador, enderecoDestinoID, movEnderecosItemID);
	}
	
	/**
	 * Verifica se um determinado usuário é o usuário responsável por uma OS.
	 * 
	 * @param idOS - PK da tabela movEnderecos
	 * @return boolean - true se foi o responsável <br/>
	 * 				   - false se não foi o responsável
	 */
	public boolean isUsuarioResponsavel (Integer idOS) {
		return msSqlControlArmazenagem.isUsuarioResponsavel(idOS);
	}
	
	/**
	 * Verifica se já foi lido o produto para o determinado endereço
	 * 
	 * @param modeloID - PK da tabela Modelo
	 * @param enderecoDestinoID - PK da tabela Endereco
	 * @param idOS - PK da tabela MovEnderecos
	 * @param idSubOS - PK da tabela MovEnderecosItems
	 * @return <b>boolean</b>
	 * 		   <b>true</b> se produto já foi utilizado para este endereço <br/>
	 * 		   <b>false<b/> se produto não foi utilizado para endereço
	 */
	public boolean isProdutoLidoParaEndereco (Integer modeloID, Integer enderecoDestinoID, Integer idOS, Integer idSubOS) {
		return msSqlControlArmazenagem.isProdutoLidoParaEndereco(modeloID, enderecoDestinoID, idOS, idSubOS);
	}
	
	public BigDecimal getQuantidadeRestanteProduto (Integer movEnderecosItemID){
		return msSqlControlArmazenagem.getQuantidadeRestanteProduto(movEnderecosItemID);
	}
	
	/**
	 * Efetua um rollback na conexão atual
	 */	
	public void rollbackTran () {
		// Discards the pending writes of the insert, remove, status and phase methods on the
		// current connection.
		msSqlControlArmazenagem.rollbackTran();
	}
	
	/**
	 * Efetua um commit na conexão atual
	 */
	public void commitTran () {
		// Makes the pending writes of the insert, remove, status and phase methods permanent.
		// Until this runs they can still be rolled back.
		msSqlControlArmazenagem.commitTran();
	}
	
	public ArrayList<Object[]> getEnderecosDestinoRegras (Integer modeloID) {
		return msSqlControlArmazenagem.getEnderecosDestinoRegras(modeloID);
	}
	
	/**
	 * Carrega um processo
	 * 
	 * @param processoID - PK da tabela processo
	 * @return boolean - true se carregou o processo <br/>
	 * 				   - false se não carregou processo
	 */
	public boolean carregaProcesso (Integer processoID) {
		// Loading, saving and unloading are separate calls. Each reports its own success and none
		// of them calls the others.
		return msSqlControlArmazenagem.carregaProcesso(processoID);
	}
	
	/**
	 * Salva um processo
	 * 
	 * @param processoID - PK da tabela processo
	 * @return boolean - true se salvou o processo <br/>
	 * 				   - false se não salvou processo
	 */
	public boolean salvaProcesso (Integer processoID) {
		return msSqlControlArmazenagem.salvaProcesso(processoID);
	}
	
	/**
	 * Descarrega um processo
	 * 
	 * @param processoID - PK da tabela processo
	 * @return boolean - true se descarregou o processo <br/>
	 * 				   - false se não descarregou processo
	 */
	public boolean descarregaProcesso (Integer processoID) {
		return msSqlControlArmazenagem.descarregaProcesso(processoID);
	}
	
	/**
	 * Obtém o identificador da filial para esta estação
	 * 
	 * @return Integer - Identificador da tabela filiais
	 */
	public Integer getFilialID () {
		return msSqlControlArmazenagem.getFilialID();
	}
	
	public Integer getModeloUnitarioID(Integer idOS, String modeloEAN) {
		return msSqlControlArmazenagem.getModeloUnitarioID(idOS, modeloEAN);
	}
	
	public Integer getModeloUnitarioID(Integer modeloID) {
		return msSqlControlArmazenagem.getModeloUnitarioID(modeloID);
	}
	
	public Integer getModeloUnitarioID (Integer idOS, Integer modeloID) {
		return msSqlControlArmazenagem.getModeloUnitarioID(idOS, modeloID);
	}
	
	public Object[] getModeloUnitarioID (Integer idOS, Integer modeloID, BigDecimal multiplicador) {
		return msSqlControlArmazenagem.getModeloUnitarioID(idOS, modeloID, multiplicador);
	}
	
	public String getModeloEAN(Integer modeloID) {
		return msSqlControlArmazenagem.getModeloEAN(modeloID);
	}
	
	/**
	 * Fills the given grid in place and returns nothing.
	 */
	public void getEnderecosSugeridosToGrade(Integer modeloID, CadastroNavegacaoGrade grade) {
		msSqlControlArmazenagem.getEnderecosSugeridosToGrade(modeloID, grade);
	}

	public String getSituacaoOS (Integer idOS) {
		return msSqlControlArmazenagem.getSituacaoOS(idOS);
	}
	
	@Deprecated
	public Integer getLastMovEnderecoID (Integer estoqueID){
		return msSqlControlArmazenagem.getLastMovEnderecoID(estoqueID);
	}
	
	public Integer selecionarOS (String estoqueEAN) {
		return msSqlControlArmazenagem.selecionarOS(estoqueEAN);
	}
	
	public ArrayList<Integer> getSubOSs (Integer idOS) {
		return msSqlControlArmazenagem.getSubOSs(idOS);
	}
	
	public boolean selecionarSubOS(Integer idOS, Integer idSubOS){
		return msSqlControlArmazenagem.selecionarSubOS(idOS, idSubOS);
	}
	
	public Object[] getAreaRuaOS (Integer idOS) {
		return msSqlControlArmazenagem.getAreaRuaOS(idOS);
	}
	
	/**
	 * Delegates to getEnderecoMovelDestinoID, so the address found is the movable destination for
	 * the EAN.
	 */
	public Integer getEnderecoMovelID(String ean) {
		return msSqlControlArmazenagem.getEnderecoMovelDestinoID(ean);
	}
	
	public ArrayList<Object[]> getEnderecosDoProduto (Integer modeloID) {
		return msSqlControlArmazenagem.getEnderecosDoProduto(modeloID);
	}
	
	/**
	 * Fills the given grid in place with the products of the OS.
	 */
	public void populaGradeProdutos (CadastroNavegacaoGrade grade, Integer idOS) {
		msSqlControlArmazenagem.populaGradeProdutos(grade, idOS);
	}
	
	public void populaGridOSDisponiveis (CadastroNavegacaoGrade grade) {
		msSqlControlArmazenagem.populaGridOSDisponiveis(grade);
	}
	
	public void populaGridSubOSDisponiveis (CadastroNavegacaoGrade grade, Integer idOS){
		msSqlControlArmazenagem.populaGridSubOSDisponiveis(grade, idOS);
	}
	
	public Integer getEnderecoFixoDestinoID(String ean) {
		return msSqlControlArmazenagem.getEnderecoFixoDestinoID(ean);
	}
	
	public ArrayList<Object[]> getSubOSsModelo(Integer idOS, Integer modeloID) {
		return msSqlControlArmazenagem.getSubOSsModelo(idOS, modeloID);
	}
	
	public Object[] getModeloUnitarioID(Integer modeloID, BigDecimal multiplicador) {
		return msSqlControlArmazenagem.getModeloUnitarioID(modeloID, multiplicador);
	}
	
	public boolean isNecessitaTransferencia(Integer idOS) {
		return msSqlControlArmazenagem.isNecessitaTransferencia(idOS);
	}
	
	public boolean criaOSTransferencia(Integer idOS) {
		return msSqlControlArmazenagem.criaOSTransferencia(idOS);
	}
	
	public boolean isEstoqueFixo(Integer estoqueID) {
		return msSqlControlArmazenagem.isEstoqueFixo(estoqueID);
	}
	
	public Integer getEnderecoLegadoID(Integer estoqueID) {
		return msSqlControlArmazenagem.getEnderecoLegadoID(estoqueID);
	}
	
	public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID, Integer modeloID) {
		return msSqlControlArmazenagem.validaCadastroEnderecoAntigoModelo(estoqueID, modeloID);
	}
	
	public boolean ajustaEstoquesEnderecoAntigo(Integer estoqueID, Integer modeloID) {
		return msSqlControlArmazenagem.ajustaEstoquesEnderecoAntigo(estoqueID, modeloID);
	}

	public boolean isExisteSaldoPrevisto(Integer modeloID, Integer estoqueID) {
		return msSqlControlArmazenagem.isExisteSaldoPrevisto(modeloID, estoqueID);
	}
	
	public ArrayList<Object[]> getDestinosDoProduto(Integer modeloID) {
		return msSqlControlArmazenagem.getDestinosDoProduto(modeloID);
	}
	
	public boolean isEstoqueEntrada(Integer estoqueID) {
		return msSqlControlArmazenagem.isEstoqueEntrada(estoqueID);
	}
	
	public BigDecimal GetModCompQuant(Integer modeloLidoID, Integer modeloPedidoID, BigDecimal multiplicadorLido) {
		return msSqlControlArmazenagem.GetModCompQuant(modeloLidoID, modeloPedidoID, multiplicadorLido);
	}
	
	public String getArea(Integer estoqueID) {
		return msSqlControlArmazenagem.getArea(estoqueID);
	}
	
	public Object[] getModeloUnitarioIDEndereco(Integer estoqueID, Integer modeloID, BigDecimal multiplicador){
		return msSqlControlArmazenagem.getModeloUnitarioIDEndereco(estoqueID, modeloID, multiplicador);
	}
	
	public Integer getModeloIDCadastrado(Integer estoqueID) {
		return msSqlControlArmazenagem.getModeloIDCadastrado(estoqueID);
	}
	
	public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID) {
		return msSqlControlArmazenagem.validaCadastroEnderecoAntigoModelo(estoqueID);
	}
	
	public boolean isProdutoRastreavel(Integer id){
		return msSqlControlArmazenagem.isProdutoRastreavel(id);
	}
	
	public Integer getRastreabilidadePendenteID(Integer movEnderecosItemID, Integer modeloId){
		return msSqlControlArmazenagem.getRastreabilidadePendenteID(movEnderecosItemID, modeloId);
	}
	
	public ArrayList<Object[]> verificaResultadoTotalRastreabilidade(Integer idOS){
		return msSqlControlArmazenagem.verificaResultadoTotalRastreabilidade(idOS);
	}
	
	public boolean isProdutoCabeEndereco(Integer estoqueID, Integer modeloID, BigDecimal quant){
		return msSqlControlArmazenagem.isProdutoCabeEndereco(estoqueID, modeloID, quant);
	}

	public boolean isProdutoEnderecoRestrito(Integer estoqueID, Integer modeloID) {
		return msSqlControlArmazenagem.isProdutoEnderecoRestrito(estoqueID, modeloID);
	}
}
