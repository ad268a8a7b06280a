package com.eviware.soapui.support.resolver;

import com.eviware.soapui.impl.wsdl.WsdlProject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program's collection of the paths in a project that are to be resolved.
 */
public class ResolveContext
{
	private final List<PathToResolve> pathsToResolve = new ArrayList<>();

	/**
	 * This stub ignores the project, which the host program's class keeps.
	 */
	public ResolveContext( WsdlProject project )
	{
	}

	public void addPathToResolve( String path, FileResolver resolver )
	{
		pathsToResolve.add( new PathToResolve( path, resolver ) );
	}

	public List<PathToResolve> getPathsToResolve()
	{
		return pathsToResolve;
	}

	/**
	 * Points the project at a file found for a path.
	 */
	public interface FileResolver
	{
		void apply( File file );
	}

	public static class PathToResolve
	{
		private final String path;
		private final List<Object> resolvers;

		PathToResolve( String path, FileResolver resolver )
		{
			this.path = path;
			resolvers = List.of( resolver );
		}

		public String getPath()
		{
			return path;
		}

		// Until a resolver is applied, the path is the one the project names.
		public String getUnresolvedPath()
		{
			return path;
		}

		public List<Object> getResolvers()
		{
			return resolvers;
		}
	}
}
