/*
 * Resolves a scanned EAN into an element, which is an Endereco when the controller finds a stock
 * ID for it and otherwise whatever getModelo returns. Each result is cached in two static maps, by
 * EAN and by ID, shared by every instance. The instance that ran the lookup keeps it as its last
 * read. Stock IDs and model IDs go into the same ID map, so an equal ID replaces the earlier
 * entry.
 */
package com.quadelor.radiofrequencia.model.leitura;

import com.quadelor.radiofrequencia.controller.ElementoLeituraController;

import java.util.TreeMap;

public class ElementoLeitura {
	
	public Integer id;
	public String ean;
	
	/**
	 * Set only when a lookup returns an element, so a failed or blank read keeps the previous
	 * value.
	 */
	protected ElementoLeitura ultimaLeitura = null;
	
	protected static TreeMap<String, ElementoLeitura> elementosByEAN = new TreeMap<String, ElementoLeitura>();
	protected static TreeMap<Integer, ElementoLeitura> elementosByID = new TreeMap<Integer, ElementoLeitura>();
	
	protected ElementoLeitura() {
	}
	
	protected ElementoLeitura(Integer id, String ean) {
		this.id = id;
		this.ean = ean;
	}
	
	/**
	 * A null or blank EAN returns null at once. The EAN is trimmed before any lookup, so " 789"
	 * and "789" share one cache entry.
	 */
	public ElementoLeitura registraLeitura(String ean) {
		if (ean == null || ean.trim().isEmpty()) {
			return null;
		}
		ean = ean.trim();
		
		// Localiza no cache por EAN
		ElementoLeitura o = ElementoLeitura.elementosByEAN.get(ean);
		// A cache hit skips both controller calls.
		if (o != null) {
			this.ultimaLeitura = o;
			return o;
		}
		
		// Tenta encontrar ID de Estoque. Se conseguir, o EAN fornecido é de um Endereço
		Integer id = ElementoLeituraController.getElementoLeituraController().getEstoqueID(ean);
		if (id != null) {
			o = new Endereco(id, ean);
			ElementoLeitura.elementosByID.put(id, o);
			ElementoLeitura.elementosByEAN.put(ean, o);
			this.ultimaLeitura = o;
		}
		else {
			// Não encontrou, então é um Produto
			o = ElementoLeituraController.getElementoLeituraController().getModelo(ean);
			if (o != null) {
				ElementoLeitura.elementosByID.put(o.id, o);
				ElementoLeitura.elementosByEAN.put(ean, o);
				this.ultimaLeitura = o;
			}
		}
		return o;
	}
	
	public static ElementoLeitura getElemento(Integer id) {
		return ElementoLeitura.elementosByID.get(id);
	}
	public static ElementoLeitura getElemento(String ean) {
		return ElementoLeitura.elementosByEAN.get(ean);
	}
	
	public ElementoLeitura getUltimaLeitura() {
		return ultimaLeitura;
	}
	
	public boolean isEndereco() {
		return this instanceof Endereco;
	}
	public boolean isProduto() {
		return this instanceof Produto;
	}
	
}
