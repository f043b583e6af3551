/*
 * Checked exception for a recording that cannot be found; its four constructors pass an optional
 * message and cause straight to Exception.
 */
package com.ralmeza.adobeconnect.bridge;

/**
 * A recording not found exception
 *
 */
public class RecordingNotFoundException extends Exception{
	private static final long serialVersionUID = -4757407697548763473L;

	public RecordingNotFoundException() {
	}

	public RecordingNotFoundException(String message) {
		super(message);
	}

	public RecordingNotFoundException(Throwable cause) {
		super(cause);
	}

	/**
	 * Callers must catch or declare it.
	 */
	public RecordingNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
