package com.eviware.loadui.api.messaging;

import com.smartbear.loadui.proto.WireMessages.WireMessage;

/**
 * One end of a connection, to which messages are sent on a channel.
 */
public interface MessageEndpoint
{
	/**
	 * In SocketServerEndpoint the channel argument replaces any channel already set on message.
	 */
	void sendMessage( String channel, WireMessage message );
}
