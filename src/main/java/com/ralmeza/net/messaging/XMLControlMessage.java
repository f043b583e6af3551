package com.ralmeza.net.messaging;

/**
 * Messages of the control endpoint: 24 get control messages, 25 register, 29 send the
 * configuration.
 */
public class XMLControlMessage extends XMLMessage
{
	public XMLControlMessage( int command )
	{
		super( command );
	}

	public XMLControlMessage( String response )
	{
		super( response );
	}
}
