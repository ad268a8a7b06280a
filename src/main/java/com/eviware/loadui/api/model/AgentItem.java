package com.eviware.loadui.api.model;

/**
 * In SocketServerEndpoint, messages on a channel with no listener are dropped without notice.
 */
public interface AgentItem
{
	/**
	 * The channel on which the controller and the agent talk.
	 */
	String AGENT_CHANNEL = "/agent";
}
