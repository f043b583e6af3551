package m1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Stand-in for the audio bridge's API server (the "M1 API server"), which commands telephone
 * equipment and can't be had here. A small HTTP server on loopback answering the XML posts of the
 * endpoints auth, audio, events and control from its room data file (stubs/rooms.txt) and from the
 * state that earlier posts made. No call is placed: a dialled call rings for about a second, then
 * connects, and a connected line that is neither muted nor on hold counts as speaking.
 * Usage: M1ApiServerStandIn port room-data-file [token lifetime in seconds, 0 for none]
 */
public class M1ApiServerStandIn implements HttpHandler
{
	public static final int	OK					= 0;
	public static final int	BAD_REQUEST			= -1;
	public static final int	AUTH_FAILED			= -2;
	public static final int	UNKNOWN_ROOM		= -3;
	public static final int	WRONG_HOST_PIN		= -4;
	public static final int	NO_CONFERENCE		= -5;
	public static final int	UNKNOWN_PARTICIPANT	= -6;
	public static final int	UNKNOWN_RECORDING	= -7;
	public static final int	INVALID_ROOM_INFO	= -8;
	public static final int	UNKNOWN_ID			= -9;

	private static class Session
	{
		long					created		= System.currentTimeMillis();
		boolean					loggedIn;
		String					challenge	= UUID.randomUUID().toString();
		Set<String>				topics		= new HashSet<String>();
		List<Element>			events		= new ArrayList<Element>();
	}

	private static class Call
	{
		String	bridgeId, privateId = "", name, number, callState = "ringing", micLevel = "medium", subconference = "0";
		boolean	host, muted, holding;
		int		volume;
	}

	private static class Conf
	{
		String[]			room;
		boolean				muted, talkerNotify, subconferences;
		Map<String, Call>	calls	= new LinkedHashMap<String, Call>();
	}

	private static class Recording
	{
		String	room, status = "active";
	}

	private final HttpServer					server;
	private final ScheduledExecutorService		ringer			= Executors.newSingleThreadScheduledExecutor( r -> {
																	Thread t = new Thread( r, "bridge-stand-in-ringer" );
																	t.setDaemon( true );
																	return t;
																} );
	private final long							tokenLifetimeMillis;
	private String								user, password;
	/** Each room's number, did, host pin, entry code, out-dial allowed, dial-in url and access numbers. */
	private final Map<String, String[]>		rooms			= new HashMap<String, String[]>();
	private final Map<String, Session>			sessions		= new HashMap<String, Session>();
	private final Map<String, Conf>				conferences		= new HashMap<String, Conf>();
	private final Map<String, Recording>		recordings		= new HashMap<String, Recording>();
	private final Map<String, List<Element>>	controlQueues	= new HashMap<String, List<Element>>();
	private final Map<String, String>			configuration	= new HashMap<String, String>();
	private int									lastBridgeId	= 0;

	public static void main( String[] args ) throws Exception
	{
		M1ApiServerStandIn s = new M1ApiServerStandIn( Integer.parseInt( args[0] ), args[1], args.length > 2 ? Long.parseLong( args[2] ) : 0 );
		System.out.println( "bridge stand-in listening on http://localhost:" + s.getPort() );
	}

	/**
	 * Starts listening on loopback; port 0 takes a free one.
	 */
	public M1ApiServerStandIn( int port, String roomDataFile, long tokenLifetimeSeconds ) throws IOException
	{
		tokenLifetimeMillis = tokenLifetimeSeconds * 1000;
		for ( String line : Files.readAllLines( Paths.get( roomDataFile ) ) )
		{
			String[] f = line.trim().split( "\\s+" );
			if ( f[0].equals( "account" ) )
			{
				user = f[1];
				password = f[2];
			}
			else if ( f[0].equals( "room" ) )
				rooms.put( f[1], Arrays.copyOfRange( f, 1, 8 ) );
		}
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", this );
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop( 0 );
		ringer.shutdownNow();
	}

	public void handle( HttpExchange ex ) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String endpoint = path.substring( path.lastIndexOf( '/' ) + 1 );
		String query = ex.getRequestURI().getQuery();
		String token = ( query != null && query.startsWith( "token=" ) ) ? query.substring( 6 ) : null;
		Element res = new Element( "api_response" );
		int status;
		synchronized ( this )
		{
			try
			{
				Element req = new SAXBuilder().build( ex.getRequestBody() ).getRootElement().getChild( "api_request" );
				int command = Integer.parseInt( req.getAttributeValue( "command" ) );
				Session s = token == null ? null : sessions.get( token );
				if ( s != null && tokenLifetimeMillis > 0 && System.currentTimeMillis() - s.created > tokenLifetimeMillis )
					s = null;
				boolean auth = endpoint.equals( "auth" );
				if ( !( auth && ( command == 1 || command == 32 ) ) && ( s == null || !( auth || s.loggedIn ) ) )
				{
					ex.sendResponseHeaders( 403, -1 );
					ex.close();
					return;
				}
				if ( auth )
					status = auth( command, req, s, res );
				else if ( endpoint.equals( "audio" ) )
					status = audio( command, req, res );
				else if ( endpoint.equals( "events" ) )
					status = events( command, req, s, res );
				else if ( endpoint.equals( "control" ) )
					status = control( command, req, res );
				else
					status = BAD_REQUEST;
			}
			catch ( Exception e )
			{
				status = BAD_REQUEST;
			}
		}
		res.setAttribute( "status", Integer.toString( status ) );
		byte[] body = new XMLOutputter().outputString( new Element( "m1_api" ).addContent( res ) ).getBytes( StandardCharsets.UTF_8 );
		ex.getResponseHeaders().set( "Content-Type", "application/xml; charset=UTF-8" );
		ex.sendResponseHeaders( 200, body.length );
		try ( OutputStream os = ex.getResponseBody() )
		{
			os.write( body );
		}
	}

	private boolean isAccount( String login, String pwd )
	{
		return login != null && user.equals( login.split( "@" )[0] ) && password.equals( pwd );
	}

	private int auth( int command, Element req, Session s, Element res )
	{
		switch ( command )
		{
			case 1: // get a token and a challenge
				s = new Session();
				String token = UUID.randomUUID().toString();
				sessions.put( token, s );
				res.addContent( text( "token", token ) ).addContent( text( "challenge", s.challenge ) );
				return OK;
			case 2: // answer the challenge
				return s.challenge.equals( req.getChildText( "value" ) ) ? OK : AUTH_FAILED;
			case 4: // login
				s.loggedIn = isAccount( req.getChildText( "user_id" ), req.getChildText( "pwd" ) );
				return s.loggedIn ? OK : AUTH_FAILED;
			case 8: // logout
				s.loggedIn = false;
				return OK;
			case 16: // release the token
				sessions.remove( req.getChildText( "value" ) );
				return OK;
			case 32: // single-request login
				if ( !isAccount( req.getChildText( "user" ), req.getChildText( "password" ) ) )
					return AUTH_FAILED;
				Session v2 = new Session();
				v2.loggedIn = true;
				String v2Token = UUID.randomUUID().toString();
				sessions.put( v2Token, v2 );
				res.addContent( text( "token", v2Token ) );
				return OK;
		}
		return BAD_REQUEST;
	}

	private int events( int command, Element req, Session s, Element res )
	{
		switch ( command )
		{
			case 1:
				s.topics.add( req.getChildText( "source" ) );
				return OK;
			case 2:
				res.addContent( new Element( "events" ).addContent( s.events ) );
				s.events = new ArrayList<Element>();
				return OK;
			case 4:
				s.topics.remove( req.getChildText( "source" ) );
				return OK;
		}
		return BAD_REQUEST;
	}

	/**
	 * Queues the event for every login that registered its topic, "audio:room" or
	 * "recording:room", or the topic's kind with "*".
	 */
	private void queue( String topic, Element event )
	{
		String any = topic.substring( 0, topic.indexOf( ':' ) + 1 ) + "*";
		for ( Session s : sessions.values() )
			if ( s.topics.contains( topic ) || s.topics.contains( any ) )
				s.events.add( (Element) event.clone() );
	}

	private void queueCall( String type, String room, Call c )
	{
		queue( "audio:" + room,
				new Element( "event" ).setAttribute( "type", type ).setAttribute( "room", room ).setAttribute( "participant_id", c.bridgeId ).setAttribute( "private_id", c.privateId )
						.setAttribute( "name", c.name ).setAttribute( "phone_number", c.number ).setAttribute( "muted", "" + c.muted ).setAttribute( "holding", "" + c.holding )
						.setAttribute( "speaking", "" + ( c.callState.equals( "connected" ) && !c.muted && !c.holding ) ).setAttribute( "is_host", "" + c.host ) );
	}

	private void queueRecording( String type, String room, String id )
	{
		queue( "recording:" + room, new Element( "event" ).setAttribute( "type", type ).setAttribute( "room", room ).setAttribute( "recording_id", id ) );
	}

	private static Element text( String name, String text )
	{
		return new Element( name ).setText( text );
	}

	/**
	 * Adds a child element for each name and text that follow the parent.
	 */
	private static Element withChildren( Element parent, String... namesAndTexts )
	{
		for ( int i = 0; i < namesAndTexts.length; i += 2 )
			parent.addContent( text( namesAndTexts[i], namesAndTexts[i + 1] ) );
		return parent;
	}

	private int audio( int command, Element req, Element res )
	{
		String roomNo = req.getChildText( "room" );
		String[] room = rooms.get( roomNo );
		if ( command == 8 )
			return validate( req, room, res );
		if ( room == null )
			return UNKNOWN_ROOM;
		Conf conf = conferences.get( roomNo );
		switch ( command )
		{
			case 5:
				if ( !room[2].equals( req.getChildText( "host_pin" ) ) )
					return WRONG_HOST_PIN;
				if ( conf == null )
				{
					conf = new Conf();
					conf.room = room;
					conferences.put( roomNo, conf );
				}
				return OK;
			case 22:
				return recordingStatus( roomNo, req.getChildText( "recording_id" ), res );
			case 30:
				Element list = new Element( "access_numbers" );
				for ( String n : room[6].split( "," ) )
				{
					String[] a = n.split( "\\|" );
					list.addContent( new Element( "access_number" ).setAttribute( "number", a[0] ).setAttribute( "location", a[1] ).setAttribute( "type", a[2] ).setAttribute( "language", a[3] ) );
				}
				res.addContent( list );
				return OK;
			case 31:
				res.addContent( conferenceState( roomNo ) );
				return OK;
			case 38:
				res.addContent( text( "dial_in_number_url", room[5] ) );
				return OK;
		}
		if ( conf == null )
			return NO_CONFERENCE;
		switch ( command )
		{
			case 1:
				Call c = newCall( conf, req.getChildText( "name" ), req.getChildText( "phone_number" ) );
				c.privateId = req.getChildText( "private_id" );
				c.muted = Boolean.parseBoolean( req.getChildText( "muted" ) );
				c.host = "1".equals( req.getChildText( "role" ) );
				ringer.schedule( () -> connect( roomNo, c ), 1, TimeUnit.SECONDS );
				res.addContent( text( "participant_id", c.bridgeId ) );
				return OK;
			case 2:
				endRecordings( roomNo, "cancelled" );
				for ( Call left : conf.calls.values() )
					queueCall( "participant_left", roomNo, left );
				conferences.remove( roomNo );
				queue( "audio:" + roomNo, new Element( "event" ).setAttribute( "type", "conference_ended" ).setAttribute( "room", roomNo ) );
				return OK;
			case 6:
				Recording rec = new Recording();
				rec.room = roomNo;
				recordings.put( req.getChildText( "name" ), rec );
				queueRecording( "recording_started", roomNo, req.getChildText( "name" ) );
				return OK;
			case 7:
				return endRecordings( roomNo, "completed" ) ? OK : UNKNOWN_RECORDING;
			case 10:
			case 11:
				conf.subconferences = command == 11;
				for ( Call sub : conf.calls.values() )
					sub.subconference = "0";
				return OK;
			case 17:
				Element parts = new Element( "participants" );
				for ( Call p : conf.calls.values() )
					parts.addContent( participant( p ) );
				res.addContent( parts );
				return OK;
			case 20:
			case 21:
				conf.talkerNotify = command == 20;
				return OK;
			case 27:
			case 28:
				conf.muted = command == 27;
				for ( Call m : conf.calls.values() )
				{
					m.muted = conf.muted;
					queueCall( "participant_changed", roomNo, m );
				}
				return OK;
			case 32:
				Element dialouts = new Element( "dialout_status" ).setAttribute( "room", roomNo );
				for ( Object asked : req.getChildren( "dialout" ) )
					for ( Call d : conf.calls.values() )
						if ( d.privateId.equals( ( (Element) asked ).getAttributeValue( "private_id" ) ) )
							dialouts.addContent( new Element( "dialout" ).setAttribute( "private_id", d.privateId ).setAttribute( "status", d.callState.toUpperCase() )
									.setAttribute( "participant_id", d.bridgeId ).setAttribute( "role", d.host ? "HOST" : "PARTICIPANT" ).setAttribute( "muted", "" + d.muted ) );
				res.addContent( dialouts );
				return OK;
			case 34:
				Call named = conf.calls.get( req.getChildText( "audio_id" ) );
				if ( named == null )
					return UNKNOWN_PARTICIPANT;
				named.privateId = req.getChildText( "participant_id" );
				return OK;
			case 36:
				for ( Call sp : conf.calls.values() )
					if ( sp.callState.equals( "connected" ) )
						queueCall( "participant_changed", roomNo, sp );
				return OK;
		}
		Call call = conf.calls.get( req.getChildText( "participant_id" ) );
		if ( call == null )
			return UNKNOWN_PARTICIPANT;
		switch ( command )
		{
			case 3:
				conf.calls.remove( call.bridgeId );
				queueCall( "participant_left", roomNo, call );
				return OK;
			case 12:
				call.subconference = req.getChildText( "subconference" );
				return OK;
			case 13:
			case 14:
				call.muted = command == 13;
				queueCall( "participant_changed", roomNo, call );
				return OK;
			case 15:
			case 16:
				call.volume += command == 15 ? 1 : -1;
				return OK;
			case 18:
			case 19:
				call.holding = command == 18;
				queueCall( "participant_changed", roomNo, call );
				return OK;
			case 33:
				res.addContent( withChildren( new Element( "participant_state" ), "muted", "" + call.muted, "holding", "" + call.holding ) );
				return OK;
			case 35:
				if ( req.getChildText( "level" ) != null )
					call.micLevel = req.getChildText( "level" );
				return OK;
		}
		return BAD_REQUEST;
	}

	private Call newCall( Conf conf, String name, String number )
	{
		Call c = new Call();
		c.bridgeId = Integer.toString( ++lastBridgeId );
		c.name = name;
		c.number = number;
		conf.calls.put( c.bridgeId, c );
		return c;
	}

	/**
	 * Ends the room's active recordings with the given status; false when it had none.
	 */
	private boolean endRecordings( String roomNo, String status )
	{
		boolean ended = false;
		for ( Map.Entry<String, Recording> r : recordings.entrySet() )
			if ( r.getValue().room.equals( roomNo ) && r.getValue().status.equals( "active" ) )
			{
				r.getValue().status = status;
				queueRecording( "recording_stopped", roomNo, r.getKey() );
				ended = true;
			}
		return ended;
	}

	private synchronized void connect( String roomNo, Call c )
	{
		Conf conf = conferences.get( roomNo );
		if ( conf != null && conf.calls.get( c.bridgeId ) == c )
		{
			c.callState = "connected";
			queueCall( "participant_joined", roomNo, c );
		}
	}

	/**
	 * Stands in for a caller who dials the room's number and enters its entry code. Gives the
	 * call's bridge id, or null when the room has no conference or the code is wrong.
	 */
	public synchronized String dialIn( String roomNo, String entryCode, String name, String number )
	{
		Conf conf = conferences.get( roomNo );
		if ( conf == null || !conf.room[3].equals( entryCode ) )
			return null;
		Call c = newCall( conf, name, number );
		c.callState = "connected";
		queueCall( "participant_joined", roomNo, c );
		return c.bridgeId;
	}

	private int validate( Element req, String[] room, Element res )
	{
		String[][] fields = { { "room", "0" }, { "did_number", "1" }, { "host_pin", "2" }, { "security_code", "3" } };
		for ( String[] f : fields )
			if ( room == null ? f[0].equals( "room" ) : !room[Integer.parseInt( f[1] )].equals( req.getChildText( f[0] ) ) )
				res.addContent( text( "invalid", f[0] ) );
		return res.getChildren().isEmpty() ? OK : INVALID_ROOM_INFO;
	}

	private int recordingStatus( String roomNo, String id, Element res )
	{
		Recording rec = recordings.get( id );
		boolean known = rec != null && rec.room.equals( roomNo );
		Element status = new Element( "recording_status" ).addContent( text( "status", known ? rec.status : "error" ) );
		if ( known && rec.status.equals( "completed" ) )
			status.addContent( text( "mp3_url", "http://localhost:" + getPort() + "/recordings/" + id + ".mp3" ) );
		res.addContent( status );
		return known ? OK : UNKNOWN_RECORDING;
	}

	/**
	 * A call as the participant list gives it.
	 */
	public synchronized Element participant( String roomNo, String bridgeId )
	{
		return participant( conferences.get( roomNo ).calls.get( bridgeId ) );
	}

	private Element participant( Call c )
	{
		return withChildren( new Element( "participant" ).setAttribute( "participant_id", c.bridgeId ), "call_state", c.callState, "dial_in_number", c.number, "muted", "" + c.muted,
				"holding", "" + c.holding, "name", c.name, "is_host", "" + c.host, "private_id", c.privateId, "mic_level", c.micLevel, "volume", "" + c.volume, "subconference",
				c.subconference );
	}

	/**
	 * The room's conference state, as the conference state command gives it.
	 */
	public synchronized Element conferenceState( String roomNo )
	{
		String[] room = rooms.get( roomNo );
		Conf conf = conferences.get( roomNo );
		boolean recording = false;
		for ( Recording r : recordings.values() )
			recording |= r.room.equals( roomNo ) && r.status.equals( "active" );
		return withChildren( new Element( "conference_state" ), "room", roomNo, "did_number", room[1], "active", "" + ( conf != null ), "muted", "" + ( conf != null && conf.muted ),
				"recording", "" + recording, "subconferences", "" + ( conf != null && conf.subconferences ), "talker_notify", "" + ( conf != null && conf.talkerNotify ),
				"outdial_enabled", room[4] );
	}

	private int control( int command, Element req, Element res )
	{
		String id = req.getChildText( "id" );
		switch ( command )
		{
			case 25:
				controlQueues.putIfAbsent( id, new ArrayList<Element>() );
				return OK;
			case 29:
				for ( String name : new String[] { "server_key", "telephony_settings", "telephony_capabilities", "m1_config" } )
					configuration.put( name, req.getChildText( name ) );
				for ( List<Element> q : controlQueues.values() )
					q.add( new Element( "control_message" ).setAttribute( "type", "configuration" ).setAttribute( "server_key", configuration.get( "server_key" ) ) );
				return OK;
			case 24:
				List<Element> q = controlQueues.get( id );
				if ( q == null )
					return UNKNOWN_ID;
				res.addContent( new Element( "control_messages" ).addContent( q ) );
				controlQueues.put( id, new ArrayList<Element>() );
				return OK;
		}
		return BAD_REQUEST;
	}
}
