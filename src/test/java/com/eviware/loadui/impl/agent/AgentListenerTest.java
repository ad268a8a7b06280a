/*
 * Drives the shared agent end to end: startAgent starts it once on a free port with a temporary
 * data directory, copies standard error into a buffer for log checks, and queues each new
 * server-side connection. Each test opens its own socket, then sends and reads length-delimited
 * frames on the agent channel. Projects, scenes and settings persist between tests, so each test
 * uses its own ids.
 */
package com.eviware.loadui.impl.agent;

import com.eviware.loadui.api.messaging.MessageEndpoint;
import com.eviware.loadui.api.messaging.ServerEndpoint;
import com.eviware.loadui.api.model.AgentItem;
import com.eviware.loadui.controller.StandInController;
import com.eviware.loadui.impl.LoadUIConversionService;
import com.eviware.loadui.impl.messaging.SocketServerEndpoint;
import com.eviware.loadui.util.BeanInjector;
import com.eviware.soapui.impl.wsdl.WsdlProjectPro;
import com.eviware.soapui.settings.SSLSettings;
import com.google.protobuf.TextFormat;
import com.smartbear.loadui.proto.WireMessages.AgentChannelMessage;
import com.smartbear.loadui.proto.WireMessages.WireMessage;
import com.smartbear.ready.core.ApplicationEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Drives the agent, as its start joins it, over TCP as a controller does.
 */
public class AgentListenerTest
{
	/**
	 * Holds everything written to standard error since startup; text from earlier tests stays in
	 * it, so awaitLog can match that text too.
	 */
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private static final BlockingQueue<MessageEndpoint> endpoints = new LinkedBlockingQueue<>();
	private static ControllerImpl controller;
	private static SocketServerEndpoint server;
	private static File data;
	private Socket socket;
	private MessageEndpoint endpoint;

	@BeforeClass public static void startAgent() throws IOException
	{
		data = Files.createTempDirectory( "agent" ).toFile();
		// Set before the agent starts; the tests then expect its files under loadui in this
		// directory.
		System.setProperty( "agent.data", data.getPath() );
		System.setErr( new PrintStream( new TeeOutputStream( System.err, log ), true ) );
		controller = AgentMain.start( 0 );
		server = ( SocketServerEndpoint )BeanInjector.getBean( ServerEndpoint.class );
		server.addConnectionListener( ( connection, connected ) -> {
			if( connected )
				endpoints.add( connection );
		} );
	}

	@Before public void connect() throws Exception
	{
		socket = new Socket( "localhost", server.getPort() );
		// Each read fails with SocketTimeoutException after 5 seconds instead of hanging.
		socket.setSoTimeout( 5000 );
		// This is this socket's endpoint only while tests connect one at a time; poll gives null
		// after 5 seconds without a connection.
		endpoint = endpoints.poll( 5, TimeUnit.SECONDS );
	}

	@After public void disconnect() throws IOException
	{
		socket.close();
	}

	private void send( String channel, AgentChannelMessage message ) throws IOException
	{
		WireMessage.newBuilder().setChannel( channel ).setAgentCommand( message ).build().writeDelimitedTo( socket.getOutputStream() );
	}

	private static AgentChannelMessage parse( String text ) throws IOException
	{
		AgentChannelMessage.Builder message = AgentChannelMessage.newBuilder();
		TextFormat.merge( text, message );
		return message.build();
	}

	private void send( String text ) throws IOException
	{
		send( AgentItem.AGENT_CHANNEL, parse( text ) );
	}

	private AgentChannelMessage receive() throws IOException
	{
		WireMessage message = WireMessage.parseDelimitedFrom( socket.getInputStream() );
		assertEquals( AgentItem.AGENT_CHANNEL, message.getChannel() );
		return message.getAgentCommand();
	}

	private void answer() throws IOException
	{
		// The agent's next message must be a file request, since answer returns null for any other
		// message and null cannot be set as the agent command.
		send( AgentItem.AGENT_CHANNEL, StandInController.answer( receive() ) );
	}

	private static void await( BooleanSupplier condition ) throws InterruptedException
	{
		// Checks every 50 ms and fails on the 100th miss, so a condition gets about 100 × 50 =
		// 5000 ms.
		for( int i = 0; !condition.getAsBoolean(); i++ )
		{
			assertTrue( "Timed out", i < 100 );
			Thread.sleep( 50 );
		}
	}

	private static void awaitLog( String text ) throws InterruptedException
	{
		await( () -> log.toString().contains( text ) );
	}

	private static String compress( String text ) throws IOException
	{
		return StandInController.compress( text.getBytes() );
	}

	private void sendProject( String id, String version, String fileName, String files ) throws IOException
	{
		// Ids and version go unescaped into single-quoted attributes, so they must not contain a
		// single quote; files is raw XML placed inside the root.
		String xml = "<project id='" + id + "' projectVersion='" + version + "'>" + files + "</project>";
		send( "project_id: '" + id + "' project_definition { project_filename: '" + fileName + "' wsdl_project_version: '" + version
				+ "' project_definition: '" + compress( xml ) + "' }" );
	}

	private static LoadUIConversionService projects()
	{
		return BeanInjector.getBean( LoadUIConversionService.class );
	}

	@Test public void messagesOnTheAgentChannelReachTheListenerWhoseFailureIsLogged() throws Exception
	{
		// The /other frame reaches no agent listener, and max_threads 0 is expected to fail inside
		// the listener and be logged; the first reply is still the time check's, so the connection
		// survived both.
		send( "/other", parse( "project_id: 'other' time_check { }" ) );
		send( "set_max_threads { max_threads: 0 }" );
		send( "project_id: 'agent' time_check { }" );
		assertEquals( "agent", receive().getProjectId() );
		awaitLog( "A message listener failed." );
	}

	@Test public void timeCheckComesBackWithAgentTime() throws Exception
	{
		// Taken before sending, so a time the agent reads after getting the request cannot be
		// smaller on the same clock.
		long before = System.currentTimeMillis();
		send( "project_id: 'p' time_check { }" );
		AgentChannelMessage reply = receive();
		assertEquals( "p", reply.getProjectId() );
		assertTrue( reply.getTimeCheck().getAgentTimeMillis() >= before );
	}

	@Test public void projectBeforeRunCheckTellsTheHeldVersion() throws Exception
	{
		send( "project_before_run_check { wsdl_project_version: 'b1' }" );
		AgentChannelMessage reply = receive();
		assertEquals( controller.getAgentId(), reply.getAgentId() );
		// No project of version b1 is loaded yet, so the agent reports an empty version.
		assertEquals( "", reply.getProjectBeforeRunCheckResponse().getAgentProjectVersion() );
		sendProject( "b", "b1", "b.xml", "" );
		receive();
		send( "project_before_run_check { wsdl_project_version: 'b1' }" );
		assertEquals( "b1", receive().getProjectBeforeRunCheckResponse().getAgentProjectVersion() );
	}

	@Test public void connectedClientIsLogged() throws Exception
	{
		send( "connected { hostname: 'ctl-host' }" );
		awaitLog( "A client has connected: ctl-host." );
	}

	@Test public void setMaxThreadsSetsTheExecutorMaximum() throws Exception
	{
		send( "set_max_threads { max_threads: 7 }" );
		// The message is handled on the agent's reader thread after send returns, hence the
		// polling.
		await( () -> controller.executor.getMaximumPoolSize() == 7 );
	}

	@Test public void targetsLimitSetsTheSamplesLimit() throws Exception
	{
		send( "project_id: 'lim' targets_limit { limit: 42 }" );
		// The item is keyed by this test's endpoint, and the limit is expected under the name
		// Samples.
		await( () -> controller.getProjectItem( endpoint, "lim", false ) != null );
		await( () -> Long.valueOf( 42 ).equals( controller.getProjectItem( endpoint, "lim", false ).limits.get( "Samples" ) ) );
	}

	@Test public void silentConnectionIsClosedAfterTheReconnectionTimeout() throws Exception
	{
		try
		{
			send( "set_reconnection_timeout { timeout_millis: 200 }" );
			// Nothing more is sent, so the agent's next read times out after 200 ms and the agent
			// closes the socket, which this side reads as end of stream, null.
			assertNull( WireMessage.parseDelimitedFrom( socket.getInputStream() ) );
		}
		finally
		{
			// The timeout is shared by every connection, so it is reset even when the assertion
			// fails.
			server.setReconnectionTimeout( 0 );
		}
	}

	@Test public void projectDefinitionIsWrittenImportedAndRegistered() throws Exception
	{
		sendProject( "imp", "i1", "imp.xml", "" );
		AgentChannelMessage reply = receive();
		assertTrue( reply.hasProjectLoaded() );
		assertEquals( controller.getAgentId(), reply.getAgentId() );
		assertEquals( "i1", reply.getProjectDefinition().getWsdlProjectVersion() );
		assertTrue( new File( data, "loadui/agent-projects/imp.xml" ).isFile() );
		assertSame( projects().getWsdlProject( "imp" ), projects().getWsdlProjectByVersion( "i1" ) );
		// assertSame alone would also pass if both lookups gave null.
		assertNotNull( projects().getWsdlProject( "imp" ) );
	}

	@Test public void badProjectDefinitionsAreRefused() throws Exception
	{
		// The space in 'no gzip' is outside the Base64 alphabet, so decoding fails and the
		// decompression error must be logged.
		send( "project_id: 'x' project_definition { project_filename: 'bad.xml' wsdl_project_version: 'x1' project_definition: 'no gzip' }" );
		awaitLog( "Failed to decompress a project definition." );
		// A file name leading out of the projects directory must be refused, and nothing may be
		// written outside that directory.
		sendProject( "out", "o1", "../x.xml", "" );
		awaitLog( "Failed to import a project." );
		assertFalse( new File( data, "loadui/x.xml" ).exists() );
		sendProject( "twice", "t1", "first.xml", "" );
		receive();
		// A second definition with an already loaded version gets no reply: the next reply read is
		// the one for next, and second.xml is never written.
		sendProject( "twice", "t1", "second.xml", "" );
		sendProject( "next", "n1", "next.xml", "" );
		assertEquals( "n1", receive().getProjectDefinition().getWsdlProjectVersion() );
		assertFalse( new File( data, "loadui/agent-projects/second.xml" ).exists() );
	}

	@Test public void dependenciesAreFetchedWhenTheirChecksumDiffers() throws Exception
	{
		File dependency = new File( data, "dependency.txt" );
		Files.writeString( dependency.toPath(), "hello" );
		// The file element names the dependency by the path the test wrote, which the agent's file
		// requests carry back so answer can read it.
		sendProject( "dep", "d1", "dep.xml", "<file>" + dependency + "</file>" );
		// The agent first reports the dependency as not refreshed, then asks for a file; after
		// that answer it reports the project loaded.
		assertFalse( receive().getProjectDependsRefreshed().getRefreshed() );
		answer();
		assertTrue( receive().hasProjectLoaded() );
		// The project points at an empty agent copy until the content arrives.
		File copy = new File( data, "loadui/agent-projects/dep/dependency.txt" );
		assertTrue( copy.isFile() );
		// The second answer serves the requested content, after which the copy holds the same
		// text.
		answer();
		assertTrue( receive().getProjectDependsRefreshed().getRefreshed() );
		assertEquals( "hello", Files.readString( copy.toPath() ) );

		// Refreshing again with an unchanged file takes one answered request before refreshed is
		// reported.
		send( "project_id: 'dep' refresh_project_depends { }" );
		assertFalse( receive().getProjectDependsRefreshed().getRefreshed() );
		answer();
		assertTrue( receive().getProjectDependsRefreshed().getRefreshed() );
	}

	private SceneAgent assign( String sceneId, String version ) throws IOException
	{
		send( "assign_scene { scene_id: '" + sceneId + "' scene_id_ref: '" + sceneId + "' scene_version: '" + version
				+ "' scene_definition: '" + compress( "<scene version='" + version + "'/>" ) + "' }" );
		// Assignment produces two scene version reports: an empty one before the scene is set,
		// then the assigned version.
		assertEquals( "", receive().getSceneVersion().getVersion() );
		assertEquals( version, receive().getSceneVersion().getVersion() );
		return controller.getSceneAgent( endpoint, sceneId );
	}

	@Test public void assignSceneRegistersAnAgentAndANewVersionReplacesIt() throws Exception
	{
		SceneAgent first = assign( "s1", "1" );
		assertTrue( first.isSceneAssigned() );
		// A new version for the same scene id must store a new SceneAgent and stop the old one.
		assertNotSame( first, assign( "s1", "2" ) );
		assertFalse( first.isRunning() );
	}

	@Test public void refreshSceneReplacesTheAgent() throws Exception
	{
		SceneAgent first = assign( "s2", "1" );
		send( "refresh_scene { scene_id: 's2' scene_version: '2' }" );
		assertEquals( "s2", receive().getSceneVersion().getSceneId() );
		assertNotSame( first, controller.getSceneAgent( endpoint, "s2" ) );
		assertFalse( first.isRunning() );
	}

	@Test public void unassignSceneStopsAndRemovesTheAgent() throws Exception
	{
		SceneAgent first = assign( "s3", "1" );
		send( "unassign_scene { scene_id: 's3' }" );
		await( () -> controller.getSceneAgent( endpoint, "s3" ) == null );
		assertFalse( first.isRunning() );
	}

	@Test public void onlyParsableTestCasesAreRegistered() throws Exception
	{
		send( "test_case_definition { test_case_id: 'tc1' test_case_definition: '<testCase/>' }" );
		// tc2's definition is unterminated XML, so it must be logged as invalid and left
		// unregistered, while tc1 is stored.
		send( "test_case_definition { test_case_id: 'tc2' test_case_definition: '<testCase' }" );
		awaitLog( "Invalid test case: tc2." );
		assertNotNull( projects().getTestCase( "tc1" ) );
		assertNull( projects().getTestCase( "tc2" ) );
	}

	@Test public void environmentDefinitionSetsTheActiveEnvironment() throws Exception
	{
		sendProject( "env", "e1", "env.xml", "" );
		receive();
		send( "environment_definition { wsdl_project_id: 'env' environment_name: 'staging' }" );
		send( "environment_definition { wsdl_project_id: 'unknown' environment_name: 'staging' }" );
		// Awaiting this line before the check relies on the agent handling the two messages in the
		// order they were sent.
		awaitLog( "Failed to set the project environment." );
		assertEquals( "staging", ( ( WsdlProjectPro )projects().getWsdlProject( "env" ) ).getActiveEnvironment() );
	}

	@Test public void globalSettingsSaveTheKeystoreOrClearIt() throws Exception
	{
		ApplicationEnvironment.Settings settings = ApplicationEnvironment.getSettings();
		File keystore = new File( data, "loadui/agent-projects/keystore" ).getAbsoluteFile();
		send( "global_settings { keystore: '" + compress( "secret" ) + "' keystore_password: 'pw' }" );
		await( () -> keystore.getPath().equals( settings.getString( SSLSettings.KEYSTORE ) ) );
		assertEquals( "pw", settings.getString( SSLSettings.KEYSTORE_PASSWORD ) );
		assertEquals( "secret", Files.readString( keystore.toPath() ) );
		// 'bad' does not decompress, so both keystore settings are expected to be cleared to empty
		// strings.
		send( "global_settings { keystore: 'bad' keystore_password: 'pw' }" );
		await( () -> "".equals( settings.getString( SSLSettings.KEYSTORE_PASSWORD ) ) );
		assertEquals( "", settings.getString( SSLSettings.KEYSTORE ) );
	}
}
