/*
 * Gives the current wall-clock time in milliseconds, read from System.currentTimeMillis.
 */
package com.eviware.loadui.api.base;

public final class AbsoluteTime
{
	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}
}
