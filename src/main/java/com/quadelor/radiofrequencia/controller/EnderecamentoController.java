/*
 * Serves the addressing screens: it links a model to a fixed stock location, checks location type,
 * capacity, restriction and planned balances, and records who opened and closed an addressing
 * order. Nearly every method forwards to the MsSqlControlEnderecamento singleton held by this
 * lazily created controller. zerarSaldoEndereco goes to AjusteEstoqueController instead.
 * criaMovEnderecosItems turns the delegate's count into a boolean. Writes, commitTran and
 * rollbackTran share one data-access object.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlEnderecamento;

import java.util.ArrayList;

public final class EnderecamentoController{

	/**
	 * Created by the first getEnderecamentoController call; later calls return this same object.
	 */
	private static EnderecamentoController controller;
	private MsSqlControlEnderecamento msSqlControlEnderecamento;
	
	private EnderecamentoController(){
		msSqlControlEnderecamento = MsSqlControlEnderecamento.getInstance();
	}

	public static EnderecamentoController getEnderecamentoController(){
		if(controller==null){
			controller = new EnderecamentoController();
		}
		return controller;
	}

	public void rollbackTran() {
		msSqlControlEnderecamento.rollbackTran();
	}
	
	public void commitTran() {
		msSqlControlEnderecamento.commitTran();
	}

	public boolean desvincularEnderecamento(Integer estoqueID) {
		return msSqlControlEnderecamento.desvincularEnderecamento(estoqueID);
	}

	public Integer getEstoqueFixoID(String ean) {
		return msSqlControlEnderecamento.getEstoqueFixoID(ean);
	}

	public boolean isEstoqueFixo(Integer estoqueID) {
		return msSqlControlEnderecamento.isEstoqueFixo(estoqueID);
	}
	
	public Integer getEnderecoLegadoID(Integer estoqueID) {
		return msSqlControlEnderecamento.getEnderecoLegadoID(estoqueID);
	}
	
	public boolean isEstoqueEntrada(Integer estoqueID) {
		return msSqlControlEnderecamento.isEstoqueEntrada(estoqueID);
	}
	
	public Integer getModeloID(String ean) {
		return msSqlControlEnderecamento.getModeloID(ean);
	}

	public boolean ajustaEstoquesEnderecoAntigo(Integer estoqueID, Integer modeloID) {
		return msSqlControlEnderecamento.ajustaEstoquesEnderecoAntigo(estoqueID, modeloID);
	}

	public boolean setVinculoEstoquesRegras(Integer estoqueID, Integer modeloID) {
		return msSqlControlEnderecamento.setVinculoEstoquesRegras(estoqueID, modeloID);
	}

	public boolean isExisteSaldoPrevisto(Integer estoqueID) {
		return msSqlControlEnderecamento.isExisteSaldoPrevisto(estoqueID);
	}

	/**
	 * Both grade methods fill the supplied CadastroNavegacaoGrade and return nothing. One is keyed
	 * by a location ID, the other by a model ID.
	 */
	public void getProdutosDoEnderecoToGrade(Integer enderecoID, CadastroNavegacaoGrade grade) {
		msSqlControlEnderecamento.getProdutosDoEnderecoToGrade(enderecoID, grade);
	}

	public void getEnderecosDoProdutoToGrade(Integer modeloID, CadastroNavegacaoGrade grade) {
		msSqlControlEnderecamento.getEnderecosDoProdutoToGrade(modeloID, grade);
	}

	public Integer getModeloIDCadastrado(Integer estoqueID) {
		return msSqlControlEnderecamento.getModeloIDCadastrado(estoqueID);
	}

	public String getModeloEAN(Integer modeloID) {
		return msSqlControlEnderecamento.getModeloEAN(modeloID);
	}

	public String getModeloEANDescricao(Integer modeloID) {
		return msSqlControlEnderecamento.getModeloEANDescricao(modeloID);
	}

	public String getModeloCurvaABC(Integer modeloId) {
		return msSqlControlEnderecamento.getModeloCurvaABC(modeloId);
	}

	public String getEnderecoCurvaABC(Integer estoqueId) {
		return msSqlControlEnderecamento.getEnderecoCurvaABC(estoqueId);
	}

	/**
	 * Zeroing the balance is not done through this class's data-access object. It is handed to the
	 * AjusteEstoqueController singleton.
	 */
	public boolean zerarSaldoEndereco(Integer estoqueID) {
		return AjusteEstoqueController.getAjusteEstoqueController().zerarSaldoEndereco(estoqueID);
	}

	/**
	 * Opening and closing data are stored per order ID. The setters take no operator or date
	 * argument, so those values are filled in by the data-access layer.
	 */
	public Integer getOperadorAbertura(Integer idOS) {
		return msSqlControlEnderecamento.getOperadorAbertura(idOS);
	}

	public boolean setOperadorAbertura(Integer idOS) {
		return msSqlControlEnderecamento.setOperadorAbertura(idOS);
	}

	/**
	 * Returns Object, so the caller receives the date in whatever type the data-access layer gives
	 * back.
	 */
	public Object getDataAbertura(Integer idOS) {
		return msSqlControlEnderecamento.getDataAbertura(idOS);
	}

	public boolean setDataAbertura(Integer idOS) {
		return msSqlControlEnderecamento.setDataAbertura(idOS);
	}

	public Integer getOperadorFechamento(Integer idOS) {
		return msSqlControlEnderecamento.getOperadorFechamento(idOS);
	}

	public boolean setOperadorFechamento(Integer idOS) {
		return msSqlControlEnderecamento.setOperadorFechamento(idOS);
	}

	public ArrayList<Object[]> getModeloSaldoAtualCadastrado(Integer estoqueID){
		return msSqlControlEnderecamento.getModeloSaldoAtualCadastrado(estoqueID);
	}

	/**
	 * Returns an Integer ID from the delegate. criaMovEnderecosItems takes an order ID and a stock
	 * ID, matching this result and this argument.
	 */
	public Integer criaMovEnderecosEnderecamento(Integer estoqueID){
		return msSqlControlEnderecamento.criaMovEnderecosEnderecamento(estoqueID);
	}

	public boolean criaMovEnderecosItems(Integer idOS, Integer estoqueID){
		// Any count other than zero yields true (for example, 3 items created gives true); zero
		// yields false.
		if(msSqlControlEnderecamento.criaMovEnderecosItems(idOS, estoqueID)==0){
			return false;
		}else{
			return true;
		}
	}

	public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID){
		return msSqlControlEnderecamento.validaCadastroEnderecoAntigoModelo(estoqueID);
	}

	/**
	 * The capacity and restriction checks take the stock ID and model ID in the same order and
	 * return the delegate's result unchanged.
	 */
	public boolean isProdutoCabeEndereco(Integer estoqueID, Integer modeloID){
		return msSqlControlEnderecamento.isProdutoCabeEndereco(estoqueID, modeloID);
	}

	public boolean isProdutoEnderecoRestrito(Integer estoqueID, Integer modeloID){
		return msSqlControlEnderecamento.isProdutoEnderecoRestrito(estoqueID, modeloID);
	}	
}
