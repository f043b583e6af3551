package host;

import com.ralmeza.adobeconnect.RalmeZaAdobeConnectAdaptor;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.adobeconnect.bridge.BridgeProxyImpl;

import java.io.InputStream;
import java.util.Properties;

/**
 * Stands in for the conferencing server that loads the adaptor, which can't be had here. It loads
 * the adaptor's settings, starts the adaptor, starts a conference, dials out to one number until
 * the call connects, prints the participant list, ends the conference and stops the adaptor.
 * Usage: HostExample room host-pin phone-number, with the bridge stand-in running.
 */
public class HostExample {
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = HostExample.class.getResourceAsStream("/adaptors.xml")) {
			settings.loadFromXML(in);
		}
		RalmeZaAdobeConnectAdaptor adaptor = new RalmeZaAdobeConnectAdaptor();
		adaptor.start(settings);
		BridgeProxyImpl bridge = adaptor.getBridgeProxy();
		System.out.println("adaptor started, authenticated: " + bridge.getAuthenticator().isAuthenticated());

		try {
			Conference conf = bridge.startConference(args[0], args[1], "example-meeting");
			System.out.println("started " + conf);

			Participant part = adaptor.getStateManager().newParticipant(conf, "Example caller", args[2]);
			bridge.dialOut(part);
			String status = null;
			while (!"connected".equals(status)) {
				Thread.sleep(250);
				status = bridge.getDialoutStatus(conf, new String[] { part.getId() }).get(part);
				System.out.println("dial-out to " + args[2] + ": " + status);
			}

			for (Participant p : bridge.getParticipantList(args[0]))
				System.out.println("participant " + p.getBridgeId() + ": " + p.getUserName() + ", " + p.getPhoneNumber() + ", muted " + p.isMuted() + ", host " + (p.getUserType() == 1));

			bridge.endConference(conf);
			System.out.println("ended the conference in room " + args[0]);
		} finally {
			adaptor.stop();
		}
		System.out.println("adaptor stopped");
	}
}
