/*
 * Checks whether a value is a valid CNPJ by passing it to a database function through a one-row
 * query and reading back its "Valido" column.
 */
package com.quadelor.radiofrequencia.validator.impl;

import com.quadelor.Conexao;
import com.quadelor.radiofrequencia.validator.IValidator;

import java.util.Map;

/**
 * <p>Classe para validação de Cnpj através da função
 * dbo.cnpjvalido do banco de dados.</p>
 * 
 */
public class CnpjValidator implements IValidator {
	
	@Override
	public boolean validate(Object object) {
		
		// Non-String input, null included, returns false without querying.
		if (!(object instanceof String)) {
			return false;
		}
		
		String cnpj = (String) object;
		
		String comando = "SELECT dbo.cnpjvalido(?) Valido";
		
		Map<String, Object> registro = Conexao.getConexao().readRegistroUnicoToMap(comando, new Object[] { cnpj });
		
		if (registro != null && registro.size() > 0) {
			
			String strValido = String.valueOf(registro.get("Valido"));
			
			if (strValido != null && !strValido.isEmpty()) {
				// Only the exact text "true" counts as valid. A missing or null column becomes
				// "null" through String.valueOf and fails.
				return strValido.equals("true");
			}
			
		}
		
		return false;
		
	}
	
}
