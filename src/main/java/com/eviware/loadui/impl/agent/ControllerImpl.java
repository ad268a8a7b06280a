/*
 * Holds the agent's shared state: a random id, a test runner, a cached thread pool whose maximum
 * can be changed, scene agents and project items keyed by connection plus id, and dependency lists
 * by project id. Keying on the endpoint keeps equal ids from two controller connections apart, and
 * a SceneAgent removes itself from here when stopped.
 */
package com.eviware.loadui.impl.agent;

import com.eviware.loadui.api.messaging.MessageEndpoint;
import com.eviware.loadui.impl.execution.AgentTestRunner;
import com.smartbear.ready.util.concurrent.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's state: its scene agents and project items by controller connection, the files that
 * each project depends on, its test runner and the executor that runs its work.
 */
public class ControllerImpl
{
	private static final Logger log = LoggerFactory.getLogger( ControllerImpl.class );

	private final String agentId = UUID.randomUUID().toString();
	private final AgentTestRunner testRunner = new AgentTestRunner();
	/**
	 * newCachedThreadPool returns a ThreadPoolExecutor, so the cast holds, and the concrete type
	 * is what allows setMaximumPoolSize.
	 */
	final ThreadPoolExecutor executor = ( ThreadPoolExecutor )Executors.newCachedThreadPool( new NamedThreadFactory( "Agent-executor" ) );
	// Keyed by the connection and the scene or project id.
	private final Map<List<Object>, SceneAgent> sceneAgents = new ConcurrentHashMap<>();
	private final Map<List<Object>, AgentProjectItem> projectItems = new ConcurrentHashMap<>();
	private final Map<String, List<AgentProjectDepends>> projectDependencies = new ConcurrentHashMap<>();

	public String getAgentId()
	{
		return agentId;
	}

	public AgentTestRunner getTestRunner()
	{
		return testRunner;
	}

	/**
	 * setMaximumPoolSize throws IllegalArgumentException for values below 1, so a maximum of 0
	 * fails before anything is logged.
	 */
	public void setExecutorManagerMaxPoolSize( int maxThreads )
	{
		executor.setMaximumPoolSize( maxThreads );
		log.info( "Max threads set to {}.", maxThreads );
	}

	public SceneAgent getSceneAgent( MessageEndpoint endpoint, String sceneId )
	{
		// List.of compares by its elements, so a freshly built pair finds the stored one; it
		// throws NullPointerException for a null endpoint or id.
		return sceneAgents.get( List.of( endpoint, sceneId ) );
	}

	public SceneAgent addSceneAgent( MessageEndpoint endpoint, String wsdlProjectVersion, String projectId, String wsdlProjectId,
												String wsdlTestId, String projectFileName, String sceneId, String sceneDef )
	{
		SceneAgent agent = new SceneAgent( this, endpoint, sceneId );
		agent.setWsdlProjectId( wsdlProjectId );
		agent.setWsdlTestId( wsdlTestId );
		// Replaces any earlier agent under the same key; this method does not stop the replaced
		// agent.
		sceneAgents.put( List.of( endpoint, sceneId ), agent );
		return agent;
	}

	void removeSceneAgent( MessageEndpoint endpoint, String sceneId, SceneAgent agent )
	{
		// The two-argument remove deletes only while the key still maps to this agent, so a stale
		// agent that stops late leaves its replacement registered.
		sceneAgents.remove( List.of( endpoint, sceneId ), agent );
	}

	public AgentProjectItem getProjectItem( MessageEndpoint endpoint, String projectId, boolean create )
	{
		List<Object> key = List.of( endpoint, projectId );
		// computeIfAbsent makes at most one item per key even under concurrent calls; without
		// create, an unknown key gives null.
		return create ? projectItems.computeIfAbsent( key, k -> new AgentProjectItem() ) : projectItems.get( key );
	}

	public void registerProjectDependency( String projectId, List<AgentProjectDepends> depends )
	{
		projectDependencies.put( projectId, depends );
	}

	public List<AgentProjectDepends> getProjectDependencies( String projectId )
	{
		return projectDependencies.get( projectId );
	}

	public static void writeFile( String fileName, String content ) throws IOException
	{
		// Overwrites the file as UTF-8, creating missing parent directories.
		FileUtils.writeStringToFile( new File( fileName ), content, StandardCharsets.UTF_8 );
	}
}
