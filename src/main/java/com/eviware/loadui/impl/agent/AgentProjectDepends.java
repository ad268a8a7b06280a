package com.eviware.loadui.impl.agent;

/**
 * A file that a project depends on: its path on the controller and the agent's copy of it.
 */
public class AgentProjectDepends
{
	private final String controllerFileName;
	private final String agentFileName;
	/**
	 * volatile, so a value set on one thread is seen by readers on others. It starts false.
	 */
	private volatile boolean needRefreshFile;

	public AgentProjectDepends( String controllerFileName, String agentFileName )
	{
		this.controllerFileName = controllerFileName;
		this.agentFileName = agentFileName;
	}

	public String getControllerFileName()
	{
		return controllerFileName;
	}

	public String getAgentFileName()
	{
		return agentFileName;
	}

	public boolean getNeedRefreshFile()
	{
		return needRefreshFile;
	}

	public void setNeedRefreshFile( boolean needRefreshFile )
	{
		this.needRefreshFile = needRefreshFile;
	}
}
