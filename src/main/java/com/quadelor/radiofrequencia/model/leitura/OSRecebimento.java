/*
 * Drives receiving: a scan that resolves to an address becomes the current address, and later
 * product scans are stored in it with their quantities.
 */
package com.quadelor.radiofrequencia.model.leitura;

import java.math.BigDecimal;

public class OSRecebimento extends OrdemServico {
	
	protected Endereco enderecoAtual;
	
	public boolean leituraEndereco(String ean) {
		ElementoLeitura o = this.elementoLeitura.registraLeitura(ean);
		if (o != null && o.isEndereco()) {
			this.enderecoAtual = (Endereco) o;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false until an address has been read. Even a rejected scan still goes through
	 * registraLeitura, so it fills the cache and the last read.
	 */
	public boolean leituraProduto(String ean, BigDecimal quant) {
		if (this.enderecoAtual != null) {
			ElementoLeitura o = this.elementoLeitura.registraLeitura(ean);
			if (o != null && o.isProduto()) {
				this.enderecoAtual.insereProduto((Produto) o, quant);
				return true;
			}
		}
		return false;
	}

}
