package com.quadelor.radiofrequencia.model.leitura;

import java.math.BigDecimal;

/**
 * isProduto() is true for instances of this class and its subclasses.
 */
public class Produto extends ElementoLeitura {
	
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
}
