/*
 * Coordinates the receiving workflow for service orders (OS) and their processes by forwarding
 * nearly every call to the single MsSqlControlRecebimentoOutros instance. Only concluirOS,
 * reiniciarOS, reiniciarContagemItem and the two-argument avancaFase add their own logic, chaining
 * several data-layer updates with short-circuit && so the first failing step stops the rest. None
 * of these chains commits or rolls back on its own; commitTran and rollbackTran are exposed so the
 * caller ends the work. A few queries are handed to the ArmazenamentoController and
 * RecebimentoController singletons instead of the data layer.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.model.Config;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlRecebimentoOutros;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

/**
 * Final class with a private constructor, so the only instance is the one built by
 * getRecebimentoOutrosController.
 */
public final class RecebimentoOutrosController {

    /**
     * Shared instance, created on the first call to getRecebimentoOutrosController and returned
     * unchanged on every later call.
     */
    private static RecebimentoOutrosController controller;
    /**
     * Data-layer object taken once from MsSqlControlRecebimentoOutros.getInstance(); every
     * forwarding method and every composite chain below goes through it.
     */
    private MsSqlControlRecebimentoOutros msSqlControlRecebimentoOutros;

    private RecebimentoOutrosController() {
        msSqlControlRecebimentoOutros = MsSqlControlRecebimentoOutros.getInstance();
    }

    /**
     * Lazy factory: the first call builds the controller, and with it fetches the data-layer
     * instance.
     */
    public static RecebimentoOutrosController getRecebimentoOutrosController() {
        if (controller == null) {
            controller = new RecebimentoOutrosController();
        }
        return controller;
    }

    /**
     * Pure pass-through: the EAN string reaches the data layer unchanged and its Integer result,
     * which may be null, is returned as is.
     */
    public Integer getEstoqueDestinoID(String ean) {
        return msSqlControlRecebimentoOutros.getEstoqueDestinoID(ean);
    }

    public Integer getEstoqueID(String ean) {
        return msSqlControlRecebimentoOutros.getEstoqueID(ean);
    }

    /**
     * Single-argument form keyed by the item ID; it is also the last step of
     * reiniciarContagemItem, unlike the two-argument overload further down.
     */
    public boolean atualizaRegistroMovEnderecosItems(Integer movEnderecosItemID) {
        return msSqlControlRecebimentoOutros.atualizaRegistroMovEnderecosItems(movEnderecosItemID);
    }

    public Integer getMovEnderecosItemsDetalhesID(Integer movEnderecosItemID, Integer enderecoID) {
        return msSqlControlRecebimentoOutros.getMovEnderecosItemsDetalhesID(movEnderecosItemID, enderecoID);
    }

    public ArrayList<Map<String, Object>> getDadosRecebimento(Integer idOS) {
        return msSqlControlRecebimentoOutros.getDadosRecebimento(idOS);
    }

    /**
     * Closes an OS in one of two ways, chosen by statusFinal compared without regard to case. For
     * "P" (or "p", since it is upper-cased first) only the OS situation and the closing operator
     * are written. Any other status also sets every item to "F" and moves details from "L" to "F".
     * A null statusFinal throws NullPointerException at toUpperCase.
     */
    public boolean concluirOS(Integer idOS, String statusFinal) {
        if (statusFinal.toUpperCase().equals("P")) {
            if (this.setSituacaoOS(idOS, statusFinal) && this.setOperadorFechamento(idOS)) {
                return true;
            } else {
                return false;
            }
        } else {
            // Order matters: the OS status is written first, then items, then details, then the
            // closing operator. Because && short-circuits, a false at any step skips the later
            // ones and the method returns false; earlier writes are left for the caller to commit
            // or roll back.
            if (this.setSituacaoOS(idOS, statusFinal) && this.setSituacaoOSItens(idOS, "F")
                    && this.setSituacaoOSDetalhes(idOS, new String[]{"L"}, "F") && this.setOperadorFechamento(idOS)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean setSituacaoOS(Integer idOS, String status) {
        return msSqlControlRecebimentoOutros.setSituacaoOS(idOS, status);
    }

    public boolean setSituacaoOSItens(Integer idOS, String status) {
        return msSqlControlRecebimentoOutros.setSituacaoOSItens(idOS, status);
    }

    public boolean setSituacaoOSDetalhes(Integer idOS, String[] antigoStatus, String novoStatus) {
        return msSqlControlRecebimentoOutros.setSituacaoOSDetalhes(idOS, antigoStatus, novoStatus);
    }

    /**
     * Reset runs in four steps, stopping at the first false: the OS, its items, the item details,
     * and finally its stock movements set to the configured "NaoAfetaMov" status. A true result
     * means all four data-layer calls reported success.
     */
    public boolean reiniciarOS(Integer idOS) {
        if (msSqlControlRecebimentoOutros.reiniciarOS(idOS) && msSqlControlRecebimentoOutros.reiniciarOSItems(idOS)
                && msSqlControlRecebimentoOutros.reiniciarOSItemsDetalhes(idOS)
                && msSqlControlRecebimentoOutros.reiniciarOSMovEstoquesStatus(idOS,
                        Config.getConfig().getMovEstoqueStatus_NaoAfetaMov())) {
            return true;
        }
        return false;
    }

    /**
     * Marked deprecated but still forwards to the data layer, so existing callers keep working.
     */
    @Deprecated
    public ArrayList<Map<String, Object>> getProdutosDoProcesso(Integer idOS) {
        return msSqlControlRecebimentoOutros.getProdutosDoProcesso(idOS);
    }

    public boolean isNadaAReiniciar(Integer idOS) {
        return msSqlControlRecebimentoOutros.isNadaAReiniciar(idOS);
    }

    public boolean isProdutoRastreavel(Integer modeloId) {
        return msSqlControlRecebimentoOutros.isProdutoRastreavel(modeloId);
    }

    public Integer getRastreabilidadePendenteID(Integer movEnderecosItemID, Integer modeloId) {
        return msSqlControlRecebimentoOutros.getRastreabilidadePendenteID(movEnderecosItemID, modeloId);
    }

    public BigDecimal getQuantidadeRestanteProduto(Integer movEnderecosItemID) {
        return msSqlControlRecebimentoOutros.getQuantidadeRestanteProduto(movEnderecosItemID);
    }

    public ArrayList<Map<String, Object>> getResultadoChecagem(Integer idOS) {
        return msSqlControlRecebimentoOutros.getResultadoChecagem(idOS);
    }

    public boolean isUsuarioResponsavel(Integer idOS) {
        return msSqlControlRecebimentoOutros.isUsuarioResponsavel(idOS);
    }

    /**
     * Undoes the count of one item in three steps: reset the count, set its stock movements to the
     * configured "NaoAfetaMov" status, then call the single-argument
     * atualizaRegistroMovEnderecosItems. A false from any step skips the rest and returns false.
     */
    public boolean reiniciarContagemItem(Integer movEnderecosItemID) {
        if (msSqlControlRecebimentoOutros.reiniciarContagemItem(movEnderecosItemID)
                && msSqlControlRecebimentoOutros.atualizaMovEstoquesStatus(movEnderecosItemID,
                        Config.getConfig().getMovEstoqueStatus_NaoAfetaMov())
                && this.atualizaRegistroMovEnderecosItems(movEnderecosItemID)) {
            return true;
        }
        return false;
    }

    /**
     * Two-argument overload taking an OS ID and a model ID, distinct from the item-keyed version
     * used by reiniciarContagemItem.
     */
    public boolean atualizaRegistroMovEnderecosItems(Integer idOS, Integer modeloIDTraduzido) {
        return msSqlControlRecebimentoOutros.atualizaRegistroMovEnderecosItems(idOS, modeloIDTraduzido);
    }

    public boolean atualizaMovEstoquesStatus(Integer movEnderecosItemID, Integer movEstoquesStatus) {
        return msSqlControlRecebimentoOutros.atualizaMovEstoquesStatus(movEnderecosItemID, movEstoquesStatus);
    }

    public boolean isEnderecoMovelDisponivel(Integer enderecoID, Integer idOS) {
        return this.msSqlControlRecebimentoOutros.isEnderecoMovelDisponivel(enderecoID, idOS);
    }

    public boolean isProcessoCarregado(Integer processoID) {
        return msSqlControlRecebimentoOutros.isProcessoCarregado(processoID);
    }

    public boolean isProcessoBloqueado(Integer processoID) {
        return msSqlControlRecebimentoOutros.isProcessoBloqueado(processoID);
    }

    public Integer getProcessoID(Integer idOS) {
        return msSqlControlRecebimentoOutros.getProcessoID(idOS);
    }

    /**
     * Moves a process to a new phase, but only toward Armazenagem or Pendencia; any other target
     * returns false with no data-layer write. A null current phase also returns false. Example:
     * current Pendencia, target Armazenagem gives two moves, Pendencia to Checagem and then
     * Checagem to Armazenagem; if the first fails the second is never tried.
     */
    public boolean avancaFase(final Integer processoID, final Integer novaFaseID) {
        // Current phase is read first because both the null check and the choice between one or
        // two moves depend on it.
        Integer faseAtualID = getProcessoFaseID(processoID);
        if (faseAtualID != null) {

            if (novaFaseID.equals(Config.getConfig().getProcFaseID_RecebOutros_Armazenagem())) {
                if (faseAtualID.equals(Config.getConfig().getProcFaseID_RecebOutros_Pendencia())) {
                    if (msSqlControlRecebimentoOutros.avancaFase(processoID, faseAtualID,
                            Config.getConfig().getProcFaseID_RecebOutros_Checagem())) {
                        return msSqlControlRecebimentoOutros.avancaFase(processoID,
                                Config.getConfig().getProcFaseID_RecebOutros_Checagem(), novaFaseID);
                    } else {
                        return false;
                    }
                } else {
                    // Any current phase other than Pendencia goes straight to Armazenagem in a
                    // single move.
                    return msSqlControlRecebimentoOutros.avancaFase(processoID, faseAtualID, novaFaseID);
                }
            } else if (novaFaseID.equals(Config.getConfig().getProcFaseID_RecebOutros_Pendencia())) {
                // Already in Pendencia counts as success with no write, so repeated calls do not
                // fail.
                if (faseAtualID.equals(novaFaseID)) {
                    return true;
                } else {
                    return msSqlControlRecebimentoOutros.avancaFase(processoID, faseAtualID, novaFaseID);
                }
            }
        }
        return false;
    }

    /**
     * One-argument overload leaves the choice of the next phase wholly to the data layer, with
     * none of the checks above.
     */
    public boolean avancaFase(final Integer processoID) {
        return msSqlControlRecebimentoOutros.avancaFase(processoID);
    }

    public boolean isFaseChecagemEntrada(Integer processoID) {
        return msSqlControlRecebimentoOutros.isFaseChecagemEntrada(processoID);
    }

    public Integer getProcessoFaseID(Integer processoID) {
        return msSqlControlRecebimentoOutros.getProcessoFaseID(processoID);
    }

    public Integer getMovEnderecosItemID(Integer idOS, Integer modeloID) {
        return msSqlControlRecebimentoOutros.getMovEnderecosItemID(idOS, modeloID);
    }

    public String getNumeroNF(Integer idOS) {
        return msSqlControlRecebimentoOutros.getNumeroNF(idOS);
    }

    /**
     * Forwards all six arguments in the same order; the quantity is a BigDecimal, passed through
     * without rounding here.
     */
    public boolean insereNoEndereco(Integer processoID, Integer movEnderecosItemID,
            Integer movEnderecosItemsDetalheID, Integer enderecoDestinoID, Integer modeloID,
            BigDecimal novaQuantidade) {
        return msSqlControlRecebimentoOutros.insereNoEndereco(processoID, movEnderecosItemID,
                movEnderecosItemsDetalheID, enderecoDestinoID, modeloID, novaQuantidade);
    }

    public Integer getModeloID(String valor) {
        return msSqlControlRecebimentoOutros.getModeloID(valor);
    }

    public boolean isProdutoDaOrdemServico(Integer idOS, Integer modeloID) {
        return msSqlControlRecebimentoOutros.isProdutoDaOrdemServico(idOS, modeloID);
    }

    public String getProdutoTipoChecagem(Integer modeloID) {
        return msSqlControlRecebimentoOutros.getProdutoTipoChecagem(modeloID);
    }

    public ArrayList<Integer> verificaCubagemOS(Integer idOS) {
        return msSqlControlRecebimentoOutros.verificaCubagemOS(idOS);
    }

    /**
     * Returns the Integer produced by the data layer, passed back unchanged to the caller.
     */
    public Integer insereProdutoDetalhes(Integer modeloID, BigDecimal multiplicador, Integer enderecoDestinoID,
            Integer movEnderecosItemID) {
        return msSqlControlRecebimentoOutros.insereProdutoDetalhes(modeloID, multiplicador, enderecoDestinoID,
                movEnderecosItemID);
    }

    public Integer criaMovEnderecosItems(Integer idOS, Integer modeloID) {
        return msSqlControlRecebimentoOutros.criaMovEnderecosItems(idOS, modeloID);
    }

    public Integer getOperadorAbertura(Integer idOS) {
        return msSqlControlRecebimentoOutros.getOperadorAbertura(idOS);
    }

    public boolean setOperadorAbertura(Integer idOS) {
        return msSqlControlRecebimentoOutros.setOperadorAbertura(idOS);
    }

    public Object getDataAbertura(Integer idOS) {
        return msSqlControlRecebimentoOutros.getDataAbertura(idOS);
    }

    public boolean setDataAbertura(Integer idOS) {
        return msSqlControlRecebimentoOutros.setDataAbertura(idOS);
    }

    public Integer getOperadorFechamento(Integer idOS) {
        return msSqlControlRecebimentoOutros.getOperadorFechamento(idOS);
    }

    public boolean setOperadorFechamento(Integer idOS) {
        return msSqlControlRecebimentoOutros.setOperadorFechamento(idOS);
    }

    /**
     * Lets callers discard the writes made by the composite methods above after a false result.
     */
    public void rollbackTran() {
        msSqlControlRecebimentoOutros.rollbackTran();
    }

    /**
     * Lets callers keep those writes once every step has returned true.
     */
    public void commitTran() {
        msSqlControlRecebimentoOutros.commitTran();
    }

    public String getSituacaoOS(Integer idOS) {
        return msSqlControlRecebimentoOutros.getSituacaoOS(idOS);
    }

    public boolean atualizaProcItemQuantChecada(Integer processoID, Integer OSID) {
        return msSqlControlRecebimentoOutros.atualizaProcItemQuantChecada(processoID, OSID);
    }

    public boolean carregaProcesso(Integer processoID) {
        return msSqlControlRecebimentoOutros.carregaProcesso(processoID);
    }

    public boolean salvaProcesso(Integer processoID) {
        return msSqlControlRecebimentoOutros.salvaProcesso(processoID);
    }

    public boolean descarregaProcesso(Integer processoID) {
        return msSqlControlRecebimentoOutros.descarregaProcesso(processoID);
    }

    public boolean selecionarOS(Integer idOS) {
        return msSqlControlRecebimentoOutros.selecionarOS(idOS);
    }

    public ArrayList<Object[]> getEnderecosSugeridos(Integer modeloID) {
        return msSqlControlRecebimentoOutros.getEnderecosSugeridos(modeloID);
    }

    /**
     * Several getModeloUnitarioID overloads follow, differing by argument types; the String form
     * takes an EAN, and the Integer forms take IDs.
     */
    public Integer getModeloUnitarioID(Integer idOS, String modeloEAN) {
        return msSqlControlRecebimentoOutros.getModeloUnitarioID(idOS, modeloEAN);
    }

    public Integer getModeloUnitarioID(Integer idOS, Integer modeloID) {
        return msSqlControlRecebimentoOutros.getModeloUnitarioID(idOS, modeloID);
    }

    public Integer getModeloUnitarioID(Integer modeloID) {
        return msSqlControlRecebimentoOutros.getModeloUnitarioID(modeloID);
    }

    /**
     * Unlike the Integer-returning overloads, this one and the two-argument form below return an
     * Object[] built by the data layer.
     */
    public Object[] getModeloUnitarioID(Integer idOS, Integer modeloID, BigDecimal multiplicador) {
        return msSqlControlRecebimentoOutros.getModeloUnitarioID(idOS, modeloID, multiplicador);
    }

    public String getModeloEAN(Integer modeloID) {
        return msSqlControlRecebimentoOutros.getModeloEAN(modeloID);
    }

    public String getModeloEANDescricao(Integer modeloID) {
        return msSqlControlRecebimentoOutros.getModeloEANDescricao(modeloID);
    }

    /**
     * Does not use the data layer of this controller; it fills the grid through the
     * ArmazenamentoController singleton.
     */
    public void getEnderecosSugeridosToGrade(final Integer modeloID, final CadastroNavegacaoGrade grade) {

        ArmazenamentoController.getArmazenamentoController().getEnderecosSugeridosToGrade(modeloID, grade);
    }

    public BigDecimal getQuantidadeChecadaProduto(Integer movEnderecosItemID) {
        return msSqlControlRecebimentoOutros.getQuantidadeChecadaProduto(movEnderecosItemID);
    }

    public Integer getMovEnderecosItemsDetalhesID(Integer movEnderecosItemID, Integer enderecoID,
            Integer modeloChecadoID) {
        return msSqlControlRecebimentoOutros.getMovEnderecosItemsDetalhesID(movEnderecosItemID, enderecoID,
                modeloChecadoID);
    }

    public Object[] getModeloUnitarioID(Integer modeloID, BigDecimal multiplicador) {
        return msSqlControlRecebimentoOutros.getModeloUnitarioID(modeloID, multiplicador);
    }

    /**
     * Passes the grid object to the data layer, which fills it; nothing is returned.
     */
    public void atualizaGrade(final CadastroNavegacaoGrade gradeOS) {
        msSqlControlRecebimentoOutros.atualizaGrade(gradeOS);
    }

    public boolean setQuarentena(Integer idOS, Integer modeloID) {
        return msSqlControlRecebimentoOutros.setQuarentena(idOS, modeloID);
    }

    /**
     * The list of separation areas is handed over as given, with no copy or filtering here.
     */
    public Integer getEstoqueMovelID(String ean, ArrayList<String> areasSeparacao) {
        return msSqlControlRecebimentoOutros.getEstoqueMovelID(ean, areasSeparacao);
    }

    /**
     * Answered by the RecebimentoController singleton, not by this controller's data layer.
     */
    public boolean isEnderecoMovelEmUsoRecebimentos(Integer estoqueID) {
        return RecebimentoController.getRecebimentoController().isEnderecoMovelEmUsoRecebimentos(estoqueID);
    }

    /**
     * Also delegated to RecebimentoController, keyed by the OS ID.
     */
    public boolean isArmazenagemIniciada(Integer idOS) {
        return RecebimentoController.getRecebimentoController().isArmazenagemIniciada(idOS);
    }
}
