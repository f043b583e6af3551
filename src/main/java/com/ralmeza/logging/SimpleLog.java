package com.ralmeza.logging;

import java.util.logging.Logger;

/**
 * Gives the one logger that every part of the back end writes to.
 */
public class SimpleLog
{
	private static final Logger	log	= Logger.getLogger( "com.ralmeza" );

	public static Logger getLog()
	{
		return log;
	}
}
