/*
 * Tests the conference state kept by ConferenceStateManagerImpl. Conferences are found by room
 * number and connect id, and participants by bridge id, own id, principal id and conference.
 * Removing a conference also drops its participants. A second test checks that the host counts as
 * present only when connected with user type 1, and that the speakers of a connect id are given as
 * participant ids.
 */
package com.ralmeza.adobeconnect.conferencestatemanager;

import static org.junit.Assert.*;

import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class ConferenceStateManagerImplTest {
	/**
	 * JUnit 4 makes a new instance of this class for each test, so every test starts with an empty
	 * manager and a fresh conference for room 1234.
	 */
	private ConferenceStateManagerImpl states = new ConferenceStateManagerImpl();
	private Conference conf = new Conference("1234", "1111");

	private Participant join(String bridgeId) {
		Participant p = new Participant(conf, "name", "555");
		p.setBridgeId(bridgeId);
		states.addParticipant(p);
		return p;
	}

	@Test
	public void aConferenceAndItsParticipantsAreFoundUntilRemoved() {
		conf.setConnectId("c1");
		states.addConference(conf);
		Participant p = join("b1");
		// A participant with an empty bridge id is still stored and counted among the three.
		// Lookup by the empty bridge id gives null, so this test finds it by its own id.
		Participant dialling = join("");
		Participant named = states.newParticipant(conf, "p1", "first", "last", "555", "u1", "i1");

		assertSame(conf, states.getConferenceByRoomNumber("1234"));
		assertNull(states.getConferenceByRoomNumber("5678"));
		assertSame(p, states.getParticipantByBridgeId("b1"));
		assertNull(states.getParticipantByBridgeId(""));
		assertSame(dialling, states.getParticipant(dialling.getId()));
		assertSame(named, states.getParticipantByPrincipalId(conf, "u1"));
		assertSame(named, states.getParticipant("p1"));
		assertEquals("first last", named.getUserName());
		assertNull(states.getParticipantByPrincipalId(conf, "u2"));
		assertEquals(3, states.getParticipants(conf).length);

		states.removeParticipant(dialling);
		assertEquals(new HashSet<>(Arrays.asList(p, named)), new HashSet<>(Arrays.asList(states.getParticipants(conf))));
		states.removeConference(conf);
		assertNull(states.getConferenceByConnectId("c1"));
		assertNull(states.getParticipantByBridgeId("b1"));
		assertEquals(0, states.getParticipants().length);
	}

	@Test
	public void onlyAConnectedHostIsInTheConferenceAndSpeakersAreListed() {
		conf.setConnectId("c1");
		states.addConference(conf);
		Participant host = join("b1");
		Participant guest = join("b2");
		// User type 1 marks the host. The guest being connected does not count, and neither does
		// the host until it is connected too.
		host.setUserType(1);
		guest.setConnected(true);
		assertFalse(states.isHostInConf(conf));
		host.setConnected(true);
		assertTrue(states.isHostInConf(conf));

		assertEquals(Collections.emptyList(), states.getSpeakersInConf("c1"));
		guest.setSpeaking(true);
		assertEquals(Arrays.asList(guest.getId()), states.getSpeakersInConf("c1"));
		assertEquals(Collections.emptyList(), states.getSpeakersInConf("c2"));
	}
}
