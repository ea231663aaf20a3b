/*
 * Handles lookups of addresses, product models, ABC curves and stock types by passing them to a
 * lazily created MsSqlControlConsulta, and fills CadastroNavegacaoGrade grids through it. The
 * single instance is built under a class lock and kept only if its data source is obtained. Error
 * messages go only to registered listeners that are the active window.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.formCadastro.CadastroNavegacaoGrade;
import com.quadelor.radiofrequencia.gui.intf.IMensagem;
import com.quadelor.radiofrequencia.model.bd.MsSqlControlConsulta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public final class ConsultaController {

	private MsSqlControlConsulta msSqlControlConsulta;
    /**
     * volatile so that a thread that skips the lock in getConsultaController sees a fully built
     * instance.
     */
    private static volatile ConsultaController instance = null;
    //Ouvintes que recebem as mensagens
    private static List<IMensagem> iMensagens = new ArrayList<IMensagem>();
	/**
	 * Listeners go into a static list shared by the whole class; a listener added twice is
	 * notified twice.
	 */
	public void addMensagemListener(IMensagem mensagem) {
		iMensagens.add(mensagem); 
	}
	private void enviarMensagemErro (String mensagem, String[] parametros){
		JFrame jFrame;  
		boolean ativo;	
		//Envia a mensagem apenas às janelas ativas
		for (IMensagem iMensagem :  iMensagens){
			if (iMensagem instanceof JFrame){
				jFrame = (JFrame) iMensagem;
				ativo = jFrame.isActive();
				if (ativo) {
					iMensagem.enviarMensagem (mensagem, parametros);
				}
			}
		}
	}
    private ConsultaController() {}
    
    //A instancia só é guardada se a inicialização tiver sucesso
	public static ConsultaController getConsultaController(){
    	if (instance == null ) {
    		//Modo lock
    		synchronized (ConsultaController.class) {
    			// Checked again inside the lock because another thread may have set the instance
    			// between the first check and entering the block.
    			if (instance == null){
    				ConsultaController o = new ConsultaController();
    				// If inicializa fails, instance stays null, this call returns null, and the
    				// next call tries again.
    				if(o.inicializa() )
    					instance = o;
    			}
			}
    	}
    	return instance;
    }
    
    protected boolean inicializa() {
    	if ((msSqlControlConsulta = MsSqlControlConsulta.getInstance()) != null)
    		return true;
    	else 
    		return false;
    }

    /**
     * Each delegate relies on a successful inicializa; otherwise msSqlControlConsulta is null and
     * the call throws NullPointerException.
     */
    public boolean isEndereco(String valor){
		return msSqlControlConsulta.isEndereco(valor);
	}
	
	public boolean isModelo(String valor){
		return msSqlControlConsulta.isModelo(valor);
	}
	
	public Integer getModeloID(String ean13){
		return msSqlControlConsulta.getModeloID(ean13);
	}
	
	public Integer getEstoqueID(String ean){
		return msSqlControlConsulta.getEstoqueID(ean);
	}
	
	/**
	 * 
	 * @param estoqueId
	 * @return - endereço da curva ABC 
	 */
	public String getEnderecoCurvaABC (Integer estoqueId) {
		return msSqlControlConsulta.getEnderecoCurvaABC(estoqueId);
	}
	
	public String getModeloCurvaABC (Integer modeloId) {
		return msSqlControlConsulta.getModeloCurvaABC(modeloId);
	}
	
	public void getEnderecosDoProdutoToGrade(Integer modeloID, CadastroNavegacaoGrade grade) {
		msSqlControlConsulta.getEnderecosDoProdutoToGrade(modeloID, grade);
	}
	
	public void getProdutosDoEnderecoToGrade(Integer enderecoID, CadastroNavegacaoGrade grade) {
		msSqlControlConsulta.getProdutosDoEnderecoToGrade(enderecoID, grade);
	}

	public void getEnderecosVazioToGrade(Integer modeloID, BigDecimal quant, CadastroNavegacaoGrade grade, boolean saldoParcial) {
		msSqlControlConsulta.getEnderecosVazioToGrade(modeloID, quant, grade, saldoParcial);		
	}
	
	public boolean validaCadastroEnderecoAntigoModelo(Integer estoqueID){
		return msSqlControlConsulta.validaCadastroEnderecoAntigoModelo(estoqueID);
	}
	
	public boolean isEstoqueFixo(Integer estoqueID) {
		return msSqlControlConsulta.isEstoqueFixo(estoqueID);
	}
	
	public boolean isEstoqueEntrada(Integer estoqueID){
		return msSqlControlConsulta.isEstoqueEntrada(estoqueID);
	}
}
