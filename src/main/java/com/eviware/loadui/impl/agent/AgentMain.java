/*
 * Boots the agent: opens a TCP server endpoint, registers it and a fresh conversion service in
 * BeanInjector, builds the controller state, and attaches one AgentListener both to the agent
 * channel and to connection changes.
 */
package com.eviware.loadui.impl.agent;

import com.eviware.loadui.api.messaging.ServerEndpoint;
import com.eviware.loadui.api.model.AgentItem;
import com.eviware.loadui.impl.LoadUIConversionService;
import com.eviware.loadui.impl.messaging.SocketServerEndpoint;
import com.eviware.loadui.util.BeanInjector;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the agent: opens the server endpoint and joins it to the AgentListener.
 */
public class AgentMain
{
	private static final Logger log = LoggerFactory.getLogger( AgentMain.class );

	public static void main( String[] args ) throws IOException
	{
		// The port is read from the agent.port system property, and is 8444 when that property is
		// unset.
		start( Integer.getInteger( "agent.port", 8444 ) );
	}

	/**
	 * Port 0 lets the system pick a free port, which the log line reports through getPort.
	 */
	static ControllerImpl start( int port ) throws IOException
	{
		SocketServerEndpoint server = new SocketServerEndpoint( port );
		BeanInjector.registerBean( ServerEndpoint.class, server );
		BeanInjector.registerBean( LoadUIConversionService.class, new LoadUIConversionService() );
		ControllerImpl controller = new ControllerImpl();
		AgentListener listener = new AgentListener( controller );
		server.addMessageListener( AgentItem.AGENT_CHANNEL, listener );
		server.addConnectionListener( listener );
		log.info( "The agent listens on port {}.", server.getPort() );
		return controller;
	}
}
