/*
 * Checks each bridge proxy job against a local test bridge, starting the adaptor the way the
 * server does. Most tests first open conference c1 in room 1234 with host pin 1111. They act
 * through the proxy, then read the result back from the proxy, the state manager or the bridge's
 * own records.
 */
package com.ralmeza.adobeconnect.bridge;

import static org.junit.Assert.*;

import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.ralmeza.adobeconnect.StandInTestBase;
import com.ralmeza.adobeconnect.beans.AccessNumberType;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.net.messaging.XMLAudioMessage;

import java.util.Arrays;
import java.util.List;

import m1.M1ApiServerStandIn;

import org.jdom.Element;
import org.junit.Test;

/**
 * Each job of the bridge proxy, from the adaptor's start, against the bridge stand-in.
 */
public class BridgeJobsTest extends StandInTestBase {
	private Conference conf;

	private void startConference() throws Exception {
		start(0);
		conf = bridge.startConference("1234", "1111", "c1");
	}

	/**
	 * Reads a field as the bridge holds it for the call, found by room and the participant's
	 * bridge id.
	 */
	private String onBridge(Participant p, String field) {
		return standIn.participant("1234", p.getBridgeId()).getChildText(field);
	}

	@Test
	public void startLogsInAndStopLogsOut() throws Exception {
		start(0);
		BridgeProxyAuthenticationManagerImpl auth = bridge.getAuthenticator();
		String token = auth.getToken();
		Element probe = new XMLAudioMessage(38).getRoot();
		assertTrue(auth.isAuthenticated());
		// The probe must succeed with the live token, so the 403 after stop shows the token was
		// released rather than never valid.
		auth.sendXML2APIServer(probe, url("audio"), token);
		adaptor.stop();
		// Set to null so the shared teardown does not stop the adaptor a second time.
		adaptor = null;
		try {
			auth.sendXML2APIServer(probe, url("audio"), token);
			fail("the token was not released");
		} catch (BridgeProxyException e) {
			assertEquals(403, e.getReason());
		}
	}

	@Test
	public void aWrongPasswordLeavesItStartedButUnauthenticatedAndDropsVolumeChanges() throws Exception {
		start(0, "m1.connect.telephony.api_server.password", "wrong");
		// A failed login does not make start throw; the adaptor runs with no token, and the volume
		// calls below return without an exception.
		assertFalse(bridge.getAuthenticator().isAuthenticated());
		assertNull(bridge.getAuthenticator().getToken());
		bridge.increaseVolume("1234", "1");
		bridge.decreaseVolume("1234", "1");
	}

	@Test
	public void threeStepLoginCountsCompletedLoginsOnly() throws Exception {
		start(0);
		BridgeProxyAuthenticationManagerImpl auth = bridge.getAuthenticator();
		// Counting starts from zero here, so the single success below gives exactly one and the
		// failed attempt adds nothing.
		auth.resetConnectionStats();
		auth.Connect(url("auth"), "app", "m1admin@host", "m1secret");
		assertTrue(auth.isAuthenticated());
		try {
			auth.Connect(url("auth"), "app", "m1admin@host", "wrong");
			fail("a wrong password logged in");
		} catch (Exception e) {
			assertFalse(auth.isAuthenticated());
		}
		assertEquals(1, auth.getReconnections());
	}

	@Test
	public void aConferenceStartsAndEndsOnlyWithTheRightHostPin() throws Exception {
		startConference();
		assertSame(conf, states.getConferenceByConnectId("c1"));
		assertTrue(conf.isActive());
		bridge.endConference(conf);
		assertNull(states.getConferenceByConnectId("c1"));
		try {
			bridge.startConference("1234", "9999", "c2");
			fail("a wrong host pin started a conference");
		} catch (BridgeProxyException e) {
			// The rejected start carries the bridge's reason, and nothing is stored under c2.
			assertEquals(M1ApiServerStandIn.WRONG_HOST_PIN, e.getReason());
		}
		assertNull(states.getConferenceByConnectId("c2"));
	}

	@Test
	public void roomInfoValidationNamesEachWrongField() throws Exception {
		start(0);
		bridge.validateRoomInfo("1234", "5551234", "1111", "2222");
		try {
			// Room and DID number are right but host pin and entry code are wrong, giving the two
			// reasons checked below.
			bridge.validateRoomInfo("1234", "5551234", "0000", "0000");
			fail("wrong room info passed");
		} catch (BridgeInfoValidationException e) {
			assertEquals(Arrays.asList(18, 19), Arrays.asList(e.getReasons()));
		}
		standIn.stop();
		try {
			// With the bridge down, the failure is a BridgeProxyException, not a validation
			// result.
			bridge.validateRoomInfo("1234", "5551234", "1111", "2222");
			fail("room info passed with the bridge down");
		} catch (BridgeProxyException e) {
		}
	}

	@Test
	public void aDialOutRingsThenConnectsAndHangsUp() throws Exception {
		startConference();
		Participant p = states.newParticipant(conf, "host", "5550100");
		p.setUserType(1);
		bridge.dialOut(p);
		// Right after dialOut the call is still ringing; it reads connected only later.
		assertEquals("ringing", bridge.getDialoutStatus(conf, new String[] { p.getId() }).get(p));
		await(() -> "connected".equals(bridge.getDialoutStatus(conf, new String[] { p.getId() }).get(p)));
		assertTrue(p.isConnected());
		// A connected host's bridge id becomes the conference's audio host id.
		assertEquals(p.getBridgeId(), conf.getAudioHostId());
		bridge.hangUp(p);
		assertTrue(bridge.getParticipantList("1234").isEmpty());
	}

	@Test
	public void theParticipantListHoldsConnectedCallsWithTheirFlags() throws Exception {
		startConference();
		Participant host = dial(conf, 1, true);
		// This call is never answered, so the list below, which holds only connected calls, has
		// just the host.
		bridge.dialOut(states.newParticipant(conf, "ringing", "5550101"));
		List<Participant> list = bridge.getParticipantList("1234");
		assertEquals(1, list.size());
		Participant p = list.get(0);
		// The bridge reports the host under its own id and its Connect conference id c1, not under
		// the bridge id alone.
		assertEquals(host.getId() + " " + host.getBridgeId() + " caller 5550100 c1", p.getId() + " " + p.getBridgeId() + " " + p.getUserName() + " " + p.getPhoneNumber() + " " + p.getConfId());
		assertTrue(p.isMuted() && !p.isHold() && p.isConnected() && p.getUserType() == 1);
	}

	@Test
	public void participantOptionsAndVolumeReachTheBridgeAndTheStatusRefreshReadsThemBack() throws Exception {
		startConference();
		Participant p = dial(conf, 0, false);
		bridge.setOption(p, UserOption.MUTE, "true");
		// Upper-case "TRUE" still turns hold on.
		bridge.setOption(p, UserOption.HOLD, "TRUE");
		bridge.setOption(p, UserOption.MIC_LEVEL, "normal");
		bridge.increaseVolume("1234", p.getBridgeId());
		bridge.increaseVolume("1234", p.getBridgeId());
		bridge.decreaseVolume("1234", p.getBridgeId());
		// Mic level normal is held as medium, and volume up twice and down once gives 1.
		assertEquals("medium 1", onBridge(p, "mic_level") + " " + onBridge(p, "volume"));

		Participant copy = new Participant();
		copy.setRoomNumber("1234");
		copy.setBridgeId(p.getBridgeId());
		// The status refresh fills in the object passed in, found by room and bridge id, and
		// returns that same object.
		assertSame(copy, bridge.updateParticipantStatus(copy));
		assertTrue(copy.isMuted() && copy.isHold());
		bridge.setOption(p, UserOption.MUTE, "false");
		assertFalse(bridge.updateParticipantStatus(copy).isMuted());

		p.setId("principal-7");
		// The private id sent is the participant's id, which the participant list then reports.
		bridge.setPrivateId(p, "1234");
		assertEquals("principal-7", bridge.getParticipantList("1234").get(0).getId());
	}

	@Test
	public void conferenceOptionsMuteAllAndTheConferenceState() throws Exception {
		startConference();
		Participant p = dial(conf, 0, false);
		bridge.setOption(conf, ConferenceOption.TALKER_NOTIFY, "true");
		bridge.setOption(conf, ConferenceOption.LOCK, "true");
		assertEquals("true", standIn.conferenceState("1234").getChildText("talker_notify"));
		bridge.setOption(conf, ConferenceOption.MUTE, "true");
		assertTrue(bridge.getConferenceState("1234").isMuted());
		// Muting the conference also mutes each call already in it.
		assertEquals("true", onBridge(p, "muted"));
		bridge.unMuteAll("1234");
		assertEquals("false", onBridge(p, "muted"));
		bridge.muteAll("1234");
		Conference state = bridge.getConferenceState("1234");
		assertTrue(state.isActive() && state.isMuted() && state.isDialoutAllowed());
		assertEquals("5551234", state.getDidNumber());
		assertTrue(bridge.determineIfDialoutAllowedForRoom("1234"));
		// Dial-out is judged per room: 1234 allows it and 5678 does not.
		assertFalse(bridge.determineIfDialoutAllowedForRoom("5678"));
	}

	@Test
	public void aRecordingIsInProgressUntilStoppedThenHasItsUrl() throws Exception {
		startConference();
		bridge.startRecording(conf, "rec1");
		try {
			// While rec1 is still recording, no URL is given.
			bridge.getRecordingFTPURL("1234", "rec1");
			fail("no recording in progress");
		} catch (RecordingInProgressException e) {
		}
		bridge.stopRecording(conf);
		// After stop, the recording's URL lies under the bridge's recordings path, named by the
		// recording.
		assertEquals(url("recordings/rec1.mp3"), bridge.getRecordingFTPURL("1234", "rec1"));
		try {
			bridge.getRecordingFTPURL("1234", "unknown");
			fail("an unknown recording was found");
		} catch (RecordingNotFoundException e) {
		}
	}

	@Test
	public void subConferencesStartTakeMovesAndEnd() throws Exception {
		startConference();
		Participant p = dial(conf, 0, false);
		bridge.start_sub_conferences(conf, "admin");
		assertTrue(bridge.getConferenceState("1234").isSubConfsActivated());
		bridge.move_participant_to_location(conf, "2", p);
		assertEquals("2", onBridge(p, "subconference"));
		// Moving everyone back to the main conference sets sub-conference 0.
		bridge.moveAllToMainConf(conf, new Participant[] { p });
		assertEquals("0", onBridge(p, "subconference"));
		bridge.end_subconferences(conf);
		assertFalse(bridge.getConferenceState("1234").isSubConfsActivated());
	}

	@Test
	public void accessNumbersAndDialInUrlOfARoom() throws Exception {
		start(0);
		List<AccessNumberType> numbers = bridge.getAccessNumbers("1234");
		assertEquals(2, numbers.size());
		AccessNumberType n = numbers.get(1);
		// The second access number is the UK toll-free one in English.
		assertEquals("8005551234 UK toll_free en", n.getNumber() + " " + n.getLocation() + " " + n.getType() + " " + n.getLanguage());
		assertEquals("http://localhost/dialin/1234", bridge.getDialInNumberURL("1234"));
		standIn.stop();
		try {
			// With the bridge down, this throws instead of returning an empty list.
			bridge.getAccessNumbers("1234");
			fail("the bridge being down read as a room without access numbers");
		} catch (Exception e) {
		}
	}

	@Test
	public void theControlChannelQueuesTheConfigurationForARegisteredId() throws Exception {
		start(0);
		bridge.registerForControlEvents("ui-1");
		bridge.sendConfigFileContents("config", "settings", "capabilities");
		// The registered id gets the configuration queued with the proxy's server key; the second
		// read no longer has it, so reading takes the message off the queue.
		assertTrue(bridge.getControlMessages("ui-1").contains("server_key=\"" + bridge.getKey() + "\""));
		assertFalse(bridge.getControlMessages("ui-1").contains("server_key"));
	}
}
