package com.smartbear.ready.core;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the host program's paths: the data folder is the agent.data system property, or data.
 */
public class ReadyApiPaths
{
	public static Path relativeToReadyApiDataDir( String... names )
	{
		return Paths.get( System.getProperty( "agent.data", "data" ), names );
	}
}
