/*
 * Connects the conferencing server to the audio bridge. start configures and starts the bridge
 * proxy, then starts a ConfStateUpdater that polls the shared ConfStateChecks and reports expired
 * ones back through onTimeout, which drops them. The state manager, the checks and the bridge
 * proxy last as long as the adaptor and are reached through its getters. The bridge-event
 * callbacks update the conference beans. stop needs start to have run first, since the updater is
 * only built there.
 */
package com.ralmeza.adobeconnect;

import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.bridge.BridgeProxyImpl;
import com.ralmeza.adobeconnect.conferencestatemanager.ConfStateCheck;
import com.ralmeza.adobeconnect.conferencestatemanager.ConfStateCheckTimeout;
import com.ralmeza.adobeconnect.conferencestatemanager.ConfStateChecks;
import com.ralmeza.adobeconnect.conferencestatemanager.ConfStateUpdater;
import com.ralmeza.adobeconnect.conferencestatemanager.ConferenceStateManagerImpl;
import com.ralmeza.logging.SimpleLog;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * The adaptor the conferencing server loads. It owns the conference state, the pending state
 * checks, the bridge proxy and the updater that polls the checks.
 */
public class RalmeZaAdobeConnectAdaptor implements ConfStateCheckTimeout {
	private ConferenceStateManagerImpl stateManager = new ConferenceStateManagerImpl();
	private ConfStateChecks confStateChecks = new ConfStateChecks();
	private BridgeProxyImpl bridgeProxy = new BridgeProxyImpl(this);
	private ConfStateUpdater updater = null;
	private Logger log = SimpleLog.getLog();

	/**
	 * Configures and starts the bridge proxy, then the updater, whose timeout in seconds is
	 * m1.connect.telephony.conf_state_timeout, 30 when absent.
	 */
	public void start(Properties config) throws Exception {
		log.info("adaptor - start");
		bridgeProxy.configure(config);
		bridgeProxy.start();
		// A value that is not a whole number makes parseLong throw, so start fails after the
		// bridge proxy is already running. For example, "3" gives three-second checks.
		long timeout = Long.parseLong(config.getProperty("m1.connect.telephony.conf_state_timeout", "30"));
		updater = new ConfStateUpdater(bridgeProxy, timeout, this);
		updater.start();
	}

	public void stop() throws Exception {
		log.info("adaptor - stop");
		updater.stopChecks();
		bridgeProxy.stop();
	}

	public ConferenceStateManagerImpl getStateManager() {
		return stateManager;
	}

	public ConfStateChecks getConfStateChecks() {
		return confStateChecks;
	}

	public BridgeProxyImpl getBridgeProxy() {
		return bridgeProxy;
	}

	public void onStartConference(int status, String confId, String room, boolean isReconnect) {
		// Only the room's event subscription changes; isReconnect just picks the log wording.
		bridgeProxy.startReceivingRoomEvents(room);
		log.info("conference " + confId + (isReconnect ? " reconnected" : " started") + " in room " + room + ", status " + status);
	}

	public void onStartRecording(int status, Conference conf, String ref) {
		conf.setRecording(true);
		log.info("recording " + ref + " started in room " + conf.getRoomId() + ", status " + status);
	}

	public void onTimeout(ConfStateCheck check) {
		// The expired check leaves the shared list here, so a check the bridge never satisfies
		// ends up gone rather than pending.
		confStateChecks.removeCheck(check);
		log.warning("conference state check of type " + check.getActionType() + " for conference " + check.getRoom() + " timed out");
	}
}
