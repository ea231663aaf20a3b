/*
 * Forwards traceability operations to one shared MsSqlControlRastreabilidade instance and returns
 * its values unchanged. These operations include looking up models, EANs and stock ids, recording
 * elements, and reading results. The controller is a lazily created singleton, and none of its
 * methods commits or rolls back on its own. Callers close the transaction through commitTran or
 * rollbackTran after calls such as insereMovEndItemsElementos or the setters.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlRastreabilidade;

import java.math.BigDecimal;
import java.util.Date;

public class RastreabilidadeController {
    /**
     * Stays null until the first call to getRastreabilidadeController, then holds the only
     * instance.
     */
    private static RastreabilidadeController controller;
    /**
     * Obtained once, when the single controller is built, and shared by every method below.
     */
    private MsSqlControlRastreabilidade msSqlControlRastreabilidade = MsSqlControlRastreabilidade.getInstance();

    private RastreabilidadeController() {
    }

    /**
     * Builds the controller on the first call; later calls return that same object.
     */
    public static RastreabilidadeController getRastreabilidadeController(){
        if (controller == null){
            controller = new RastreabilidadeController();
        }
        return controller;
    }

    public void rollbackTran() {
        msSqlControlRastreabilidade.rollbackTran();
    }

    public void commitTran() {
        msSqlControlRastreabilidade.commitTran();
    }

    public String getModeloEAN(Integer modeloID) {
        return msSqlControlRastreabilidade.getModeloEAN(modeloID);
    }

    public Integer getModeloID(String ean) {
        return msSqlControlRastreabilidade.getModeloID(ean);
    }

    public Integer getEstoqueID(String estoque) {
        return msSqlControlRastreabilidade.getEstoqueID(estoque);
    }

    public boolean isProdutoRastreavelUnitario(Integer modeloID) {
        return msSqlControlRastreabilidade.isProdutoRastreavelUnitario(modeloID);
    }

    public boolean setSituacaoMovEnderecosItemsDetalhes(Integer movEnderecosItemsDetalheID, String status) {
        return msSqlControlRastreabilidade.setSituacaoMovEnderecosItemsDetalhes(movEnderecosItemsDetalheID, status);
    }

    public boolean setQuantMovEnderecosItemsDetalhes(Integer movEnderecosItemsDetalheID) {
        return msSqlControlRastreabilidade.setQuantMovEnderecosItemsDetalhes(movEnderecosItemsDetalheID);
    }

    /**
     * Returns nothing, so results reach the caller only through the grade object passed to the
     * data layer.
     */
    public void getMovElementosDoProdutosToGrade(Integer movEnderecosItemsDetalheID, CadastroNavegacaoGrade grade) {
        msSqlControlRastreabilidade.getMovElementosDoProdutosToGrade(movEnderecosItemsDetalheID, grade);
    }

    public Object[] getResultadoRastreabilidade(Integer movEnderecosItemsDetalheID) {
        return msSqlControlRastreabilidade.getResultadoRastreabilidade(movEnderecosItemsDetalheID);
    }

    public Object[] getDadosElementoIdents(Integer modeloId, String ident) {
        return msSqlControlRastreabilidade.getDadosElementoIdents(modeloId, ident);
    }

    public Integer getAbertoMovEnderecosItemsDetalheID(Integer movEnderecosItemID, Integer modeloID) {
        return msSqlControlRastreabilidade.getAbertoMovEnderecosItemsDetalheID(movEnderecosItemID, modeloID);
    }

    /**
     * Returns the data layer's Integer as is, including null if that is what it yields. The insert
     * stays pending until the caller commits or rolls back.
     */
    public Integer insereMovEndItemsElementos(Integer movEnderecosItemsDetalheID, String ident, BigDecimal quant, Date dtFabricacao, Date dtValidade) {
        return msSqlControlRastreabilidade.insereMovEndItemsElementos(movEnderecosItemsDetalheID, ident, quant, dtFabricacao, dtValidade);
    }
}
