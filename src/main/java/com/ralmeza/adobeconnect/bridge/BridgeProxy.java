/*
 * Declares the operations on the audio bridge: starting and ending conferences, dialling out and
 * hanging up calls, recording, sub-conferences, and volume and options for a conference or a
 * single participant. Failures come back as BridgeProxyException. validateRoomInfo may also throw
 * BridgeInfoValidationException and InterruptedException, and getParticipantList may throw any
 * Exception.
 */
package com.ralmeza.adobeconnect.bridge;

import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;

import java.util.List;

/**
 * What the adaptor asks of the audio bridge, a.k.a the M1 API server
 */
public interface BridgeProxy {
	public void dialOut(Participant part) throws BridgeProxyException;

	public void endConference(Conference conference) throws BridgeProxyException;

	public void hangUp(Participant part) throws BridgeProxyException;

	/**
	 * roomId is the bridge room number, and connectId is the id the conference is known by on the
	 * Connect side, the one Participant.getConfId and ConfStateCheck.getRoom carry.
	 */
	public Conference startConference(String roomId, String hostPin, String connectId) throws BridgeProxyException;

	public void startRecording(Conference conf, String recordingName) throws BridgeProxyException;

	public void stopRecording(Conference conf) throws BridgeProxyException;

	public void validateRoomInfo(String roomNo, String did, String hostPin, String entryCode)
			throws InterruptedException, BridgeProxyException, BridgeInfoValidationException;

	public void end_subconferences(Conference conf) throws BridgeProxyException;

	public void move_participant_to_location(Conference conf, String location, Participant part) throws BridgeProxyException;

	public void start_sub_conferences(Conference conf, String mode) throws BridgeProxyException;

	public List<Participant> getParticipantList(String roomNo) throws Exception;

	public void decreaseVolume(String roomNo, String participantId) throws BridgeProxyException;

	public void increaseVolume(String roomNo, String participantId) throws BridgeProxyException;

	public void setOption(Conference conf, String option, String value) throws BridgeProxyException;

	public void setOption(Participant part, String option, String value) throws BridgeProxyException;
}
