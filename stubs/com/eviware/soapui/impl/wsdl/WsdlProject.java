package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.config.ProjectConfig;
import com.eviware.soapui.support.resolver.ResolveContext;

import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host program's project, read from a project XML file: its root carries the id
 * and the projectVersion, and each element named file names a file the project depends on.
 */
public class WsdlProject
{
	private final Element root;
	private String resourceRoot;

	public WsdlProject( String path ) throws Exception
	{
		root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( path ) ).getDocumentElement();
	}

	public String getId()
	{
		return root.getAttribute( "id" );
	}

	public ProjectConfig getConfig()
	{
		return new ProjectConfig( root.getAttribute( "projectVersion" ) );
	}

	/**
	 * Adds a path to resolve for each file element; resolving it writes the new path into the element.
	 */
	public void resolve( ResolveContext context )
	{
		NodeList files = root.getElementsByTagName( "file" );
		for( int i = 0; i < files.getLength(); i++ )
		{
			Node file = files.item( i );
			context.addPathToResolve( file.getTextContent(), resolved -> file.setTextContent( resolved.getPath() ) );
		}
	}

	public void createAuthRelatedStuff()
	{
		// The stand-in has no authentication to set up.
	}

	public void setResourceRoot( String resourceRoot )
	{
		this.resourceRoot = resourceRoot;
	}
}
