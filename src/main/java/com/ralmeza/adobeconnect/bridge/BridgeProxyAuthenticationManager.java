package com.ralmeza.adobeconnect.bridge;

/**
 * Obtains and holds the token that every post to the API server carries.
 */
public interface BridgeProxyAuthenticationManager
{
	public String getToken();

	public boolean isAuthenticated();

	public void Connect( String URL, String AppName, String Login, String Password ) throws Exception;

	public void connectv2( String URL, String AppName, String Login, String Password, String Key ) throws Exception;

	public void Disconnect( String URL, String Login ) throws Exception;
}
