package com.ralmeza.net.messaging;

import com.ralmeza.adobeconnect.beans.Conference;

import java.util.List;

import org.jdom.Element;

/**
 * Messages of the audio endpoint. The command numbers are the ones BridgeProxyImpl sends; the
 * readers below take the parts of a response that those commands return.
 */
public class XMLAudioMessage extends XMLMessage
{
	public XMLAudioMessage( int command )
	{
		super( command );
	}

	public XMLAudioMessage( String response )
	{
		super( response );
	}

	/**
	 * A validation response names each wrong field in an invalid element, by the name of the
	 * parameter that carried it.
	 */
	private boolean isInvalid( String field )
	{
		if ( body != null )
			for ( Object e : body.getChildren( "invalid" ) )
				if ( field.equals( ( (Element) e ).getText() ) )
					return true;
		return false;
	}

	public boolean hasInvalidRoomNumber()
	{
		return isInvalid( "room" );
	}

	public boolean hasInvalidHostPin()
	{
		return isInvalid( "host_pin" );
	}

	public boolean hasInvalidDIDNumber()
	{
		return isInvalid( "did_number" );
	}

	public boolean hasInvalidEntryPin()
	{
		return isInvalid( "security_code" );
	}

	public List getParticipantList()
	{
		return children( "participants", "participant" );
	}

	public List getAccessNumberList()
	{
		return children( "access_numbers", "access_number" );
	}

	/**
	 * Null when the response holds no recording status.
	 */
	public String getRecordingStatusFromRecordingStatusResponse()
	{
		return text( "recording_status", "status" );
	}

	public String getMp3URLFromRecordingStatusResponse()
	{
		return text( "recording_status", "mp3_url" );
	}

	public boolean isOutDialEnabledOnConferenceState()
	{
		return Boolean.parseBoolean( text( "conference_state", "outdial_enabled" ) );
	}

	/**
	 * The conference a conference state response describes, or null when it holds none.
	 */
	public Conference toConference()
	{
		Element state = child( "conference_state" );
		if ( state == null )
			return null;
		Conference conf = new Conference( state.getChildText( "room" ), "" );
		conf.setDidNumber( state.getChildText( "did_number" ) );
		conf.setActive( Boolean.parseBoolean( state.getChildText( "active" ) ) );
		conf.setMuted( Boolean.parseBoolean( state.getChildText( "muted" ) ) );
		conf.setRecording( Boolean.parseBoolean( state.getChildText( "recording" ) ) );
		conf.setSubConfsActivated( Boolean.parseBoolean( state.getChildText( "subconferences" ) ) );
		conf.setDialoutAllowed( isOutDialEnabledOnConferenceState() );
		return conf;
	}

	public String getDialInNumberURL()
	{
		return text( "dial_in_number_url" );
	}
}
