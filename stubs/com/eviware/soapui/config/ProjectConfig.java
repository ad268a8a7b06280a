package com.eviware.soapui.config;

/**
 * Stand-in for the host program's project settings.
 */
public class ProjectConfig
{
	private final String projectVersion;

	public ProjectConfig( String projectVersion )
	{
		this.projectVersion = projectVersion;
	}

	public String getProjectVersion()
	{
		return projectVersion;
	}
}
