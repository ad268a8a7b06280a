/*
 * Carries the agent's messaging over plain TCP. The constructor binds the port and starts one
 * accept thread; each accepted socket becomes a Connection with its own reader thread, which
 * announces the connection, reads length-delimited WireMessages until end of stream or an I/O
 * error, hands each to the listeners of its channel, then announces the disconnect. Replies go
 * back through the same Connection, acting as the MessageEndpoint.
 */
package com.eviware.loadui.impl.messaging;

import com.eviware.loadui.api.messaging.ConnectionListener;
import com.eviware.loadui.api.messaging.MessageEndpoint;
import com.eviware.loadui.api.messaging.MessageListener;
import com.eviware.loadui.api.messaging.ServerEndpoint;
import com.smartbear.loadui.proto.WireMessages.WireMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ServerEndpoint over TCP: each frame is one length-delimited WireMessage, and each connection has a
 * reader thread that hands its messages to the listeners of their channel.
 */
public class SocketServerEndpoint implements ServerEndpoint
{
	private static final Logger log = LoggerFactory.getLogger( SocketServerEndpoint.class );

	private final ServerSocket serverSocket;
	private final Map<String, List<MessageListener>> messageListeners = new ConcurrentHashMap<>();
	private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
	/**
	 * Read by each reader thread before every wait, so a change also reaches live connections; 0
	 * means no read timeout.
	 */
	private volatile long reconnectionTimeout;

	public SocketServerEndpoint( int port ) throws IOException
	{
		serverSocket = new ServerSocket( port );
		new Thread( this::acceptConnections, "Agent-accept-thread" ).start();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	@Override public void addMessageListener( String channel, MessageListener listener )
	{
		messageListeners.computeIfAbsent( channel, c -> new CopyOnWriteArrayList<>() ).add( listener );
	}

	@Override public void addConnectionListener( ConnectionListener listener )
	{
		connectionListeners.add( listener );
	}

	@Override public void setReconnectionTimeout( long timeoutMillis )
	{
		reconnectionTimeout = timeoutMillis;
		log.info( "Reconnection timeout set to {} ms.", timeoutMillis );
	}

	private void acceptConnections()
	{
		// An accept failure is logged and the loop tries again, until the server socket is closed.
		while( !serverSocket.isClosed() )
		{
			try
			{
				Connection connection = new Connection( serverSocket.accept() );
				// Listeners run on this per-connection thread, so a slow one holds up only its own
				// connection's messages.
				new Thread( connection::read, "Agent-connection-thread" ).start();
			}
			catch( IOException e )
			{
				log.error( "Failed to accept a connection.", e );
			}
		}
	}

	private class Connection implements MessageEndpoint
	{
		private final Socket socket;
		private final OutputStream out;

		Connection( Socket socket ) throws IOException
		{
			this.socket = socket;
			out = new BufferedOutputStream( socket.getOutputStream() );
		}

		/**
		 * Synchronized so frames from several sending threads never interleave; the channel is set
		 * on a copy of the message, and a failed write is logged, not thrown.
		 */
		@Override public synchronized void sendMessage( String channel, WireMessage message )
		{
			try
			{
				// writeDelimitedTo prefixes the varint size that parseDelimitedFrom expects, and
				// flush pushes the buffered frame out at once.
				message.toBuilder().setChannel( channel ).build().writeDelimitedTo( out );
				out.flush();
			}
			catch( IOException e )
			{
				log.error( "Failed to send a message on {}.", channel, e );
			}
		}

		private void read()
		{
			connectionListeners.forEach( listener -> listener.handleConnectionChange( this, true ) );
			try( socket )
			{
				InputStream in = new BufferedInputStream( socket.getInputStream() );
				while( true )
				{
					// The timeout in force when each wait begins applies to it.
					socket.setSoTimeout( ( int )reconnectionTimeout );
					// Null here means a clean end of stream; a read timeout throws
					// SocketTimeoutException, an IOException, which also ends the connection.
					WireMessage message = WireMessage.parseDelimitedFrom( in );
					if( message == null )
					{
						break;
					}
					// getOrDefault drops messages on channels with no listener without adding a
					// map entry.
					for( MessageListener listener : messageListeners.getOrDefault( message.getChannel(), List.of() ) )
					{
						// A listener's RuntimeException is logged, and the remaining listeners and
						// later messages still run.
						try
						{
							listener.handleMessage( message.getChannel(), this, message );
						}
						catch( RuntimeException e )
						{
							log.error( "A message listener failed.", e );
						}
					}
				}
			}
			catch( IOException e )
			{
				log.info( "Closing the connection: {}", e.toString() );
			}
			// Reached after the socket is closed, whether the stream ended or failed.
			connectionListeners.forEach( listener -> listener.handleConnectionChange( this, false ) );
		}
	}
}
