/*
 * Stores imported projects in two concurrent maps, one keyed by project id and one by project
 * version, plus test case configs by id; updateProject puts a project under both keys, so right
 * after that call both lookups return the same object.
 */
package com.eviware.loadui.impl;

import com.eviware.soapui.config.TestCaseConfig;
import com.eviware.soapui.impl.wsdl.WsdlProject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the projects that the agent imported, by id and by version, and the test cases it got, by id.
 */
public class LoadUIConversionService
{
	private final Map<String, WsdlProject> projectsById = new ConcurrentHashMap<>();
	private final Map<String, WsdlProject> projectsByVersion = new ConcurrentHashMap<>();
	private final Map<String, TestCaseConfig> testCases = new ConcurrentHashMap<>();

	public void updateProject( WsdlProject project )
	{
		projectsById.put( project.getId(), project );
		// A later project with the same version replaces this entry, while the older project's id
		// entry stays.
		projectsByVersion.put( project.getConfig().getProjectVersion(), project );
	}

	public WsdlProject getWsdlProject( String id )
	{
		return projectsById.get( id );
	}

	public WsdlProject getWsdlProjectByVersion( String version )
	{
		return projectsByVersion.get( version );
	}

	public boolean isProjectRegistered( String version )
	{
		return projectsByVersion.containsKey( version );
	}

	public void registerTestCase( String id, TestCaseConfig testCase )
	{
		testCases.put( id, testCase );
	}

	public TestCaseConfig getTestCase( String id )
	{
		return testCases.get( id );
	}
}
