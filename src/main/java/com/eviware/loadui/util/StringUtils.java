/*
 * Helpers for text from the controller: Base64 text of gzip data decoded to bytes or to UTF-8
 * text, plus null-aware emptiness and case-insensitive equality checks.
 */
package com.eviware.loadui.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public final class StringUtils
{
	/**
	 * Decodes compressed text from the controller: Base64 text of gzip data.
	 */
	public static byte[] decompressBytes( String compressed ) throws IOException
	{
		byte[] gzipped;
		try
		{
			gzipped = Base64.getDecoder().decode( compressed );
		}
		catch( IllegalArgumentException e )
		{
			// Turning the unchecked decode error into an IOException lets callers catch bad Base64
			// and bad gzip alike.
			throw new IOException( "Not Base64 text", e );
		}
		// Data without a gzip header fails here with ZipException; the whole result is held in
		// memory.
		try( InputStream in = new GZIPInputStream( new ByteArrayInputStream( gzipped ) ) )
		{
			return in.readAllBytes();
		}
	}

	public static String decompressString( String compressed ) throws IOException
	{
		return new String( decompressBytes( compressed ), StandardCharsets.UTF_8 );
	}

	public static boolean isNullOrEmpty( String value )
	{
		return value == null || value.isEmpty();
	}

	public static boolean sameText( String first, String second )
	{
		// Two nulls count as equal, while null and text do not.
		return first == null ? second == null : first.equalsIgnoreCase( second );
	}
}
