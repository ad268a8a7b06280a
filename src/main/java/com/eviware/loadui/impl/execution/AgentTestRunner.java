package com.eviware.loadui.impl.execution;

/**
 * Runs the agent's test executions.
 */
public class AgentTestRunner
{
	public int getRunningExecutionCount()
	{
		// Nothing on this agent starts an execution yet, so none is ever running.
		return 0;
	}
}
