/*
 * Holds the data of a purchase process on top of Processo: the supplier, the list of purchase
 * items, a separate supplier for receiving, and the numeroNota string. It only stores and returns
 * these values.
 */
package com.quadelor.radiofrequencia.model;

import com.quadelor.radiofrequencia.model.leitura.Processo;

import java.util.List;

public class ProcessoCompra extends Processo {

	private Fornecedor fornecedor;
	/**
	 * The setter keeps the list reference it receives, and the getter returns that same list,
	 * which is null until setItens is called.
	 */
	private List<ProcessoCompraItens> itens;
	/**
	 * Kept apart from fornecedor, so the receiving supplier can differ from the purchase supplier.
	 */
	private Fornecedor fornecedorRecebimento;
	private String numeroNota;

	public ProcessoCompra() {
		super();
	}

	/**
	 * Fornecedor do processo de compra.
	 */
	public Fornecedor getFornecedor() {
		return fornecedor;
	}

	public void setFornecedor(Fornecedor fornecedor) {
		this.fornecedor = fornecedor;
	}

	public List<ProcessoCompraItens> getItens() {
		return itens;
	}

	public void setItens(List<ProcessoCompraItens> itens) {
		this.itens = itens;
	}

	/**
	 * Fornecedor do recebimento do processo de compra.
	 *
	 */
	public Fornecedor getFornecedorRecebimento() {
		return fornecedorRecebimento;
	}

	public void setFornecedorRecebimento(Fornecedor fornecedorRecebimento) {
		this.fornecedorRecebimento = fornecedorRecebimento;
	}

	public String getNumeroNota() {
		return this.numeroNota;
	}

	public void setNumeroNota(String numeroNota) {
		this.numeroNota = numeroNota;
	}

}
