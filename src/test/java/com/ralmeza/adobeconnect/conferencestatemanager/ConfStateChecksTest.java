/*
 * Checks that removing pending actions from ConfStateChecks drops only entries with the same type,
 * room and third value, keeping the rest in their order. It also checks that a null third value
 * matches every entry of that type and room.
 */
package com.ralmeza.adobeconnect.conferencestatemanager;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ConfStateChecksTest {
	@Test
	public void pendingActionsAreRemovedOnlyForThatTypeAndRoom() {
		ConfStateChecks checks = new ConfStateChecks();
		ConfStateCheck recA = new ConfStateCheck(2, "c1", "a");
		ConfStateCheck recB = new ConfStateCheck(2, "c1", "b");
		ConfStateCheck otherRoom = new ConfStateCheck(2, "c2", "a");
		ConfStateCheck otherType = new ConfStateCheck(1, "c1", "a");
		for (ConfStateCheck c : new ConfStateCheck[] { recA, recB, otherRoom, otherType })
			checks.addCheck(c);

		checks.removePendingActions(2, "c1", "a");
		assertEquals(Arrays.asList(recB, otherRoom, otherType), Arrays.asList(checks.getList()));
		// recA goes back at the end of the list, after otherType. The null call then removes both
		// recA and recB, the type-2 checks for c1, whatever their third value.
		checks.addCheck(recA);
		checks.removePendingActions(2, "c1", null);
		assertEquals(Arrays.asList(otherRoom, otherType), Arrays.asList(checks.getList()));
	}
}
