/*
 * Gives the storage-order creation screens one shared entry point. Each public method passes its
 * arguments to the single MsSqlControlCriacaoArmazenagem object held by the controller and returns
 * that object's result unchanged. Lookup methods turn EANs into IDs and back, and quantity methods
 * return BigDecimal balances. The populaGrid and ToGrade methods fill a CadastroNavegacaoGrade
 * passed in by the caller instead of returning rows. The write methods and commitTran and
 * rollbackTran all reach that same data-access object.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlCriacaoArmazenagem;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Final class with a private constructor, so getCriacaoArmazenagemController is the only way to
 * get an instance.
 */
public final class CriacaoArmazenagemController {

	/**
	 * Created on the first getCriacaoArmazenagemController call and returned by every later call.
	 */
	private static CriacaoArmazenagemController controller;
	/**
	 * Set once in the constructor from MsSqlControlCriacaoArmazenagem.getInstance(); every method
	 * below delegates to this reference.
	 */
	private MsSqlControlCriacaoArmazenagem msSqlControlCriacaoArmazenagem;
	
	private CriacaoArmazenagemController() {
		msSqlControlCriacaoArmazenagem = MsSqlControlCriacaoArmazenagem.getInstance();
	}
	
	/**
	 * Builds the controller lazily while the field is null, so the data-access object is fetched
	 * on first use and not when the class loads.
	 */
	public static CriacaoArmazenagemController getCriacaoArmazenagemController() {
		if(controller == null) {
			controller = new CriacaoArmazenagemController();
		}
		return controller;
	}
	
	/**
	 * EAN-to-ID and ID-to-EAN lookups return whatever Integer or String the data-access layer
	 * produces; no conversion or checking happens here.
	 */
	public Integer selecionarEnderecoOrigem(String estoqueEAN) {
		return msSqlControlCriacaoArmazenagem.selecionarEnderecoOrigem(estoqueEAN);
	}
	
	/**
	 * The list of separation areas is passed on as given, together with the EAN, as a filter for
	 * finding the mobile stock ID.
	 */
	public Integer getEstoqueMovelID(String ean, ArrayList<String> areasSeparacao) {
		return msSqlControlCriacaoArmazenagem.getEstoqueMovelID(ean, areasSeparacao);
	}
	
	public String getEstoqueEAN(Integer estoqueID) {
		return msSqlControlCriacaoArmazenagem.getEstoqueEAN(estoqueID);
	}

	public ArrayList<Integer> getSubOSs(Integer enderecoOrigemID) {
		return msSqlControlCriacaoArmazenagem.getSubOSs(enderecoOrigemID);
	}

	public boolean selecionarSubOS(Integer estoqueOrigemID, Integer idSubOS) {
		return msSqlControlCriacaoArmazenagem.selecionarSubOS(estoqueOrigemID, idSubOS);
	}

	public Integer getModeloID(String ean) {
		return msSqlControlCriacaoArmazenagem.getModeloID(ean);
	}

	public String getModeloEAN(Integer modeloID) {
		return msSqlControlCriacaoArmazenagem.getModeloEAN(modeloID);
	}
	
	/**
	 * Remaining quantity can be asked for in three ways, each scoped to one stock ID: by order
	 * plus model, by movement item, or by process plus model.
	 */
	public BigDecimal getQuantidadeRestanteProduto(Integer idOS, Integer modeloID, Integer estoqueID) {
		return msSqlControlCriacaoArmazenagem.getQuantidadeRestanteProduto(idOS, modeloID, estoqueID);
	}
	
	public BigDecimal getQuantidadeRestanteProdutoByOSItemID(Integer movEnderecosItemID, Integer estoqueID) {
		return msSqlControlCriacaoArmazenagem.getQuantidadeRestanteProdutoByOSItemID(movEnderecosItemID, estoqueID);
	}

	public BigDecimal getQuantidadeRestanteProdutoProcesso(Integer processoID, Integer modeloID, Integer estoqueID) {
		return msSqlControlCriacaoArmazenagem.getQuantidadeRestanteProdutoProcesso(processoID, modeloID, estoqueID);
	}

	public boolean isProdutoDaSubOS(Integer modeloID, Integer enderecoOrigemID) {
		return msSqlControlCriacaoArmazenagem.isProdutoDaSubOS(modeloID, enderecoOrigemID);
	}

	public ArrayList<Object[]> getEnderecosDoProduto(Integer modeloID) {
		return msSqlControlCriacaoArmazenagem.getEnderecosDoProduto(modeloID);
	}

	/**
	 * The parameter order differs from the delegate: this method takes the area before the street
	 * but passes rua before areaSeparacao to the data-access call.
	 */
	public boolean verificaCompatibilidadeRuaArea(Integer modeloID, String areaSeparacao, Integer rua) {
		return msSqlControlCriacaoArmazenagem.verificaCompatibilidadeRuaArea(modeloID, rua, areaSeparacao);
	}

	public boolean isEnderecoMovelDestinoDisponivel(Integer estoqueID) {
		return msSqlControlCriacaoArmazenagem.isEnderecoMovelDestinoDisponivel(estoqueID);
	}
	
	/**
	 * Returns nothing; the rows are written into the grade passed in, so the caller reads them
	 * from that grade after the call.
	 */
	public void getAreasRuasToGrade(Integer modeloID, CadastroNavegacaoGrade grade) {
		msSqlControlCriacaoArmazenagem.getAreasRuasToGrade(modeloID, grade);
	}
	
	public ArrayList<Object[]> getNovaOS(Integer estoqueID) {
		return msSqlControlCriacaoArmazenagem.getNovaOS(estoqueID);
	}

	public Integer getNovaOSID(Integer estoqueID, String areaSeparacao, Integer rua) {
		return msSqlControlCriacaoArmazenagem.getNovaOSID(estoqueID, areaSeparacao, rua);
	}

	/**
	 * criaOSArmazenagem and getNovaOSID take the same stock, area and street triple, and
	 * atualizaAreaRuaOS writes area and street onto an existing order ID.
	 */
	public Integer criaOSArmazenagem(Integer estoqueID, String areaSeparacao, Integer rua) {
		return msSqlControlCriacaoArmazenagem.criaOSArmazenagem(estoqueID, areaSeparacao, rua);
	}

	public boolean atualizaAreaRuaOS(Integer idNovaOS, String areaSeparacao, Integer rua) {
		return msSqlControlCriacaoArmazenagem.atualizaAreaRuaOS(idNovaOS, areaSeparacao, rua);
	}

	/**
	 * Rollback and commit go to the same data-access object that every write method in this
	 * controller uses.
	 */
	public void rollbackTran() {
		msSqlControlCriacaoArmazenagem.rollbackTran();
	}
	
	public void commitTran() {
		msSqlControlCriacaoArmazenagem.commitTran();
	}

	public boolean insereProduto(Integer idNovaOS, String areaSeparacao, Integer ruaDestino, Integer ultimoEnderecoDestinoIDLido, Integer modeloID, BigDecimal quant, Integer idSubOS) {
		return msSqlControlCriacaoArmazenagem.insereProduto(idNovaOS, modeloID, quant, idSubOS);
	}

	public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer enderecoDestinoID, Integer modeloID, BigDecimal novaQuantidade) {
		return msSqlControlCriacaoArmazenagem.insereNoEndereco(processoID, movEnderecosItemID, enderecoDestinoID, modeloID, novaQuantidade);
	}
	
	public boolean removeDoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, Integer modeloID, BigDecimal novaQuantidade) {
		return msSqlControlCriacaoArmazenagem.removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, estoqueID, modeloID, novaQuantidade);
	}

	public ArrayList<Object[]> getAreasRuasModelo(Integer modeloID) {
		return msSqlControlCriacaoArmazenagem.getAreasRuasModelo(modeloID);
	}

	/**
	 * Checked quantities come in two forms: by order, sub-order and unit model, or by sub-order
	 * and exact model.
	 */
	public BigDecimal getQuantidadeChecadaProdutoUnitario(Integer idOS, Integer idSubOS, Integer modeloUnitarioID) {
		return msSqlControlCriacaoArmazenagem.getQuantidadeChecadaProdutoUnitario(idOS, idSubOS, modeloUnitarioID);
	}
	
	public BigDecimal getQuantidadeChecadaProdutoExato(Integer idSubOS, Integer modeloID) {
		return msSqlControlCriacaoArmazenagem.getQuantidadeChecadaProdutoExato(idSubOS, modeloID);
	}

	public boolean verificaNecessidade(Integer idSubOS, String areaSeparacao, Integer ruaDestino) {
		return msSqlControlCriacaoArmazenagem.verificaNecessidade(idSubOS, areaSeparacao, ruaDestino);
	}
	
	/**
	 * getModeloUnitarioID has four overloads. The ones keyed by order plus model, or by model
	 * alone, return an Integer ID. The two that also take a multiplicador return an Object[] row
	 * whose layout is set by the data-access layer.
	 */
	public Integer getModeloUnitarioID(Integer idOS, Integer modeloID) {
		return msSqlControlCriacaoArmazenagem.getModeloUnitarioID(idOS, modeloID);
	}

	public Object[] getModeloUnitarioID(Integer modeloID, BigDecimal multiplicador) {
		return msSqlControlCriacaoArmazenagem.getModeloUnitarioID(modeloID, multiplicador);
	}

	public Object[] getModeloUnitarioID(Integer idSubOS, Integer modeloID, BigDecimal multiplicador) {
		return msSqlControlCriacaoArmazenagem.getModeloUnitarioID(idSubOS, modeloID, multiplicador);
	}

	public BigDecimal GetModCompQuant(Integer modeloLidoID, Integer modeloPedidoID, BigDecimal multiplicadorLido) {
		return msSqlControlCriacaoArmazenagem.GetModCompQuant(modeloLidoID, modeloPedidoID, multiplicadorLido);
	}
	
	/**
	 * Like getAreasRuasToGrade, the populaGrid methods write into the supplied grade and return
	 * nothing. The origins and destinations variants take no filter besides the grade.
	 */
	public void populaGridProgresso(Integer enderecoMovelOrigemID, CadastroNavegacaoGrade grade) {
		msSqlControlCriacaoArmazenagem.populaGridProgresso(enderecoMovelOrigemID, grade);
	}

	public void populaGridOrigensDisponiveis(CadastroNavegacaoGrade grade) {
		msSqlControlCriacaoArmazenagem.populaGridOrigensDisponiveis(grade);
	}
	
	public void populaGridSubOS(Integer estoqueOrigem, CadastroNavegacaoGrade grade) {
		msSqlControlCriacaoArmazenagem.populaGridSubOS(estoqueOrigem, grade);
	}

	public Integer getModeloUnitarioID(Integer modeloID) {
		return msSqlControlCriacaoArmazenagem.getModeloUnitarioID(modeloID);
	}
	
	public void populaGridDestinosDisponiveis(CadastroNavegacaoGrade grade) {
		msSqlControlCriacaoArmazenagem.populaGridDestinosDisponiveis(grade);
	}

	public boolean geraOSDaOrigem(Integer novaOSID, Integer estoqueOrigemID, Integer estoqueDestinoID) {
		return msSqlControlCriacaoArmazenagem.geraOSDaOrigem(novaOSID, estoqueOrigemID, estoqueDestinoID);
	}
	
	public ArrayList<Object[]> getSubOSsModelo(Integer estoqueID, Integer modeloID) {
		return msSqlControlCriacaoArmazenagem.getSubOSsModelo(estoqueID, modeloID);
	}

	/**
	 * Unlike the boolean inserts, this returns an Integer from the data-access layer, so the
	 * caller gets a value back rather than only a success flag.
	 */
	public Integer insereRetirada(Integer idSubOS, Integer modeloUnitarioID, Integer modeloLidoID, Integer estoqueID, BigDecimal quant) {
		return msSqlControlCriacaoArmazenagem.insereRetirada(idSubOS, modeloUnitarioID, modeloLidoID, estoqueID, quant);
	}

	public boolean verificaSeparacaoRealizada(Integer estoqueOrigemID) {
		return msSqlControlCriacaoArmazenagem.verificaSeparacaoRealizada(estoqueOrigemID);
	}

	public boolean isExisteOSIncompleta(Integer estoqueID) {
		return msSqlControlCriacaoArmazenagem.isExisteOSIncompleta(estoqueID);
	}
	
	public ArrayList<Object[]> getResultadoChecagemByEnderecoId(Integer enderecoId) {
		return msSqlControlCriacaoArmazenagem.getResultadoChecagemByEnderecoId(enderecoId);
	}

	public String getModeloEANDescricao(Integer id) {
		return msSqlControlCriacaoArmazenagem.getModeloEANDescricao(id);
	}

}
