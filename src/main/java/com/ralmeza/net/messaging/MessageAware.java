package com.ralmeza.net.messaging;

/**
 * An object that can be written to bytes and read back from them.
 */
public interface MessageAware
{
	public void fromBytes( byte[] bytes ) throws Exception;

	public byte[] toBytes() throws Exception;
}
