/*
 * Checked exception whose message lives in its own field, read through getExceptionMessage, not
 * passed to Exception's constructor.
 */
package com.tortalia.core.exception;

public class VanilaException extends Exception{

	private String exceptionMessage;

	public VanilaException() {
		this("");
	}

	public VanilaException(String exceptionMessage) {
		super();
		this.exceptionMessage = exceptionMessage;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

}
