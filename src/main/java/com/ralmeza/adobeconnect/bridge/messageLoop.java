package com.ralmeza.adobeconnect.bridge;

import java.util.TimerTask;

/**
 * The event pump's poll: fetches the bridge's events and queues them for the dispatcher.
 */
public class messageLoop extends TimerTask
{
	private BridgeProxyEventPump pump = null;

	public void setPump( BridgeProxyEventPump pump )
	{
		this.pump = pump;
	}

	public void run()
	{
		pump.parseEvents( pump.GetEvents() );
	}
}
