package com.eviware.loadui.impl.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A project as one controller connection runs it on this agent, with its limits by name.
 */
public class AgentProjectItem
{
	private static final Logger log = LoggerFactory.getLogger( AgentProjectItem.class );

	/**
	 * Keyed by limit name, for example Samples. Package-private so the tests can read it. A
	 * repeated name keeps the last value.
	 */
	final Map<String, Long> limits = new ConcurrentHashMap<>();

	public void setLimit( String name, long limit )
	{
		limits.put( name, limit );
		log.info( "The {} limit is set to {}.", name, limit );
	}
}
