/*
 * Gives the rest of the program a single entry point to the replenishment database layer, passing
 * almost every call straight to one shared MsSqlControlRessuprimento instance and returning its
 * result unchanged. Only a few methods add logic of their own: closing an order (concluirOS),
 * stepping a process through its phases (avancaFase), and turning numeric results from address
 * inserts and removals into booleans. Calls are keyed by order id (idOS), process id, model id,
 * stock/address id or EAN. Writes are not committed here: callers end the work with commitTran or
 * rollbackTran, which act on the same underlying instance.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlRessuprimento;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public final class RessuprimentoController {

    /**
     * Set once in the constructor and never reassigned. Every method reads from or writes through
     * it, so transaction calls and data calls all reach the same object.
     */
    private MsSqlControlRessuprimento msSqlControlRessuprimento;
    /**
     * Holds the lazily created singleton. It stays null until the first call to
     * getRessuprimentoController.
     */
    private static RessuprimentoController ressuprimentoController = null;

    /**
     * Private, so instances can only come from getRessuprimentoController. The data-layer instance
     * is fetched here once and reused for the controller's lifetime.
     */
    private RessuprimentoController(){
        msSqlControlRessuprimento = MsSqlControlRessuprimento.getInstance();
    }

    /**
     * Creates the controller on the first call and returns that same object on every later call.
     * Every caller therefore shares one controller and one data-layer instance.
     */
    public static RessuprimentoController getRessuprimentoController(){

        if (ressuprimentoController == null) {
            ressuprimentoController = new RessuprimentoController();
        }

        return ressuprimentoController;
    }

    /**
     * Ends the current unit of work on the shared data layer without keeping it. None of the
     * methods below call this themselves, so a caller whose multi-step update fails must call it
     * explicitly.
     */
    public void rollbackTran(){
        msSqlControlRessuprimento.rollbackTran();
    }

    /**
     * Makes the pending writes permanent. As with rollback, no method in this class calls it, so
     * committing is always the caller's job.
     */
    public void commitTran(){
        msSqlControlRessuprimento.commitTran();
    }

    public Integer getFilialID(){
        return msSqlControlRessuprimento.getFilialID();
    }

    public boolean selecionarOS(Integer idOS){
        return msSqlControlRessuprimento.selecionarOS(idOS);
    }

    public String getSituacaoOS(Integer idOS){
        return msSqlControlRessuprimento.getSituacaoOS(idOS);
    }

    public Integer getModeloID(String ean){
        return msSqlControlRessuprimento.getModeloID(ean);
    }

    public Integer getOperadorAbertura(Integer idOS){
        return msSqlControlRessuprimento.getOperadorAbertura(idOS);
    }

    public boolean setOperadorAbertura(Integer idOS){
        return msSqlControlRessuprimento.setOperadorAbertura(idOS);
    }

    public Integer getOperadorFechamento(Integer idOS){
        return msSqlControlRessuprimento.getOperadorFechamento(idOS);
    }

    public boolean setOperadorFechamento(Integer idOS){
        return msSqlControlRessuprimento.setOperadorFechamento(idOS);
    }

    /**
     * First of three overloads with this name, and the only one returning a single Integer. The
     * two-argument and three-argument forms further down return Object[] and also take a
     * multiplier, the three-argument one scoped to an order.
     */
    public Integer getModeloUnitarioID(Integer modeloID){
        return msSqlControlRessuprimento.getModeloUnitarioID(modeloID);
    }

    public Object[] getModeloUnitarioID(Integer modeloID, BigDecimal multiplicador){
        return msSqlControlRessuprimento.getModeloUnitarioID(modeloID, multiplicador);
    }

    public boolean isProdutoDaOrdemServico(Integer idOS, Integer modeloID, int tipoOperacao){
        return msSqlControlRessuprimento.isProdutoDaOrdemServico(idOS, modeloID, tipoOperacao);
    }

    public void populaGradeProdutos(CadastroNavegacaoGrade grade, Integer idOS, int operacao){
        msSqlControlRessuprimento.populaGradeProdutos(grade, idOS, operacao);
    }

    public void populaGradeEstoquesOrigems(CadastroNavegacaoGrade grade, Integer idOS){
        msSqlControlRessuprimento.populaGradeEstoquesOrigems(grade, idOS);
    }

    /**
     * One of three getEstoqueFixoID overloads: this one filters by a single separation area, the
     * next by a list of areas, and the one-argument form by EAN alone.
     */
    public Integer getEstoqueFixoID(String ean, String areaSeparacao){
        return msSqlControlRessuprimento.getEstoqueFixoID(ean, areaSeparacao);
    }

    public Integer getEstoqueFixoID(String ean, ArrayList<String> areasSeparacao){
        return msSqlControlRessuprimento.getEstoqueFixoID(ean, areasSeparacao);
    }

    public Integer getEstoqueID(String ean, ArrayList<String> areasSeparacao){
        return msSqlControlRessuprimento.getEstoqueID(ean, areasSeparacao);
    }

    public Integer getEstoqueFixoID(String ean){
        return msSqlControlRessuprimento.getEstoqueFixoID(ean);
    }

    public String getProdutoTipoChecagem(Integer modeloID){
        return msSqlControlRessuprimento.getProdutoTipoChecagem(modeloID);
    }

    public BigDecimal getQuantidadeProduto(Integer idOS, Integer modeloID){
        return msSqlControlRessuprimento.getQuantidadeProduto(idOS, modeloID);
    }

    public BigDecimal getQuantidadeChecadaProdutoExato(Integer idOS, Integer modeloID){
        return msSqlControlRessuprimento.getQuantidadeChecadaProdutoExato(idOS, modeloID);
    }

    public String getEstoqueEAN(Integer estoqueID){
        return msSqlControlRessuprimento.getEstoqueEAN(estoqueID);
    }

    public Integer getMEndEnderecoID(Integer idOS){
        return msSqlControlRessuprimento.getMEndEnderecoID(idOS);
    }

    public Integer getEstoqueMovelID(String ean, ArrayList<String> areasSeparacao){
        return msSqlControlRessuprimento.getEstoqueMovelID(ean, areasSeparacao);
    }

    public boolean atualizaMEndEnderecoID(Integer idOS, Integer estoqueID){
        return msSqlControlRessuprimento.atualizaMEndEnderecoID(idOS, estoqueID);
    }

    public BigDecimal getQuantidadeRestanteProduto(Integer movEnderecosItemID, int tipoOperacao){
        return msSqlControlRessuprimento.getQuantidadeRestanteProduto(movEnderecosItemID, tipoOperacao);
    }

    public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador, Integer enderecoOrigemID, Integer enderecoDestinoID, Integer movEnderecosItemID, int tipoOperacao){
        return msSqlControlRessuprimento.insereProdutoDetalhes(modeloID, multiplicador, enderecoOrigemID, enderecoDestinoID, movEnderecosItemID, tipoOperacao);
    }

    public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID, Integer modeloID, BigDecimal novaQuantidade, boolean atualizaEnderecoAntigo){
        // Success is any result other than zero. A zero result becomes false, so the caller cannot
        // tell zero apart from other failure modes.
        if (msSqlControlRessuprimento.insereNoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, enderecoDestinoID, modeloID, novaQuantidade, atualizaEnderecoAntigo) != 0){
            return true;
        }else{
            return false;
        }
    }

    public boolean removeDoEndereco(Integer processoID, Integer movEnderecosItemID, Integer movEnderecosItemsDetalheID, Integer estoqueID, Integer modeloID, BigDecimal novaQuantidade, boolean atualizaEnderecoAntigo){
        // Mirrors insereNoEndereco: any non-zero result from the removal counts as success.
        if (msSqlControlRessuprimento.removeDoEndereco(processoID, movEnderecosItemID, movEnderecosItemsDetalheID, estoqueID, modeloID, novaQuantidade, atualizaEnderecoAntigo) != 0){
            return true;
        }else{
            return false;
        }
    }

    public boolean isProdutoRastreavel(Integer id){
        return msSqlControlRessuprimento.isProdutoRastreavel(id);
    }

    public Integer getRastreabilidadePendenteID(Integer movEnderecosItemID, Integer modeloID){
        return msSqlControlRessuprimento.getRastreabilidadePendenteID(movEnderecosItemID, modeloID);
    }

    public BigDecimal getSaldoProdutoEndereco(Integer modeloID, Integer estoqueID){
        return msSqlControlRessuprimento.getSaldoProdutoEndereco(modeloID, estoqueID);
    }

    public Object[] getModeloUnitarioID(Integer idOS, Integer modeloID, BigDecimal multiplicador){
        return msSqlControlRessuprimento.getModeloUnitarioID(idOS, modeloID, multiplicador);
    }

    public ArrayList<Map<String, Object>> getResultadoChecagemColeta(Integer idOS){
        return msSqlControlRessuprimento.getResultadoChecagemColeta(idOS);
    }

    public ArrayList<Map<String, Object>> getResultadoChecagemRessuprimento(Integer idOS){
        return msSqlControlRessuprimento.getResultadoChecagemRessuprimento(idOS);
    }

    public ArrayList<Integer> verificaCubagemOS(Integer idOS){
        return msSqlControlRessuprimento.verificaCubagemOS(idOS);
    }

    public boolean isProcessoCarregado(Integer processoID){
        return msSqlControlRessuprimento.isProcessoCarregado(processoID);
    }

    public boolean isProcessoBloqueado(Integer processoID){
        return msSqlControlRessuprimento.isProcessoBloqueado(processoID);
    }

    public Integer getProcessoFaseID(Integer processoID){
        return msSqlControlRessuprimento.getProcessoFaseID(processoID);
    }

    public boolean carregaProcesso(Integer processoID){
        return msSqlControlRessuprimento.carregaProcesso(processoID);
    }

    public boolean salvaProcesso(Integer processoID){
        return msSqlControlRessuprimento.salvaProcesso(processoID);
    }

    public boolean descarregaProcesso(Integer processoID){
        return msSqlControlRessuprimento.descarregaProcesso(processoID);
    }

    /**
     * The status comparison is case-insensitive, but statusFinal is passed on exactly as given.
     * For example, "p" takes the short path yet is written as "p". A null statusFinal throws
     * before any write happens.
     */
    public boolean concluirOS(Integer idOS, String statusFinal){
        if (statusFinal.toUpperCase().equals("P")) {
            // For status P, only the order header status and the closing operator are updated.
            // Items and details keep their current status.
            if (setSituacaoOS(idOS, statusFinal) && setOperadorFechamento(idOS)) {
                return true;
            } else {
                return false;
            }
        } else {
            // For any other status, the header, the items and the details still in status L, and
            // the closing operator are updated in that order. The && short-circuits, so if items
            // fail, details and the operator are not touched. Earlier steps that succeeded are not
            // undone here, so a false result should be followed by rollbackTran.
            if (setSituacaoOS(idOS, statusFinal) && setSituacaoOSItems(idOS, new String[]{"L"}, statusFinal)
                    && setSituacaoOSDetalhes(idOS, new String[]{"L"}, statusFinal) && setOperadorFechamento(idOS)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Writes the header status used by concluirOS. It is public, so it can also be called alone
     * without touching items or details.
     */
    public boolean setSituacaoOS(Integer idOS, String status){
        return msSqlControlRessuprimento.setSituacaoOS(idOS, status);
    }

    /**
     * Only rows whose current status is in antigoStatus are moved to novoStatus. concluirOS passes
     * {"L"}.
     */
    public boolean setSituacaoOSDetalhes(Integer idOS, String[] antigoStatus, String novoStatus){
        return msSqlControlRessuprimento.setSituacaoOSDetalhes(idOS, antigoStatus, novoStatus);
    }

    public Integer getProcessoID(Integer idOS){
        return msSqlControlRessuprimento.getProcessoID(idOS);
    }

    public boolean setSituacaoOSItems(Integer idOS, String[] antigoStatus, String novoStatus){
        return msSqlControlRessuprimento.setSituacaoOSItems(idOS, antigoStatus, novoStatus);
    }

    /**
     * Moves a process from faseAtualID to novaFaseID, where the collection phase can only advance
     * by passing through the supply phase. Phase ids come from Config at each comparison. A null
     * faseAtualID throws on the first equals call.
     */
    public boolean avancaFase(Integer processoID, Integer faseAtualID, Integer novaFaseID){
        // Asking to move to the current phase succeeds without a database call. This is also the
        // stop case for the recursion below.
        if (faseAtualID.equals(novaFaseID)){
            return true;
        }

        if (faseAtualID.equals(Config.getConfig().getProcFaseID_Ressupr_Coleta())){
            // From collection, the first write always targets the supply phase, whatever
            // novaFaseID is.
            if (msSqlControlRessuprimento.avancaFase(processoID, faseAtualID, Config.getConfig().getProcFaseID_Ressupr_Suprimento())){
                // Recurses with supply as the current phase. If the target was supply, the
                // equality check returns true at once. Otherwise one more write goes from supply
                // to the target, so a false result here can leave the process already moved to
                // supply.
                return avancaFase(processoID, Config.getConfig().getProcFaseID_Ressupr_Suprimento(), novaFaseID);
            }
        }else if (faseAtualID.equals(Config.getConfig().getProcFaseID_Ressupr_Suprimento())){
            // From supply, a single write goes straight to the requested phase. The target is not
            // checked against Config here.
            return msSqlControlRessuprimento.avancaFase(processoID, faseAtualID, novaFaseID);
        }
        // Reached when the collection-to-supply write fails, or when the current phase is neither
        // collection nor supply. In both cases the phase is reported as not advanced.
        return false;
    }

    public boolean verificaConclusaoOS(Integer idOS, Integer processoID){
        return msSqlControlRessuprimento.verificaConclusaoOS(idOS, processoID);
    }

    public boolean isEnderecoMovelDisponivel(Integer enderecoID, Integer idOS){
        return msSqlControlRessuprimento.isEnderecoMovelDisponivel(enderecoID, idOS);
    }

    public void atualizaGrade(CadastroNavegacaoGrade gradeOS){
        msSqlControlRessuprimento.atualizaGrade(gradeOS);
    }

    public ArrayList<Object[]> getDestinosDoProduto(Integer modeloID){
        return msSqlControlRessuprimento.getDestinosDoProduto(modeloID);
    }

    public String getModeloEAN(Integer modeloID){
        return msSqlControlRessuprimento.getModeloEAN(modeloID);
    }

    public BigDecimal getQuantidadeChecadaProdutoUnitario(Integer movEnderecosItemID, int tipoOperacao){
        return msSqlControlRessuprimento.getQuantidadeChecadaProdutoUnitario(movEnderecosItemID, tipoOperacao);
    }

    public boolean criaOSTransferencia(Integer idOS){
        return msSqlControlRessuprimento.criaOSTransferencia(idOS);
    }

    public boolean isNecessitaTransferencia(Integer idOS){
        return msSqlControlRessuprimento.isNecessitaTransferencia(idOS);
    }

    public boolean isEstoqueFixo(Integer estoqueID){
        return msSqlControlRessuprimento.isEstoqueFixo(estoqueID);
    }

    public Integer getEnderecoLegadoID(Integer estoqueID){
        return msSqlControlRessuprimento.getEnderecoLegadoID(estoqueID);
    }

    public Integer getMovEnderecosItemID(Integer idOS, Integer modeloIDTraduzido){
        return msSqlControlRessuprimento.getMovEnderecosItemID(idOS, modeloIDTraduzido);
    }

    public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID, Integer modeloID){
        return msSqlControlRessuprimento.validaCadastroEnderecoAntigoModelo(estoqueID, modeloID);
    }

    public boolean isExisteSaldoPrevisto(Integer modeloID, Integer estoqueID){
        return msSqlControlRessuprimento.isExisteSaldoPrevisto(modeloID, estoqueID);
    }

    public boolean ajustaEstoquesEnderecoAntigo(Integer estoqueID, Integer modeloID){
        return msSqlControlRessuprimento.ajustaEstoquesEnderecoAntigo(estoqueID, modeloID);
    }

    public boolean isEstoqueEntrada(Integer estoqueID){
        return msSqlControlRessuprimento.isEstoqueEntrada(estoqueID);
    }

    public boolean ajustaCampoMovEstoquesEnderecoID(Integer movEnderecosItemID, Integer processoID, Integer estoqueID, Integer modeloID){
        return msSqlControlRessuprimento.ajustaCampoMovEstoquesEnderecoID(movEnderecosItemID, processoID, estoqueID, modeloID);
    }

    public boolean validaEnderecoDestinoProcesso(Integer movEnderecosItemID, Integer processoID, Integer estoqueID, Integer modeloID){
        return msSqlControlRessuprimento.validaEnderecoDestinoProcesso(movEnderecosItemID, processoID, estoqueID, modeloID);
    }

    public boolean validaDadosProcesso(Integer idOS){
        return msSqlControlRessuprimento.validaDadosProcesso(idOS);
    }

    public Object[] getModeloUnitarioIDEndereco(Integer estoqueID, Integer modeloID, BigDecimal multiplicador){
        return msSqlControlRessuprimento.getModeloUnitarioIDEndereco(estoqueID, modeloID, multiplicador);
    }

    public Integer getModeloIDCadastrado(Integer estoqueID){
        return msSqlControlRessuprimento.getModeloIDCadastrado(estoqueID);
    }

    /**
     * One-argument overload of the address/model registration check. The two-argument form above
     * also takes a model id.
     */
    public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID){
        return msSqlControlRessuprimento.validaCadastroEnderecoAntigoModelo(estoqueID);
    }

    /**
     * Returns Object rather than a date type, so callers must handle whatever value the data layer
     * supplies, including a possible null.
     */
    public Object getDataAbertura(Integer idOS){
        return msSqlControlRessuprimento.getDataAbertura(idOS);
    }

    public boolean setDataAbertura(Integer idOS){
        return msSqlControlRessuprimento.setDataAbertura(idOS);
    }

    /**
     * The quantity is passed through unchanged.
     */
    public boolean isProdutoCabeEndereco(Integer estoqueID, Integer modeloID, BigDecimal quant){
        return msSqlControlRessuprimento.isProdutoCabeEndereco(estoqueID, modeloID, quant);
    }
}
