/*
 * Base for service orders, holding their ID, status, process and the ElementoLeitura used to
 * resolve scans.
 */
package com.quadelor.radiofrequencia.model.leitura;

public class OrdemServico {
	
	protected Integer id;
	protected String status;
	
	protected Processo processo;
	
	protected ElementoLeitura elementoLeitura;
	
	/**
	 * Of the two constructors, only this one creates elementoLeitura.
	 */
	protected OrdemServico() {
		this.elementoLeitura = new ElementoLeitura();
	}
	
	protected OrdemServico(Integer id, String status) {
		
	}

}
