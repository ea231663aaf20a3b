/*
 * Access groups as an enum whose codes are powers of two from 1 to 512.
 */
package com.quadelor.radiofrequencia;

public class Security {
	public enum GruposAcesso {
		
		/**
		 * Each code occupies a distinct bit, so codes can be OR-ed into one mask without overlap.
		 */
		RECEBIMENTO				(1),
		ARMAZENAGEM				(2),
		TRANSFERENCIA_SALDO		(4),
		REMANEJAMENTO_ENDERECO	(8),
		AJUSTE_ESTOQUE			(16),
		RESSUPRIMENTOC			(32),
		RESSUPRIMENTOR			(64),
		SAIDA					(128),
		ENDERECAMENTO			(256),
		INVENTARIO				(512);
		
		private Integer tipo;
				
		GruposAcesso(Integer tipo) {
			this.tipo = tipo;
		}
		
		/**
		 * Returns the code of the constant it is called on; the argument is not read.
		 */
		public Integer getTipo(GruposAcesso grupoAcesso) {
			return this.tipo;
		}

	}
}
