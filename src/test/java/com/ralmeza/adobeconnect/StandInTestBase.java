/*
 * Sets up each test: a local bridge server with a given token lifetime, then an adaptor started
 * from the packaged adaptors.xml, with its API server address pointed at that port and any chosen
 * settings overridden. The fields give tests the adaptor, its bridge proxy and its state manager,
 * and after each test both sides are stopped.
 */
package com.ralmeza.adobeconnect;

import static org.junit.Assert.assertTrue;

import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.adobeconnect.bridge.BridgeProxyImpl;
import com.ralmeza.adobeconnect.conferencestatemanager.ConferenceStateManagerImpl;

import java.util.Properties;

import m1.M1ApiServerStandIn;

import org.junit.After;

/**
 * Starts the bridge stand-in on a free port and the adaptor with the shipped settings pointed at it.
 */
public abstract class StandInTestBase {
	protected M1ApiServerStandIn standIn;
	protected RalmeZaAdobeConnectAdaptor adaptor;
	protected BridgeProxyImpl bridge;
	protected ConferenceStateManagerImpl states;

	/** settings: keys and values that replace the shipped ones. */
	protected void start(long tokenLifetimeSeconds, String... settings) throws Exception {
		standIn = new M1ApiServerStandIn(0, "stubs/rooms.txt", tokenLifetimeSeconds);
		startAdaptor(standIn.getPort(), settings);
	}

	protected void startAdaptor(int port, String... settings) throws Exception {
		Properties config = new Properties();
		config.loadFromXML(getClass().getResourceAsStream("/adaptors.xml"));
		config.setProperty("m1.connect.telephony.api_server", "http://localhost:" + port);
		// settings is read as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2)
			config.setProperty(settings[i], settings[i + 1]);
		adaptor = new RalmeZaAdobeConnectAdaptor();
		adaptor.start(config);
		bridge = adaptor.getBridgeProxy();
		states = adaptor.getStateManager();
	}

	protected String url(String endpoint) {
		return "http://localhost:" + standIn.getPort() + "/" + endpoint;
	}

	@After
	public void stopBoth() throws Exception {
		// A test that stops the adaptor itself sets it to null so it is not stopped twice.
		if (adaptor != null)
			adaptor.stop();
		standIn.stop();
	}

	/** Dials out to a new participant of the conference and waits until the bridge says connected. */
	protected Participant dial(Conference conf, int userType, boolean muted) throws Exception {
		Participant p = states.newParticipant(conf, "caller", "5550100");
		p.setUserType(userType);
		p.setMuted(muted);
		bridge.dialOut(p);
		await(() -> "connected".equals(bridge.getDialoutStatus(conf, new String[] { p.getId() }).get(p)));
		return p;
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls up to 200 times, 100 ms apart, so about 20 seconds, then asserts once more so a
	 * condition that never holds fails the test.
	 */
	protected static void await(Condition condition) throws Exception {
		for (int i = 0; i < 200 && !condition.holds(); i++)
			Thread.sleep(100);
		assertTrue(condition.holds());
	}
}
