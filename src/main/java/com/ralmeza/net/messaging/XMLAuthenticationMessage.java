package com.ralmeza.net.messaging;

/**
 * Messages of the authentication endpoint: 1 get token, 2 answer the challenge, 4 login, 8 logout,
 * 16 release the token, 32 single-request login.
 */
public class XMLAuthenticationMessage extends XMLMessage
{
	public XMLAuthenticationMessage( int command )
	{
		super( command );
	}

	public XMLAuthenticationMessage( String response )
	{
		super( response );
	}

	public String getChallengeResponseToken()
	{
		return text( "token" );
	}

	public String getChallengeResponseText()
	{
		return text( "challenge" );
	}

	public String getV2Token()
	{
		return text( "token" );
	}
}
