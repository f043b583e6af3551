/*
 * Checks Conference's text form, its conversion to ConferenceInfo and its round trip through
 * bytes.
 */
package com.ralmeza.adobeconnect.beans;

import static org.junit.Assert.*;

import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;

import org.junit.Test;

public class ConferenceTest {
	@Test
	public void toStringListsTheFieldsThenEachRecordingName() {
		Conference c = new Conference("1234", "1111");
		c.setConnectId("c1");
		c.addRecordingName("a", "x");
		// An unset DID number prints empty, and each recording name prints as name=value.
		assertEquals("Conference({roomId=1234},{connectId=c1},{active=false},{recording=false},{hostPin=1111},{didNumber=},{recordingNames=[a=x])", c.toString());
	}

	@Test
	public void conferenceInfoTakesLockAndMuteFromTheConference() {
		assertNull(Conference.toConferenceInfo(null));
		Conference c = new Conference();
		c.setLocked(true);
		ConferenceInfo info = Conference.toConferenceInfo(c);
		assertEquals("true", info.getConferenceOption(ConferenceOption.LOCK));
		// Mute comes back false because it was never set, while music on hold comes back true
		// without being set.
		assertEquals("false", info.getConferenceOption(ConferenceOption.MUTE));
		assertEquals("true", info.getConferenceOption(ConferenceOption.MUSIC_ON_HOLD));
	}

	@Test
	public void bytesReadBackWithAllFields() throws Exception {
		Conference c = new Conference("1234", "1111");
		c.setConnectId("c1");
		c.setActive(true);
		c.setLocked(true);
		c.setMuted(true);
		c.setLanguage("fr");
		c.setCallerId("555");
		c.setAudioHostId("7");
		c.setConferenceCode("42");
		c.enableSubConfs();
		c.addRecordingName("a", "x");
		// The copy is compared by its text form plus the fields toString leaves out.
		Conference d = new Conference(c.toBytes());
		assertEquals(c.toString(), d.toString());
		// Dialout stays off by default and through the bytes, and an unset original telephone id
		// reads back as null.
		assertTrue(d.isLocked() && d.isMuted() && d.areSubconfsEnabled() && !d.isDialoutAllowed());
		assertEquals("fr 555 7 42 null", d.getLanguage() + " " + d.getCallerId() + " " + d.getAudioHostId() + " " + d.getConferenceCode() + " " + d.getOriginalTelephoneId());
	}
}
