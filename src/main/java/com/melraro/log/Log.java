/*
 * Sends tagged messages straight to android.util.Log when DEBUG is set. When it is not, only
 * levels at or above PERMANENT_PRIORITY go through the replaceable printer P. Levels follow
 * Android's numbering, verbose 2 through assert 7, so the default of 5 keeps warn, error and wtf
 * output. The non-debug path formats a line as date, time, level name, tag, a tab and the message,
 * then hands it to P.
 */
package com.melraro.log;

import android.annotation.TargetApi;
import android.os.Build;

public class Log
{
	public static boolean DEBUG = false;
	
	/**
	 * 永久性记录级别，不论DEBUG=true/fasle，如果级别高于该值就会记录
	 */
	public static int PERMANENT_PRIORITY = 5;
	
	public static final String TAG = "MC_LOG";
	
	/**
	 * The default printer writes every line to logcat at debug level under MC_LOG and prints
	 * throwables to standard error; assign another LogPrinter to redirect output.
	 */
	public static LogPrinter P = new LogPrinter(TAG)
	{
		@Override
		public void println(String string)
		{
			android.util.Log.d(TAG, string);
		}

		@Override
		public void println(Throwable e)
		{
			e.printStackTrace();
		}};
			
	public abstract static class LogPrinter
	{
		final String TAG;

		public LogPrinter(String tAG)
		{
			TAG = tAG;
		}
		
		public abstract void println(String string);
		public abstract void println(Throwable e);
	};
	
	public static void d(String tag, String msg)
	{
		if(DEBUG)
			android.util.Log.d(tag, msg);
		else if(PERMANENT_PRIORITY <= 3)
		{
			long currentTm = System.currentTimeMillis();
			// %tF and %tT both read currentTm, so the date as year-month-day and the time as
			// hour:minute:second describe the same instant.
			P.println(String.format("%tF %tT %s:%s\t%s", currentTm, currentTm, "DEBUG", tag, msg));
		}
	}
	
	public static void i(String tag, String msg)
	{
		if(DEBUG)
			android.util.Log.i(tag, msg);
		else if(PERMANENT_PRIORITY <= 4)
		{
			long currentTm = System.currentTimeMillis();
			P.println(String.format("%tF %tT %s:%s\t%s", currentTm, currentTm, "INFO", tag, msg));
		}
	}
	
	public static void e(String tag, String msg)
	{
		if(DEBUG)
			android.util.Log.e(tag, msg);
		else if(PERMANENT_PRIORITY <= 6)
		{
			long currentTm = System.currentTimeMillis();
			P.println(String.format("%tF %tT %s:%s\t%s", currentTm, currentTm, "ERROR", tag, msg));
		}
	}
	
	public static void w(String tag, String msg)
	{
		if(DEBUG)
			android.util.Log.w(tag, msg);
		else if(PERMANENT_PRIORITY <= 5)
		{
			long currentTm = System.currentTimeMillis();
			P.println(String.format("%tF %tT %s:%s\t%s", currentTm, currentTm, "WARN", tag, msg));
		}
	}
	
	public static void v(String tag, String msg)
	{
		if(DEBUG)
			android.util.Log.v(tag, msg);
		else if(PERMANENT_PRIORITY <= 2)
		{
			long currentTm = System.currentTimeMillis();
			P.println(String.format("%tF %tT %s:%s\t%s", currentTm, currentTm, "VERBOSE", tag, msg));
		}
	}
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static void wtf(String tag, String msg)
	{
		if(DEBUG)
		{
			// Below API 8 the wtf call is unavailable, so the message falls back to error level.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				android.util.Log.wtf(tag, msg);
			else
				e(tag, msg);
		}
		else if(PERMANENT_PRIORITY <= 7)
		{
			long currentTm = System.currentTimeMillis();
			P.println(String.format("%tF %tT %s:%s\t%s", currentTm, currentTm, "WTF", tag, msg));
		}
	}
	
	/**
	 * Skips both the DEBUG flag and the priority check, so these lines always reach P.
	 */
	public static void println(String str)
	{
		P.println(str);
	}
	
	public static void println(Throwable e)
	{
		P.println(e);
	}
}
