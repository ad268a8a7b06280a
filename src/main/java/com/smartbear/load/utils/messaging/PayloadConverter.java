package com.smartbear.load.utils.messaging;

import com.smartbear.loadui.proto.WireMessages.AgentChannelMessage;
import com.smartbear.loadui.proto.WireMessages.WireMessage;

public final class PayloadConverter
{
	/**
	 * Wraps an agent message for sending; the endpoint sets the channel.
	 */
	public static WireMessage wrapAgentPayload( AgentChannelMessage message )
	{
		return WireMessage.newBuilder().setAgentCommand( message ).build();
	}
}
