/*
 * Lazily builds one shared MsSqlControlConsulta under a class lock and keeps it only if
 * inicializa() succeeds; until then getInstance returns null and each later call retries.
 */
package com.quadelor.radiofrequencia.model.bd;

public class MsSqlControlConsulta extends MsSqlControl {

    private static volatile MsSqlControlConsulta instance;
    private MsSqlControlConsulta() {}

    public static MsSqlControlConsulta getInstance() {
        if (instance == null) {
            synchronized(MsSqlControlConsulta.class) {
                if (instance == null) {
                    MsSqlControlConsulta o = new MsSqlControlConsulta();
                    if (o.inicializa()) {
                        instance = o;
                    }
                }
            }
        }
        return instance;
    }
}
