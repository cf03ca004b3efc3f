/*
 * Forwards messages to android.util.Log under one fixed tag at debug, error, info, verbose and
 * warning levels, each with an optional Throwable. Every method checks SdkConfig.isLoggingEnabled
 * on each call, so a change to that setting applies at once, and nothing is written while it is
 * false.
 */
package unnamed;

import android.util.Log;

/**
 * Simple logger for the sdk only. Based on SdkConfig.isLoggingEnabled();
 *
 * @hide
 */
public final class Logger
{
	/**
	 * The same tag the direct Log.e calls in AdvertisingId use, so one tag filter shows both.
	 */
	private final static String TAG = "GemiusSDK";

	public static void d(String msg)
	{
		if (SdkConfig.isLoggingEnabled())
		{
			Log.d(TAG, msg);
		}
	}

	public static void d(String msg, Throwable th)
	{
		if (SdkConfig.isLoggingEnabled())
		{
			Log.d(TAG, msg, th);
		}
	}

	public static void e(String msg)
	{
		if (SdkConfig.isLoggingEnabled())
		{
			Log.e(TAG, msg);
		}
	}

	public static void e(String msg, Throwable th)
	{
		if (SdkConfig.isLoggingEnabled())
		{
			Log.e(TAG, msg, th);
		}
	}

	public static void i(String msg)
	{
		if (SdkConfig.isLoggingEnabled())
		{
			Log.i(TAG, msg);
		}
	}

	public static void i(String msg, Throwable th)
	{
		if (SdkConfig.isLoggingEnabled())
		{
			Log.i(TAG, msg, th);
		}
	}

	public static void v(String msg)
	{
		if (SdkConfig.isLoggingEnabled())
		{
			Log.v(TAG, msg);
		}
	}

	public static void v(String msg, Throwable th)
	{
		if (SdkConfig.isLoggingEnabled())
		{
			Log.v(TAG, msg, th);
		}
	}

	public static void w(String msg)
	{
		if (SdkConfig.isLoggingEnabled())
		{
			Log.w(TAG, msg);
		}
	}

	public static void w(String msg, Throwable th)
	{
		if (SdkConfig.isLoggingEnabled())
		{
			Log.w(TAG, msg, th);
		}
	}
}
