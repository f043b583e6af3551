package com.ralmeza.net.messaging;

import com.ralmeza.api.service.Status;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Base of the API server's XML messages. A request is
 * <m1_api><api_request command="N">parameters</api_request></m1_api>, and a response is
 * <m1_api><api_response status="S">results</api_response></m1_api>. The endpoint a request is
 * posted to tells the kinds of command apart.
 */
public class XMLMessage
{
	/** The status of a response that could not be read. */
	public static final int	UNREADABLE	= -1;

	protected Element		root;
	/** api_request of a request, api_response of a response; null when a response has none. */
	protected Element		body;

	public XMLMessage( int command )
	{
		root = new Element( "m1_api" );
		body = new Element( "api_request" ).setAttribute( "command", Integer.toString( command ) );
		root.addContent( body );
	}

	/**
	 * Parses a response. An empty or unreadable one gives a message whose status is UNREADABLE.
	 */
	public XMLMessage( String response )
	{
		try
		{
			root = new SAXBuilder().build( new StringReader( response ) ).getRootElement();
		}
		catch ( Exception e )
		{
			root = new Element( "m1_api" );
		}
		body = root.getChild( "api_response" );
	}

	public Element getRoot()
	{
		return root;
	}

	public void AddElementWithText( String name, String text )
	{
		body.addContent( new Element( name ).setText( text ) );
	}

	public void addCommandParameter( String name, String value )
	{
		AddElementWithText( name, value );
	}

	public void addCommandValue( String value )
	{
		AddElementWithText( "value", value );
	}

	/**
	 * Adds a new element holding one attribute, so each call adds another element.
	 */
	public void addElementAttribute( String name, String attribute, String value )
	{
		body.addContent( new Element( name ).setAttribute( attribute, value ) );
	}

	public int getResponseStatus()
	{
		try
		{
			return body.getAttribute( "status" ).getIntValue();
		}
		catch ( Exception e )
		{
			return UNREADABLE;
		}
	}

	public static boolean succeeded( int status )
	{
		return status == Status.SUCCESS.intValue();
	}

	/**
	 * The element at the given path under the response's body, or null when any step is missing.
	 */
	protected Element child( String... path )
	{
		Element e = body;
		for ( int i = 0; i < path.length && e != null; i++ )
			e = e.getChild( path[i] );
		return e;
	}

	protected String text( String... path )
	{
		Element e = child( path );
		return e == null ? null : e.getText();
	}

	protected List children( String list, String entry )
	{
		Element e = child( list );
		return e == null ? new ArrayList() : e.getChildren( entry );
	}
}
