/*
 * Holds services shared across the session: the branch and user IDs, group-membership checks, and
 * phase, model and stock ID lookups, all forwarded to the MsSqlControl singleton. It also keeps a
 * sorted set of MessageHandler listeners and offers an application exit. The single instance comes
 * from getInstance, which uses double-checked locking on the volatile instance field. The
 * constructor itself assigns that field.
 */
package com.quadelor.radiofrequencia.controller;

import com.quadelor.radiofrequencia.gui.MessageHandler;
import com.quadelor.radiofrequencia.model.bd.Local;
import com.quadelor.radiofrequencia.model.bd.MsSqlControl;

import java.util.ArrayList;
import java.util.TreeSet;

public class DefaultController {
    
    /**
     * A TreeSet keeps handlers ordered and unique, so MessageHandler objects must be comparable
     * for add to succeed. The set stays null when the constructor returns early.
     */
    protected TreeSet<MessageHandler> msgHandler;
    private static volatile DefaultController instance; 
    private MsSqlControl msSqlDefault = MsSqlControl.getInstance();

    /*
     * Construtor protegido; a instância é obtida por getInstance().
     * Só registra a instância se houver conexão com o banco.
     */
    protected DefaultController(){
        // With no MsSqlControl instance, neither msgHandler nor instance is assigned, so
        // getInstance returns null and the handler methods have no set to use.
        if(msSqlDefault==null){
            return;
        }
        msgHandler = new TreeSet<>();
        instance = this;
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance. The field is volatile, so the instance set in the constructor is
     * visible to other threads.
     */
    public static DefaultController getInstance(){
        if(instance==null){
            synchronized (DefaultController.class){
                if(instance==null){
                    DefaultController c = new DefaultController();
                    if(instance==null){
                        try {
                            c.finalize();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return instance;
    }
    
    public Integer getFilialID(){
    	return msSqlDefault.getFilialID();
	}
    
    public Integer getUsuarioID(){
    	return msSqlDefault.getUsuarioID();
	}

    /**
    * Adiciona um ouvinte de mensagens/alertas
    * @param o
    */
    public void addMessageHandler(MessageHandler o){
       // A handler that compares equal to one already held is not added a second time.
       msgHandler.add(o);
    }

    /**
    * Remove um ouvinte de mensagens/alertas
    * @param o
    */
    public void removeMessageHandler(MessageHandler o){
       msgHandler.remove(o);
    }

    /********************************************************************************************
    * Métodos de sistema
    ********************************************************************************************/

    /**
    * Encerra a aplicação
    */
    public void quitApp(){
        Local.quitApp();
    }

	public boolean isMemberOf(Integer grupoID) {
		return msSqlDefault.isMemberOf(grupoID);
	}

	public boolean isMemberOf(ArrayList<Integer> gruposID) {
		return msSqlDefault.isMemberOf(gruposID);
	}

	public Integer getFaseID(String fase, Integer tipoProcesso) {
		return msSqlDefault.getFaseID(fase,tipoProcesso);
	}

	public Integer getModeloID(String modeloEAN) {
		return msSqlDefault.getModeloID(modeloEAN);
	}
	
	public Integer getEstoqueID(String estoqueEAN) {
		return msSqlDefault.getEstoqueID(estoqueEAN);
	}
}
