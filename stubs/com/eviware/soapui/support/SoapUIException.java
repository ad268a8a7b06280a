package com.eviware.soapui.support;

/**
 * Stand-in for the host program's checked exception.
 */
public class SoapUIException extends Exception
{
}
