package com.ralmeza.adobeconnect.beans;

import java.util.UUID;

/**
 * Participant state bean. Strings start empty rather than null. The id is this back end's own
 * (the bridge's private id), the bridge id is the one the bridge gives the call, and confId is
 * the connect id of the participant's conference. User type 1 marks the host.
 */
public class Participant
{
	private String	id			= "";
	private String	bridgeId	= "";
	private String	confId		= "";
	private String	roomNumber	= "";
	private String	userName	= "";
	private String	phoneNumber	= "";
	private String	principalId	= "";
	private int		userType	= 0;
	private boolean	muted		= false;
	private boolean	hold		= false;
	private boolean	connected	= false;
	private boolean	speaking	= false;

	public Participant()
	{

	}

	/**
	 * A new participant of the conference, with a new unique id.
	 */
	public Participant( Conference conf, String userName, String phoneNumber )
	{
		this.id = UUID.randomUUID().toString();
		this.userName = userName;
		this.phoneNumber = phoneNumber;
		this.roomNumber = conf.getRoomId();
		setConfId( conf );
	}

	public synchronized String getId()
	{
		return id;
	}

	public synchronized void setId( String id )
	{
		this.id = id;
	}

	public synchronized String getBridgeId()
	{
		return bridgeId;
	}

	public synchronized void setBridgeId( String bridgeId )
	{
		this.bridgeId = bridgeId;
	}

	public synchronized String getConfId()
	{
		return confId;
	}

	/**
	 * Keeps the conference's connect id; a null conference leaves none.
	 */
	public synchronized void setConfId( Conference conf )
	{
		this.confId = ( conf == null ) ? "" : conf.getConnectId();
	}

	public synchronized String getRoomNumber()
	{
		return roomNumber;
	}

	public synchronized void setRoomNumber( String roomNumber )
	{
		this.roomNumber = roomNumber;
	}

	public synchronized String getUserName()
	{
		return userName;
	}

	public synchronized void setUserName( String userName )
	{
		this.userName = userName;
	}

	public synchronized String getPhoneNumber()
	{
		return phoneNumber;
	}

	public synchronized void setPhoneNumber( String phoneNumber )
	{
		this.phoneNumber = phoneNumber;
	}

	public synchronized String getPrincipalId()
	{
		return principalId;
	}

	public synchronized void setPrincipalId( String principalId )
	{
		this.principalId = principalId;
	}

	public synchronized int getUserType()
	{
		return userType;
	}

	public synchronized void setUserType( int userType )
	{
		this.userType = userType;
	}

	public synchronized boolean isMuted()
	{
		return muted;
	}

	public synchronized void setMuted( boolean muted )
	{
		this.muted = muted;
	}

	public synchronized boolean isHold()
	{
		return hold;
	}

	public synchronized void setHold( boolean hold )
	{
		this.hold = hold;
	}

	public synchronized boolean isConnected()
	{
		return connected;
	}

	public synchronized void setConnected( boolean connected )
	{
		this.connected = connected;
	}

	public synchronized boolean isSpeaking()
	{
		return speaking;
	}

	public synchronized void setSpeaking( boolean speaking )
	{
		this.speaking = speaking;
	}
}
