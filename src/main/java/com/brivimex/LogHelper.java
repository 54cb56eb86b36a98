/*
 * Wraps android.util.Log with a shared tag prefix, a build-time switch and splitting of long
 * messages. Each level method calls log only when BuildConfig.DEBUG_MODE is set. log then checks
 * Log.isLoggable for the prefixed tag, joins the message parts with any stack trace, and prints
 * the result.
 */
package com.brivimex;

import android.util.Log;

/**
 * Helper class for logging.
 */
public class LogHelper
{
	private static final String LOG_PREFIX = "LC___";
	private static final int    LOG_PREFIX_LENGTH = LOG_PREFIX.length();
	/**
	 * makeLogTag keeps every tag within this length, prefix included.
	 */
	private static final int    MAX_LOG_TAG_LENGTH = 23;

	public static String makeLogTag(final String str)
	{
		// Allows 18 characters after the 5-character prefix. A longer name is cut to 17, so a
		// 20-character class name yields a 22-character tag.
		if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH)
			return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);

		return LOG_PREFIX + str;
	}

	public static String makeLogTag(final Class clazz)
	{
		return makeLogTag(clazz.getSimpleName());
	}

	public static void v(final String tag, final Object... msg)
	{
		if (BuildConfig.DEBUG_MODE)
		{
			log(tag, android.util.Log.VERBOSE, null, msg);
		}
	}

	public static void d(final String tag, final Object... msg)
	{
		if (BuildConfig.DEBUG_MODE)
		{
			log(tag, android.util.Log.DEBUG, null, msg);
		}
	}

	public static void i(final String tag, final Object... msg)
	{
		if (BuildConfig.DEBUG_MODE)
		{
			log(tag, android.util.Log.INFO, null, msg);
		}
	}

	public static void w(final String tag, final Object... msg)
	{
		if (BuildConfig.DEBUG_MODE)
		{
			log(tag, android.util.Log.WARN, null, msg);
		}
	}

	public static void w(final String tag, final Throwable t, final Object... msg)
	{
		if (BuildConfig.DEBUG_MODE)
		{
			log(tag, android.util.Log.WARN, t, msg);
		}
	}

	public static void e(final String tag, final Object... msg)
	{
		if (BuildConfig.DEBUG_MODE)
		{
			log(tag, android.util.Log.ERROR, null, msg);
		}
	}

	public static void e(final String tag, final Throwable t, final Object... msg)
	{
		if (BuildConfig.DEBUG_MODE)
		{
			log(tag, android.util.Log.ERROR, t, msg);
		}
	}

	public static void log(final String tag, final int level, final Throwable t, final Object... msg)
	{
		if (!Log.isLoggable(makeLogTag(tag), level))
			return;

		String message = null;
		// A single part with no throwable is printed through its own toString. Otherwise all parts
		// are joined with no separator, and any stack trace follows on a new line.
		if (t == null && msg != null && msg.length == 1)
			message = msg[0].toString();
		else
		{
			StringBuilder sb = new StringBuilder();
			if (msg != null)
				for (Object m : msg)
					sb.append(m);
			if (t != null)
				sb.append("\n").append(Log.getStackTraceString(t));
			message = sb.toString();
		}

		// Prints 1024-character pieces, each as its own log line. A 2500-character message prints
		// 0-1024, 1024-2048 and 2048-2500.
		if (message.length() > 1024)
		{
			// Break up the message into chunks and print them to the log
			for (int i = 0; i <= message.length() / 1024; i++)
			{
				int start = i * 1024;
				int end = (i + 1) * 1024;
				end = end > message.length() ? message.length() : end;
				android.util.Log.println(level, makeLogTag(tag), message.substring(start, end));
			}
		}
		else
			android.util.Log.println(level, makeLogTag(tag), message);
	}
}
