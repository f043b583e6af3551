/*
 * Holds the state of one audio conference: room and connect ids, PINs, dial-in number, status
 * flags, and a map from connect recording names to remote recording names. Most accessors are
 * synchronized on the instance, so threads sharing a Conference see each other's updates. toBytes
 * and fromBytes carry the fields as Properties text, and the byte[] constructor rebuilds an object
 * from that text. toConferenceInfo builds the telephony adaptor's ConferenceInfo from the lock and
 * mute flags.
 */
package com.ralmeza.adobeconnect.beans;

import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.ralmeza.net.messaging.MessageAware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Conference implements MessageAware
{
	private String					roomId						= "";
	private String					hostPin						= "";
	private String					didNumber					= "";
	private boolean					active						= false;
	private boolean					recording					= false;
	private String					connectId					= "";
	private HashMap<String, String>	recordingNames				= new HashMap<String, String>();
	private boolean					locked						= false;
	private String					language					= "en";
	private String					callerId					= "";
	/**
	 * No initializer, so this stays null until set; toBytes skips it while null.
	 */
	private String					originalTelephoneId;
	/**
	 * A Boolean object, unlike the other flags; isSubConfsActivated and areSubconfsEnabled unbox
	 * it to return it.
	 */
	private Boolean					SubConfsActivated			= false;
	private boolean					dialoutAllowed				= false;
	private boolean					isMuted						= false;
	/**
	 * Null by default, so toBytes leaves it out until a host id is set.
	 */
	private String					AudioHostId					= null;

	public synchronized boolean isMuted()
	{
		return isMuted;
	}

	public synchronized void setMuted(boolean isMuted)
	{
		this.isMuted = isMuted;
	}

	public synchronized boolean isSubConfsActivated()
	{
		return SubConfsActivated;
	}

	public synchronized void setSubConfsActivated(boolean subConfsActivated)
	{
		SubConfsActivated = subConfsActivated;
	}

	public synchronized boolean isDialoutAllowed()
	{
		return dialoutAllowed;
	}

	public synchronized void setDialoutAllowed(boolean dialoutAllowed)
	{
		this.dialoutAllowed = dialoutAllowed;
	}

	public synchronized String getOriginalTelephoneId()
	{
		return originalTelephoneId;
	}

	public synchronized void setOriginalTelephoneId(String originalTelephoneId)
	{
		this.originalTelephoneId = originalTelephoneId;
	}

	public synchronized String getCallerId()
	{
		return callerId;
	}

	public Conference()
	{

	}

	/**
	 * Whatever Properties.load throws propagates. Fields missing from the bytes come out null
	 * (strings) or false (flags).
	 */
	public Conference( byte[] raw ) throws Exception
	{
		fromBytes( raw );
	}

	public Conference( String roomId, String hostPin )
	{
		this.roomId = roomId;
		this.hostPin = hostPin;
	}

	public synchronized String getDidNumber()
	{
		return didNumber;
	}

	public synchronized void setDidNumber( String didNumber )
	{
		this.didNumber = didNumber;
	}

	public synchronized String getHostPin()
	{
		return hostPin;
	}

	public synchronized void setHostPin( String hostPin )
	{
		this.hostPin = hostPin;
	}

	public synchronized String getRoomId()
	{
		return roomId;
	}

	/**
	 * True once any mapping has been added through addRecordingName, fromBytes or the map from
	 * getRecordingFiles.
	 */
	public synchronized boolean hasAudioRecording()
	{
		return ( !recordingNames.isEmpty() );
	}

	public synchronized void setRoomId( String roomId )
	{
		this.roomId = roomId;
	}

	public synchronized boolean isActive()
	{
		return active;
	}

	public synchronized void setActive( boolean active )
	{
		this.active = active;
	}

	/**
	 * Returns roomId, the same value as getRoomId.
	 */
	public synchronized String getTelephonyId()
	{
		return roomId;
	}

	/**
	 * A second put with the same connect name replaces the earlier remote name.
	 */
	public synchronized void addRecordingName( String connectName, String remoteName )
	{
		recordingNames.put( connectName, remoteName );
	}

	public synchronized String getRemoteRecordingName( String connectName )
	{
		return recordingNames.get( connectName );
	}

	public synchronized boolean isRecording()
	{
		return recording;
	}

	/**
	 * Returns the map itself, not a copy, so changes through it show in hasAudioRecording, toBytes
	 * and toString.
	 */
	public Map getRecordingFiles()
	{
		return recordingNames;
	}

	public synchronized void setRecording( boolean recording )
	{
		this.recording = recording;
	}

	public synchronized String getConnectId()
	{
		return connectId;
	}

	public synchronized void setConnectId( String connectId )
	{
		this.connectId = connectId;
	}

	/**
	 * Reads the fields that toBytes wrote, as Properties text. A field that was null is absent.
	 */
	public void fromBytes( byte[] bytes ) throws Exception
	{
		Properties p = new Properties();
		p.load( new ByteArrayInputStream( bytes ) );
		roomId = p.getProperty( "roomId" );
		hostPin = p.getProperty( "hostPin" );
		didNumber = p.getProperty( "didNumber" );
		// parseBoolean gives false for a missing key (null) and for any text other than "true",
		// ignoring case.
		active = Boolean.parseBoolean( p.getProperty( "active" ) );
		recording = Boolean.parseBoolean( p.getProperty( "recording" ) );
		connectId = p.getProperty( "connectId" );
		locked = Boolean.parseBoolean( p.getProperty( "locked" ) );
		// Becomes null, not the "en" default, when the key is absent.
		language = p.getProperty( "language" );
		callerId = p.getProperty( "callerId" );
		originalTelephoneId = p.getProperty( "originalTelephoneId" );
		SubConfsActivated = Boolean.valueOf( p.getProperty( "SubConfsActivated" ) );
		dialoutAllowed = Boolean.parseBoolean( p.getProperty( "dialoutAllowed" ) );
		isMuted = Boolean.parseBoolean( p.getProperty( "isMuted" ) );
		AudioHostId = p.getProperty( "AudioHostId" );
		conferenceCode = p.getProperty( "conferenceCode" );
		// Each key with the prefix maps to the text after it. For example,
		// "recordingName.rec1=a.wav" gives put("rec1", "a.wav"). The map is not cleared first, so
		// entries already present stay.
		for ( String key : p.stringPropertyNames() )
			if ( key.startsWith( RECORDING_NAME ) )
				recordingNames.put( key.substring( RECORDING_NAME.length() ), p.getProperty( key ) );
	}

	/**
	 * Prefix shared by toBytes and fromBytes to keep recording entries apart from the named
	 * fields.
	 */
	private static final String	RECORDING_NAME	= "recordingName.";

	/**
	 * Writes every field as Properties text, each recording name mapping under its connect name.
	 */
	public byte[] toBytes() throws Exception
	{
		Properties p = new Properties();
		// Alternating name and value pairs. Primitive flags are boxed, so toString writes "true"
		// or "false", which parseBoolean reads back.
		Object[] fields = { "roomId", roomId, "hostPin", hostPin, "didNumber", didNumber, "active", active, "recording", recording, "connectId", connectId, "locked", locked,
				"language", language, "callerId", callerId, "originalTelephoneId", originalTelephoneId, "SubConfsActivated", SubConfsActivated, "dialoutAllowed", dialoutAllowed,
				"isMuted", isMuted, "AudioHostId", AudioHostId, "conferenceCode", conferenceCode };
		// Null values are skipped, so the key is absent and fromBytes reads it back as null or
		// false.
		for ( int i = 0; i < fields.length; i += 2 )
			if ( fields[i + 1] != null )
				p.setProperty( (String) fields[i], fields[i + 1].toString() );
		// A connect name "rec1" is stored as "recordingName.rec1". Properties rejects a null value
		// with NullPointerException.
		for ( Map.Entry<String, String> e : recordingNames.entrySet() )
			p.setProperty( RECORDING_NAME + e.getKey(), e.getValue() );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With a null comment, store writes only its timestamp comment line and then the escaped
		// entries, in ISO 8859-1; Properties.load reads this back.
		p.store( out, null );
		return out.toByteArray();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		// Only room id, connect id, active, recording, host PIN, DID number and recording names
		// appear; the other fields are left out.
		sb.append( "Conference(" ).append( "{roomId=" ).append( roomId ).append( "}" ).append( ",{connectId=" ).append( connectId ).append( "}" ).append( ",{active=" ).append( active ).append( "}" ).append(
				",{recording=" ).append( recording ).append( "}" ).append( ",{hostPin=" ).append( hostPin ).append( "}" ).append( ",{didNumber=" ).append( didNumber ).append( "}" ).append(
				",{recordingNames=[" );
		// The keys are copied to an array and each value is looked up by key. HashMap order is
		// unspecified, so entry order can vary.
		String[] keys = recordingNames.keySet().toArray( new String[0] );
		for ( int i = 0; i < keys.length; i++ )
		{
			if ( i > 0 )
				sb.append( ", " );
			sb.append( keys[i] ).append( "=" ).append( recordingNames.get( keys[i] ) );
		}
		sb.append( "])" );
		return sb.toString();
	}

	public synchronized boolean isLocked()
	{
		return locked;
	}

	public synchronized void setLocked( boolean locked )
	{
		this.locked = locked;
	}

	public synchronized String getLanguage()
	{
		return language;
	}

	public synchronized void setLanguage( String language )
	{
		this.language = language;
	}

	public synchronized void setCallerId( String callerId )
	{
		this.callerId = callerId;
	}

	/**
	 * Sets the same flag that setSubConfsActivated and isSubConfsActivated use.
	 */
	public synchronized void enableSubConfs()
	{
		synchronized ( SubConfsActivated )
		{
			SubConfsActivated = true;
		}
	}

	public synchronized void disableSubConfs()
	{
		synchronized ( SubConfsActivated )
		{
			SubConfsActivated = false;
		}

	}

	/**
	 * Returns the same value as isSubConfsActivated.
	 */
	public synchronized boolean areSubconfsEnabled()
	{
		synchronized ( SubConfsActivated )
		{
			return SubConfsActivated;
		}

	}

	public synchronized String getAudioHostId()
	{
		return AudioHostId;
	}

	public synchronized void setAudioHostId( String audioHostId )
	{
		AudioHostId = audioHostId;
	}

	private String	conferenceCode;

	/**
	 * A null Conference gives null. The info is keyed by connect id; lock and mute follow the
	 * flags, and talker notify, music on hold and music are always "true".
	 */
	public static ConferenceInfo toConferenceInfo( Conference c )
	{
		if ( c != null )
		{
			ConferenceInfo confInfo = new ConferenceInfo( c.getConnectId() );

			confInfo.setConferenceOption( ConferenceOption.LOCK, Boolean.toString( c.isLocked() ) );
			confInfo.setConferenceOption( ConferenceOption.MUTE, Boolean.toString( c.isMuted() ) );
			confInfo.setConferenceOption( ConferenceOption.TALKER_NOTIFY, "true" );
			confInfo.setConferenceOption( ConferenceOption.MUSIC_ON_HOLD, "true" );
			confInfo.setConferenceOption( ConferenceOption.MUSIC, "true" );
			return confInfo;
		}
		else
			return null;
	}

	public void setConferenceCode( String conferenceCode )
	{
		this.conferenceCode = conferenceCode;
	}

	public String getConferenceCode()
	{
		return conferenceCode;
	}

}
