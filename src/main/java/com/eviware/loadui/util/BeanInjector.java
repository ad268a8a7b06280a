package com.eviware.loadui.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the beans that the agent's start registers, by type.
 */
public final class BeanInjector
{
	private static final Map<Class<?>, Object> beans = new ConcurrentHashMap<>();

	/**
	 * A later registration for the same type replaces the earlier one. A null bean throws
	 * NullPointerException.
	 */
	public static <T> void registerBean( Class<T> type, T bean )
	{
		beans.put( type, bean );
	}

	public static <T> T getBean( Class<T> type )
	{
		// An unregistered type gives null.
		return type.cast( beans.get( type ) );
	}
}
