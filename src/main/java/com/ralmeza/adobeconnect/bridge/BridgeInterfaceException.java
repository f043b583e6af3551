/*
 * Signals a failed bridge interface call and carries integer reason codes. Each constructor stores
 * the reason it is given as the first entry, and more can be added later.
 */
package com.ralmeza.adobeconnect.bridge;

import java.util.Vector;

public class BridgeInterfaceException extends Exception
{

	private static final long	serialVersionUID			= 2165689779249357578L;

	public static final int		AUTHENTICATION_FAILURE		= 1;
	public static final int		OTHER_FAILURE					= 2;

	private Vector								reasons						= new Vector();

	public BridgeInterfaceException( int reason, String msg )
	{
		super( msg );
		addReason( reason );
	}

	public BridgeInterfaceException( int reason, String msg, Throwable t )
	{
		super( msg, t );
		addReason( reason );
	}

	public BridgeInterfaceException( int reason, Throwable t )
	{
		super( t );
		addReason( reason );
	}

	public Integer[] getReasons()
	{
		return (Integer[]) reasons.toArray( new Integer[0] );
	}

	/**
	 * Returns the first reason added, which is normally the constructor's reason; if the list is
	 * empty it returns 0.
	 */
	public int getReason()
	{
		Integer temp = 0;
		if ( reasons.size() > 0 )
			if ( reasons.get( 0 ) != null )
				temp = (Integer) reasons.get( 0 );
		return temp.intValue();

	}

	public void addReason( int reason )
	{
		reasons.add( reason );
	}

}
