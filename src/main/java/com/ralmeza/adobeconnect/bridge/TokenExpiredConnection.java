package com.ralmeza.adobeconnect.bridge;

/**
 * Connection with an expired token exception
 *
 */
public class TokenExpiredConnection extends Exception{
	/**
	 * A fixed serial version keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = 4284475155272538794L;
}
