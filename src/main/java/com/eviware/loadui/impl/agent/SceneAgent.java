/*
 * Follows one scene for one controller connection: setSceneDef stores the definition XML, setScene
 * parses it and keeps the root's version attribute, which marks the scene as assigned, and
 * sendSceneVersion reports that version, or an empty one, on the agent channel. stopAgent clears
 * the running flag and drops this agent from the controller's map.
 */
package com.eviware.loadui.impl.agent;

import com.eviware.loadui.api.messaging.MessageEndpoint;
import com.eviware.loadui.api.model.AgentItem;
import com.smartbear.load.utils.messaging.PayloadConverter;
import com.smartbear.loadui.proto.WireMessages.AgentChannelMessage;
import com.smartbear.loadui.proto.WireMessages.SceneVersion;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Runs one scene that a controller connection assigned to this agent.
 */
public class SceneAgent
{
	private static final Logger log = LoggerFactory.getLogger( SceneAgent.class );

	private final ControllerImpl controller;
	private final MessageEndpoint endpoint;
	private final String sceneId;
	private String wsdlProjectId;
	private String wsdlTestId;
	private String sceneDef;
	// The version of the assigned scene; null while no scene is assigned.
	private String version;
	private volatile boolean running = true;

	public SceneAgent( ControllerImpl controller, MessageEndpoint endpoint, String sceneId )
	{
		this.controller = controller;
		this.endpoint = endpoint;
		this.sceneId = sceneId;
	}

	public void setWsdlProjectId( String wsdlProjectId )
	{
		this.wsdlProjectId = wsdlProjectId;
	}

	public void setWsdlTestId( String wsdlTestId )
	{
		this.wsdlTestId = wsdlTestId;
	}

	public void setSceneDef( String sceneDef )
	{
		this.sceneDef = sceneDef;
	}

	/**
	 * Assigns the scene definition, an XML document whose root carries the scene's version.
	 */
	public void setScene()
	{
		try
		{
			// A null sceneDef makes StringReader throw, and a root without a version attribute
			// yields an empty string rather than null, which still counts as assigned.
			version = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse( new InputSource( new StringReader( sceneDef ) ) ).getDocumentElement().getAttribute( "version" );
		}
		catch( Exception e )
		{
			// On any failure the previous version stays, so a scene that was assigned remains
			// assigned.
			log.error( "Invalid definition of the {} scenario.", sceneId, e );
		}
	}

	public boolean isSceneAssigned()
	{
		return version != null;
	}

	public boolean isValidVersion( String sceneVersion )
	{
		// While nothing is assigned, every non-null version compares unequal; a null argument
		// throws NullPointerException.
		return sceneVersion.equals( version );
	}

	public void removeCurrentSceneFromProject()
	{
		version = null;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void stopAgent()
	{
		running = false;
		controller.removeSceneAgent( endpoint, sceneId, this );
	}

	public void sendSceneVersion()
	{
		// Protobuf setters reject null, hence the empty string sent while no scene is assigned.
		endpoint.sendMessage( AgentItem.AGENT_CHANNEL, PayloadConverter.wrapAgentPayload( AgentChannelMessage.newBuilder()
				.setSceneVersion( SceneVersion.newBuilder().setSceneId( sceneId ).setVersion( isSceneAssigned() ? version : "" ) )
				.build() ) );
	}
}
