/*
 * Checked exception that stores the given error text and reports exactly that text from toString.
 */
package com.obdanex.exceptions;

public class ServerException extends Exception {

	private static final long serialVersionUID = 7740050659480297791L;
	private String error;

	public ServerException(String fusionError) {
		error = fusionError;
	}

	public String toString() {
		return error;
	}
	
}
