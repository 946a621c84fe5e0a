package com.telrinia.sdk.eztoken.exception;

/**
 * Reports a failed EzTokenSDK operation; the message says what went wrong.
 */
public class EzException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Plugin error callbacks append this message to their own error text.
	 */
	public EzException(String message) {
		super(message);
	}
}
