/*
 * Rate-limits debug logging: with Log.DEBUG on, each call line emits at most one info message per
 * second, keyed only by line number, so same-numbered lines in other classes share one timer.
 */
package com.melraro.log;

import java.util.HashMap;
import java.util.Map;

public class SL
{
	private static Map<Integer, Long> sMap = new HashMap<>();
	public static void i(String TAG, String fmt, Object... args)
	{
		if(!Log.DEBUG)
			return;
		
		int line = 0;
		try
		{
			StackTraceElement element = Thread.currentThread().getStackTrace()[3];
			line = element.getLineNumber();
		}
		catch (Exception e)
		{
		}
		
		Long lastTime = sMap.get(line);
		if(lastTime == null || System.currentTimeMillis() - lastTime >= 1000)
		{
			Log.i(TAG, String.format(fmt, args));
			sMap.put(line, System.currentTimeMillis());
		}
	}
}
