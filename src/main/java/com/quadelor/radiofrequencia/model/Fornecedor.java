package com.quadelor.radiofrequencia.model;

/**
 * Fornecedor de um processo de compra (ProcessoCompra).
 */
public class Fornecedor {

}
