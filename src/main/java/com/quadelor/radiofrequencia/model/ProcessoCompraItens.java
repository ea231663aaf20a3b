package com.quadelor.radiofrequencia.model;

/**
 * Item de um processo de compra (ProcessoCompra).
 */
public class ProcessoCompraItens {

}
