/*
 * Polls the bridge API server for events and queues the returned event elements for dispatch.
 * startPump runs messagePump on pumpTimer every 1000 ms and the dispatcher on dispatchTimer every
 * 100 ms; eventList is the queue shared between them. GetEvents posts a get-events request with
 * the bridge's current token. parseEvents moves each event element into eventList.
 * setConnectAdaptor must be called after construction and before a token expiry, since the
 * reconnect path reads the adaptor's state manager.
 */
package com.ralmeza.adobeconnect.bridge;

import com.ralmeza.adobeconnect.RalmeZaAdobeConnectAdaptor;
import com.ralmeza.adobeconnect.beans.Conference;
import com.ralmeza.api.service.Status;
import com.ralmeza.logging.SimpleLog;
import com.ralmeza.net.messaging.XMLEventMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class BridgeProxyEventPump
{
	/**
	 * A concurrent queue, because each Timer runs its task on its own thread; the constructor
	 * gives this same queue to the dispatcher.
	 */
	public ConcurrentLinkedQueue<Element> eventList = null;
	boolean messageLoopRunFlag = false;
        
    private String URL = "";
    
    Timer pumpTimer = null;
	Timer dispatchTimer = null;
    
	messageLoop messagePump = null;
    messageDispatcher dispatcher = null;
    
    RalmeZaAdobeConnectAdaptor connectAdaptor = null;
    private Logger log = SimpleLog.getLog();
    
    private HttpClient httpClient = null;
    
    private BridgeProxyImpl bridge;

    /**
     * Relies on the dispatcher created in the constructor; hands it both the adaptor and the
     * adaptor's state manager.
     */
    public void setConnectAdaptor(RalmeZaAdobeConnectAdaptor adaptor)
    {
    	connectAdaptor = adaptor;
    	dispatcher.setAdaptor( connectAdaptor );
    	dispatcher.setStateManager( connectAdaptor.getStateManager() );
    }
    
	public BridgeProxyEventPump( String URL, HttpClient httpClient, BridgeProxyImpl bridge  )
	{
		this.bridge = bridge;
		this.httpClient = httpClient;
		eventList = new ConcurrentLinkedQueue<Element>();
		this.URL = URL;
				
		pumpTimer = new Timer();
		dispatchTimer = new Timer();
		messagePump = new messageLoop();
		
		// the message loop keeps a back reference to this pump
		messagePump.setPump( this );
		// The dispatcher shares the pump's HttpClient and event queue.
		dispatcher = new messageDispatcher( httpClient, eventList );
	}
	
	/**
	 * Sends a type-1 event message for the source, such as "recording:*", and ignores the reply.
	 * Exceptions are logged at CONFIG and swallowed, so the caller never sees a failure.
	 */
	public void Register( String source )
	{
		log.info("resigtering for events " + source);

		XMLEventMessages msg = null;
		
		try
		{
			msg =  new XMLEventMessages( 1, source );
			sendXML2APIServer( msg.getRoot());
		}
		catch (Exception e )
		{
			log.log(Level.CONFIG, "register, exception parsing server response" ,e);

		}
		
		
		
		
	}
	
	public void Unregister( String source )
	{
		log.info("Unregister " + source);
		
		XMLEventMessages msg = null;
		
		try
		{
			msg =  new XMLEventMessages( 4, source );
			String response = sendXML2APIServer( msg.getRoot() );
			log.info("Unregister response from bridge " + response);
		}
		catch( Exception e )
		{
			log.log(Level.CONFIG, "unregister exception" ,e);

		}
		
		
		
	}
	
	/**
	 * Returns the raw response XML when api_response status is success, and "" for any other
	 * status. A 403, whether as HTTP status or as api_response status, enters the reconnect loop.
	 * Any other exception gives "".
	 */
	public String GetEvents()
	{
		log.info("Get events");

		XMLEventMessages msg = null;
		String response = "";
		SAXBuilder saxBuilder = new SAXBuilder();
		
		Document doc = null;
		Element root = null;
		Element api_response = null;
		
		try
		{
			msg = new XMLEventMessages( 2, "" ); 
		}
		catch (Exception e1)
		{
			log.log(Level.INFO, "get events exception when parsing event message", e1 );
		}
		
		
		try
		{
			try{
				
				
			response = sendXML2APIServer( msg.getRoot() );
			}
			catch(BridgeProxyException bpe)
			{
				// 403 means the token has expired
				if( bpe.getReason() == 403)
				{
					throw new TokenExpiredConnection();
				}
			
				else
				{
					throw bpe;
				}
			}
			
			log.config( response );	

			try
			{
				// A parse failure leaves doc null, so getRootElement throws NullPointerException;
				// the outer catch turns that into "".
				doc = saxBuilder.build( new StringReader( response ) );
			}
			catch( Exception e )
			{
				log.log(Level.CONFIG, "get events exception when parsing get events response", e);
			}
	
			root = doc.getRootElement();
			api_response = root.getChild( "api_response" );

			// A missing api_response child or status attribute, or a status that is not an
			// integer, throws; the outer catch returns "".
			int status = api_response.getAttribute( "status" ).getIntValue();
			
				if( status == Status.SUCCESS.intValue())
				{
					return response;
				}
				else if ( status == 403 )
				{
					throw new TokenExpiredConnection();
				}
				else
				{
					log.config("client event service returning status code " + status );
					return "";				
				}			
			}
		catch(TokenExpiredConnection t)
		{
			log.log(Level.INFO, "ape server returned non zero status therefore re-connecting and asking for new token", t);
			
			int reconnectionTries = 0;
			
				// Each pass reauthenticates, registers every conference room the state manager
				// holds and the recording events under the new token, then retries the fetch. The
				// loop ends only once the authenticator reports authenticated, whether or not the
				// retried fetch worked.
				do{
				
				try 
				{
					
					bridge.authenticate();
					
					Collection<Conference> conferences = connectAdaptor.getStateManager().getConferences().values();
					
					for(Iterator<Conference> it = conferences.iterator(); it.hasNext();)
					{
						Conference c = it.next();
						
						bridge.startReceivingRoomEvents( c.getRoomId() );
					}
					
					Register("recording:*");
					
					// If this retry throws, response keeps its earlier value: "" when the 403 came
					// as HTTP status, or the 403 reply itself when it came in api_response. After
					// the loop, that value or the new reply is returned without a status check.
					response = sendXML2APIServer( msg.getRoot() );
					
				} 
				catch (Exception ae)
				{
					log.log(Level.INFO, "reconnection failed...retrying connection" , ae);
				}
				
				// sleep according to reconnection timing
			
					try{
						// Passes 0–9 sleep 5 s, passes 10–99 sleep 10 s, and later passes sleep 15
						// s. The sleep also runs after a successful pass, so a reconnect returns
						// at least 5 s later.
						if(reconnectionTries < 10)
							Thread.sleep( 5000 );
						else
						{
							if(reconnectionTries < 100)
								Thread.sleep( 10000 );
							else
							{
								Thread.sleep( 15000 );
							}
						}
					} 
					catch (InterruptedException e)
					{
						log.log(Level.CONFIG, "thread interupted" ,e);
					}
					
					reconnectionTries++;
	
				}
				while(!bridge.getAuthenticator().isAuthenticated());	
	
			}
		catch (Exception e)
		{
			log.warning("exception occured in get events loop, connection may be down " + e);
			response = "";
		}
		
		return response;
	}
	
	/**
	 * Null or empty input is ignored. The expected shape is root, then api_response, then events,
	 * then event elements; if any level is missing, the method returns without queuing anything.
	 */
	public void parseEvents( String EventsXML )
	{
		if( EventsXML == null )
			return;
		
		if( EventsXML.isEmpty() )
			return;
		
		log.info( EventsXML );
		
		SAXBuilder saxBuilder = new SAXBuilder();

		Document doc = null;
		Element root = null;
		Element api_response = null;
		Element events = null;
		List<Element> events_list = null;
	
		try
		{
			doc = saxBuilder.build( new StringReader( EventsXML ) );
		}
		catch( Exception e )
		{
			log.info("execption parsing returned xml from get_events  " + e );
			return;
		}
		
		if(doc != null)
		{
			root = doc.getRootElement();
			if( root != null )
			{
				api_response = root.getChild( "api_response" );
				if( api_response != null )
				{
					events = api_response.getChild( "events" );
					if( events != null )
					{
						events_list = events.getChildren( "event" );	
						if( events_list != null)
						{
							try
							{
								// Appends the event elements to the queue in document order, which
								// the dispatcher then drains.
								eventList.addAll( events_list );
							}catch(Exception e){
								return;
							} 
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Both tasks start at once. A Timer cannot be rescheduled after cancel, and a TimerTask cannot
	 * be scheduled twice, so startPump works only once per instance.
	 */
	public void startPump()
	{
		log.info("startPump");
        pumpTimer.schedule(messagePump, 0, 1000);
        dispatchTimer.schedule(dispatcher, 0, 100);
	}

	public void stopPump()
	{
		log.info("stopPump");
		pumpTimer.cancel();
		dispatchTimer.cancel();
	}
	
	/**
	 * Adds the bridge authenticator's token as a query parameter when it is non-null. A non-200
	 * status throws BridgeProxyException with that status as its reason. The body is still read
	 * and the connection released in finally.
	 */
	public String sendXML2APIServer( Element root ) throws Exception
	{
		String strURL = URL;
		
		if( bridge.getAuthenticator().getToken() != null )
			strURL = URL  + "?token=" + bridge.getAuthenticator().getToken();
		    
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
			throw e;
		}
		
		try
		{
			// Both timeouts are set to 60 s on the shared client before every post.
			httpClient.setConnectionTimeout(60000); 
			httpClient.setTimeout(60000);
			
			
			int result = httpClient.executeMethod(post);
						
			if( result != 200 )
			{
				throw new BridgeProxyException( result, "XML post to API server failed" );	
			}
		}

		catch (Exception e) 
		{
			throw e;
		}
		finally
		{			
			try
			{
			response = post.getResponseBodyAsString();
			}
			catch( Exception e )
			{
				log.log( Level.INFO, "error sending command to server", e );
			}
			
			post.releaseConnection(); 
		}


		return response;
	}
	
		
	
	/**
	 * Wraps the element in a new Document, writes it to bytes, and logs the same XML as text.
	 */
	private byte[] docToByteArray( Element elem ) throws IOException
	{
		Document doc = new Document(elem);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		XMLOutputter op = new XMLOutputter();	
		
		op.output( doc, os );
		
		log.info(op.outputString( elem ) );
		
		return os.toByteArray();
	}
}
