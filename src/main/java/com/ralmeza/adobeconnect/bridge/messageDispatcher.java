package com.ralmeza.adobeconnect.bridge;

import com.ralmeza.adobeconnect.RalmeZaAdobeConnectAdaptor;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.adobeconnect.beans.Participant;
import com.ralmeza.adobeconnect.conferencestatemanager.ConferenceStateManagerImpl;
import com.ralmeza.logging.SimpleLog;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.jdom.Element;

/**
 * Drains the event pump's queue and applies each bridge event to the state manager and the
 * adaptor. An event's attributes name its type and room and, for a participant, the call's
 * bridge id (participant_id), private_id, name, phone_number and its muted, holding, speaking and
 * is_host flags. Events for rooms whose conference the state manager does not hold are skipped.
 */
public class messageDispatcher extends TimerTask
{
	private ConcurrentLinkedQueue<Element> eventList = null;
	private RalmeZaAdobeConnectAdaptor adaptor = null;
	private ConferenceStateManagerImpl stateManager = null;
	private Logger log = SimpleLog.getLog();

	/**
	 * The HttpClient is not kept: applying an event posts nothing.
	 */
	public messageDispatcher( HttpClient httpClient, ConcurrentLinkedQueue<Element> eventList )
	{
		this.eventList = eventList;
	}

	public void setAdaptor( RalmeZaAdobeConnectAdaptor adaptor )
	{
		this.adaptor = adaptor;
	}

	public void setStateManager( ConferenceStateManagerImpl stateManager )
	{
		this.stateManager = stateManager;
	}

	public void run()
	{
		Element event;
		while ( ( event = eventList.poll() ) != null )
		{
			try
			{
				dispatch( event );
			}
			catch ( Exception e )
			{
				log.log( Level.INFO, "could not apply event", e );
			}
		}
	}

	private void dispatch( Element event )
	{
		Conference conf = stateManager.getConferenceByRoomNumber( event.getAttributeValue( "room" ) );
		if ( conf == null )
			return;

		String type = event.getAttributeValue( "type" );
		Participant p = stateManager.getParticipantByBridgeId( event.getAttributeValue( "participant_id" ) );

		if ( type.equals( "participant_joined" ) )
		{
			// the participant dialled out under this private id, else a new one who dialled in
			p = stateManager.getParticipant( event.getAttributeValue( "private_id" ) );
			if ( p == null )
				p = new Participant( conf, event.getAttributeValue( "name" ), event.getAttributeValue( "phone_number" ) );
			p.setBridgeId( event.getAttributeValue( "participant_id" ) );
			p.setConnected( true );
			p.setMuted( flag( event, "muted" ) );
			p.setUserType( flag( event, "is_host" ) ? 1 : 0 );
			stateManager.addParticipant( p );
		}
		else if ( type.equals( "participant_left" ) && p != null )
			stateManager.removeParticipant( p );
		else if ( type.equals( "participant_changed" ) && p != null )
		{
			p.setMuted( flag( event, "muted" ) );
			p.setHold( flag( event, "holding" ) );
			p.setSpeaking( flag( event, "speaking" ) );
		}
		else if ( type.equals( "conference_ended" ) )
			stateManager.removeConference( conf );
		else if ( type.equals( "recording_started" ) )
			adaptor.onStartRecording( 0, conf, event.getAttributeValue( "recording_id" ) );
		else if ( type.equals( "recording_stopped" ) )
			conf.setRecording( false );
	}

	private static boolean flag( Element event, String name )
	{
		return Boolean.parseBoolean( event.getAttributeValue( name ) );
	}
}
