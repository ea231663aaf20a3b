/*
 * Gives traceability code one lazily created shared instance and declares no queries of its own.
 * getInstance publishes the object only after inicializa() returns true, so a failed start returns
 * null and a later call retries.
 */
package com.quadelor.radiofrequencia.model.bd;

/**
 * Acessos ao banco de dados relativos a rastreabilidade.
 */
public class MsSqlControlRastreabilidade extends MsSqlControl {

    private static volatile MsSqlControlRastreabilidade instance;

    private MsSqlControlRastreabilidade() {
        
    }

    public static MsSqlControlRastreabilidade getInstance() {
        if (instance == null) {
            synchronized (MsSqlControlRastreabilidade.class) {
                if (instance == null) {
                    MsSqlControlRastreabilidade o = new MsSqlControlRastreabilidade();
                    if (o.inicializa()) {
                        instance = o;
                    }
                }
            }
        }
        return instance;
    }
}
