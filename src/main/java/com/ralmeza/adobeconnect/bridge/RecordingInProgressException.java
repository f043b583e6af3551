package com.ralmeza.adobeconnect.bridge;

/**
 * A recording in progress exception
 *
 */
public class RecordingInProgressException extends Exception{
	/**
	 * A fixed serial version keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = -2885102596850538926L;
}
