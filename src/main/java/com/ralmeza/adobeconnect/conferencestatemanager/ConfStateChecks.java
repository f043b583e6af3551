package com.ralmeza.adobeconnect.conferencestatemanager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the pending conference-state checks. Every method locks on the list itself, and a null
 * check is never stored.
 */
public class ConfStateChecks {
	private List<ConfStateCheck> checks = new LinkedList<ConfStateCheck>();
	
	public ConfStateCheck[] getList() {
		// Returns a copy as an array, so callers can loop over it while checks are added or
		// removed.
		synchronized (checks) {
			return checks.toArray(new ConfStateCheck[0]);
		}
	}
	
	public void addCheck(ConfStateCheck check2Add) {
		synchronized (checks) {
			if (check2Add != null)
				checks.add(check2Add);
		}
	}
	
	public void removeCheck(ConfStateCheck check2Remove) {
		synchronized (checks) {
			if (check2Remove != null)
				checks.remove(check2Remove);
		}
	}
	
	/**
	 * Remove pending actions for a specific room
	 * @param actionType
	 * @param room
	 * @param additionalData : will be used to identify the requested action (can be null)
	 */
	public void removePendingActions(int actionType, String room, Object additionalData) {
		synchronized (checks) {
			// Removing through the iterator avoids a ConcurrentModificationException while the
			// list is being walked.
			for (Iterator<ConfStateCheck> c = checks.iterator(); c.hasNext();) {
				ConfStateCheck csc = c.next();
				if ((csc.getActionType() == actionType) && (room.equals(csc.getRoom()))) {
					if ( (additionalData == null ) || (additionalData.equals(csc.getAdditionalData())) ) {
						c.remove();
					}
				}
			}
		}
	}
}
