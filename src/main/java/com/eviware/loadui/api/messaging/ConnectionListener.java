package com.eviware.loadui.api.messaging;

/**
 * Is told when a connection opens or closes.
 */
public interface ConnectionListener
{
	/**
	 * connected is true when a connection opens and false when it closes.
	 */
	void handleConnectionChange( MessageEndpoint endpoint, boolean connected );
}
