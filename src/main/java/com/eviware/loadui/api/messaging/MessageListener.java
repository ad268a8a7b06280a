package com.eviware.loadui.api.messaging;

import com.smartbear.loadui.proto.WireMessages.WireMessage;

/**
 * Is handed each message that arrives on the channel it listens to.
 */
public interface MessageListener
{
	/**
	 * endpoint is the connection the message arrived on, so replies go back through it.
	 */
	void handleMessage( String channel, MessageEndpoint endpoint, WireMessage message );
}
