/*
 * Holds a process's current phase, invoice number, document number and its products with
 * quantities.
 */
package com.quadelor.radiofrequencia.model.leitura;

import java.math.BigDecimal;
import java.util.TreeMap;

public class Processo {
	
	public Integer id;
	
	public Integer faseAtualID;
	
	public String numNota;
	public String cpfcnpj;
	
	public TreeMap<Produto, BigDecimal> produtos = new TreeMap<Produto, BigDecimal>(); // <Produto, Quantidade>
	
	/**
	 * Scans the keys one by one comparing ids, and returns null when no product matches.
	 */
	public Produto getProduto(Integer id) {
		for (Produto produto: this.produtos.keySet()) {
			if (produto.id.equals(id)) {
				return produto;
			}
		}
		return null;
	}

}
