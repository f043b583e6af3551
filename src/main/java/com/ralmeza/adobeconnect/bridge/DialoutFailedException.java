package com.ralmeza.adobeconnect.bridge;

/**
 * A dialout failed exception
 *
 */
public class DialoutFailedException extends Exception{
	/**
	 * A fixed serial version keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = 1962625464212595184L;
}
