/*
 * Signals failed bridge-info validation and carries a list of integer reason codes (16–19). No
 * constructor adds a reason, so callers add them one by one with addReason.
 */
package com.ralmeza.adobeconnect.bridge;

import java.util.Vector;

public class BridgeInfoValidationException extends Exception
{
	private static final long	serialVersionUID	= 8985909587615659209L;

	public static final int		TOLL_FREE			= 16;
	public static final int		DIRECT_DIAL			= 17;
	public static final int		HOST_PIN			= 18;
	public static final int		ENTRY_CODE			= 19;

	private Vector				reasons				= new Vector();

	public BridgeInfoValidationException( String msg )
	{
		super( msg );
	}

	public BridgeInfoValidationException( String msg, Throwable t )
	{
		super( msg, t );
	}

	public BridgeInfoValidationException( Throwable t )
	{
		super( t );
	}

	/**
	 * Returns the reasons in the order added, or an empty array if none were added.
	 */
	public Integer[] getReasons()
	{
		return (Integer[]) reasons.toArray( new Integer[0] );
	}

	public void addReason( int reason )
	{
		reasons.add( reason );
	}
}
