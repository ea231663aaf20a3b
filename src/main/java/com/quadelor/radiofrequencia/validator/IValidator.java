package com.quadelor.radiofrequencia.validator;

/**
 * Implementations receive an untyped Object and must check its type themselves.
 */
public interface IValidator {

	/**
	 * Validate given Object.
	 * 
	 * @param object - Object to validation.
	 * @return <b>true</b> if object is valid,  otherwise <b>false</b>.
	 */
	public boolean validate(Object object);
	
}
