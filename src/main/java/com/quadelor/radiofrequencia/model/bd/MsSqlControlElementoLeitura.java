/*
 * Looks up product models by EAN13 barcode. The lookup sits behind a lazily built singleton that
 * is stored only after inicializa() succeeds, so getInstance can return null until initialization
 * works.
 */
package com.quadelor.radiofrequencia.model.bd;

import java.util.ArrayList;
import java.util.Map;

public class MsSqlControlElementoLeitura extends MsSqlControl {

    private static volatile MsSqlControlElementoLeitura instance;
    private MsSqlControlElementoLeitura() {}

    public static MsSqlControlElementoLeitura getInstance() {
        if (instance == null) {
            synchronized(MsSqlControlElementoLeitura.class) {
                if (instance == null) {
                    MsSqlControlElementoLeitura o = new MsSqlControlElementoLeitura();
                    if (o.inicializa()) {
                        instance = o;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Returns each Modelos row whose EAN13 equals ean as a map keyed by column alias. A NULL name
     * becomes an empty string and NULL weights and dimensions become 0. ModVerificaSaida is the
     * constant 'U' in every row rather than a stored value.
     */
    public ArrayList<Map<String, Object>> getModelo(String ean) {
        String query = "SELECT Modelo_ID, \n" +
                       "       ISNULL(Modelo, '') AS Modelo, \n" +
                       "       ISNULL(PesoLiq, 0) AS PesoLiq, \n" +
                       "       ISNULL(ModLargura, 0) AS ModLargura, \n" +
                       "       ISNULL(ModAltura, 0) AS ModAltura, \n" +
                       "       ISNULL(ModProfundidade, 0) AS ModProfundidade, \n" +
                       "       ISNULL(ModPesoEmGramas, 0) AS ModPesoEmGramas, \n" +
                       "       'U' AS ModVerificaSaida \n" +
                       "  FROM Modelos WITH(NOLOCK) \n" +
                       "  WHERE EAN13 = ?";
        return Local.getLocal().readRegistrosToArrayListOfMap(query, new Object[]{ ean });
    }
}
