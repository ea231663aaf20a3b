/*
 * Routes inventory-count operations from the interface to one MsSqlControlInventario instance,
 * almost always by passing the arguments through and returning the result unchanged. The class is
 * a lazily created singleton, so every caller shares the same controller and, through it, the same
 * data-layer object. Only reiniciarOS and reiniciarContagemItem combine several data-layer calls
 * into one success flag. No method here ends a transaction on its own, so callers close the work
 * through commitTran or rollbackTran.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.MovEndereco;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlInventario;

import java.math.BigDecimal;
import java.util.ArrayList;

public class InventarioController {
    /**
     * Holds the one instance handed out by getInventarioController; it stays null until the first
     * call.
     */
    private static InventarioController controller;
    /**
     * Fetched once, when the single controller is built, and then reused by every method below, so
     * all of them act on the same data-layer object.
     */
    private MsSqlControlInventario msSqlControlInventario = MsSqlControlInventario.getInstance();

    /**
     * Private, so instances come only from getInventarioController.
     */
    private InventarioController() {
    }

    /**
     * Creates the controller on the first call and returns that same object on every later call.
     */
    public static InventarioController getInventarioController(){
        if (controller == null){
            controller = new InventarioController();
        }
        return controller;
    }
    
    /**
     * Whatever the data layer yields, including a null Integer, comes back unchanged; this holds
     * for every plain delegating method in the class.
     */
    public Integer getEstoqueIDPorRuaArea(String ean, int rua, String area, int osFilialId){
        return msSqlControlInventario.getEstoqueIDPorRuaArea(ean, rua, area, osFilialId);
    }

    public Integer getModeloID(String ean){
        return msSqlControlInventario.getModeloID(ean);
    }

    /**
     * Returns nothing, so any result reaches the caller only through the grade object handed to
     * the data layer.
     */
    public void getProdutosToGrade(Integer idOS, CadastroNavegacaoGrade grade, int tipoOperacao){
        msSqlControlInventario.getProdutosToGrade(idOS, grade, tipoOperacao);
    }

    public Object[] getModeloUnitarioID(Integer modeloID, BigDecimal multiplicador) {
        return msSqlControlInventario.getModeloUnitarioID(modeloID, multiplicador);
    }

    public String getProdutoTipoChecagem(Integer modeloID){
        return msSqlControlInventario.getProdutoTipoChecagem(modeloID);
    }

    public boolean validaMovEnderecosItem(Integer idOS, Integer estoqueID){
        return msSqlControlInventario.validaMovEnderecosItem(idOS, estoqueID);
    }

    /**
     * Commit and rollback are only forwarded here. The caller decides whether the work of
     * insereNoEndereco, removeDoEndereco or the reset methods is kept or undone.
     */
    public void rollbackTran(){
        msSqlControlInventario.rollbackTran();
    }

    public void commitTran(){
        msSqlControlInventario.commitTran();
    }

    public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID, Integer modeloID, BigDecimal novaQuantidade){
        return msSqlControlInventario.insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, enderecoDestinoID, modeloID, novaQuantidade);
    }

    public boolean removeDoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, Integer modeloID, BigDecimal novaQuantidade){
        return msSqlControlInventario.removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, estoqueID, modeloID, novaQuantidade);
    }

    public Integer getEstoqueFixoID(String ean){
        return msSqlControlInventario.getEstoqueFixoID(ean);
    }

    public boolean isEstoqueFixo(Integer estoqueID){
        return msSqlControlInventario.isEstoqueFixo(estoqueID);
    }

    public Integer getEnderecoLegadoID(Integer estoqueID){
        return msSqlControlInventario.getEnderecoLegadoID(estoqueID);
    }

    public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID, Integer modeloID){
        return msSqlControlInventario.validaCadastroEnderecoAntigoModelo(estoqueID, modeloID);
    }

    public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID){
        return msSqlControlInventario.validaCadastroEnderecoAntigoModelo(estoqueID);
    }

    public boolean ajustaEstoquesEnderecoAntigo(Integer estoqueID, Integer modeloID){
        return msSqlControlInventario.ajustaEstoquesEnderecoAntigo(estoqueID, modeloID);
    }

    public boolean isExisteSaldoPrevisto(Integer modeloID, Integer estoqueID){
        return msSqlControlInventario.isExisteSaldoPrevisto(modeloID, estoqueID);
    }

    public boolean isEstoqueEntrada(Integer estoqueID){
        return msSqlControlInventario.isEstoqueEntrada(estoqueID);
    }

    public Integer insereProdutoDetalhes(Integer movEnderecosItemID, Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID){
        return msSqlControlInventario.insereProdutoDetalhes(movEnderecosItemID, modeloID, multiplicador, enderecoDestinoID);
    }

    /**
     * Passes null as the model id, so the data layer receives the same call as the three-argument
     * overload with no model given.
     */
    public boolean criaMovEnderecosItems(Integer idOS, Integer estoqueID){
        return msSqlControlInventario.criaMovEnderecosItems(idOS, estoqueID, null);
    }

    public boolean criaMovEnderecosItems(Integer idOS, Integer estoqueID, Integer modeloId){
        return msSqlControlInventario.criaMovEnderecosItems(idOS, estoqueID, modeloId);
    }

    /**
     * Always sends true as the third argument, so callers of this method cannot choose that flag.
     */
    public Integer getMovEnderecosItemID(Integer idOS, Integer modeloID){
        return msSqlControlInventario.getMovEnderecosItemID(idOS, modeloID, true);
    }

    public Integer getOperadorAbertura(Integer idOS){
        return msSqlControlInventario.getOperadorAbertura(idOS);
    }

    public boolean setOperadorAbertura(Integer idOS){
        return msSqlControlInventario.setOperadorAbertura(idOS);
    }

    public Object getDataAbertura(Integer idOS){
        return msSqlControlInventario.getDataAbertura(idOS);
    }

    public boolean setDataAbertura(Integer idOS){
        return msSqlControlInventario.setDataAbertura(idOS);
    }

    public Integer getOperadorFechamento(Integer idOS){
        return msSqlControlInventario.getOperadorFechamento(idOS);
    }

    public boolean setOperadorFechamento(Integer idOS){
        return msSqlControlInventario.setOperadorFechamento(idOS);
    }

    public Integer getModeloIDCadastrado(Integer estoqueID){
        return msSqlControlInventario.getModeloIDCadastrado(estoqueID);
    }

    public String getModeloEANDescricao(Integer modeloID){
        return msSqlControlInventario.getModeloEANDescricao(modeloID);
    }

    public ArrayList<Object[]> getModeloSaldoAtualCadastrado(Integer estoqueID){
        return msSqlControlInventario.getModeloSaldoAtualCadastrado(estoqueID);
    }

    public Object[] getModeloUnitarioIDEndereco(Integer estoqueID, Integer modeloID, BigDecimal multiplicador) {
        return msSqlControlInventario.getModeloUnitarioIDEndereco(estoqueID, modeloID, multiplicador);
    }

    public boolean isProdutoCabeEndereco(Integer estoqueID, Integer modeloID, BigDecimal quant){
        return msSqlControlInventario.isProdutoCabeEndereco(estoqueID, modeloID, quant);
    }

    public boolean isProdutoRastreavel(Integer modeloId) {
        return msSqlControlInventario.isProdutoRastreavel(modeloId);
    }

    public Integer getRastreabilidadePendenteID(Integer movEnderecosItemId, Integer modeloId) {
        return msSqlControlInventario.getRastreabilidadePendenteID(movEnderecosItemId, modeloId);
    }

    public String getModoContagem(Integer idOS){
        return msSqlControlInventario.getModoContagem(idOS);
    }

    public MovEndereco selecionarOS(Integer idOS){
        return msSqlControlInventario.selecionarOS(idOS);
    }

    public String getSituacaoOS(Integer idOS){
        return msSqlControlInventario.getSituacaoOS(idOS);
    }

    /**
     * Runs four resets in order: the OS, its items, the item details, and then the stock-movement
     * status, set to the configured NaoAfetaMov value. The && chain stops at the first false, and
     * the Config lookup happens only if the first three succeed. For example, if reiniciarOSItems
     * fails, neither the details nor the statuses are touched, yet the OS reset already done is
     * not reverted in this method. True comes back only when all four steps succeed.
     */
    public boolean reiniciarOS(Integer idOS){
        if (msSqlControlInventario.reiniciarOS(idOS) && msSqlControlInventario.reiniciarOSItems(idOS) &&
                msSqlControlInventario.reiniciarOSItemsDetalhes(idOS) &&
                msSqlControlInventario.reiniciarOSMovEstoquesStatus(idOS, Config.getConfig().getMovEstoqueStatus_NaoAfetaMov())){
            return true;
        }
        return false;
    }

    public boolean isNadaAReiniciar(Integer idOS){
        return msSqlControlInventario.isNadaAReiniciar(idOS);
    }

    /**
     * Resets one item's count, sets its stock-movement statuses to the configured NaoAfetaMov
     * value, and then updates the item record, stopping at the first step that returns false. For
     * example, a failed status update skips the record update but leaves the count reset in place
     * within this method.
     */
    public boolean reiniciarContagemItem(Integer movEnderecosItemID){
        if (msSqlControlInventario.reiniciarContagemItem(movEnderecosItemID) &&
                msSqlControlInventario.atualizaMovEstoquesStatus(movEnderecosItemID, Config.getConfig().getMovEstoqueStatus_NaoAfetaMov()) &&
                msSqlControlInventario.atualizaRegistroMovEnderecosItems(movEnderecosItemID)){
            return true;
        }
        return false;
    }

    /**
     * Like getProdutosToGrade, this works only through the grade object passed in and returns
     * nothing.
     */
    public void atualizaGrade(CadastroNavegacaoGrade gradeOS){
        msSqlControlInventario.atualizaGrade(gradeOS);
    }

}
