package com.eviware.loadui.controller;

import com.eviware.loadui.api.model.AgentItem;
import com.google.protobuf.TextFormat;
import com.smartbear.load.utils.messaging.PayloadConverter;
import com.smartbear.loadui.proto.WireMessages.AgentChannelMessage;
import com.smartbear.loadui.proto.WireMessages.FileChecksumResponse;
import com.smartbear.loadui.proto.WireMessages.FileContentResponse;
import com.smartbear.loadui.proto.WireMessages.WireMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the controller program, to drive the agent by hand. Arguments: host and port of the agent.
 * Each non-empty line of standard input is an AgentChannelMessage in protobuf text format, sent on the
 * agent channel; each message from the agent is printed on one line, and its file requests are answered
 * from this program's own files. It ends when standard input ends.
 */
public class StandInController
{
	public static void main( String[] args ) throws IOException
	{
		try( Socket socket = new Socket( args[ 0 ], Integer.parseInt( args[ 1 ] ) ) )
		{
			OutputStream out = socket.getOutputStream();
			Thread reader = new Thread( () -> printAndAnswer( socket, out ) );
			reader.setDaemon( true );
			reader.start();
			BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
			for( String line = in.readLine(); line != null; line = in.readLine() )
			{
				if( !line.isBlank() )
				{
					AgentChannelMessage.Builder message = AgentChannelMessage.newBuilder();
					TextFormat.merge( line, message );
					send( out, message.build() );
				}
			}
		}
	}

	private static synchronized void send( OutputStream out, AgentChannelMessage message ) throws IOException
	{
		PayloadConverter.wrapAgentPayload( message ).toBuilder().setChannel( AgentItem.AGENT_CHANNEL ).build().writeDelimitedTo( out );
	}

	private static void printAndAnswer( Socket socket, OutputStream out )
	{
		try
		{
			for( WireMessage message; ( message = WireMessage.parseDelimitedFrom( socket.getInputStream() ) ) != null; )
			{
				System.out.println( TextFormat.printer().emittingSingleLine( true ).printToString( message.getAgentCommand() ) );
				AgentChannelMessage answer = answer( message.getAgentCommand() );
				if( answer != null )
				{
					send( out, answer );
				}
			}
		}
		catch( IOException e )
		{
			System.out.println( "Connection closed: " + e );
		}
	}

	/**
	 * Answers a file request of the agent as a controller does; other messages get no answer (null).
	 */
	public static AgentChannelMessage answer( AgentChannelMessage request ) throws IOException
	{
		AgentChannelMessage.Builder reply = AgentChannelMessage.newBuilder().setProjectId( request.getProjectId() );
		if( request.hasFileChecksumRequest() )
		{
			String name = request.getFileChecksumRequest().getFileName();
			return reply.setFileChecksumResponse( FileChecksumResponse.newBuilder().setFileName( name )
					.setChecksum( Long.toString( FileUtils.checksumCRC32( new File( name ) ) ) ) ).build();
		}
		if( request.hasFileContentRequest() )
		{
			String name = request.getFileContentRequest().getFileName();
			return reply.setFileContentResponse( FileContentResponse.newBuilder().setFileName( name )
					.setContent( compress( Files.readAllBytes( new File( name ).toPath() ) ) ) ).build();
		}
		return null;
	}

	/**
	 * Compresses as the agent expects: gzip, then Base64 text.
	 */
	public static String compress( byte[] data ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( GZIPOutputStream gzip = new GZIPOutputStream( bytes ) )
		{
			gzip.write( data );
		}
		return Base64.getEncoder().encodeToString( bytes.toByteArray() );
	}
}
