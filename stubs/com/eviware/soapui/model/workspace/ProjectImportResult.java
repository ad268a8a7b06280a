package com.eviware.soapui.model.workspace;

import com.eviware.soapui.impl.wsdl.WsdlProject;

/**
 * Stand-in for the host program's result of a project import.
 */
public class ProjectImportResult
{
	private final WsdlProject project;

	public ProjectImportResult( WsdlProject project )
	{
		this.project = project;
	}

	public WsdlProject getProject()
	{
		return project;
	}
}
