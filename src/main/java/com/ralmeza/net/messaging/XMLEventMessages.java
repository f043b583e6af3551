package com.ralmeza.net.messaging;

/**
 * Messages of the events endpoint: 1 register a source, 2 get events, 4 unregister a source.
 */
public class XMLEventMessages extends XMLMessage
{
	public XMLEventMessages( int command, String source )
	{
		super( command );
		addCommandParameter( "source", source );
	}
}
