package com.eviware.soapui.model.workspace;

import com.eviware.soapui.impl.wsdl.WsdlProjectPro;

/**
 * Stand-in for the host program's workspace: it loads a project from its file, anew on each import.
 */
public class Workspace
{
	public ProjectImportResult importProjectOrUpdateWithResult( String path ) throws Exception
	{
		return new ProjectImportResult( new WsdlProjectPro( path ) );
	}
}
