package com.eviware.soapui.config;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * Stand-in for the host program's test case settings: the parsed test case XML.
 */
public class TestCaseConfig
{
	private final XmlObject xml;

	private TestCaseConfig( XmlObject xml )
	{
		this.xml = xml;
	}

	public static class Factory
	{
		public static TestCaseConfig parse( String xml ) throws XmlException
		{
			return new TestCaseConfig( XmlObject.Factory.parse( xml ) );
		}
	}
}
