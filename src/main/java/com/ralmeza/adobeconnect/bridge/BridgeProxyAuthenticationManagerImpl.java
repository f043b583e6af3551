package com.ralmeza.adobeconnect.bridge;

import com.ralmeza.logging.SimpleLog;
import com.ralmeza.net.messaging.XMLAuthenticationMessage;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Obtains and holds the API server token. Each connect attempt clears authenticated first and sets
 * it only after the last step, so a throw at any step leaves it false.
 */
public class BridgeProxyAuthenticationManagerImpl implements BridgeProxyAuthenticationManager
{
	private String token_string;
	private Logger log = SimpleLog.getLog();
	private boolean authenticated;
	
	private Long reconnections=0L;
	
	/**
	 * The given HttpClient is not kept. Each send builds its own client.
	 */
	public BridgeProxyAuthenticationManagerImpl( HttpClient httpClient )
	{

	}

	public String getToken()
	{
		return token_string;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * Three requests in fixed order: get_token with the app name, then the challenge answer, then
	 * the login. The token saved from the first response is attached to both later requests.
	 */
	public void Connect( String URL, String AppName, String Login, String Password ) throws Exception
	{ 
		authenticated = false;
		
		XMLAuthenticationMessage get_token_cmd = new XMLAuthenticationMessage( 1 );
		
		get_token_cmd.addCommandValue( AppName );	
		
		// Sent without a token because none exists yet.
		String response = sendXML2APIServer( get_token_cmd.getRoot(), URL );
				
		log.info(response);
		
		// the get_token response carries the token and a challenge
		XMLAuthenticationMessage get_challenge_response = new XMLAuthenticationMessage( response );
		
		// we now form our xml message to answer the challenge
		XMLAuthenticationMessage challenge_reply = new XMLAuthenticationMessage( 2 );
		
		// we save the resultant token
		token_string = get_challenge_response.getChallengeResponseToken();
				
		// and then send the challenge text back
		challenge_reply.addCommandValue( get_challenge_response.getChallengeResponseText() );
		
		response = sendXML2APIServer( challenge_reply.getRoot(), URL, token_string );
		
		log.info(response);
		
		// normal authentication process now takes over
		XMLAuthenticationMessage login = new XMLAuthenticationMessage( 4 );
	
		login.addCommandParameter("user_id",Login);
		login.addCommandParameter("pwd",Password);
		
		// send our login command to the bridge
		response = sendXML2APIServer( login.getRoot(), URL, token_string );

		log.info(response);
		
		// parse the returned response
		XMLAuthenticationMessage loginResponse = new XMLAuthenticationMessage( response );
		
		// A failed login throws before the counter and the flag change, so reconnections counts
		// only completed logins.
		if( !XMLAuthenticationMessage.succeeded( loginResponse.getResponseStatus() ) )
			throw new Exception( "Authentication failed with API Server at the login stage" );

		synchronized (this) {
			reconnections++;
		}
		authenticated = true;
	}

	
	/**
	 * Single-request variant: app id, key, user and password go in one message and the token comes
	 * back in its response. The status must be 0 and a token present. Otherwise the exception is
	 * logged and rethrown with authenticated false.
	 */
	public void connectv2(String URL, String AppName, String Login, String Password, String Key) throws Exception
	{
		authenticated = false;
		
		XMLAuthenticationMessage auth_cmd = 
			new XMLAuthenticationMessage( 32 );
		
		auth_cmd.AddElementWithText( "appid" , AppName );
		auth_cmd.AddElementWithText( "key" , Key);
		auth_cmd.AddElementWithText( "user" , Login);
		auth_cmd.AddElementWithText( "password" , Password );
		
		String response = sendXML2APIServer( auth_cmd.getRoot(), URL );
		log.info(response);
		
		try
		{
			XMLAuthenticationMessage auth_response = new XMLAuthenticationMessage( response );
			
			if( !XMLAuthenticationMessage.succeeded( auth_response.getResponseStatus() ) )
			{
				throw new Exception();
			}
			
			
			token_string = auth_response.getV2Token();
			
			if( token_string == null )
			{
				throw new Exception();
			}
				
			
		}
	    catch( Exception e )
		{
	    	log.log( Level.WARNING, "no authenticated element in server response" );
	    	authenticated = false;
	    	throw e;
		}
		
		authenticated = true;
		
		
		synchronized (this) {
			reconnections++;
		}
		
	}
	
	/**
	 * Logs out, then releases the token and clears it and authenticated. A BridgeProxyException
	 * from the logout does not stop the release. Other exceptions end the method.
	 */
	public void Disconnect( String URL, String Login ) throws Exception
	{
		XMLAuthenticationMessage logout = new XMLAuthenticationMessage( 8 );
		
		logout.addCommandValue( Login );
		
		try {
			sendXML2APIServer( logout.getRoot(), URL, token_string );
		} catch (BridgeProxyException e) {
			e.printStackTrace();
		}
		
		XMLAuthenticationMessage release_token = new XMLAuthenticationMessage( 16 );
		
		release_token.addCommandValue( token_string );

		try {
			sendXML2APIServer( release_token.getRoot(), URL, token_string );
		} catch (BridgeProxyException e) {
			e.printStackTrace();
		}
		token_string = null;
		authenticated = false;
	}

	/**
	 * Post without a token. A non-200 status throws BridgeProxyException carrying that status, and
	 * the body is still read and the connection released in finally. IOExceptions, HttpException
	 * among them, reach the caller.
	 */
	public String sendXML2APIServer( Element root, String strURL ) throws BridgeProxyException, IOException
	{
		PostMethod post = new PostMethod( strURL );
	
		String response = "";
		
		try 
		{
			XMLOutputter op = new XMLOutputter();
				    				    
		    post.setRequestBody( op.outputString( root ) );
		    		    
		    post.setRequestHeader("Content-type", "application/xml; charset=ISO-8859-1");
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		HttpClient httpclient = new HttpClient();
		
		try
		{
			int result = httpclient.executeMethod(post);
			
			httpclient = null;
			
			if( result != 200 )
			{
				throw new BridgeProxyException( result, "XML post to API server failed" );	
			}
		}
		catch (HttpException e) {
			throw e;
		}
		finally
		{			
			try
			{
			response = post.getResponseBodyAsString();
			}catch(Exception e)
			{
				log.log( Level.SEVERE, "BridgeProxyAuthentication - sendXML2API", e); 
				
			}
			
			post.releaseConnection();
		}

		return response;
	}
	
	/**
	 * Like the token-less post, but an IOException reaches the caller as BridgeProxyException with
	 * reason UNREADABLE and the IOException as its cause.
	 */
	public String sendXML2APIServer( Element root, String strURL, String security_token ) throws BridgeProxyException
	{
		// the security token, when given, travels as a URL parameter
		if( security_token != null )
			strURL += "?token=" + security_token;
		
		HttpClient httpclient = new HttpClient();
		
		PostMethod post = new PostMethod( strURL );

		String response = "";
		
		try 
		{
			XMLOutputter op = new XMLOutputter();

		    post.setRequestBody(  op.outputString( root ) );
		    
		    post.setRequestHeader("Content-type", "application/xml; charset=ISO-8859-1");
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		try
		{
			int result = httpclient.executeMethod(post);
			
			httpclient = null;
			
			if( result != 200 )
			{
				throw new BridgeProxyException( result, "XML post to API server failed" );	
			}
		}
		catch (HttpException e) 
		{
			throw new BridgeProxyException( XMLAuthenticationMessage.UNREADABLE, "XML post to API server failed", e );
		}
		catch (IOException e) 
		{
			throw new BridgeProxyException( XMLAuthenticationMessage.UNREADABLE, "XML post to API server failed", e );
		}
		finally
		{			
			try
			{
			response = post.getResponseBodyAsString();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			
			post.releaseConnection(); 
		}

		return response;
	}

	/**
	 * Counts completed connects since the last resetConnectionStats.
	 */
	public long getReconnections() {
		synchronized (this) {
			return reconnections;
		}
	}

	public void resetConnectionStats() {
		synchronized (this) {
			reconnections=0L;
		}
	}
}
