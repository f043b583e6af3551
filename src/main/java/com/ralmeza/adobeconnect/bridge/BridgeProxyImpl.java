/*
 * Sends audio and control commands to a remote API server as XML posted over HTTP, then turns the
 * XML replies into return values, exceptions and changes to shared conference state. configure
 * must run first: it reads the server address, endpoints, login (suffixed with the local host
 * address), password and key. start comes next: it builds the pooled HttpClient, logs in to get a
 * token, and launches the event pump that subscribes to recording events. Command methods build an
 * XMLAudioMessage or XMLControlMessage and post it through sendXML2APIServer with the current
 * token; many then check the status in the reply. stop halts the pump, logs out and shuts the
 * connection pool down.
 */
package com.ralmeza.adobeconnect.bridge;

import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.ralmeza.adobeconnect.RalmeZaAdobeConnectAdaptor;
import com.ralmeza.adobeconnect.beans.AccessNumberType;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.api.service.Status;
import com.ralmeza.logging.SimpleLog;
import com.ralmeza.net.messaging.XMLAudioMessage;
import com.ralmeza.net.messaging.XMLControlMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Implementation of the BridgeProxy interface, provides methods for the
 * adaptor to communicate with the bridge, a.k.a the M1 API server
 * 
 */
public class BridgeProxyImpl implements BridgeProxy {
	/**
	 * Null until start runs; start then builds it on the multithreaded manager and hands the same
	 * client to the event pump, so command posts and the pump draw on one connection pool.
	 */
	private HttpClient httpClient = null;
    /**
     * Created in start and shut down last in stop, after the pump has stopped and the logout has
     * been sent.
     */
    MultiThreadedHttpConnectionManager connectionManager = null;
    
	/**
	 * Sent as the application id on every login attempt made by authenticate_with_api_server.
	 */
	private String CONNECT_APP_ID = "M1_Connect_Telephony_Adaptor";
	private String API_Server = "";
	/**
	 * Written by authenticate and read by every command post, possibly from other threads;
	 * volatile makes a renewed token visible to them without locking.
	 */
	private volatile String security_token;
	private BridgeProxyEventPump eventSink = null;
	private String Events_Service_Endpoint = "";
	
	private String Authentication_service_endpoint = "";
	private String Audio_service_endpoint = "";
	/**
	 * Taken from configuration, or replaced by a random UUID string when the configured value is
	 * empty; it is sent with each login and again by sendConfigFileContents.
	 */
	private String Key = ""; 
	
	private BridgeProxyAuthenticationManagerImpl authenticator = null;
	/**
	 * Holds the configured login with "@" and the local host address appended by configure.
	 */
	private String API_Server_Login = "";
	private String API_Server_Password = "";
	
	private Logger log = SimpleLog.getLog();

	/**
	 * The adaptor passed to the constructor; start hands it to the event pump, and the state
	 * manager reached through the pump is used by the conference methods.
	 */
	private RalmeZaAdobeConnectAdaptor listener = null;
	
	/**
	 * Gets the object responsible for authenticating with the bridge
	 * Used by the status page to get authentication details
	 */
	public BridgeProxyAuthenticationManagerImpl getAuthenticator(){
		return authenticator;
	}
	
	/**
	 * Starts up the bridge proxy and the class responsible for pumping events received from the bridge
	 */
	public void start() throws Exception {
		log.info("bridge proxy - start");
		// The connection manager has to exist before the client, because the client is built on
		// top of it.
		connectionManager = new MultiThreadedHttpConnectionManager();
	       
	       httpClient = new HttpClient(connectionManager);
		
		// A failed login is only logged here, so start still creates the event pump. Later posts
		// carry the token that authenticate() last read from the authenticator, renewed with it.
		try {
			authenticate();
		} catch (BridgeProxyException e) {
			log.config("authentication failed" + e.getMessage());
		}		

		//fire up the event pump
		eventSink = new BridgeProxyEventPump(API_Server + "/" + Events_Service_Endpoint, httpClient,this);
		eventSink.setConnectAdaptor(this.listener);
		eventSink.startPump();
		// The recording wildcard subscription is made once at start-up; per-room audio
		// subscriptions are added later by startReceivingRoomEvents.
		eventSink.Register("recording:*");
		}
	
	/**
	 * Logs in through authenticate_with_api_server and only then copies the authenticator's token.
	 * On failure the previous token stays in place, and the exception is logged and rethrown to
	 * the caller.
	 */
	public void authenticate() throws BridgeProxyException {
		try {
			authenticate_with_api_server(API_Server, Authentication_service_endpoint,
					 					API_Server_Login,API_Server_Password,this.Key);
			security_token = getAuthenticator().getToken();
		} catch (BridgeProxyException e) {
			log.config("authentication failed" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Stops the bridge proxy, stops the event thread and logs out
	 */
	public void stop() throws Exception {
		log.info("Bridgeproxy - stop");
		eventSink.stopPump();
		authenticator.Disconnect(API_Server + "/" + Authentication_service_endpoint, API_Server_Login);		
		connectionManager.shutdown();
	}
	
	/**
	 * Only builds the authenticator and keeps the adaptor; no network work happens until configure
	 * and start are called.
	 */
	public BridgeProxyImpl(RalmeZaAdobeConnectAdaptor listener){
		authenticator = new BridgeProxyAuthenticationManagerImpl(httpClient);
		this.listener = listener;
	}
	
	@Override
	protected void finalize()
	{
		eventSink.stopPump();		
	}
	
	/**
	 * Joins server and endpoint with a '/' character and logs in via connectv2 with the
	 * application id, login, password and key. Any exception from the login is wrapped in a
	 * BridgeProxyException with code 1, and its message is prefixed with "authentication failed".
	 */
	public void authenticate_with_api_server(String api_server, String endpoint, String Login,
			String Password,String Key) throws BridgeProxyException {
		
		log.info("authenticate_with_api_server");
		
		String URL = api_server + '/' + endpoint;		
		
		try {
			authenticator.connectv2(URL, CONNECT_APP_ID, Login, Password,Key);
		} catch (Exception e1) {
			log.log(Level.INFO, "error authenticating", e1);			
			throw new BridgeProxyException(1,"authentication failed\r\n" + e1.getMessage());
		}		
		

	}

	


	
	/**
	 * Called on init, configures the main class based on supplied parameters
	 * These are set based on adaptors xml
	 */
	public void configure(Properties config) throws Exception {
		// Each property defaults to "" when absent, so every field ends up non-null even with an
		// empty configuration.
		API_Server = config.getProperty("m1.connect.telephony.api_server", "");
		Events_Service_Endpoint = config.getProperty("m1.connect.telephony.events_service_endpoint", "");
		Authentication_service_endpoint = config.getProperty("m1.connect.telephony.authentication_service_endpoint", "");
		API_Server_Login = config.getProperty("m1.connect.telephony.api_server.login", "");
		
		// If the host lookup fails, the exception is dropped and the address stays "", so the
		// login ends in a bare "@".
		String hostAddress = "";
		try{
		InetAddress addr = InetAddress.getLocalHost();
		hostAddress = addr.getHostAddress();
		}catch(Exception e){
			
		}
		
		// A login L becomes L@ followed by the local host's IP address text.
		API_Server_Login = API_Server_Login + "@" + hostAddress;

		
		API_Server_Password = config.getProperty("m1.connect.telephony.api_server.password", "");
		Audio_service_endpoint = config.getProperty("m1.connect.telephony.audio_service_endpoint", "");
		Key = config.getProperty("m1.connect.telephony.api_server.key", "");
		// A non-empty configured key is kept and configure returns; an empty key is replaced with
		// a fresh random key.
		if(Key != null){
			if(Key.equals("")==false){
				return;
			}else{
				storeAndGenerateNewKey(config);
			}
		}else{
			storeAndGenerateNewKey(config);
		}
		
	}
	/**
	 * Only assigns a new random key to Key; each configure call that finds no key produces a
	 * different one.
	 */
	private void storeAndGenerateNewKey(Properties config)
			throws FileNotFoundException {
		//no telephony key in the telephony adaptor xml	
		Key = generateNewKey();
	}

	private String generateNewKey(){
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Copies the participant's room, phone number, id, name, mute flag ("true"/"false") and user
	 * type (as decimal text) into the command. Only a negative reply status throws, with the whole
	 * response as the message; zero or positive counts as success. Several methods below use the
	 * same rule.
	 */
	@Override
	public void dialOut(Participant part) throws BridgeProxyException {
		log.info("Bridge proxy - dialOut");
		XMLAudioMessage msg = new XMLAudioMessage(1);

		//convert the participant to a format digestible by the API server

		msg.addCommandParameter("room", part.getRoomNumber());
		msg.addCommandParameter("phone_number", part.getPhoneNumber());
		msg.addCommandParameter("private_id", part.getId());
		msg.addCommandParameter("name", part.getUserName());
		msg.addCommandParameter("muted", Boolean.toString(part.isMuted()));
		msg.addCommandParameter("role", Integer.toString(part.getUserType()));
		
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(), response);
		}
	}

	/**
	 * The conference is removed from the state manager only after a non-negative reply; if the
	 * bridge rejects the command, the conference stays tracked. Room event subscriptions are left
	 * as they are.
	 */
	@Override
	public void endConference(Conference conference) throws BridgeProxyException {
		log.info("Bridge proxy - endConference");
		XMLAudioMessage msg = new XMLAudioMessage(2);
		
		msg.addCommandParameter("room", conference.getRoomId());
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(), response);
		}
		eventSink.connectAdaptor.getStateManager().removeConference(conference);
	}

	@Override
	public void hangUp(Participant part) throws BridgeProxyException {
		log.info("Bridge proxy - hangUp");
		XMLAudioMessage msg = new XMLAudioMessage(3);
		
		msg.addCommandParameter("participant_id", part.getBridgeId());
		msg.addCommandParameter("room", part.getRoomNumber());
		
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(), response);
		}
	}

	public final static String OPT_TALKER_NOTIFY = "talkerNotify";
	public final static String OPT_MIC_LEVEL = "miclev";
	public final static String OPT_MUTE = "mute";
	public final static String OPT_HOLD = "hold";

	/**
	 * Options are matched by comparing toString values. For talker notify and mute, only a value
	 * of exactly "true" (case-sensitive) selects the on command; any other value selects the off
	 * command. The reply status is not checked, so only HTTP or transport failures throw. Other
	 * options are logged and nothing is posted.
	 */
	public void setOption(Conference conf, ConferenceOption option, String value) throws BridgeProxyException {
		log.info("Bridge proxy - setOption conf");
		XMLAudioMessage msg = null;		
		if(option.toString().equals(ConferenceOption.TALKER_NOTIFY.toString()))
		{
			if(value.equals("true"))
			{
				msg = new XMLAudioMessage(20);
			}else{
				msg = new XMLAudioMessage(21);
			}
			msg.addCommandParameter("room", conf.getRoomId());
		}else if(option.toString().equals(ConferenceOption.MUTE.toString())){
			if(value.equals("true"))
			{
				msg = new XMLAudioMessage(27);
				msg.addCommandParameter("room", conf.getRoomId());
			}else{
				msg = new XMLAudioMessage(28);
				msg.addCommandParameter("room", conf.getRoomId());
			}
		}
		else{
			//not handled
			log.info("setOption - conference option " + option.toString() + " not handled, ignoring ");
			return;
		}
		sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
	}
	
	/**
	 * Mute and hold are matched by name() ignoring case, and mic level by toString; the value is
	 * also compared ignoring case. Every branch that reaches the loop queues exactly one message,
	 * and the loop adds room and participant bridge id to it. Reply status is ignored.
	 */
	public void setOption(Participant part, UserOption option, String value) throws BridgeProxyException {
		List<XMLAudioMessage> messages = new LinkedList<XMLAudioMessage>();
		log.info("Bridge proxy - setOption part");
		if(option.name().equalsIgnoreCase(UserOption.MUTE.toString()))
		{
			if(value.equalsIgnoreCase("true")){
				messages.add(new XMLAudioMessage(13));
			}else{
				messages.add(new XMLAudioMessage(14));
			}	
		}else if(option.name().equalsIgnoreCase(UserOption.HOLD.toString())){
			if(value.equalsIgnoreCase("true")){
				messages.add(new XMLAudioMessage(18));
			}else{
				messages.add(new XMLAudioMessage(19));
			}
		}else if(option.toString().equalsIgnoreCase(UserOption.MIC_LEVEL.toString())){
			XMLAudioMessage msg = new XMLAudioMessage(35);
			// "normal" is sent as "medium"; any value other than high, low or normal sends the
			// command without a level element.
			if(value.equalsIgnoreCase("high")){
				msg.addCommandParameter("level", "high");
			}else if(value.equalsIgnoreCase("low")){
				msg.addCommandParameter("level", "low");
			}else if(value.equalsIgnoreCase("normal")){
				msg.addCommandParameter("level", "medium");
			}
			messages.add(msg);
		}else{ //not handled 
			log.info("Bridge proxy - setOption part - un recognized option " + option.toString());
			return;
		}
		
		for(XMLAudioMessage msg : messages){
			msg.addCommandParameter("room", part.getRoomNumber());
			msg.addCommandParameter("participant_id", part.getBridgeId());		
			sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		}
	}
	
	@Override
	public Conference startConference(String roomId, String hostPin, String connectId) throws BridgeProxyException {
		log.info("Bridge proxy - startConference");

		// Room events are registered before the start command is sent. If the bridge rejects the
		// start, they are unregistered again unless the state manager holds a conference there.
		startReceivingRoomEvents(roomId);
		
		XMLAudioMessage msg = new XMLAudioMessage(5);
		msg.addCommandParameter("room", roomId);
		msg.addCommandParameter("host_pin", hostPin);

		// The Conference object is built before the post but is added to the state manager only
		// when the status exactly equals SUCCESS; other methods here reject only negative codes.
		Conference conf = new Conference(roomId,hostPin);
		conf.setConnectId(connectId);
		
		String result = sendXML2APIServer(msg.getRoot(),
				API_Server + "/" + Audio_service_endpoint, security_token);
		
		XMLAudioMessage resMes = new XMLAudioMessage(result);
		int status = resMes.getResponseStatus();
		if(status!=Status.SUCCESS.intValue())
		{
			log.info("start conference failed. Bridge returned " + status);
			if(eventSink.connectAdaptor.getStateManager().getConferenceByRoomNumber(roomId) == null)
				stopReceivingRoomEvents(roomId);
			// The exception carries the bridge status and an empty message.
			throw new BridgeProxyException(status, "");
		}

		conf.setActive(true);
		eventSink.connectAdaptor.getStateManager().addConference(conf);
		return conf;
	}

	@Override
	public void startRecording(Conference conf, String recordingName) throws BridgeProxyException {
		log.info("Bridge proxy - startRecording");
		XMLAudioMessage msg = new XMLAudioMessage(6);
		msg.addCommandParameter("room", conf.getRoomId());
		msg.addCommandParameter("name", recordingName);
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(), response);
		}
	}

	@Override
	public void stopRecording(Conference conf) throws BridgeProxyException {
		log.info("Bridge proxy - stopRecording");
		
		XMLAudioMessage msg = new XMLAudioMessage(7);
		msg.addCommandParameter("room", conf.getRoomId());
		
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(), response);
		}
	}

	/**
	 * Each null argument becomes "" so the command always carries all four elements.
	 */
	@Override
	public void validateRoomInfo(String roomNo, String did, String hostPin,
			String entryCode) throws InterruptedException,
			BridgeProxyException, BridgeInfoValidationException {
		log.info("Bridge proxy - validateRoomInfo");
		
		try{			
			if(roomNo == null){
				roomNo = "";
			}
			if(did == null){
				did = "";
			}
			if(hostPin == null){
				hostPin = "";
			}
			if(entryCode == null){
				entryCode = "";
			}					
			
			XMLAudioMessage msg = new XMLAudioMessage(8);
			msg.addCommandParameter("room", roomNo);
			msg.addCommandParameter("did_number", did);
			msg.addCommandParameter("host_pin", hostPin);
			msg.addCommandParameter("security_code", entryCode);
			
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
			XMLAudioMessage validationResponse = new XMLAudioMessage(response);
			log.info(response);
			// Any status other than SUCCESS throws. One reason is added for each flag the reply
			// sets, so the exception can hold several reasons, or none if no flag is set.
			if (validationResponse.getResponseStatus() != Status.SUCCESS.intValue()) {			
				BridgeInfoValidationException err = new BridgeInfoValidationException("Invalid data for room specified.");
				if(validationResponse.hasInvalidRoomNumber()){
					err.addReason(BridgeInfoValidationException.TOLL_FREE);
					log.info("invalid room number");
				}
				if(validationResponse.hasInvalidHostPin()){
					err.addReason(BridgeInfoValidationException.HOST_PIN);
					log.info("invalid pin");
				}
				if(validationResponse.hasInvalidDIDNumber()){
					log.info("invalid DID");
					err.addReason(BridgeInfoValidationException.DIRECT_DIAL);
				}
				if(validationResponse.hasInvalidEntryPin()){
					log.info("invalid entry code");
					err.addReason(BridgeInfoValidationException.ENTRY_CODE);
				}
				throw err;
			}else{
				log.info("info supplied was correct");
			}		
		}catch(BridgeInfoValidationException e){
			throw e;
		}catch(Exception e){
			log.log(Level.INFO, "recieved an exception", e);
			throw e;
		}	
	}

	/**
	 * Subscribes the pump to "audio:" plus the room, so room 1234 gives "audio:1234";
	 * stopReceivingRoomEvents removes the same name. Both need the pump created by start.
	 */
	public void startReceivingRoomEvents(String room) {
		eventSink.Register("audio:" + room);
	}

	/**
	 * Posts to the fixed "control" path, not a configured endpoint. A non-success status or a post
	 * failure ends as a BridgeProxyException that is caught and logged, so callers see no error
	 * from this method.
	 */
	public void registerForControlEvents(String id) throws BridgeProxyException
	{
		XMLControlMessage msg = new XMLControlMessage(25);
		msg.addCommandParameter("id",id);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + "control", security_token);
			XMLControlMessage return_msg = new XMLControlMessage(response);
			
			int status = return_msg.getResponseStatus();
			if (status != Status.SUCCESS.intValue()) {			
				throw new BridgeProxyException(status,"");
			}
		
		} catch (BridgeProxyException e) {
			log.warning("registerForControlEvents - tried to register for control commands but an exception occured");		
		}		
	}
	
	public void unRegisterForControlevents(){
		
	}
	
	public void stopReceivingRoomEvents(String room) {
		eventSink.Unregister("audio:" + room);
	}

	/**
	 * Posts an xml message to the API server, tries to obtain its status and returns the whole response
	 * processing is done in each of the functions that call this function
	 * @param elem
	 * @param strURL
	 * @param security_token
	 * @return
	 * @throws BridgeProxyException
	 */
	public String sendXML2APIServer(Element elem, String strURL,
			String security_token) throws BridgeProxyException {
		
		// Stays "" if reading the body fails in the finally block.
		String response = "";
		// URL without the token, used for logging
		String logURL = strURL;
		// The token is sent as a query parameter; logURL keeps the token out of the log. With a
		// null token the URL gets no query string.
		if (security_token != null) {
			strURL = strURL + "?token=" + security_token;
		}
		PostMethod post = new PostMethod(strURL);

		try {
			log.info("posting xml to " + logURL);
			XMLOutputter op = new XMLOutputter();

			// Pretty-printed UTF-8 matches the charset given in the Content-type header set below.
			Format fmt = Format.getPrettyFormat();
			fmt.setEncoding("UTF-8");
			op.setFormat(fmt);

			String content = op.outputString(elem);
			log.config("posting content " + content);

			post.setRequestBody(content);
			post.setRequestHeader("Content-type","application/xml; charset=UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only HTTP 200 counts as delivered; any other code throws BridgeProxyException with the
		// HTTP code. A transport failure throws BridgeProxyException with reason UNREADABLE and the
		// failure as its cause.
		try {
			int result = httpClient.executeMethod(post);

			if (result != 200) {
				throw new BridgeProxyException(result, "XML post to API server failed");
			}

		} catch (HttpException e) {
			throw new BridgeProxyException(XMLAudioMessage.UNREADABLE, "XML post to API server failed", e);
		} catch (IOException e) {
			throw new BridgeProxyException(XMLAudioMessage.UNREADABLE, "XML post to API server failed", e);
		} finally {
			try {
				// The body is read on every path, including failures, but when an exception is
				// propagating that value is discarded.
				response = post.getResponseBodyAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns the connection to the shared pool; skipping it on any path would leave a
			// pooled connection leased.
			post.releaseConnection();
		}

		return response;		
	}

	@Override
	public void end_subconferences(Conference conf)
			throws BridgeProxyException {
		log.info("Bridge proxy - end_subconferences");		
		XMLAudioMessage msg = new XMLAudioMessage(10);

		msg.addCommandParameter("room", conf.getRoomId());
		
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(), response);
		}
		
	}

	/**
	 * The location "main" is sent as "0"; any other location string is sent as given.
	 */
	@Override
	public void move_participant_to_location(Conference conf,
			String location, Participant part) throws BridgeProxyException {
		log.info("Bridge proxy - move_participant_to_location");
		
		XMLAudioMessage msg = new XMLAudioMessage(12);

		msg.addCommandParameter("room", conf.getRoomId());
		if(location.equals("main")){ location = "0";}
		msg.addCommandParameter("subconference", location);
		msg.addCommandParameter("participant_id", part.getBridgeId());
		
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(), response);
		}
		
	}

	@Override
	public void start_sub_conferences(Conference conf, String mode)
			throws BridgeProxyException {
		log.info("Bridge proxy - start_sub_conferences");
		
		XMLAudioMessage msg = new XMLAudioMessage(11);

		msg.addCommandParameter("room", conf.getRoomId());
		msg.addCommandParameter("mode", "admin");
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		XMLAudioMessage xmlResponse = new XMLAudioMessage(response);
		if (xmlResponse.getResponseStatus() < 0) {
			throw new BridgeProxyException(xmlResponse.getResponseStatus(), response);
		}
		
	}

	/**
	 * A null room becomes "". A status other than SUCCESS throws with the whole response. Only
	 * participant elements whose call_state is "connected" become Participant objects; others are
	 * skipped. Any exception is logged and rethrown.
	 */
	@Override
	public List<Participant> getParticipantList(String roomNo)
			throws Exception {
		log.info("Bridge proxy - getParticipantList");
		
		List<Participant> pl = new ArrayList<Participant>();
		
		try{			
			if(roomNo == null){
				roomNo = "";
			}		
			
			XMLAudioMessage msg = new XMLAudioMessage(17);
			msg.addCommandParameter("room", roomNo);
			
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
			XMLAudioMessage participantListResponse = new XMLAudioMessage(response);
			log.info(response);
			if (participantListResponse.getResponseStatus() != Status.SUCCESS.intValue()) {
				throw new BridgeProxyException(participantListResponse.getResponseStatus(),response);
			}
			
			List l = participantListResponse.getParticipantList();
			// This may be null when the state manager tracks no conference for the room; each
			// participant then gets a null conference.
			Conference conf = eventSink.connectAdaptor.getStateManager().getConferenceByRoomNumber(roomNo);
			for(int i = 0; i < l.size();i++){
				//package the participant into the correct DTO.
				Element el = (Element)l.get(i);
				
				String call_state = el.getChildText("call_state");
				if(call_state.equals("connected")){
					String pId = el.getAttributeValue("participant_id");
					String pNumber = el.getChildText("dial_in_number");				
					String muted = el.getChildText("muted");
					String onHold = el.getChildText("holding");
					String name = el.getChildText("name");
					String isHost = el.getChildText("is_host");					
					
					String telephonyId = "";
					try{
						telephonyId = el.getChildText("private_id");
					}catch(Exception e){
					}
					
					Participant p = new Participant();
					p.setBridgeId(pId);
					// Only the text "true", in any case, sets hold, mute or host; anything else
					// gives false, and user type 0 for non-hosts.
					if(onHold.equalsIgnoreCase("true")){ p.setHold(true); }else{ p.setHold(false); };
					if(muted.equalsIgnoreCase("true")){ p.setMuted(true); }else{ p.setMuted(false); };
					p.setUserName(name);
					p.setPhoneNumber(pNumber);
					p.setConfId(conf);
					p.setRoomNumber(roomNo);
					if(isHost.equalsIgnoreCase("true")){ p.setUserType(1); }else{ p.setUserType(0); };
					p.setConnected(true);
					//client needs the telephony id in so we can see who the person in the select list
					//is.
					if(telephonyId!=null && !(telephonyId.isEmpty()) && !(telephonyId.equalsIgnoreCase(""))){
						p.setId(telephonyId);
					}
					pl.add(p);
				}
			}
		}catch(Exception e){
			log.log(Level.INFO, "recieved an exception", e);
			throw e;
		}	
		
		return pl;
	} 

	/**
	 * Sends only while the authenticator reports an active login; otherwise it logs a warning and
	 * returns without throwing. The reply status is not checked.
	 */
	@Override
	public void decreaseVolume(String roomNo, String participantId) throws BridgeProxyException {
		log.info("Bridge proxy - decreaseVolume");
		
		if(this.getAuthenticator().isAuthenticated()){
			XMLAudioMessage msg = new XMLAudioMessage(16);	
			msg.addCommandParameter("room", roomNo);	
			msg.addCommandParameter("participant_id", participantId);		
			sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		}else{
			log.warning("Bridge proxy - decreaseVolume - not sending message because we are not authenticated with the backend server");					
		}
	}

	/**
	 * Same guard as decreaseVolume, with its own command number.
	 */
	@Override
	public void increaseVolume(String roomNo,String participantId) throws BridgeProxyException {
		log.info("Bridge proxy - increaseVolume");
		
		if(this.getAuthenticator().isAuthenticated()){
			XMLAudioMessage msg = new XMLAudioMessage(15);	
			msg.addCommandParameter("room", roomNo);		
			msg.addCommandParameter("participant_id", participantId);
			
			sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		}else{
			log.warning("Bridge proxy - increaseVolume - not sending message because we are not authenticated with the backend server");		
		}
	}
	
	//move every given participant back to the main conference
	public void moveAllToMainConf(Conference conf, Participant[] participants) {
		for(int i = 0; i < participants.length; i++)
		{
			try {
				this.move_participant_to_location(conf, "main", participants[i]);
			}catch (BridgeProxyException e) {
				log.config("could not move participant " + participants[i].getId() + " back to the main conference. " +
						e.getMessage());
			}
		}
	}

	public String getRecordingFTPURL(String room, String ref) throws RecordingNotFoundException, RecordingInProgressException, Exception {
		//if the mp3 conversion is done then we can return a url
		//if the recording doesn't exist then we should throw a recording not found exception
		//if the recording isn't processed yet we should throw a recording not ready exception
		
		log.info("Bridge proxy - getRecordingFTPURL, room = " + room + "ref=" + ref);
		
		XMLAudioMessage msg = new XMLAudioMessage(22);		
		msg.addCommandParameter("room", room);
		msg.addCommandParameter("recording_id", ref);
		
		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		msg = new XMLAudioMessage(response);
		// Status strings are compared ignoring case: completed returns the mp3 URL, active throws
		// RecordingInProgressException, error and cancelled throw RecordingNotFoundException, and
		// anything else throws a plain Exception. The reply's response status is not consulted.
		String status = msg.getRecordingStatusFromRecordingStatusResponse();
		if(status!=null) //we got a recording status response
		{
			if(status.equalsIgnoreCase("completed")){ //the recording has finished mp3 processing
				return msg.getMp3URLFromRecordingStatusResponse();
			}else if(status.equalsIgnoreCase("active")){ //the recording isn't ready yet
				throw new RecordingInProgressException();
			}else if(status.equalsIgnoreCase("error")){ //the recording just isn't there
				throw new RecordingNotFoundException(ref);
			}else if(status.equalsIgnoreCase("cancelled")){ //the recording just isn't there
				throw new RecordingNotFoundException(ref);
			}else{
				throw new Exception("unknown status ");
			}
		}else{
			throw new Exception("no status parameter in recording_status response");
		}
		
		
	}

	/**
	 * Returns the raw XML reply unparsed. A BridgeProxyException is rethrown as a plain Exception
	 * holding only its message, so the status code does not reach callers.
	 */
	public String getControlMessages(String id) throws Exception {
		XMLControlMessage msg = new XMLControlMessage(24);
		msg.addCommandParameter("id",id);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + "control", security_token);
			log.info("getControlMessages returned " + response);
			return response;
		}catch(BridgeProxyException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Posts the same command number as conference mute in setOption; unMuteAll mirrors the unmute
	 * branch.
	 */
	public void muteAll(String room) throws Exception {

		XMLAudioMessage msg = new XMLAudioMessage(27);
		msg.addCommandParameter("room", room);
		
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
			log.info("mute all returned " + response);
			
		}catch(BridgeProxyException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Sends the server key and three configuration texts to the "control" path; the reply is only
	 * logged.
	 */
	public void sendConfigFileContents(String configContents, String telephonySettingsContents, String telephonyCapabilitiesContents) throws Exception {
		
		XMLControlMessage msg = new XMLControlMessage(29);

		msg.addCommandParameter("server_key", this.Key);
		msg.addCommandParameter("telephony_settings", telephonySettingsContents);
		msg.addCommandParameter("telephony_capabilities", telephonyCapabilitiesContents);
		msg.addCommandParameter("m1_config", configContents);

		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + "control", security_token);
			log.info("getControlMessages returned " + response);
		}catch(BridgeProxyException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public String getKey() {
		return Key;
	}

	/**
	 * The reply status is not checked. Each listed element's number, location, type and language
	 * attributes are passed to AccessNumberType in the order location, type, number, language.
	 */
	public List<AccessNumberType> getAccessNumbers(String roomNumber) throws Exception {
		List<AccessNumberType> accessNumbers = new ArrayList<AccessNumberType>();
		XMLAudioMessage msg = new XMLAudioMessage(30);
		msg.addCommandParameter("room", roomNumber);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
			log.info("getControlMessages returned " + response);

			XMLAudioMessage accessNumberListResponse = new XMLAudioMessage(response);
			List l = accessNumberListResponse.getAccessNumberList();
			for(int i = 0; i < l.size();i++){
				Element el = (Element)l.get(i);
				String accessNumber = el.getAttributeValue("number");
				String location = el.getAttributeValue("location");
				String type = el.getAttributeValue("type");
				String language = el.getAttributeValue("language");
				AccessNumberType an = new AccessNumberType(location,type,accessNumber,language);
				accessNumbers.add(an);
			}
			return accessNumbers;

		}catch(BridgeProxyException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Uses the same command number as getConferenceState. It returns the out-dial flag only on
	 * SUCCESS; other statuses throw with an empty message.
	 */
	public boolean determineIfDialoutAllowedForRoom(String room)
			throws Exception{
		XMLAudioMessage msg = new XMLAudioMessage(31);

		msg.addCommandParameter("room",room);

		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		log.info("get conference state returned " + response);			
		XMLAudioMessage confState = new XMLAudioMessage(response);
		
		if(confState.getResponseStatus() == Status.SUCCESS.intValue())
		{
			return confState.isOutDialEnabledOnConferenceState();
		}else{
			throw new BridgeProxyException(confState.getResponseStatus(),"");
		}
	}

	/**
	 * Adds one dialout element per private id. A non-success reply, or a reply for a different
	 * room, gives an empty map without throwing. Example: ids A and B, where the reply lists A as
	 * CONNECTED and B with another status; A's participant gets "connected" and B's gets
	 * "ringing". An id that has no element in the reply gets no entry.
	 */
	public Map<Participant, String> getDialoutStatus(Conference conf,
			String[] privateIds) throws BridgeProxyException {
		
		Map<Participant,String> dialOutsStatusForRoom = new HashMap<Participant,String>();
		String room = conf.getRoomId();
		XMLAudioMessage msg = new XMLAudioMessage(32);
		msg.addCommandParameter("room", room);
		for(String pId : privateIds)
		{
			// Each call adds one more dialout element with its own private_id attribute, one per
			// requested id.
			msg.addElementAttribute("dialout","private_id", pId);
		}

		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		log.info("getDialoutStatus returned" + response);
		
		XMLAudioMessage dialoutStatus = new XMLAudioMessage(response);
		
		if(dialoutStatus.getResponseStatus()==Status.SUCCESS.intValue()){	
			Element DOE = dialoutStatus.getRoot().getChild("api_response").getChild("dialout_status");

			//only handle the status of the requested room
			if(DOE.getAttribute("room").getValue().equals(room))
			{
				List dialouts = DOE.getChildren();
				
				// For each private_id we disptach few checks whether its ringing or not.
				for(String privateId : privateIds){
					// The lookup is null for an id unknown to the state manager, and such an id
					// adds no entry, whatever its status.
					Participant p = eventSink.connectAdaptor.getStateManager().getParticipant(privateId);
					for(Object e : dialouts) {
						if(((Element)e).getAttributeValue("private_id").equals(privateId)){
							// Found match determine status of dialout
							if(((Element)e).getAttributeValue("status").equals("CONNECTED")){
								if(p!=null)
								{
									// Connected
									p.setBridgeId(((Element)e).getAttributeValue("participant_id"));
									if(((Element)e).getAttributeValue("role").equals("HOST")){
										conf.setAudioHostId(p.getBridgeId());
									}
									try{
									// parseBoolean does not throw; a missing attribute gives
									// false, and only "true", in any case, gives true.
									Boolean muted = Boolean.parseBoolean(((Element)e).getAttributeValue("muted"));
									p.setMuted(muted);
									}catch(Exception ge){																	
									}									
									p.setConnected(true);
									// Duplicate private ids map to the same Participant, so the
									// later put overwrites the earlier value.
									dialOutsStatusForRoom.put(p, "connected");
								}								
							}else if(p!=null){
								// Ringing
								dialOutsStatusForRoom.put(p,"ringing");
							}							
						}
					}							
				}
			}
		}
		return dialOutsStatusForRoom;		 
	}

	/**
	 * On SUCCESS, the muted and holding texts under api_response/participant_state are parsed with
	 * parseBoolean, where only "true" in any case counts. The same Participant object is returned
	 * on every path, unchanged when the status differs.
	 */
	public Participant updateParticipantStatus(Participant part) throws Exception {
		XMLAudioMessage msg = new XMLAudioMessage(33);
		msg.addCommandParameter("room",part.getRoomNumber());
		msg.addCommandParameter("participant_id",part.getBridgeId());

		String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
		log.info("get participant state returned " + response);
		XMLAudioMessage pState = new XMLAudioMessage(response);
		if(pState!=null)
		{
			if(pState.getResponseStatus()==Status.SUCCESS.intValue()){
				
				Boolean muted = Boolean.parseBoolean(pState.getRoot().getChild("api_response").getChild("participant_state").getChild("muted").getText());
				part.setMuted(muted);
				
				Boolean hold = Boolean.parseBoolean(pState.getRoot().getChild("api_response").getChild("participant_state").getChild("holding").getText());
				part.setHold(hold);				
				return part;
			}
			else
			{
				log.info("not updating participant state because response from server was invalid");
			}
		}
		else
		{
			log.info("not updating participant state because response from server was invalid");
		}
		return part;
	}
	
	/**
	 * The participant's bridge id is sent as audio_id and its own id as participant_id. Post
	 * failures are logged and printed, not thrown.
	 */
	public void setPrivateId(Participant part,String room) {
		XMLAudioMessage msg = new XMLAudioMessage(34);
		msg.addCommandParameter("audio_id",part.getBridgeId());
		msg.addCommandParameter("participant_id",part.getId());
		msg.addCommandParameter("room",room);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
			log.info("get participant state returned " + response);
		} catch (BridgeProxyException e) {
			log.info("setPrivateId threw an exception");
			e.printStackTrace();
		}		
	}
	
	public void unMuteAll(String roomId) throws Exception {
		
		XMLAudioMessage msg = new XMLAudioMessage(28);
		msg.addCommandParameter("room", roomId);
		try{
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
			log.info("mute all returned " + response);
		}catch(BridgeProxyException e)
		{
			throw new Exception(e.getMessage());
		}		
	}
	
	/**
	 * The String-keyed overloads do nothing; only the ConferenceOption and UserOption overloads
	 * post commands.
	 */
	@Override
	public void setOption(Conference conf,String option, String value)throws BridgeProxyException{
		
	}
	
	@Override
	public void setOption(Participant part, String option, String value) throws BridgeProxyException{}
	
	/**
	 * Converts the reply with toConference without checking its status first. A
	 * BridgeProxyException is rethrown as a plain Exception holding only its message.
	 */
	public Conference getConferenceState(String roomNumber)throws Exception{

		XMLAudioMessage msg = new XMLAudioMessage(31);
		msg.addCommandParameter("room", roomNumber);
		try {
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
			XMLAudioMessage cState = new XMLAudioMessage(response);
			log.info("GET_CONFERENCE_STATE all returned " + response);
			return cState.toConference();
			
		}catch(BridgeProxyException e)
		{
			throw new Exception(e.getMessage());
		}		
	}
	
	/**
	 * The reply is only logged; its status is not checked.
	 */
	public void refreshSpeakerList(String roomId) throws Exception{
		XMLAudioMessage msg = new XMLAudioMessage(36);
		msg.addCommandParameter("room", roomId);
		try{
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
			log.info("refresh_speaker_list returned " + response);
		}
		catch(BridgeProxyException e)
		{
			throw new Exception(e.getMessage());
		}		
	}
	
	/**
	 * Returns the URL read from the reply without checking its status first.
	 */
	public String getDialInNumberURL(String roomNumber) throws Exception {
		XMLAudioMessage msg = new XMLAudioMessage(38);
		msg.addCommandParameter("room", roomNumber);
		try{
			String response = sendXML2APIServer(msg.getRoot(), API_Server + "/" + Audio_service_endpoint, security_token);
			XMLAudioMessage dialInNumberRequestResponse = new XMLAudioMessage(response);
			log.info("GET_DIAL_IN_NUMBERS_URL returned " + response);
			return dialInNumberRequestResponse.getDialInNumberURL();
		}catch(BridgeProxyException e)
		{
			throw new Exception(e.getMessage());
		}		
	}
}
