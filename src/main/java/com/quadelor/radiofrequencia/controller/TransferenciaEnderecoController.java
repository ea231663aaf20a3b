/*
 * Gives callers one lazily created instance that forwards address-transfer operations on an OS to
 * a MsSqlControlTransferenciaEndereco obtained once in the constructor. A few operations go
 * instead to the singletons of TransferenciaController, AjusteEstoqueController and
 * EnderecamentoController, so one caller can reach them all through this class. The only logic of
 * its own is in concluirOS, which chains several status updates and stops at the first that
 * returns false. commitTran and rollbackTran are plain forwards too, so the caller chooses when to
 * call them after the other operations.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlTransferenciaEndereco;

import java.math.BigDecimal;
import java.util.ArrayList;

public final class TransferenciaEnderecoController {

	/**
	 * Shared instance; it stays null until the first call to getTransferenciaEnderecoController
	 * creates it.
	 */
	private static TransferenciaEnderecoController controller;
	/**
	 * Set once in the constructor from the data layer's own getInstance and reused by every
	 * forwarding method below.
	 */
	private MsSqlControlTransferenciaEndereco msSqlControlTransferenciaEndereco;
	
	/**
	 * Private, so the static getter is the only way to get an instance.
	 */
	private TransferenciaEnderecoController() {
		this.msSqlControlTransferenciaEndereco = MsSqlControlTransferenciaEndereco.getInstance();
	}
	
	public static TransferenciaEnderecoController getTransferenciaEnderecoController() {
		// The first call builds the instance and later calls return that same object, so the
		// data-layer reference is fetched only once.
		if (controller == null) {
			controller = new TransferenciaEnderecoController();
		}
		return controller;
	}
	
	/**
	 * Only forwards to the data layer; this class keeps no transaction state of its own.
	 */
	public void rollbackTran() {
		this.msSqlControlTransferenciaEndereco.rollbackTran();
	}

	public void commitTran() {
		this.msSqlControlTransferenciaEndereco.commitTran();
	}
	
	public Integer getEstoqueFixoID(String ean) {
		return this.msSqlControlTransferenciaEndereco.getEstoqueFixoID(ean);
	}
	
	
	public boolean isEstoqueFixo(Integer estoqueID) {
		return this.msSqlControlTransferenciaEndereco.isEstoqueFixo(estoqueID);
	}
	
	public Integer getEnderecoLegadoID(Integer estoqueID) {
		return this.msSqlControlTransferenciaEndereco.getEnderecoLegadoID(estoqueID);
	}
	
	
	public boolean isEstoqueEntrada(Integer estoqueID) {
		return this.msSqlControlTransferenciaEndereco.isEstoqueEntrada(estoqueID);
	}
	
	
	public Integer getModeloID(String ean) {
		return this.msSqlControlTransferenciaEndereco.getModeloID(ean);
	}
	
	
	public String getProdutoTipoChecagem(Integer modeloID) {
		return this.msSqlControlTransferenciaEndereco.getProdutoTipoChecagem(modeloID);
	}
	
	public Integer getMEndItemModeloID(Integer idOS) {
		return this.msSqlControlTransferenciaEndereco.getMEndItemModeloID(idOS);
	}
	
	
	public String getModeloEAN(Integer modeloID) {
		return this.msSqlControlTransferenciaEndereco.getModeloEAN(modeloID);
	}


	public String getEnderecoCurvaABC(Integer estoqueId) {
		return this.msSqlControlTransferenciaEndereco.getEnderecoCurvaABC(estoqueId);
	}
	
	public String getArea(Integer estoqueID) {
		return this.msSqlControlTransferenciaEndereco.getArea(estoqueID);
	}
	
	public Integer getUltimaOSAberta(Integer estoqueID) {
		return this.msSqlControlTransferenciaEndereco.getUltimaOSAberta(estoqueID);
	}
	
	
	public Integer criaMovEnderecosTransferencia(Integer estoqueOrigemID) {
		return this.msSqlControlTransferenciaEndereco.criaMovEnderecosTransferencia(estoqueOrigemID);
	}
	
	public Integer getEstoqueID(String ean) {
		return this.msSqlControlTransferenciaEndereco.getEstoqueID(ean);
	}
	
	public Integer getModeloIDCadastrado(Integer estoqueID) {
		return this.msSqlControlTransferenciaEndereco.getModeloIDCadastrado(estoqueID);
	}

	public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID, Integer modeloID) {
		return this.msSqlControlTransferenciaEndereco.validaCadastroEnderecoAntigoModelo(estoqueID, modeloID);
	}

	
	public boolean isProdutoRastreavel(Integer modeloId) {
		return this.msSqlControlTransferenciaEndereco.isProdutoRastreavel(modeloId);
	}
	
	public Integer getRastreabilidadePendenteID(Integer movEnderecosItemID, Integer modeloID) {
		return this.msSqlControlTransferenciaEndereco.getRastreabilidadePendenteID(movEnderecosItemID, modeloID);
	}
	
	/**
	 * Overload that checks the pending balance for one model at one address; the single-argument
	 * version below checks the address alone.
	 */
	public boolean isExisteSaldoPrevisto(Integer modeloID, Integer estoqueID) {
		return this.msSqlControlTransferenciaEndereco.isExisteSaldoPrevisto(modeloID, estoqueID);
	}
	public boolean isExisteSaldoPrevisto(Integer estoqueID) {
		return this.msSqlControlTransferenciaEndereco.isExisteSaldoPrevisto(estoqueID);
	}
	
	public void atualizaGridOS(CadastroNavegacaoGrade gradeOS) {
		this.msSqlControlTransferenciaEndereco.atualizaGridOS(gradeOS);
	}
	
	public boolean selecionarOS(Integer idOS) {
		return this.msSqlControlTransferenciaEndereco.selecionarOS(idOS);
	}
	
	public Integer getOperadorAbertura(Integer idOS) {
		return this.msSqlControlTransferenciaEndereco.getOperadorAbertura(idOS);
	}
	
	public boolean setOperadorAbertura(Integer idOS) {
		return this.msSqlControlTransferenciaEndereco.setOperadorAbertura(idOS);
	}
	
	/**
	 * Returned as Object just as the data layer gives it, so the caller must know the value's real
	 * type.
	 */
	public Object getDataAbertura(Integer idOS) {
		return this.msSqlControlTransferenciaEndereco.getDataAbertura(idOS);
	}
	
	public boolean setDataAbertura(Integer idOS) {
		return this.msSqlControlTransferenciaEndereco.setDataAbertura(idOS);
	}
	
	public void populaGridProgresso(CadastroNavegacaoGrade gradeProgresso, Integer idOS) {
		this.msSqlControlTransferenciaEndereco.populaGridProgresso(gradeProgresso, idOS);
	}
	
	public Integer getOrigemRestrita(Integer idOS) {
		return this.msSqlControlTransferenciaEndereco.getOrigemRestrita(idOS);
	}

	public String getEstoqueEAN(Integer estoqueID) {
		return this.msSqlControlTransferenciaEndereco.getEstoqueEAN(estoqueID);
	}
	
	/**
	 * Uses TransferenciaController rather than this class's data layer and always passes true as
	 * the third argument; the other two arguments go through unchanged.
	 */
	public boolean criaMovEnderecosItems(Integer idOS, Integer estoqueID) {
		return TransferenciaController.getTransferenciaController().criaMovEnderecosItems(idOS, estoqueID, true);
	}
	
	public boolean ajustaEstoquesEnderecoAntigo(Integer estoqueID, Integer modeloID) {
		return this.msSqlControlTransferenciaEndereco.ajustaEstoquesEnderecoAntigo(estoqueID, modeloID);
	}
	
	public Integer getMovEnderecosItemID(Integer idOS, Integer modeloID) {
		return this.msSqlControlTransferenciaEndereco.getMovEnderecosItemID(idOS, modeloID);
	}
	
	/**
	 * Mirrors removeDoEndereco below with the same argument order, except that the fourth argument
	 * here is the destination address, not the address being emptied.
	 */
	public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID, Integer modeloID, BigDecimal novaQuantidade) {
		return this.msSqlControlTransferenciaEndereco.insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, enderecoDestinoID, modeloID, novaQuantidade);
	}
	
	public boolean removeDoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, Integer modeloID, BigDecimal novaQuantidade) {
		return this.msSqlControlTransferenciaEndereco.removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, estoqueID, modeloID, novaQuantidade);
	}

	/**
	 * Name starts with a capital G; callers must use it as written. The quantity arithmetic
	 * happens in the data layer and is returned as BigDecimal.
	 */
	public BigDecimal GetModCompQuant(Integer modeloLidoID, Integer modeloPedidoID, BigDecimal multiplicadorLido) {
		return this.msSqlControlTransferenciaEndereco.GetModCompQuant(modeloLidoID, modeloPedidoID, multiplicadorLido);
	}

	public boolean validaModCompQuant(Integer modeloLidoID, Integer modeloPedidoID) {
		return this.msSqlControlTransferenciaEndereco.validaModCompQuant(modeloLidoID, modeloPedidoID);
	}
	
	/**
	 * Delegated to TransferenciaController; each Object[] row holds whatever columns that
	 * controller returns.
	 */
	public ArrayList<Object[]> getModeloSaldoAtualCadastrado(Integer estoqueID) {
		return TransferenciaController.getTransferenciaController().getModeloSaldoAtualCadastrado(estoqueID);
	}
	
	/**
	 * Zeroing the address balance is done by AjusteEstoqueController, not by this class's data
	 * layer.
	 */
	public boolean zerarSaldoEndereco(Integer estoqueID) {
		return AjusteEstoqueController.getAjusteEstoqueController().zerarSaldoEndereco(estoqueID);
	}
	
	/**
	 * Unlinking the address is done by EnderecamentoController's singleton.
	 */
	public boolean desvincularEnderecamento(Integer estoqueID) {
		return EnderecamentoController.getEnderecamentoController().desvincularEnderecamento(estoqueID);
	}

	/**
	 * Passes true as the second argument, the same flag criaMovEnderecosItems passes to
	 * TransferenciaController.
	 */
	public boolean verificaConclusaoOS(Integer idOS) {
		return TransferenciaController.getTransferenciaController().verificaConclusaoOS(idOS, true);
	}
	
	/**
	 * A null statusFinal throws NullPointerException at toUpperCase. "P" or "p" sets only the OS
	 * status and the closing operator. Any other value also moves the items, and the details still
	 * in status "L", to statusFinal. The status is written as passed, not uppercased. Example: "F"
	 * runs setSituacaoOS, setSituacaoOSItens, setSituacaoOSDetalhes(idOS, {"L"}, "F"), then
	 * setOperadorFechamento. Because && short-circuits, a false from any step skips the steps
	 * after it and returns false, while updates already made are not undone here.
	 */
	public boolean concluirOS(Integer idOS, String statusFinal) {
		if (statusFinal.toUpperCase().equals("P")) {
			if (this.setSituacaoOS(idOS, statusFinal) && this.setOperadorFechamento(idOS)) {
				return true;
			}
		} else {
			if (this.setSituacaoOS(idOS, statusFinal) && this.setSituacaoOSItens(idOS, statusFinal) && this.setSituacaoOSDetalhes(idOS, new String[] {"L"}, statusFinal) && this.setOperadorFechamento(idOS)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean setSituacaoOS(Integer idOS, String status) {
		return this.msSqlControlTransferenciaEndereco.setSituacaoOS(idOS, status);
	}
	
	public boolean setSituacaoOSItens(Integer idOS, String status) {
		return this.msSqlControlTransferenciaEndereco.setSituacaoOSItens(idOS, status);
	}
	
	/**
	 * antigoStatus lists the current statuses to match; concluirOS passes only "L".
	 */
	public boolean setSituacaoOSDetalhes(Integer idOS, String[] antigoStatus, String novoStatus) {
		return this.msSqlControlTransferenciaEndereco.setSituacaoOSDetalhes(idOS, antigoStatus, novoStatus);
	}
	
	public boolean setOperadorFechamento(Integer idOS) {
		return this.msSqlControlTransferenciaEndereco.setOperadorFechamento(idOS);
	}
	
	/**
	 * Returns the Integer the data layer gives back for the inserted detail, unchanged.
	 */
	public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador, Integer enderecoOrigemID, Integer enderecoDestinoID, Integer movEnderecosItemID) {
		return this.msSqlControlTransferenciaEndereco.insereProdutoDetalhes(modeloID, multiplicador, enderecoOrigemID, enderecoDestinoID, movEnderecosItemID);
	}

	public String getModeloEANDescricao(Integer modeloID) {
		return this.msSqlControlTransferenciaEndereco.getModeloEANDescricao(modeloID);
	}

	/**
	 * Single-argument overload of the address-and-model check above; the data layer decides what
	 * it checks without a model.
	 */
	public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID) {
		return this.msSqlControlTransferenciaEndereco.validaCadastroEnderecoAntigoModelo(estoqueID);
	}
	

	public String getSituacaoOS(Integer idOS) {
		return this.msSqlControlTransferenciaEndereco.getSituacaoOS(idOS);
	}
	
	public boolean isAreaSeparacaoIgual(Integer estoqueIDOrigem, Integer estoqueIDDestino) {
		return this.msSqlControlTransferenciaEndereco.isAreaSeparacaoIgual(estoqueIDOrigem, estoqueIDDestino);
	}
	
	/**
	 * The capacity test for quant is done entirely in the data layer; this class adds no bounds or
	 * rounding.
	 */
	public boolean isProdutoCabeEndereco(Integer estoqueID, Integer modeloID, BigDecimal quant) {
		return this.msSqlControlTransferenciaEndereco.isProdutoCabeEndereco(estoqueID, modeloID, quant);
	}
	
	public boolean isProdutoEnderecoRestrito(Integer estoqueID, Integer modeloID) {
		return this.msSqlControlTransferenciaEndereco.isProdutoEnderecoRestrito(estoqueID, modeloID);
	}
}
