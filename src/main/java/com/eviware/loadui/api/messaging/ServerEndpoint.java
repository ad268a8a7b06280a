package com.eviware.loadui.api.messaging;

/**
 * Accepts connections and hands their messages and changes to the listeners.
 */
public interface ServerEndpoint
{
	/**
	 * Several listeners may share a channel, and each of them receives every message on it.
	 */
	void addMessageListener( String channel, MessageListener listener );

	void addConnectionListener( ConnectionListener listener );

	/**
	 * How long a connection may stay silent before it is closed; 0 means never.
	 */
	void setReconnectionTimeout( long timeoutMillis );
}
