package com.adobe.connectpro.telephony.adaptor;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the conferencing server's conference view, which that server hands to its
 * telephony adaptors; the server can't be had here. It holds the conference id and the options set.
 */
public class ConferenceInfo
{
	private final String							conferenceId;
	private final Map<ConferenceOption, String>	options	= new EnumMap<ConferenceOption, String>( ConferenceOption.class );

	public ConferenceInfo( String conferenceId )
	{
		this.conferenceId = conferenceId;
	}

	public void setConferenceOption( ConferenceOption option, String value )
	{
		options.put( option, value );
	}

	public String getConferenceOption( ConferenceOption option )
	{
		return options.get( option );
	}
}
