/*
 * Runs the adaptor against a local test bridge and checks the work done off the caller's thread:
 * bridge events reaching the state manager, token renewal, login once the bridge appears late, and
 * the conference state checks. Each step acts on the bridge, then waits with await for the effect
 * to show.
 */
package com.ralmeza.adobeconnect;

import static org.junit.Assert.*;

import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.adobeconnect.conferencestatemanager.ConfStateCheck;
import com.ralmeza.adobeconnect.conferencestatemanager.ConfStateChecks;
import com.ralmeza.net.messaging.XMLAudioMessage;

import java.net.ServerSocket;
import java.util.Arrays;

import m1.M1ApiServerStandIn;

import org.junit.Test;

/**
 * The jobs that run in the background once the adaptor has started: bridge events, token renewal
 * and the conference state checks.
 */
public class BackgroundJobsTest extends StandInTestBase {
	@Test
	public void bridgeEventsReachTheStateManagerAndTheAdaptor() throws Exception {
		start(0);
		Conference conf = bridge.startConference("1234", "1111", "c1");
		Participant host = dial(conf, 1, false);
		// The host was dialled out under its own id, so the join event's private id leads the
		// dispatcher back to this very object.
		await(() -> states.getParticipantByBridgeId(host.getBridgeId()) == host);
		// A dial-in has no private id known here, so the dispatcher builds a new Participant,
		// found only by the returned bridge id.
		String guestId = standIn.dialIn("1234", "2222", "guest", "5550111");
		await(() -> states.getParticipantByBridgeId(guestId) != null);
		Participant guest = states.getParticipantByBridgeId(guestId);

		bridge.setOption(guest, UserOption.MUTE, "true");
		await(() -> guest.isMuted());
		bridge.refreshSpeakerList("1234");
		await(() -> host.isSpeaking());
		// Speakers are listed by the participant's own id, not its bridge id.
		assertEquals(Arrays.asList(host.getId()), states.getSpeakersInConf("c1"));
		assertTrue(states.isHostInConf(conf));

		bridge.hangUp(guest);
		await(() -> states.getParticipantByBridgeId(guestId) == null);

		bridge.startRecording(conf, "rec1");
		await(() -> conf.isRecording());
		bridge.stopRecording(conf);
		await(() -> !conf.isRecording());

		// Command 2 goes straight to the audio endpoint, bypassing endConference, so only the
		// conference_ended event can drop c1 from the state manager.
		XMLAudioMessage end = new XMLAudioMessage(2);
		end.addCommandParameter("room", "1234");
		bridge.sendXML2APIServer(end.getRoot(), url("audio"), bridge.getAuthenticator().getToken());
		await(() -> states.getConferenceByConnectId("c1") == null);
	}

	@Test
	public void afterTheTokenIsRenewedCommandsAndRoomEventsStillWork() throws Exception {
		start(10);
		Conference before = bridge.startConference("1234", "1111", "c1");
		// With a ten-second token lifetime, two reconnections means the first login and one
		// renewal.
		await(() -> bridge.getAuthenticator().getReconnections() == 2);
		Thread.sleep(1000);
		Participant p = dial(before, 0, false);
		await(() -> states.getParticipantByBridgeId(p.getBridgeId()) == p);
		bridge.endConference(before);
		bridge.endConference(bridge.startConference("5678", "3333", "c2"));
		assertTrue(states.getConferences().isEmpty());
	}

	@Test
	public void theAdaptorLogsInOnceTheBridgeComesUp() throws Exception {
		int port;
		// The port is free once the socket closes, so the adaptor starts with nothing listening
		// and must log in later by itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		startAdaptor(port);
		Thread.sleep(1500);
		assertFalse(bridge.getAuthenticator().isAuthenticated());
		standIn = new M1ApiServerStandIn(port, "stubs/rooms.txt", 0);
		await(() -> bridge.getAuthenticator().isAuthenticated());
		Conference conf = bridge.startConference("1234", "1111", "c1");
		bridge.startRecording(conf, "rec1");
		await(() -> conf.isRecording());
		bridge.endConference(conf);
	}

	@Test
	public void checksPassWhenTheBridgeHasTheConferenceOrRecordingAndElseTimeOut() throws Exception {
		start(0, "m1.connect.telephony.conf_state_timeout", "3");
		Conference waiting = new Conference("1234", "1111");
		waiting.setConnectId("waiting");
		states.addConference(waiting);
		Conference conf = bridge.startConference("1234", "1111", "c1");
		bridge.startRecording(conf, "rec1");
		ConfStateChecks checks = adaptor.getConfStateChecks();
		// Nothing ever has room 9999, so this check can only leave the list by timing out after
		// the three seconds set above.
		ConfStateCheck never = new ConfStateCheck(1, "nowhere", "9999");
		checks.addCheck(new ConfStateCheck(1, "waiting", "1234"));
		checks.addCheck(new ConfStateCheck(2, "c1", "rec1"));
		checks.addCheck(never);

		// The conference check passes once room 1234 is up and marks the waiting conference
		// active; the recording check passes once rec1 is recording.
		await(() -> Arrays.asList(checks.getList()).equals(Arrays.asList(never)));
		assertTrue(waiting.isActive() && conf.isRecording());
		await(() -> checks.getList().length == 0);
	}
}
