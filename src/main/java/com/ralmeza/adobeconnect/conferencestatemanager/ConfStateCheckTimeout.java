package com.ralmeza.adobeconnect.conferencestatemanager;

/**
 * Told of a check that was not satisfied within the updater's timeout.
 */
public interface ConfStateCheckTimeout {
	public void onTimeout(ConfStateCheck check);
}
