/*
 * Offers stock-adjustment operations by forwarding each call, with arguments unchanged, to one
 * MsSqlControlAjusteEstoque obtained at construction. These cover EAN lookups, address contents
 * and balances, inserting or removing quantities, traceability checks, movement creation, open and
 * close stamps, and transaction end. The only method that changes a result is
 * criaMovEnderecosItems, which turns a number into a boolean. The controller never calls
 * commitTran or rollbackTran itself, so ending a transaction is left to callers.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlAjusteEstoque;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AjusteEstoqueController {
	
	/**
	 * Lazily created shared instance; stays null until getAjusteEstoqueController is first called.
	 */
	private static AjusteEstoqueController controller;
	/**
	 * Delegate fetched once in the constructor; every public method goes through this reference.
	 */
	private MsSqlControlAjusteEstoque msSqlControlAjusteEstoque;
	
	private AjusteEstoqueController() {
        msSqlControlAjusteEstoque = MsSqlControlAjusteEstoque.getInstance();
    }

	/**
	 * Check-then-create without a lock: the first call builds the controller and later calls
	 * return that same object.
	 */
	public static AjusteEstoqueController getAjusteEstoqueController() {
		if (controller == null)
			controller = new AjusteEstoqueController();
		
		return controller;
	}

	/**
	 * Lookups by EAN string pass the code straight through; no null or format checks happen here.
	 */
	public Integer getEstoqueID(String ean) {
		return msSqlControlAjusteEstoque.getEstoqueID(ean);
	}
	
	public Integer getModeloID (String ean) {
		return msSqlControlAjusteEstoque.getModeloID(ean);
	}

	/**
	 * Returns nothing: the address id and the grade are both handed to the delegate, so any output
	 * reaches the caller through that grade.
	 */
	public void getProdutosDoEnderecoToGrade(Integer enderecoID, CadastroNavegacaoGrade grade) {
		msSqlControlAjusteEstoque.getProdutosDoEnderecoToGrade(enderecoID, grade);
	}

	/**
	 * The array is returned as the delegate builds it; this class neither reads nor validates its
	 * contents.
	 */
	public Object[] getModeloUnitarioID(Integer modeloID, BigDecimal multiplicador) {
		return msSqlControlAjusteEstoque.getModeloUnitarioID(modeloID, multiplicador);		
	}

	public String getProdutoTipoChecagem (Integer modeloID) {
		return msSqlControlAjusteEstoque.getProdutoTipoChecagem(modeloID);
	}

	public boolean zerarSaldoEndereco(Integer estoqueID) {
		return msSqlControlAjusteEstoque.zerarSaldoEndereco(estoqueID);
	}

	/**
	 * Both transaction calls only forward, and nothing else here uses them.
	 */
	public void rollbackTran() {
		msSqlControlAjusteEstoque.rollbackTran();
	}

	public void commitTran() {
		msSqlControlAjusteEstoque.commitTran();
	}
	
	/**
	 * Takes a destination address id, whereas removeDoEndereco takes a stock id; each forwards all
	 * six values in the same order.
	 */
	public boolean insereNoEndereco(Integer processoID, 
			Integer movEnderecosItemID, 
			Integer movEnderecosItemsDetalheID,
			Integer enderecoDestinoID,
			Integer modeloID,
			BigDecimal novaQuantidade) {
		
		return msSqlControlAjusteEstoque.insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, enderecoDestinoID, modeloID, novaQuantidade);		
	}

	public boolean removeDoEndereco(Integer processoID, 
			Integer movEnderecosItemID,
			Integer movEnderecosItemsDetalheID,
			Integer estoqueID,
			Integer modeloID,
			BigDecimal novaQuantidade) {
		
		return msSqlControlAjusteEstoque.removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, estoqueID, modeloID, novaQuantidade);
	}

	public boolean isProdutoRastreavel (Integer modeloID) {
		return msSqlControlAjusteEstoque.isProdutoRastreavel(modeloID);
	}
	
	public Integer getRastreabilidadePendenteID(Integer movEnderecosItemID, Integer modeloID) {
		return msSqlControlAjusteEstoque.getRastreabilidadePendenteID(movEnderecosItemID, modeloID);
	}
	
	public Integer getEstoqueFixoID(String ean) {
		return msSqlControlAjusteEstoque.getEstoqueFixoID(ean);
	}

	public boolean isEstoqueFixo (Integer estoqueID) {
		return msSqlControlAjusteEstoque.isEstoqueFixo(estoqueID);
	}

	public Integer getEnderecoLegadoID(Integer estoqueID) {
		return msSqlControlAjusteEstoque.getEnderecoLegadoID(estoqueID);
	}

	/**
	 * Overloaded with a version that takes only the stock id; each overload forwards to the
	 * delegate overload with the same parameters.
	 */
	public boolean validaCadastroEnderecoAntigoModelo (Integer estoqueID, Integer modeloID) {
		return msSqlControlAjusteEstoque.validaCadastroEnderecoAntigoModelo(estoqueID, modeloID);
	}

	public boolean validaCadastroEnderecoAntigoModelo (Integer estoqueID) {
		return msSqlControlAjusteEstoque.validaCadastroEnderecoAntigoModelo(estoqueID);
	}

	public boolean ajustaEstoquesEnderecoAntigo (Integer estoqueID, Integer modeloID) {
		return msSqlControlAjusteEstoque.ajustaEstoquesEnderecoAntigo(estoqueID, modeloID);
	}

	public boolean isExisteSaldoPrevisto (Integer modeloID, Integer estoqueEntradaID) {
		return msSqlControlAjusteEstoque.isExisteSaldoPrevisto(modeloID, estoqueEntradaID);
	}

	public boolean isEstoqueEntrada (Integer estoqueEntradaID) {
		return msSqlControlAjusteEstoque.isEstoqueEntrada(estoqueEntradaID);
	}

	/**
	 * Yields a movement id of the kind taken by criaMovEnderecosItems, getMovEnderecosItemID and
	 * the open/close stamp methods.
	 */
	public Integer criaMovEnderecosAjusteEstoque(Integer enderecoOrigemID) {
		return msSqlControlAjusteEstoque.criaMovEnderecosAjusteEstoque(enderecoOrigemID);
	}

	public Integer insereProdutoDetalhes (Integer movEnderecosItemID, Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID) {
		return msSqlControlAjusteEstoque.insereProdutoDetalhes(movEnderecosItemID, modeloID, multiplicador, enderecoDestinoID);
	}

	public boolean criaMovEnderecosItems(Integer movEnderecosID, Integer enderecoID) {
		
		// Maps the numeric result to a boolean: 0 gives false, while any other value, such as 1 or
		// -1, gives true.
		if (msSqlControlAjusteEstoque.criaMovEnderecosItems(movEnderecosID, enderecoID) != 0)
			return true;
		else
			return false;
	}
	
	public Integer getMovEnderecosItemID (Integer movEnderecosID, Integer modeloID) {
		return msSqlControlAjusteEstoque.getMovEnderecosItemID(movEnderecosID, modeloID);
	}

	/**
	 * Opening operator, opening date and closing operator come as get/set pairs keyed by the
	 * movement id. The setters take only that id, so the value written is chosen by the delegate.
	 */
	public Integer getOperadorAbertura (Integer movEnderecosID) {
		return msSqlControlAjusteEstoque.getOperadorAbertura(movEnderecosID);
	}
	
	public boolean setOperadorAbertura (Integer movEnderecosID) {
		return msSqlControlAjusteEstoque.setOperadorAbertura(movEnderecosID);
	}

	public Object getDataAbertura (Integer movEnderecosID) {
		return msSqlControlAjusteEstoque.getDataAbertura(movEnderecosID);
	}
	
	public boolean setDataAbertura(Integer movEnderecoID) {
		return msSqlControlAjusteEstoque.setDataAbertura(movEnderecoID);
	}

	public Integer getOperadorFechamento(Integer movEnderecosID) {
		return msSqlControlAjusteEstoque.getOperadorFechamento(movEnderecosID);
	}

	public boolean setOperadorFechamento (Integer movEnderecosID) {
		return msSqlControlAjusteEstoque.setOperadorFechamento(movEnderecosID);
	}

	public Integer getModeloIDCadastrado(Integer estoqueID) {
		return msSqlControlAjusteEstoque.getModeloIDCadastrado(estoqueID);
	}

	public String getModeloEANDescricao(Integer modeloID) {
		return msSqlControlAjusteEstoque.getModeloEANDescricao(modeloID);
	}

	public String getEnderecoCurvaABC(Integer estoqueId) {
		return msSqlControlAjusteEstoque.getEnderecoCurvaABC(estoqueId);
	}

	/**
	 * Each row is an Object array whose layout the delegate defines; the list is passed through
	 * unchanged.
	 */
	public ArrayList<Object[]> getModeloSaldoAtualCadastrado(Integer estoqueID) {
		return msSqlControlAjusteEstoque.getModeloSaldoAtualCadastrado(estoqueID);
	}
	
	public Object[] getModeloUnitarioIDEndereco(Integer estoqueID, Integer modeloID, BigDecimal multiplicador) {
		return msSqlControlAjusteEstoque.getModeloUnitarioIDEndereco(estoqueID, modeloID, multiplicador);
	}
	
	/**
	 * The fit check is done entirely by the delegate; quant is forwarded without rounding or range
	 * checks.
	 */
	public boolean isProdutoCabeEndereco(Integer estoqueID, Integer modeloID, BigDecimal quant) {
		return msSqlControlAjusteEstoque.isProdutoCabeEndereco(estoqueID, modeloID, quant);
	}

	/**
	 * Restriction is decided per stock and model pair, both forwarded as given.
	 */
	public boolean isProdutoEnderecoRestrito(Integer estoqueID, Integer modeloID) {
		return msSqlControlAjusteEstoque.isProdutoEnderecoRestrito(estoqueID, modeloID);
	}

}
