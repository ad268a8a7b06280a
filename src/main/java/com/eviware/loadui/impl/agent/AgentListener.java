/*
 * Receives the controller's messages on an agent and acts on them in two stages. handleMessage
 * answers time checks, project version checks, thread, targets-limit and reconnection-timeout
 * commands at once on the calling thread, then queues the message on a single-thread executor.
 * There processAsyncMessage handles project definitions, scene assignment, test cases,
 * environments, keystore settings and dependency files, and skips most of them while the test
 * runner has running executions. An imported project's resolvable files are mapped to local copies
 * registered on the controller, and a checksum-then-content exchange keeps them in step. When no
 * copy still needs refreshing, a ProjectDependsRefreshed message with refreshed set to true is
 * sent.
 */
package com.eviware.loadui.impl.agent;

import com.eviware.loadui.api.base.AbsoluteTime;
import com.eviware.loadui.api.messaging.ConnectionListener;
import com.eviware.loadui.api.messaging.MessageEndpoint;
import com.eviware.loadui.api.messaging.MessageListener;
import com.eviware.loadui.api.messaging.ServerEndpoint;
import com.eviware.loadui.api.model.AgentItem;
import com.eviware.loadui.impl.LoadUIConversionService;
import com.eviware.loadui.util.BeanInjector;
import com.eviware.loadui.util.StringUtils;
import com.eviware.soapui.config.TestCaseConfig;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.model.workspace.ProjectImportResult;
import com.eviware.soapui.model.workspace.Workspace;
import com.eviware.soapui.settings.SSLSettings;
import com.eviware.soapui.support.SoapUIException;
import com.eviware.soapui.support.resolver.ResolveContext;
import com.smartbear.load.utils.messaging.PayloadConverter;
import com.smartbear.loadui.proto.WireMessages.AgentChannelMessage;
import com.smartbear.loadui.proto.WireMessages.AgentChannelMessage.CommandCase;
import com.smartbear.loadui.proto.WireMessages.AssignScene;
import com.smartbear.loadui.proto.WireMessages.EnvironmentDefinition;
import com.smartbear.loadui.proto.WireMessages.FileChecksumRequest;
import com.smartbear.loadui.proto.WireMessages.FileChecksumResponse;
import com.smartbear.loadui.proto.WireMessages.FileContentRequest;
import com.smartbear.loadui.proto.WireMessages.FileContentResponse;
import com.smartbear.loadui.proto.WireMessages.GlobalSettings;
import com.smartbear.loadui.proto.WireMessages.ProjectBeforeRunCheckResponse;
import com.smartbear.loadui.proto.WireMessages.ProjectDefinition;
import com.smartbear.loadui.proto.WireMessages.ProjectDependsRefreshed;
import com.smartbear.loadui.proto.WireMessages.ProjectLoaded;
import com.smartbear.loadui.proto.WireMessages.RefreshScene;
import com.smartbear.loadui.proto.WireMessages.TestCaseDefinition;
import com.smartbear.loadui.proto.WireMessages.TimeCheck;
import com.smartbear.loadui.proto.WireMessages.WireMessage;
import com.smartbear.ready.core.ApplicationEnvironment;
import com.smartbear.ready.core.ReadyApiPaths;
import com.smartbear.ready.util.concurrent.NamedThreadFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FilenameUtils;
import org.apache.xmlbeans.XmlException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.eviware.loadui.util.StringUtils.decompressBytes;
import static com.eviware.loadui.util.StringUtils.decompressString;
import static com.eviware.loadui.util.StringUtils.isNullOrEmpty;

/**
 * Listens to messages from the controller and schedules message handler tasks
 * on the single-threaded {@code processMessagesExecutor}.
 *
 */
class AgentListener implements ConnectionListener, MessageListener
{
	public static final Logger log = LoggerFactory.getLogger( AgentListener.class );

	private static final String FAILED_TO_IMPORT_PROJECT = "Failed to import a project.";

	private static final String FAILED_TO_DECOMPRESS_PROJECT_DEFINITION = "Failed to decompress a project definition.";

	private static final String UNABLE_TO_UPDATE_PROJECT_DURING_THE_TEST = "The project was modified during the test run. The initial test version will be run.";

	/**
	 * Holds a %s placeholder and is filled with String.format, unlike the {} messages that go
	 * straight to the logger; UNABLE_TO_SAVE_KEYSTORE works the same way.
	 */
	private static final String UNABLE_TO_CREATE_DIRECTORY = "Unable to create the \"%s\" directory. Keystore from controller will not be used in this test.";

	private static final String CLIENT_CONNECTED = "A client has connected: {}.";

	private static final String UNABLE_TO_DECOMPRESS_STRING_WITH_FILE_CONTENT = "Unable to decompress a string with file content.";

	private static final String UNABLE_TO_SAVE_KEYSTORE = "Unable to save the keystore to the \"%s\" file. The keystore sent from the controller will not be used in this test.";

	private static final String GOT_SCENARIO_DEFINITION_FOR = "Got scenario definition for: {}.";

	private static final String SCENARIO_DEFINITION_ALREADY_RECEIVED = "The {} scenario is already loaded.";

	private static final String FAILED_TO_DECOMPRESS_SCENARIO_DEFINITION = "Failed to decompress a scenario definition.";

	private static final String NO_SCENE_AGENT_FOR_SCENARIO = "No SceneAgent for the scenario: {} ({}).";

	private static final String UNABLE_TO_WRITE_TO_FILE = "Unable to write to the {} file.";

	private static final String UNABLE_TO_CALCULATE_CHECKSUM_FOR = "Unable to calculate a checksum for {}.";

	private static final String FAILED_TO_SET_TARGETS_LIMIT = "Failed to set a limit for targets.";

	private static final String FAILED_TO_SET_PROJECT_ENVIRONMENT = "Failed to set the project environment.";

	private static final String GOT_TEST_CASE_CONFIG_FOR = "Got test case configuration for: {}.";

	private static final String INVALID_TEST_CASE = "Invalid test case: {}.";

	private static final String AGENT_KEYSTORE_FILE_NAME = "keystore";


	/**
	 * Static, so project imports are serialized across every instance in the JVM, not just within
	 * one listener.
	 */
	private static final Object IMPORT_PROJECT_LOCK = new Object();
	/**
	 * Set to true just before receiveProjectDefinition runs on the processing thread and back to
	 * false after it returns.
	 */
	private final AtomicBoolean isImportingProject=new AtomicBoolean( false);

	private final ControllerImpl controller;
	/**
	 * One worker thread, so queued messages are processed one at a time in the order handleMessage
	 * submitted them.
	 */
	private final ExecutorService processMessagesExecutor;

	/**
	 * The executor is built here, so message processing is ready as soon as the listener exists.
	 */
	public AgentListener( ControllerImpl controller )
	{
		this.controller = controller;
		processMessagesExecutor = Executors.newSingleThreadExecutor( new NamedThreadFactory( "Agent-message-processing-thread" ) );
	}

	/**
	 * Stops the agent the controller holds for this endpoint and scene; an unknown scene is
	 * ignored.
	 */
	private void concludeScene( MessageEndpoint endpoint, String sceneId )
	{
		SceneAgent sceneAgent = controller.getSceneAgent( endpoint, sceneId );
		if( sceneAgent != null )
		{
			sceneAgent.stopAgent();
		}
	}

	/**
	 * Replaces or creates the SceneAgent for a scene. With a loaded project, an existing agent and
	 * either no scene assigned or a valid version, the old scene is removed from the project and a
	 * new agent is added at once. Otherwise an existing agent may cause a silent return, a warning
	 * when it is running a valid version, or a stop followed by a wait before a new agent is
	 * created.
	 */
	private void assignScene( MessageEndpoint endpoint, String wsdlProjectVersion, final String wsdlProjectId, final String projectFileName,
									 final String projectId, final String wsdlTestId, String sceneId, String sceneVersion, String sceneDef )
	{
		//If there already is a running agent for this scene
		SceneAgent agent = controller.getSceneAgent( endpoint, sceneId );
		// The WSDL project is looked up by id. A null result means the project is not loaded,
		// which blocks the fast replacement path below.
		LoadUIConversionService loadUIConversionService = BeanInjector.getBean( LoadUIConversionService.class );
		WsdlProject wsdlProject = loadUIConversionService.getWsdlProject( wsdlProjectId );

		if( wsdlProject != null && agent != null  && ( !agent.isSceneAssigned() || agent.isValidVersion( sceneVersion ) ) )
		{
			// The current scene is taken out of the project before addSceneAgent builds the new
			// agent from sceneDef.
			agent.removeCurrentSceneFromProject();
			agent = controller.addSceneAgent( endpoint, wsdlProjectVersion,projectId,wsdlProjectId,wsdlTestId, projectFileName,sceneId,sceneDef );
			if( agent != null )
			{
				agent.sendSceneVersion();
			}
			return;
		}
		//There is or isn't a running agent for this scene
		if( agent != null )
		{
			// Reached only when the fast path was not taken. An agent with no scene and no loaded
			// project is left as it is.
			if( !agent.isSceneAssigned() && wsdlProject == null )
			{
				return;
			}
			else if ( agent.isValidVersion( sceneVersion ) && agent.isRunning())
			{
				log.warn( UNABLE_TO_UPDATE_PROJECT_DURING_THE_TEST );
				return;
			}
			else
			{
				//There is a running agent for this scene
				agent.stopAgent();
				// Polls every 100 ms until the controller no longer returns an agent for this
				// scene, so the new agent is not added while the old one is still registered.
				while( controller.getSceneAgent( endpoint, sceneId ) != null )
				{
					try
					{
						//Let the agent stop safely
						Thread.sleep( 100 );
					}
					catch( InterruptedException e )
					{
						// An interrupt ends the wait early, and creation of the new agent goes
						// ahead anyway.
						break;
					}
				}
			}
		}
		//Create SceneAgent
		agent = controller.addSceneAgent( endpoint, wsdlProjectVersion,projectId,wsdlProjectId,wsdlTestId, projectFileName,sceneId,sceneDef );
		// addSceneAgent may return null, in which case no scene version is sent.
		if( agent != null )
		{
			agent.sendSceneVersion();
		}
	}

	/**
	 * Checks if project depends needs create again
	 *
	 * @param depends collection of AgentProjectDepends
	 * @param pathToResolve resolver
	 */
	private boolean needCreateDepend(List<AgentProjectDepends> depends, ResolveContext.PathToResolve pathToResolve)
	{
		// Returns false as soon as any existing entry's controller file name equals the path's
		// getPath() ignoring case. An empty list therefore always yields true.
		for( AgentProjectDepends agentProjectDepend : depends )
		{
			if(agentProjectDepend.getControllerFileName().equalsIgnoreCase(pathToResolve.getPath()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Get depend file name
	 *
	 * @param depends collection of AgentProjectDepends
	 * @param pathToResolve resolver
	 * @param fullWorkDir root folder
	 */
	private String getAgentFileName(List<AgentProjectDepends> depends, ResolveContext.PathToResolve pathToResolve, File fullWorkDir)
	{
		// Builds a name in fullWorkDir from the last segment of the unresolved path, adding a
		// numeric prefix until no existing agent file name matches, ignoring case. For
		// "data/users.csv" in "/w/p1" with "/w/p1/users.csv" already taken, the loop tries
		// "/w/p1/1users.csv" next, then "/w/p1/2users.csv".
		String unresolvedPath = pathToResolve.getUnresolvedPath();
		boolean existed = true;
		int i = 0;
		String newFileName = fullWorkDir.getAbsolutePath() + "/" + FilenameUtils.getName(unresolvedPath);

		while(existed)
		{
			existed = false;
			// Index 0 adds no prefix, so the plain file name is always tried first.
			String addIndx = i == 0 ? "" : Integer.valueOf(i).toString();
			newFileName = fullWorkDir.getAbsolutePath() + "/" + addIndx + FilenameUtils.getName(unresolvedPath);
			for( AgentProjectDepends agentProjectDepend : depends )
			{
				if(agentProjectDepend.getAgentFileName().equalsIgnoreCase(newFileName))
				{
					existed = true;
					break;
				}
			}
			if(!existed)
			{
				return newFileName;
			}
			i += 1;
		}

		return newFileName;
	}

	/**
	 * Writes the decompressed project bytes to a file under loadui/agent-projects in the data
	 * directory, imports or updates it in the agent workspace, and then maps its file
	 * dependencies. The whole sequence holds IMPORT_PROJECT_LOCK.
	 */
	private WsdlProject doImportProject( Workspace workspace, LoadUIConversionService conversionService, String projectFileName, byte[] projectDef ) throws Exception
	{
		WsdlProject project;
		synchronized( IMPORT_PROJECT_LOCK )
		{
			// Both paths are normalized, so "." and ".." segments in projectFileName are collapsed
			// before the containment check.
			Path projectsDir = ReadyApiPaths.relativeToReadyApiDataDir( "loadui", "agent-projects" ).toAbsolutePath().normalize();
			Path projectPath = ReadyApiPaths.relativeToReadyApiDataDir( "loadui",
					"agent-projects", projectFileName ).toAbsolutePath().normalize();
			// Rejects names that resolve outside the projects directory or to the directory
			// itself; for example "../x.xml" normalizes to a sibling of agent-projects and throws
			// an IOException.
			if( !projectPath.startsWith( projectsDir ) || projectPath.equals( projectsDir ) )
			{
				throw new IOException( "Invalid project file name: " + projectFileName );
			}

			File file = projectPath.toFile();

			// A project stored as a directory is written to its settings.xml file instead.
			if( file.exists() && file.isDirectory() )
			{
				file =
						ReadyApiPaths.relativeToReadyApiDataDir( "loadui", "agent-projects", projectFileName, "settings.xml" )
								.toFile();
			}

			// A failure to create the parent directory is only logged; the following
			// FileOutputStream then throws, and the caller logs the import failure.
			if( !file.getParentFile().exists() && !file.getParentFile().mkdirs() )
			{
				log.error( String.format( UNABLE_TO_CREATE_DIRECTORY, file.getParentFile() ) );
			}

			try( FileOutputStream fos = new FileOutputStream( file ) )
			{
				fos.write( projectDef );
			}
			log.info( "Project was successfully flushed to disk: {}", file.getAbsolutePath() );

			// The file just written is imported, or an already known project is updated from it,
			// and the resulting project object is used from here on.
			ProjectImportResult importResult = workspace.importProjectOrUpdateWithResult( file.getAbsolutePath() );
			log.info( "Project was successfully imported to workspace: {}", file.getAbsolutePath() );
			project = importResult.getProject();
			// Auth data is created and the conversion service is updated before dependencies are
			// resolved, so the later steps see the registered project.
			project.createAuthRelatedStuff();
			log.info( "Project successfully created auth related info: {}", file.getAbsolutePath() );
			conversionService.updateProject( project );

			// Local copies of the project's resolvable files are set up and registered with the
			// controller under the project id.
			project = processProjectDependencies( file, project );
		}

		return project;
	}

	/**
	 * Resolves the project and, for each path with a file resolver, records a controller file name
	 * (the unresolved path) and a unique agent file in a work directory named after the project
	 * id. The work directory sits next to the project file. Every resolver is then applied to its
	 * agent file, which is created empty if absent, and the list is registered on the controller.
	 */
	@NotNull private WsdlProject processProjectDependencies( File file, WsdlProject project ) throws IOException
	{
		List<AgentProjectDepends> agentProjectDepends = new ArrayList<>();

		ResolveContext resolveContext = new ResolveContext( project );
		project.resolve( resolveContext );
		// For a project file ".../agent-projects/p.xml" with id "abc", the work directory is
		// ".../agent-projects/abc".
		String fullWorkDir = file.getParentFile().getAbsolutePath() + "/" + project.getId();
		File workDir = new File( fullWorkDir );
		File tmpWorkDir = new File( fullWorkDir + "~" );
		// An existing work directory is renamed to a sibling with a trailing "~" while paths are
		// resolved and named, and is renamed back further down.
		if( workDir.exists() )
		{
			workDir.renameTo( tmpWorkDir );
		}

		Map<ResolveContext.FileResolver, String> fileResolverStringMap = new HashMap<>();
		for( ResolveContext.PathToResolve pathToResolve : resolveContext.getPathsToResolve() )
		{
			for( Object resolver : pathToResolve.getResolvers() )
			{
				// Only the first FileResolver of each path is used; the break skips any further
				// resolvers for that path.
				if( resolver instanceof ResolveContext.FileResolver )
				{
					// A controller file name already recorded is not added twice, so paths sharing
					// a name map to one agent file.
					if( needCreateDepend( agentProjectDepends, pathToResolve ) )
					{
						agentProjectDepends.add( new AgentProjectDepends( pathToResolve.getUnresolvedPath(), getAgentFileName( agentProjectDepends, pathToResolve, workDir ) ) );
					}
					// The map is keyed by resolver, so each resolver remembers the unresolved path
					// it was found under.
					fileResolverStringMap.put( ( ResolveContext.FileResolver )resolver, pathToResolve.getUnresolvedPath() );
					break;
				}
			}
		}

		// The earlier work directory is restored if one was moved aside; otherwise a fresh empty
		// directory is made.
		if( tmpWorkDir.exists() )
		{
			tmpWorkDir.renameTo( workDir );
		}
		else
		{
			workDir.mkdir();
		}
		for( ResolveContext.FileResolver fileResolver : fileResolverStringMap.keySet() )
		{
			for( AgentProjectDepends depend : agentProjectDepends )
			{
				// Matching uses sameText between the resolver's unresolved path and each
				// dependency's controller file name.
				if( StringUtils.sameText( fileResolverStringMap.get( fileResolver ), depend.getControllerFileName() ) )
				{
					File agentFile = new File( depend.getAgentFileName() );
					if( !agentFile.exists() )
					{
						// An empty file is created first so the resolver is given a file that
						// exists, even before any content arrives from the controller.
						agentFile.createNewFile();
					}
					fileResolver.apply( agentFile );
				}
			}
		}

		// This list is what the checksum and content handlers later look up by project id.
		controller.registerProjectDependency( project.getId(), agentProjectDepends );
		return project;
	}

	/**
	 * If the project has dependencies, tells the controller that they are not yet refreshed
	 * and requests a checksum for each dependency file
	 *
	 * @param projectId Project Id
	 * @param endpoint Controller endpoint
	 */
	private void refreshProjectDepends( String projectId, MessageEndpoint endpoint )
	{
		// A missing or empty dependency list sends nothing at all.
		List<AgentProjectDepends> agentProjectDepends = controller.getProjectDependencies( projectId );
		if( agentProjectDepends != null && agentProjectDepends.size() > 0 )
		{
			// The false notice is sent before any checksum request, so the controller learns that
			// a refresh is pending before the replies start arriving.
			WireMessage resolveNeedCommand = PayloadConverter.wrapAgentPayload(AgentChannelMessage.newBuilder()
					.setProjectId( projectId )
					.setProjectDependsRefreshed( ProjectDependsRefreshed.newBuilder()
							.setRefreshed( false )
							.build() )
					.build() );
			endpoint.sendMessage( AgentItem.AGENT_CHANNEL, resolveNeedCommand );

			AgentChannelMessage fileRequestMessage;
			WireMessage fileRequest;
			for( AgentProjectDepends agentProjectDepend : agentProjectDepends )
			{
				// Entries without a controller file name get no request and keep their current
				// refresh flag.
				if( StringUtils.isNullOrEmpty( agentProjectDepend.getControllerFileName() ) )
				{
					continue;
				}

				// The flag is set before the request goes out and is cleared only by a matching
				// checksum or a successful content write.
				agentProjectDepend.setNeedRefreshFile( true );
				fileRequestMessage = AgentChannelMessage.newBuilder()
						.setProjectId( projectId )
						.setFileChecksumRequest( FileChecksumRequest.newBuilder()
								.setFileName( agentProjectDepend.getControllerFileName() ) )
						.build();

				fileRequest = PayloadConverter.wrapAgentPayload( fileRequestMessage );
				endpoint.sendMessage( AgentItem.AGENT_CHANNEL, fileRequest );
			}
		}
	}

	/**
	 * Checks is all project dependies is actual, if yes - send message to controller - refresh project dependies is not needed
	 *
	 * @param projectId Project Id
	 * @param endpoint Controller endpoint
	 */
	private void checkProjectDepends( String projectId, MessageEndpoint endpoint )
	{
		// Sends a message only when the list is non-empty and no entry still needs refreshing;
		// otherwise nothing is sent.
		List<AgentProjectDepends> agentProjectDepends = controller.getProjectDependencies( projectId );
		if( agentProjectDepends != null && agentProjectDepends.size() > 0 )
		{
			boolean isNeedRefresh = false;

			for( AgentProjectDepends agentProjectDepend : agentProjectDepends )
			{
				if( agentProjectDepend.getNeedRefreshFile() )
				{
					isNeedRefresh = true;
					break;
				}
			}

			// With three dependencies, the true notice goes out only after the third one is
			// cleared, whether by a matching checksum or by written content.
			if( !isNeedRefresh )
			{
				WireMessage refreshedCommand = PayloadConverter.wrapAgentPayload(AgentChannelMessage.newBuilder()
						.setProjectId( projectId )
						.setProjectDependsRefreshed( ProjectDependsRefreshed.newBuilder()
								.setRefreshed( true )
								.build() )
						.build() );
				endpoint.sendMessage( AgentItem.AGENT_CHANNEL, refreshedCommand );
			}
		}
	}

	/**
	 * Replies to time checks and project version checks, and applies connection, thread,
	 * targets-limit and reconnection-timeout commands on the calling thread. Every message except
	 * a time check is then queued for processAsyncMessage.
	 */
	@Override public void handleMessage( String channel, MessageEndpoint endpoint, WireMessage message )
	{
		AgentChannelMessage agentCommand = message.getAgentCommand();
		CommandCase commandCase = agentCommand.getCommandCase();

		// doTimeCheck returns true when the message carries a time check, so such messages are
		// answered at once and never queued.
		if( commandCase == CommandCase.TIME_CHECK )
		{
			if( doTimeCheck( endpoint, agentCommand ) )
				return;
		}
		// Replies with the version of the project registered under the given WSDL project version,
		// or with an empty string when none is registered; the message is still queued afterwards.
		if( commandCase == CommandCase.PROJECT_BEFORE_RUN_CHECK )
		{
			String agentProjectVersion = "";
			LoadUIConversionService conversionService = BeanInjector.getBean( LoadUIConversionService.class );
			final WsdlProject wsdlProjectByVersion = conversionService.getWsdlProjectByVersion( agentCommand.getProjectBeforeRunCheck().getWsdlProjectVersion() );
			if( wsdlProjectByVersion != null )
			{
				agentProjectVersion = wsdlProjectByVersion.getConfig().getProjectVersion();

			}
			WireMessage projectBeforeRunCheckResponse = PayloadConverter.wrapAgentPayload(AgentChannelMessage.newBuilder()
					.setAgentId( controller.getAgentId() )
					.setProjectBeforeRunCheckResponse( ProjectBeforeRunCheckResponse.newBuilder().setAgentProjectVersion( agentProjectVersion ) )
					.build() );
			endpoint.sendMessage( AgentItem.AGENT_CHANNEL, projectBeforeRunCheckResponse );
		}


		if( commandCase == CommandCase.CONNECTED )
		{
			log.info( CLIENT_CONNECTED, agentCommand.getConnected().getHostname() );
		}
		else if( commandCase == CommandCase.SET_MAX_THREADS )
		{
			controller.setExecutorManagerMaxPoolSize( agentCommand.getSetMaxThreads().getMaxThreads() );
		}
		else if( commandCase == CommandCase.TARGETS_LIMIT )
		{
			processTargetsLimit( endpoint, agentCommand );
		}
		else if( commandCase == CommandCase.SET_RECONNECTION_TIMEOUT )
		{
			ServerEndpoint serverEndpoint = BeanInjector.getBean( ServerEndpoint.class );
			serverEndpoint.setReconnectionTimeout( agentCommand.getSetReconnectionTimeout().getTimeoutMillis() );
		}

		// The task result is discarded, so any exception thrown inside processAsyncMessage stays
		// in the unused Future and is not reported here.
		processMessagesExecutor.submit( () -> {
			processAsyncMessage( channel, endpoint, agentCommand );
			return null;
		} );
	}

	/**
	 * Runs on the processing thread and is synchronized on this listener. A project definition is
	 * handled before anything else and ends the call. Most other commands are handled only when
	 * the runner is idle and are logged and dropped otherwise. File checksum and content responses
	 * are handled in every state.
	 */
	private synchronized void processAsyncMessage( final String channel, final MessageEndpoint endpoint,
																  AgentChannelMessage agentCommand )

	{
		// Checked by presence of the field, not by command case, so any message carrying a project
		// definition is taken as an import.
		if( agentCommand.hasProjectDefinition() )
		{
			if( isRunnerIdle() )
			{
				isImportingProject.set( true );
				receiveProjectDefinition( endpoint, agentCommand );
				isImportingProject.set( false );
			}
			else
			{
				log.error( "Already running a project" );
			}
			return;
		}

		CommandCase commandCase = agentCommand.getCommandCase();

		if( commandCase == CommandCase.REFRESH_SCENE )
		{
			if( isRunnerIdle() )
			{
				refreshScene( endpoint, agentCommand );
			}
			else
			{
				log.error( "Already running and cannot refresh" );
			}
		}
		if( commandCase == CommandCase.ASSIGN_SCENE )
		{
			if( isRunnerIdle() )
			{
				AssignScene assignScene = agentCommand.getAssignScene();
				assignScene( endpoint, assignScene.getWsdlProjectVersion(), assignScene.getWsdlProjectId(), assignScene.getProjectFilename(), agentCommand.getProjectId(), assignScene.getWsdlTestId(), assignScene.getSceneId(), assignScene.getSceneVersion(), assignScene.getSceneDefinition() );
				// After assignScene has set up the agent, the definition is applied again to the
				// agent looked up by the scene id reference.
				receiveSceneDefinition( endpoint, agentCommand.getAssignScene() );
			}
			else
			{
				log.error( "Already running and will not assign" );
			}
		}
		if( commandCase == CommandCase.TEST_CASE_DEFINITION )
		{
			if( isRunnerIdle() )
			{
				receiveTestCaseDefinition( agentCommand.getTestCaseDefinition() );
			}
			else
			{
				log.error( "Already running and ignoring scene definition" );
			}
		}
		if( commandCase == CommandCase.UNASSIGN_SCENE )
		{
			if( isRunnerIdle() )
			{
				concludeScene( endpoint, agentCommand.getUnassignScene().getSceneId() );
			}
			else
			{
				log.error( "Already running will finish later" );
			}
		}
		if( commandCase == CommandCase.ENVIRONMENT_DEFINITION )
		{
			if( isRunnerIdle() )
			{
				receiveEnvironmentDefinition( agentCommand.getEnvironmentDefinition() );
			}
			else
			{
				log.error( "Already running. Ignoring environment." );
			}
		}
		if( commandCase == CommandCase.GLOBAL_SETTINGS )
		{
			if( isRunnerIdle() )
			{
				receiveSettings( agentCommand.getGlobalSettings() );
			}
			else
			{
				log.error( "Already running. Ignoring settings." );
			}
		}
		// Checksum and content replies are not gated on idleness, so a dependency refresh already
		// under way can finish during a run.
		if( commandCase == CommandCase.FILE_CHECKSUM_RESPONSE )
		{
			receiveFileCheckSum( channel, endpoint, agentCommand.getProjectId(), agentCommand.getFileChecksumResponse() );
		}
		if( commandCase == CommandCase.FILE_CONTENT_RESPONSE )
		{
			receiveFileContent( endpoint, agentCommand.getProjectId(), agentCommand.getFileContentResponse() );
		}
		if( commandCase == CommandCase.REFRESH_PROJECT_DEPENDS )
		{
			if( isRunnerIdle() )
			{
				refreshProjectDepends( agentCommand.getProjectId(), endpoint );
			}
			else
			{
				log.error( "Already running. Ignoring resolve." );
			}
		}
	}

	/**
	 * Idle means the test runner reports zero running executions.
	 */
	private boolean isRunnerIdle()
	{
		return controller.getTestRunner().getRunningExecutionCount() == 0;
	}

	/**
	 * Decompresses the keystore sent by the controller, writes it to a fixed "keystore" file under
	 * agent-projects and points the SSL settings at it with the given password. An empty keystore,
	 * a decompression error, a directory that cannot be made or a failed write all leave both SSL
	 * settings cleared.
	 */
	private void receiveSettings( GlobalSettings globalSettings )
	{
		String compressedKeystore = globalSettings.getKeystore();
		byte[] keystore = null;


		// Null or empty input skips decompression, leaves keystore null and goes straight to
		// clearing the settings.
		if( !isNullOrEmpty( compressedKeystore ) )
		{
			try
			{
				keystore = decompressBytes( compressedKeystore );
			}
			catch( Exception e )
			{
				log.error( UNABLE_TO_DECOMPRESS_STRING_WITH_FILE_CONTENT );
			}
		}

		if( keystore != null )
		{

			File keystoreFile = ReadyApiPaths.relativeToReadyApiDataDir( "loadui", "agent-projects",
					AGENT_KEYSTORE_FILE_NAME ).toFile();
			if( keystoreFile.getParentFile().exists() || keystoreFile.getParentFile().mkdirs() )
			{
				try
				{
					org.apache.commons.io.FileUtils.writeByteArrayToFile( keystoreFile, keystore );
					// The keystore path is blanked first and set last, after the password, so it
					// changes only once the file and password are in place.
					ApplicationEnvironment.getSettings().setString( SSLSettings.KEYSTORE, "" );
					ApplicationEnvironment.getSettings().setString( SSLSettings.KEYSTORE_PASSWORD, globalSettings.getKeystorePassword() );
					ApplicationEnvironment.getSettings().setString( SSLSettings.KEYSTORE, keystoreFile.getAbsolutePath() );
					return;
				}
				catch( IOException e )
				{
					log.error( String.format( UNABLE_TO_SAVE_KEYSTORE, keystoreFile.getAbsolutePath() ) );
				}
			}
			else
			{
				log.error( String.format( UNABLE_TO_CREATE_DIRECTORY, keystoreFile.getParentFile() ) );
			}
		}

		// Reached on every path except a successful write, which returns early.
		ApplicationEnvironment.getSettings().setString( SSLSettings.KEYSTORE, "" );
		ApplicationEnvironment.getSettings().setString( SSLSettings.KEYSTORE_PASSWORD, "" );
	}

	/**
	 * Applies a compressed scene definition, together with the WSDL test and project ids, to an
	 * existing SceneAgent and sends its scene version. Nothing happens when no agent is registered
	 * for the scene id reference.
	 */
	private void receiveSceneDefinition( MessageEndpoint endpoint, AssignScene assignScene )
	{
		log.info( GOT_SCENARIO_DEFINITION_FOR, assignScene.getSceneIdRef() );

		SceneAgent sceneAgent = controller.getSceneAgent( endpoint, assignScene.getSceneIdRef() );
		if( sceneAgent != null )
		{
			// Locks on the agent so the ids, the definition and setScene are applied together with
			// respect to other code locking the same agent.
			synchronized( sceneAgent )
			{

				String sceneDef;
				try
				{
					// On a decompression failure the agent is left unchanged and no version is
					// sent.
					sceneDef = StringUtils.decompressString( assignScene.getSceneDefinition() );
				}
				catch( IOException e )
				{
					log.error( FAILED_TO_DECOMPRESS_SCENARIO_DEFINITION, e );
					return;

				}
				sceneAgent.setWsdlTestId( assignScene.getWsdlTestId() );
				sceneAgent.setWsdlProjectId( assignScene.getWsdlProjectId() );
				sceneAgent.setSceneDef( sceneDef );
				sceneAgent.setScene();
				sceneAgent.sendSceneVersion();
			}
		}

	}

	/**
	 * Writes a decompressed file from the controller to every dependency whose controller file
	 * name matches exactly, then checks whether all dependencies are now current.
	 */
	private void receiveFileContent( MessageEndpoint endpoint, String projectId, FileContentResponse fileContentResponse )
	{
		String fileName = fileContentResponse.getFileName();
		String compressedContent = fileContentResponse.getContent();
		String content;

		try
		{
			content = decompressString( compressedContent );
		}
		catch( Exception e )
		{
			log.error( UNABLE_TO_DECOMPRESS_STRING_WITH_FILE_CONTENT );
			return;
		}

		// A project with no registered dependencies ignores the content, and no check is done.
		List<AgentProjectDepends> agentProjectDepends = controller.getProjectDependencies( projectId );
		if( agentProjectDepends != null )
		{
			for( AgentProjectDepends agentProjectDepend : agentProjectDepends )
			{
				// Matching here is case-sensitive, unlike the ignore-case test used when the
				// dependencies were recorded.
				if( agentProjectDepend.getControllerFileName().equals( fileName ) )
				{
					try
					{
						ControllerImpl.writeFile( agentProjectDepend.getAgentFileName(), content );
						agentProjectDepend.setNeedRefreshFile( false );
					}
					catch( IOException e )
					{
						log.error( UNABLE_TO_WRITE_TO_FILE, agentProjectDepend.getAgentFileName() );
					}
				}
			}
			// Runs even when a write failed; the failed entry keeps its refresh flag, so the true
			// notice is not sent.
			checkProjectDepends( projectId, endpoint );
		}
	}

	/**
	 * Compares the controller's checksum with a CRC32 of the local copy. A mismatch requests the
	 * file's content on the incoming channel; a match marks the copy current and may complete the
	 * refresh.
	 */
	private void receiveFileCheckSum( String channel, MessageEndpoint endpoint, String projectId, FileChecksumResponse fileChecksumResponse )
	{
		String fileName = fileChecksumResponse.getFileName();
		String originalChecksum = fileChecksumResponse.getChecksum();

		List<AgentProjectDepends> agentProjectDepends = controller.getProjectDependencies( projectId );
		if( agentProjectDepends != null )
		{
			for( AgentProjectDepends agentProjectDepend : agentProjectDepends )
			{
				if( agentProjectDepend.getControllerFileName().equals( fileName ) )
				{
					Long currentCheckSum;
					try
					{
						currentCheckSum = org.apache.commons.io.FileUtils.checksumCRC32( new File( agentProjectDepend.getAgentFileName() ) );
					}
					catch( Exception e )
					{
						// With -1 the comparison below compares against "-1", so an unreadable
						// local file normally leads to a content request.
						currentCheckSum = -1L;
						log.error( UNABLE_TO_CALCULATE_CHECKSUM_FOR, agentProjectDepend.getAgentFileName() );
					}

					// The controller's checksum is compared as text with the decimal form of the
					// local CRC32 value.
					if( !originalChecksum.equals( currentCheckSum.toString() ) )
					{
						AgentChannelMessage fileRequestMessage = AgentChannelMessage.newBuilder()
								.setProjectId( projectId )
								.setFileContentRequest( FileContentRequest.newBuilder()
										.setFileName( fileName ) )
								.build();
						WireMessage fileRequest = PayloadConverter.wrapAgentPayload(fileRequestMessage);
						endpoint.sendMessage( channel, fileRequest );
					}
					else
					{
						// The copy already matches, so the flag is cleared without a transfer and
						// checkProjectDepends decides whether to report completion.
						agentProjectDepend.setNeedRefreshFile( false );
						checkProjectDepends( projectId, endpoint );
					}
				}

			}
		}
	}

	/**
	 * Import project and refresh project dependies
	 * @param endpoint Controller endpoint
	 * @param agentCommand message carrying the project definition
	 */
	private void receiveProjectDefinition( MessageEndpoint endpoint, AgentChannelMessage agentCommand )
	{
		// Keyed by WSDL project version: a version already registered in the conversion service is
		// not imported again.
		String wsdlProjectVersion = agentCommand.getProjectDefinition().getWsdlProjectVersion();

		LoadUIConversionService conversionService = BeanInjector.getBean( LoadUIConversionService.class );
		if( conversionService.isProjectRegistered( wsdlProjectVersion ) )
		{
			return;
		}

		String projectFileName = agentCommand.getProjectDefinition().getProjectFilename();
		String projectId = agentCommand.getProjectId();

		WsdlProject project;
		Workspace workspace;
		try
		{
			workspace = ApplicationEnvironment.agentWorkspace();
		}
		catch( SoapUIException e )
		{
			log.error( FAILED_TO_IMPORT_PROJECT, e );
			return;
		}

		byte[] projectDef;
		try
		{
			// The definition arrives compressed; a decompression error aborts the import before
			// anything is written to disk.
			projectDef = decompressBytes( agentCommand.getProjectDefinition().getProjectDefinition() );
		}
		catch( IOException e )
		{
			log.error( FAILED_TO_DECOMPRESS_PROJECT_DEFINITION, e );
			return;
		}

		try
		{
			log.info( "Got a new definition from controller for project: {} , version: {}", projectFileName, wsdlProjectVersion );
			// Any import error, including a rejected file name, is logged and ends the method
			// before dependencies are refreshed or the controller is told the project loaded.
			project = doImportProject( workspace, conversionService, projectFileName, projectDef );
			// The resource root is set to the project directory placeholder, so relative resources
			// resolve against the imported project's location.
			project.setResourceRoot( "${projectDir}" );
			log.info( "Agent project version: {}" , project.getConfig().getProjectVersion() );
		}
		catch( Exception e )
		{
			log.error( FAILED_TO_IMPORT_PROJECT, e );
			return;
		}

		// Checksum requests are sent before ProjectLoaded, so both go out in that order on the
		// same endpoint.
		refreshProjectDepends( projectId, endpoint );
		sendProjectLoadedToController( project, endpoint );
		System.out.println(  "Imported: " + project );
	}

	/**
	 * Tells the controller the project loaded, sending the project's own version both as the
	 * project id and as the WSDL project version, along with this agent's id.
	 */
	private void sendProjectLoadedToController( WsdlProject project, MessageEndpoint endpoint )
	{
		String projectVersion = project.getConfig().getProjectVersion();
		WireMessage message = PayloadConverter.wrapAgentPayload(AgentChannelMessage.newBuilder()
				.setProjectId( projectVersion )
				.setProjectLoaded( ProjectLoaded.newBuilder().build() )
				.setAgentId( controller.getAgentId() )
				.setProjectDefinition( ProjectDefinition.newBuilder()
						.setWsdlProjectVersion( projectVersion ) )
				.build() );

		endpoint.sendMessage( AgentItem.AGENT_CHANNEL, message );
	}

	/**
	 * Applies the controller's targets limit to the project item as the "Samples" limit, and logs
	 * an error when the controller returns no item.
	 */
	private void processTargetsLimit( MessageEndpoint endpoint, AgentChannelMessage agentCommand )
	{
		String projectId = agentCommand.getProjectId();
		long targetsLimit = agentCommand.getTargetsLimit().getLimit();
		AgentProjectItem projectItem = controller.getProjectItem( endpoint, projectId, true );

		if( projectItem == null )
		{
			log.error( FAILED_TO_SET_TARGETS_LIMIT );
		}
		else
		{
			projectItem.setLimit( "Samples", targetsLimit );
		}
	}

	/**
	 * Activates the named environment on the project found by WSDL project id; an unknown id is
	 * only logged.
	 */
	private void receiveEnvironmentDefinition( EnvironmentDefinition environmentDefinition )
	{
		String wsdlProjectId = environmentDefinition.getWsdlProjectId();
		String environmentName = environmentDefinition.getEnvironmentName();

		log.info( "Received environment definition : {}", environmentName );

		LoadUIConversionService conversionService = BeanInjector.getBean( LoadUIConversionService.class );
		WsdlProject wsdlProject = conversionService.getWsdlProject( wsdlProjectId );

		// The non-null branch casts the project to WsdlProjectPro before setting the environment.
		if( wsdlProject == null )
		{
			log.error( FAILED_TO_SET_PROJECT_ENVIRONMENT );
		}
		else
		{
			(( WsdlProjectPro )wsdlProject).setActiveEnvironment( environmentName );
		}
	}

	/**
	 * Parses a test case XML definition and registers it with the conversion service under its id;
	 * invalid XML is logged and nothing is registered.
	 */
	private void receiveTestCaseDefinition( TestCaseDefinition testCaseDefinition )
	{
		String testCaseId = testCaseDefinition.getTestCaseId();

		TestCaseConfig testCaseConfig;
		try
		{
			testCaseConfig = TestCaseConfig.Factory.parse( testCaseDefinition.getTestCaseDefinition() );
		}
		catch( XmlException e )
		{
			e.printStackTrace();
			log.warn( INVALID_TEST_CASE, testCaseId );
			return;
		}

		LoadUIConversionService conversionService = BeanInjector.getBean( LoadUIConversionService.class );
		conversionService.registerTestCase( testCaseId, testCaseConfig );
	}

	/**
	 * Rebuilds one scene from a refresh command by passing its fields to assignScene.
	 */
	private void refreshScene( MessageEndpoint endpoint, AgentChannelMessage agentCommand )
	{
		//Only the current scene is removed from the project, not the complete project, hence assignScene is used
		RefreshScene refreshScene = agentCommand.getRefreshScene();
		assignScene( endpoint, refreshScene.getWsdlProjectVersion(), refreshScene.getWsdlProjectId(), refreshScene.getProjectFilename(), agentCommand.getProjectId(), refreshScene.getWsdlTestId(), refreshScene.getSceneId(), refreshScene.getSceneVersion(), refreshScene.getSceneDefinition() );
	}

	/**
	 * Echoes the received command back on AGENT_CHANNEL with the agent's current absolute time
	 * added to the time check.
	 */
	private boolean doTimeCheck( MessageEndpoint endpoint, AgentChannelMessage agentCommand )
	{
		TimeCheck timeCheck = agentCommand.getTimeCheck();

		WireMessage timeCheckMessage = PayloadConverter.wrapAgentPayload(agentCommand.toBuilder()
				.setTimeCheck( timeCheck.toBuilder()
						.setAgentTimeMillis( AbsoluteTime.currentTimeMillis() ) )
				.build() );

		endpoint.sendMessage( AgentItem.AGENT_CHANNEL, timeCheckMessage );
		// The echo is sent regardless of the result; the return value only tells handleMessage
		// whether to stop.
		return agentCommand.hasTimeCheck();
	}

	/**
	 * Connection changes need no handling; the method body is empty.
	 */
	@Override public void handleConnectionChange( MessageEndpoint endpoint, boolean connected )
	{

	}



}
