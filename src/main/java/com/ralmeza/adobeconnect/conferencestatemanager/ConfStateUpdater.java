/*
 * A background thread that repeatedly works through the pending conference-state checks held by
 * the adaptor given as listener, sleeping one second between passes until stopChecks sets the stop
 * flag. Each pass takes a snapshot of the checks. A check older than the timeout is handed to the
 * listener and ends the pass. Otherwise action types 1 and 4 ask the bridge whether the conference
 * exists, with 4 as a reconnect, and type 2 asks whether a recording is in progress. A positive
 * answer notifies the adaptor and removes the check, while a negative one leaves it for the next
 * pass.
 */
package com.ralmeza.adobeconnect.conferencestatemanager;

import com.ralmeza.adobeconnect.RalmeZaAdobeConnectAdaptor;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.bridge.BridgeProxyImpl;
import com.ralmeza.adobeconnect.bridge.RecordingInProgressException;
import com.ralmeza.adobeconnect.bridge.RecordingNotFoundException;
import com.ralmeza.logging.SimpleLog;

import java.util.logging.Logger;

public class ConfStateUpdater extends Thread {
	/**
	 * Milliseconds slept between passes, shared by every instance.
	 */
	private static int delayBetweenRuns = 1000;
	/**
	 * Volatile so a write from stopChecks on another thread is seen here. It is only read between
	 * passes, so stopping waits for the current pass and sleep.
	 */
	private volatile boolean stop = false;
	private BridgeProxyImpl bridge = null;
	/**
	 * In seconds: it is compared with elapsed milliseconds divided by 1000.
	 */
	private Long timeout = null;
	ConfStateCheckTimeout listener = null;
	RalmeZaAdobeConnectAdaptor connectUILayer = null;
	private Logger log = SimpleLog.getLog();

	public ConfStateUpdater(BridgeProxyImpl bridge, long timeout, ConfStateCheckTimeout listener) {
	  	setName("M1-conference-state-updater");
		this.bridge = bridge;
		this.timeout = timeout;
		
		// The listener must also be a RalmeZaAdobeConnectAdaptor, or this cast throws
		// ClassCastException and no updater is built.
		this.connectUILayer = (RalmeZaAdobeConnectAdaptor )listener;
		this.listener = listener;
		log.info("ConfStateUpdater constructor, timeout = " + timeout);
	}
	
	public void run() {
		log.info("starting conf state updater");
		
		// Exceptions from a pass are swallowed and an interrupted sleep is ignored, so only the
		// stop flag ends this loop.
		while ( ! stop) {
			try {
				doChecks();
				
				try {
					Thread.sleep(delayBetweenRuns);
				}catch (InterruptedException e) {
					
				}
			}
			catch (java.lang.RuntimeException rte) {
				
			}
			catch (Exception e) { // don't let exception crash the thread
				
			}
		}
		
		log.info("stopping conf state updater");
	}
	
	private void doChecks() {
		// getList returns an array, so removeCheck calls during the loop do not disturb this
		// iteration.
		ConfStateCheck[] checks = connectUILayer.getConfStateChecks().getList();
		
		if (checks != null) {
			log.fine("doChecks - there are " + checks.length + " in the state checks list");
			for (ConfStateCheck c : checks) {
				if (c != null) {
					long nowTimeInMillis = System.currentTimeMillis();
					log.fine("current time " + nowTimeInMillis);
					// Integer division truncates. With a timeout of 30, a check started 29,999 ms
					// ago gives 29 and keeps running, while one at 30,000 ms gives 30 and times
					// out.
					if (((nowTimeInMillis - c.getInitiationTime()) / 1000) >= timeout) {
						log.fine("check time = " + c.getInitiationTime());
						log.fine("timeout value = " + timeout);
						listener.onTimeout(c);
						// Checks after this one are not looked at until the next pass, at least a
						// second later.
						return; //stop checking after the first timed-out check
					}
					
					switch (c.getActionType()) {
					  case 1: 
						  // For types 1 and 4 the extra data is the bridge room name. For type 2
						  // it is the recording reference.
						  if (CheckForConferenceExistenceOnBridge(c.getRoom(), (String)c.getAdditionalData(), false))
							  connectUILayer.getConfStateChecks().removeCheck(c);
					    break;
					  
					  case 2:
						  if (CheckForRecordingInProgressOnBridge(c.getRoom(), (String)c.getAdditionalData()))
							  connectUILayer.getConfStateChecks().removeCheck(c);
					    break;
					    
					  case 4:
						  if (CheckForConferenceExistenceOnBridge(c.getRoom(), (String)c.getAdditionalData(), true))
							  connectUILayer.getConfStateChecks().removeCheck(c);
						  break;
			  
					  default:
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only when the bridge throws RecordingInProgressException. A normal return, a
	 * missing conference or any other exception gives false and leaves the check pending.
	 */
	private boolean CheckForRecordingInProgressOnBridge(String room, String ref) {
		try {
			Conference conf = connectUILayer.getStateManager().getConferenceByConnectId(room);
			if(conf!=null)
				bridge.getRecordingFTPURL(conf.getRoomId(), ref);
			else
				log.info("error conf object for confid " + room + " not found");
		}
		catch (RecordingNotFoundException e) {
			return false;
		}
		catch (RecordingInProgressException e) { //the recording is indeed in progress
			// Looked up again because the earlier conf is scoped inside the try block.
			Conference conf = connectUILayer.getStateManager().getConferenceByConnectId(room);
			connectUILayer.onStartRecording(0, conf, ref);
			return true;
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Call onStartConference when conference exists. Return value indicates if check was positive.
	 * @param room
	 */
	private boolean CheckForConferenceExistenceOnBridge(String confId, String room, boolean isReconnect) {
		boolean bConfStarted = false;
		log.info("CheckForConferenceExistenceOnBridge - room " + room);
		
		try {
			// The conference is taken to exist when this call returns without throwing.
			bridge.getParticipantList(room);
			//We got here so there was no exception, conf exists
			bConfStarted = true;
			// bConfStarted is already true, so a failure in the lookup, setActive or
			// onStartConference is swallowed and still returns true.
			Conference conf = connectUILayer.getStateManager().getConferenceByConnectId(confId);
			conf.setActive(true);
			connectUILayer.onStartConference(0, confId, room, isReconnect);
		}
		catch (Exception e) {
		}
		return bConfStarted;
	}
	
	/**
	 * run ends only after its current pass and sleep finish.
	 */
	public void stopChecks() {
		stop = true;
	}
}
