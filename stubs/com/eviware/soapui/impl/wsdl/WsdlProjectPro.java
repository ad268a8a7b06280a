package com.eviware.soapui.impl.wsdl;

/**
 * Stand-in for the host program's project with environments.
 */
public class WsdlProjectPro extends WsdlProject
{
	private String activeEnvironment;

	public WsdlProjectPro( String path ) throws Exception
	{
		super( path );
	}

	public void setActiveEnvironment( String name )
	{
		activeEnvironment = name;
	}

	public String getActiveEnvironment()
	{
		return activeEnvironment;
	}
}
