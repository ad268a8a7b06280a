package com.smartbear.ready.core;

import com.eviware.soapui.model.workspace.Workspace;
import com.eviware.soapui.support.SoapUIException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host program's environment: its settings, kept in memory, and the agent's workspace.
 */
public class ApplicationEnvironment
{
	private static final Settings settings = new Settings();
	private static final Workspace workspace = new Workspace();

	public static Settings getSettings()
	{
		return settings;
	}

	public static Workspace agentWorkspace() throws SoapUIException
	{
		return workspace;
	}

	public static class Settings
	{
		private final Map<String, String> values = new ConcurrentHashMap<>();

		public void setString( String key, String value )
		{
			values.put( key, value );
		}

		public String getString( String key )
		{
			return values.get( key );
		}
	}
}
