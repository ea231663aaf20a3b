package com.quadelor.radiofrequencia.model.leitura;

import java.math.BigDecimal;

/**
 * isProduto() is true for instances of this class and its subclasses. Ordered by id, so it can key
 * the product maps of Endereco and Processo.
 */
public class Produto extends ElementoLeitura implements Comparable<Produto> {
	
	public String tipoChecagem;
	
	public BigDecimal pesoLiquido;
	
	public BigDecimal largura;
	public BigDecimal altura;
	public BigDecimal profundidade;
	public BigDecimal pesoGramas;
	public String descricao;
	
	public boolean avisadoCubagem = false;

	public Produto() {
		super();
	}
	public Produto(Integer id, String ean) {
		super(id, ean);
	}
	
	public int compareTo(Produto p) {
		return this.id.compareTo(p.id);
	}
}
