/*
 * An address element that also records which products it holds and their quantities, in a map
 * ordered by Produto.compareTo, that is by product id.
 */
package com.quadelor.radiofrequencia.model.leitura;

import java.math.BigDecimal;
import java.util.TreeMap;

public class Endereco extends ElementoLeitura {
	
	protected TreeMap<Produto, BigDecimal> produtos = new TreeMap<Produto, BigDecimal>(); // <Produto, Quantidade>
	
	public Endereco() {
		super();
	}
	public Endereco(Integer id, String ean) {
		super(id, ean);
	}
	
	public boolean isVazio() {
		return this.produtos.isEmpty();
	}
	
	/**
	 * A product with an id already present has its quantity replaced, not added to.
	 */
	public void insereProduto(Produto p, BigDecimal quant) {
		this.produtos.put(p, quant);
	}
}
