package com.ralmeza.adobeconnect.conferencestatemanager;

/**
 * A pending check of the bridge's state. Type 1 waits for a conference and 4 does the same as a
 * reconnect, with additionalData the bridge room number; type 2 waits for a recording, with
 * additionalData the recording id. room holds the conference's connect id.
 */
public class ConfStateCheck {
	private int actionType;
	private String room;
	private Object additionalData;
	private long initiationTime = System.currentTimeMillis();

	public ConfStateCheck(int actionType, String room, Object additionalData) {
		this.actionType = actionType;
		this.room = room;
		this.additionalData = additionalData;
	}

	public int getActionType() {
		return actionType;
	}

	public String getRoom() {
		return room;
	}

	public Object getAdditionalData() {
		return additionalData;
	}

	/**
	 * When the check was created, in ms.
	 */
	public long getInitiationTime() {
		return initiationTime;
	}
}
