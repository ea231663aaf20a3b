/*
 * Tells what a scanned EAN refers to (a stock location, a model, or neither) and builds a Produto
 * from the model row. Every query, and commit and rollback, go through the
 * MsSqlControlElementoLeitura singleton. The controller is a lazily created singleton, and the
 * data-access reference is a static field filled by its constructor.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlElementoLeitura;
import com.quadelor.radiofrequencia.model.leitura.Produto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class ElementoLeituraController {
	private static ElementoLeituraController instance;
	private static MsSqlControlElementoLeitura msSqlControlElementoLeitura;

	private ElementoLeituraController(){
		msSqlControlElementoLeitura = MsSqlControlElementoLeitura.getInstance();
	}

	public static ElementoLeituraController getElementoLeituraController(){
		if(instance == null){
			instance = new ElementoLeituraController();
		}
		return instance;
	}
	
	public Integer getEstoqueID(String ean){
		return msSqlControlElementoLeitura.getEstoqueID(ean);
	}
	
	public Integer getModeloID(String ean){
		return msSqlControlElementoLeitura.getModeloID(ean);
	}

	/**
	 * Only the first row is read. The result is null when the query gives null, returns the
	 * Conexao.ERRO list itself (compared by reference) or returns no rows. ModVerificaSaida and
	 * Modelo are read with toString, so a null in either column throws, while the BigDecimal
	 * columns may hold null.
	 */
	public Produto getModelo(String ean) {
		Produto o = null;
		ArrayList<Map<String, Object>> row = msSqlControlElementoLeitura.getModelo(ean);
		if(row!=null && row!=Conexao.ERRO && !row.isEmpty()){
			o = new Produto();
			o.id = (Integer) row.get(0).get("Modelo_ID");
			o.ean = ean;
			o.tipoChecagem = row.get(0).get("ModVerificaSaida").toString();
			o.descricao = row.get(0).get("Modelo").toString();
			o.pesoLiquido = (BigDecimal) row.get(0).get("PesoLiq");
			o.largura = (BigDecimal) row.get(0).get("ModLargura");
			o.altura = (BigDecimal) row.get(0).get("ModAltura");
			o.profundidade = (BigDecimal) row.get(0).get("ModProfundidade");
			o.pesoGramas = (BigDecimal) row.get(0).get("ModPesoEmGramas");
		}
		return o;
	}

	public boolean isEndereco(String ean) {
		return msSqlControlElementoLeitura.isEndereco(ean);
	}

	public boolean isModelo(String ean) {
		return msSqlControlElementoLeitura.isModelo(ean);
	}

	public void rollbackTran() {
		msSqlControlElementoLeitura.rollbackTran();
	}
	
	public void commitTran() {
		msSqlControlElementoLeitura.commitTran();
	}

}
