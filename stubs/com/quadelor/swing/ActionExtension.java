/*
 * Substitui a anotação com.quadelor.swing.ActionExtension da biblioteca do fabricante, que não se
 * pode obter: marca os métodos que Acoes.setupAcao transforma em Actions (ver README, "stubs/").
 */

package com.quadelor.swing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionExtension {
}
