/*
 * Checked exception holding an error text; toString returns that text alone, without the class
 * name.
 */
package com.obdanex.exceptions;

public class HTTPException extends Exception {

	private static final long serialVersionUID = 7740050659480297791L;
	private String error;

	public HTTPException(String fusionError) {
		error = fusionError;
	}

	public String toString() {
		return error;
	}
	
}
