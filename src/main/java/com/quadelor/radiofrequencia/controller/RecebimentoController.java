/*
 * Connects the receiving screens to the receiving data store. Almost every method passes its
 * arguments unchanged to one shared MsSqlControlRecebimento instance and returns that result. The
 * few methods with logic chain several store updates with short-circuit &&. Such a chain stops at
 * the first step that reports false and returns false, and the earlier steps are not undone here.
 * The avancaFase overloads pick which phase moves to request from the phase read back from the
 * store and from Config settings. Apart from commitTran and rollbackTran, no method here ends a
 * transaction; that is left to the caller.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlRecebimento;
import com.quadelor.radiofrequencia.util.UtilMensagem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public final class RecebimentoController {

	/**
	 * Created on the first getRecebimentoController call and returned to every later caller, so
	 * all callers share one controller and one store handle.
	 */
	private static RecebimentoController controller;
	/**
	 * Obtained once in the constructor. Every delegating method uses this same handle, so any
	 * state it keeps is shared by all of them.
	 */
	private MsSqlControlRecebimento msSqlControlRecebimento; 

	private RecebimentoController(){
		msSqlControlRecebimento = MsSqlControlRecebimento.getInstance();
	}

	public static RecebimentoController getRecebimentoController(){
		if(controller == null){
			controller = new RecebimentoController();
		}
		return controller;
	}
	
	public Integer getEstoqueDestinoID(String ean){
		return msSqlControlRecebimento.getEstoqueDestinoID(ean);
	}
	
	public Integer getEstoqueID(String ean){
		return msSqlControlRecebimento.getEstoqueID(ean);
	}
	
	public boolean atualizaRegistroMovEnderecosItems(Integer movEnderecosItemID){
		return msSqlControlRecebimento.atualizaRegistroMovEnderecosItems(movEnderecosItemID);
	}
	
	public Integer getMovEnderecosItemsDetalhesID(Integer movEnderecosItemID, Integer enderecoID){
		return msSqlControlRecebimento.getMovEnderecosItemsDetalhesID(movEnderecosItemID, enderecoID);
	}
	
	public ArrayList<Map<String, Object>> getDadosRecebimento(Integer idOS){
		return msSqlControlRecebimento.getDadosRecebimento(idOS);
	}
	
	/**
	 * Closes a service order in steps that stop at the first failure, and returns true only when
	 * every step of the chosen path reports success.
	 */
	public boolean concluirOS(Integer idOS, String statusFinal){
		// The status is upper-cased before the comparison, so "p" and "P" both take the short
		// path: set the order status, then the closing operator. A null status throws
		// NullPointerException here.
		if(statusFinal.toUpperCase().equals("P")){
			if(setSituacaoOS(idOS, statusFinal) && setOperadorFechamento(idOS))
				return true;
		}else{
			// Any other status, for example "F", runs four steps in order: the order status, the
			// item status set to "F", details still in "L" moved to "F", and the closing operator.
			// If the item update fails, the details and the operator are not touched.
			if(setSituacaoOS(idOS, statusFinal)	&& setSituacaoOSItens(idOS, "F") && setSituacaoOSDetalhes(idOS, new String[]{"L"}, "F") && setOperadorFechamento(idOS))
				return true;
		}
		return false;
	}
	
	public boolean setSituacaoOS(Integer idOS, String status){
		return msSqlControlRecebimento.setSituacaoOS(idOS, status);
	}
	
	public boolean setSituacaoOSItens(Integer idOS, String status){
		return msSqlControlRecebimento.setSituacaoOSItens(idOS, status);
	}
	
	public boolean setSituacaoOSDetalhes(Integer idOS, String[] antigoStatus, String novoStatus){
		return msSqlControlRecebimento.setSituacaoOSDetalhes(idOS, antigoStatus, novoStatus);
	}

	/**
	 * Resets an order through four store calls in a fixed order: the order, its items, their
	 * details, then its stock-movement status set to Config's getMovEstoqueStatus_NaoAfetaMov
	 * value. It returns true only when all four succeed. A false from an early call skips the rest
	 * and leaves the earlier resets for the caller to commit or roll back.
	 */
	public boolean reiniciarOS(Integer idOS) {
		if(msSqlControlRecebimento.reiniciarOS(idOS) &&
			msSqlControlRecebimento.reiniciarOSItems(idOS) &&
			msSqlControlRecebimento.reiniciarOSItemsDetalhes(idOS) &&
			msSqlControlRecebimento.reiniciarOSMovEstoquesStatus(idOS, Config.getConfig().getMovEstoqueStatus_NaoAfetaMov())
		)
			return true;
		else
			return false;
	}

	public ArrayList<Map<String, Object>> getProdutosDoProcesso(Integer idOS) {
		return msSqlControlRecebimento.getProdutosDoProcesso(idOS);
	}

	public boolean isNadaAReiniciar(Integer idOS){
		return msSqlControlRecebimento.isNadaAReiniciar(idOS);
	}

	public ArrayList<Map<String, Object>> getResultadoChecagem(Integer idOS){
		return msSqlControlRecebimento.getResultadoChecagem(idOS);
	}

	public boolean isUsuarioResponsavel(Integer idOS){
		return msSqlControlRecebimento.isUsuarioResponsavel(idOS);
	}

	/**
	 * Restarts the count of one item in three steps. It resets the count, sets the movement status
	 * to the same configured value reiniciarOS uses, then refreshes the record through this
	 * class's one-argument atualizaRegistroMovEnderecosItems. Each step runs only if the previous
	 * one returned true.
	 */
	public boolean reiniciarContagemItem(Integer movEnderecosItemID){
		if(
			msSqlControlRecebimento.reiniciarContagemItem(movEnderecosItemID) &&
			msSqlControlRecebimento.atualizaMovEstoquesStatus(movEnderecosItemID, Config.getConfig().getMovEstoqueStatus_NaoAfetaMov()) &&
			atualizaRegistroMovEnderecosItems(movEnderecosItemID)
		)
			return true;
		else
			return false;
	}


	/**
	 * Two-argument overload keyed by order and model instead of a movement item ID;
	 * reiniciarContagemItem uses the one-argument form, not this one.
	 */
	public boolean atualizaRegistroMovEnderecosItems(Integer OSID, Integer modeloID){
		return msSqlControlRecebimento.atualizaRegistroMovEnderecosItems(OSID, modeloID);
	}


	public boolean atualizaMovEstoquesStatus(Integer movEnderecosItemID, Integer status){
		return msSqlControlRecebimento.atualizaMovEstoquesStatus(movEnderecosItemID, status);
	}

	public boolean isEnderecoMovelDisponivel(Integer enderecoID, Integer OSID){
		return msSqlControlRecebimento.isEnderecoMovelDisponivel(enderecoID, OSID);
	}

	public boolean isProcessoCarregado(Integer processoID){
		return msSqlControlRecebimento.isProcessoCarregado(processoID);
	}

	public boolean isProcessoBloqueado(Integer processoID){
		return msSqlControlRecebimento.isProcessoBloqueado(processoID);
	}

	public Integer getProcessoID(Integer OSID) {
		return msSqlControlRecebimento.getProcessoID(OSID);
	}

	/**
	 * Requests a move only toward two targets, the configured EmAvaliacao and Pendencia phases.
	 * Any other target, or a null current phase from getProcessoFaseID, ends in false without a
	 * store call. Phases are compared with equals, so Integer IDs match by value.
	 */
	public boolean avancaFase(Integer processoID, Integer novaFase){
		Integer faseAtual = getProcessoFaseID(processoID);
		if(faseAtual != null){
			// Once a current phase exists, a null novaFase throws NullPointerException here.
			if(novaFase.equals(Config.getConfig().getProcFaseID_Receb_EmAvaliacao())){
				if(faseAtual.equals(Config.getConfig().getProcFaseID_Receb_Pendencia())){
					// From Pendencia the code does not jump straight to EmAvaliacao. It first
					// moves the process to Checagem, and only if that succeeds does it request
					// Checagem to EmAvaliacao. A failed first move falls through to false.
					if(msSqlControlRecebimento.avancaFase(processoID, faseAtual, Config.getConfig().getProcFaseID_Receb_Checagem())){
						return msSqlControlRecebimento.avancaFase(processoID, Config.getConfig().getProcFaseID_Receb_Checagem(), novaFase);
					}
				}else{
					// From any other current phase, the move to EmAvaliacao is requested directly,
					// passing the phase just read together with the target.
					return msSqlControlRecebimento.avancaFase(processoID, faseAtual, novaFase);
				}
			}else if(novaFase.equals(Config.getConfig().getProcFaseID_Receb_Pendencia())){
				// A process already in Pendencia counts as success, so this returns true without a
				// store call.
				if(faseAtual.equals(novaFase)){
					return true;
				}else{
					return msSqlControlRecebimento.avancaFase(processoID, faseAtual, novaFase);
				}
			}
		}
		return false;
	}

	/**
	 * Advances without a named target and acts only on a process in Checagem or Pendencia. For
	 * example, a process read as Pendencia is first moved to Checagem. Its phase is then read
	 * again, and if it now equals Checagem, the store's two-argument avancaFase is called and its
	 * result returned.
	 */
	public boolean avancaFase(Integer processoID){
		Integer faseAtual = getProcessoFaseID(processoID);
		if(faseAtual != null){
			if(faseAtual.equals(Config.getConfig().getProcFaseID_Receb_Checagem())){
				return msSqlControlRecebimento.avancaFase(processoID, faseAtual);
			}
			else if(faseAtual.equals(Config.getConfig().getProcFaseID_Receb_Pendencia())){
				if(msSqlControlRecebimento.avancaFase(processoID, faseAtual, Config.getConfig().getProcFaseID_Receb_Checagem())){
					// The phase is read from the store again rather than assumed. The final
					// advance therefore runs only when the store reports Checagem after the first
					// move.
					faseAtual = getProcessoFaseID(processoID);
					if(faseAtual.equals(Config.getConfig().getProcFaseID_Receb_Checagem())){
						return msSqlControlRecebimento.avancaFase(processoID, faseAtual);
					}
				}
			}else{
				// Any other current phase shows the message keyed "erro.fase.atual.diferente" and
				// returns false. A null phase returns false with no message.
				UtilMensagem.exibeMensagem(null, "", "erro.fase.atual.diferente");
			}
		}
		return false;
	}


	public Integer getProcessoFaseID(Integer processoID) {
		return msSqlControlRecebimento.getProcessoFaseID(processoID);
	}


	public Integer getMovEnderecosItemID(Integer OSID, Integer modeloOSID){
		return msSqlControlRecebimento.getMovEnderecosItemID(OSID, modeloOSID);
	}


	public String getNumeroNF(Integer idOS){
		return msSqlControlRecebimento.getNumeroNF(idOS);
	}
	
	public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalhesID,
			Integer estoqueID, Integer modeloID, BigDecimal quantidadeMovimentada){
		return msSqlControlRecebimento.insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalhesID,
				estoqueID, modeloID, quantidadeMovimentada);
	}


	public Integer getModeloID(String modeloEAN){
		return msSqlControlRecebimento.getModeloID(modeloEAN);
	}

	public boolean isProdutoDaOrdemServico(Integer OSID, Integer modeloID){
		return msSqlControlRecebimento.isProdutoDaOrdemServico(OSID, modeloID);
	}


	public String getProdutoTipoChecagem(Integer modeloID){
		return msSqlControlRecebimento.getProdutoTipoChecagem(modeloID);
	}


	public ArrayList<Integer> verificaCubagemOS(Integer OSID){
		return msSqlControlRecebimento.verificaCubagemOS(OSID);
	}


	public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID, Integer movEnderecosItemID){
		return msSqlControlRecebimento.insereProdutoDetalhes(modeloID, multiplicador, enderecoDestinoID, movEnderecosItemID);
	}


	public Integer criaMovEnderecosItems(Integer OSID, Integer modeloID){
		return msSqlControlRecebimento.criaMovEnderecosItems(OSID, modeloID);
	}


	public Integer getOperadorAbertura(Integer idOS){
		return msSqlControlRecebimento.getOperadorAbertura(idOS);
	}


	public boolean setOperadorAbertura(Integer idOS){
		return msSqlControlRecebimento.setOperadorAbertura(idOS);
	}


	public Object getDataAbertura(Integer idOS){
		return msSqlControlRecebimento.getDataAbertura(idOS);
	}


	public boolean setDataAbertura(Integer idOS){
		return msSqlControlRecebimento.setDataAbertura(idOS);
	}


	public Integer getOperadorFechamento(Integer OSID) {
		return msSqlControlRecebimento.getOperadorFechamento(OSID);
	}

	public boolean setOperadorFechamento(Integer OSID) {
		return msSqlControlRecebimento.setOperadorFechamento(OSID);
	}


	/**
	 * Together with commitTran, this is the only way this class offers to end the store's work.
	 * The multi-step methods above leave that choice to the caller.
	 */
	public void rollbackTran(){
		msSqlControlRecebimento.rollbackTran();
	}

	public void commitTran(){
		msSqlControlRecebimento.commitTran();
	}
	
	public String getSituacaoOS(Integer idOS){
		return msSqlControlRecebimento.getSituacaoOS(idOS);
	}


	public boolean atualizaProcItemQuantChecada(Integer processoID, Integer OSID){
		return msSqlControlRecebimento.atualizaProcItemQuantChecada(processoID, OSID);
	}

	public boolean carregaProcesso(Integer procID){
		return msSqlControlRecebimento.carregaProcesso(procID);
	}

	public boolean salvaProcesso(Integer procID){
		return msSqlControlRecebimento.salvaProcesso(procID);
	}

	public boolean descarregaProcesso(Integer procID){
		return msSqlControlRecebimento.descarregaProcesso(procID);
	}

	public boolean selecionarOS(Integer idOS){
		return msSqlControlRecebimento.selecionarOS(idOS);
	}

	public ArrayList<Object[]> getEnderecosSugeridos(Integer modeloCompostoID){
		return msSqlControlRecebimento.getEnderecosSugeridos(modeloCompostoID);
	}

	/**
	 * The overloads of getModeloUnitarioID are told apart only by parameter types, so swapping the
	 * two Integers of the (Integer, Integer) form still compiles.
	 */
	public Integer getModeloUnitarioID(Integer OSID, String modeloUnitarioEAN){
		return msSqlControlRecebimento.getModeloUnitarioID(OSID, modeloUnitarioEAN);
	}

	public Integer getModeloUnitarioID(Integer OSID, Integer modeloID){
		return msSqlControlRecebimento.getModeloUnitarioID(OSID, modeloID);
	}

	public Integer getModeloUnitarioID(Integer modeloID){
		return msSqlControlRecebimento.getModeloUnitarioID(modeloID);
	}

	public Object[] getModeloUnitarioID(Integer OSID, Integer modeloID, BigDecimal multiplicador){
		return msSqlControlRecebimento.getModeloUnitarioID(OSID, modeloID, multiplicador);
	}

	public String getModeloEAN(Integer modeloID){
		return msSqlControlRecebimento.getModeloEAN(modeloID);
	}

	public String getModeloEANDescricao(Integer modeloID){
		return msSqlControlRecebimento.getModeloEANDescricao(modeloID);
	}

	/**
	 * Unlike the other methods, this one goes through ArmazenamentoController's shared instance
	 * instead of this class's store handle, passing the grid along unchanged.
	 */
	public void getEnderecosSugeridosToGrade(Integer modeloCompostoID, CadastroNavegacaoGrade grid){
		ArmazenamentoController.getArmazenamentoController().getEnderecosSugeridosToGrade(modeloCompostoID, grid);
	}

	public BigDecimal getQuantidadeChecadaProduto(Integer movEnderecosItemID){
		return msSqlControlRecebimento.getQuantidadeChecadaProduto(movEnderecosItemID);
	}

	public BigDecimal getQuantidadeRestanteProduto(Integer movEnderecosItemID){
		return msSqlControlRecebimento.getQuantidadeRestanteProduto(movEnderecosItemID);
	}

	public Integer getMovEnderecosItemsDetalhesID(Integer movEnderecosItemID, Integer enderecoID, Integer modeloChecadoID){
		return msSqlControlRecebimento.getMovEnderecosItemsDetalhesID(movEnderecosItemID, enderecoID, modeloChecadoID);
	}

	public Object[] getModeloUnitarioID(Integer modeloID, BigDecimal multiplicador) {
		return msSqlControlRecebimento.getModeloUnitarioID(modeloID, multiplicador);
	}

	public void atualizaGrade(CadastroNavegacaoGrade gradeOS) {
		msSqlControlRecebimento.atualizaGrade(gradeOS);
	}

	public Integer getEstoqueMovelID(String numeroCodigo, ArrayList<String> areasSeparacao){
		return msSqlControlRecebimento.getEstoqueMovelID(numeroCodigo, areasSeparacao);
	}

	public boolean isEnderecoMovelEmUsoRecebimentos(Integer endereco_id){
		return msSqlControlRecebimento.isEnderecoMovelEmUsoRecebimentos(endereco_id);
		
	}

	public boolean isArmazenagemIniciada(Integer idOS){
		return msSqlControlRecebimento.isArmazenagemIniciada(idOS);
	}
	
	public boolean isProdutoRastreavel(Integer modeloID){
		return msSqlControlRecebimento.isProdutoRastreavel(modeloID);
	}

	public Integer getRastreabilidadePendenteID(Integer movEnderecosItemID, Integer modeloID){
		return msSqlControlRecebimento.getRastreabilidadePendenteID(movEnderecosItemID, modeloID);
	}
	
	public ArrayList<Object[]> verificaResultadoTotalRastreabilidade(Integer OSID){
		return msSqlControlRecebimento.verificaResultadoTotalRastreabilidade(OSID);
	}

}
