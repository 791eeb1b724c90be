/*
 * Collects named stream options in one map of boxed values; the word after KEY_ in each constant
 * (STR, INT, BOOLEAN, LONG or PARCEL) names the setter its value goes with. Setters overwrite any
 * earlier value for the key. Getters unbox by casting, so the getter must match the setter used.
 * For example, a value stored with setInteger and read through getLong(key, 7) raises
 * ClassCastException internally and yields 7.
 */
package com.melraro.va;

import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class StreamParam {
	/**
	 * DTC模式
	 */
	public static final String KEY_STR_PRIVATE_PASSWORD = "private-password";
	/**
	 * VPU PULL
	 */
	public static final String KEY_BOOLEAN_PULL_MODE = "start-stream-pull-mode";
	public static final String KEY_STR_CODEC_NAME = "key-codec-name";
	/**
	 * 固定地址模式
	 */
	public static final String KEY_STR_FIXED_ADDRESS = "fixed-address";
	public static final String KEY_STR_FIXED_TOKEN = "fixed-token";
	public static final String KEY_INT_STREAM_TYPE = "stream-type";
	public static final String KEY_INT_STREAM_ID = "stream-id";
	public static final String KEY_INT_SCALL_MODE = "scall-mode";
	public static final String KEY_PARCEL_RESULT_RECEIVER = "result-receiver";
	public static final String KEY_BOOLEAN_FORBID_HW_ON_VIDEO = "forbid-hw-on-video";
	@Deprecated
	public static final String KEY_BOOLEAN_ASYNC_RELEASE_CODEC = "async-release-codec";
	public static final String KEY_BOOLEAN_PUSH_BLANK_BUFFERS_ON_STOP = "push-blank-buffers-on-stop";
	public static final String KEY_PARCEL_APM = "key-parcel-apm";
	public static final String KEY_INT_AUDIO_ENABLE = "audio-enable";
	public static final String KEY_INT_VIDEO_FIXED_TIME_US = "video-fixed-time";
	public static final String KEY_BOOLEAN_IGNORE_ENERGY = "ignore_energy";
	public static final String KEY_INT_FIXED_PORT = "fixed-port";
	
	public static final String KEY_INT_VIDEO_DELAY_US = "video-delay";
	public static final String KEY_LONG_DTC_TIMEOUT_MILLIS = "dtc-connect-timeout";

	/**
	 * A HashMap accepts null, so setString or setParcelable with null stores a key that
	 * containsKey reports, while getters treat it as missing.
	 */
	private Map<String, Object> mMap = new HashMap<String, Object>();

	public void setString(String key, String value)
	{
		mMap.put(key, value);
	}
	
	public final void setBoolean(String key, boolean value) {
		mMap.put(key, Boolean.valueOf(value));
	}

	public final void setInteger(String key, int value) {
		mMap.put(key, Integer.valueOf(value));
	}
	
	public final void setLong(String key, long value) {
		mMap.put(key, Long.valueOf(value));
	}

	public final void setFloat(String key, float value) {
		mMap.put(key, Float.valueOf(value));
	}
	
	public void setParcelable(String key, Parcelable value)
	{
		mMap.put(key, value);
	}
	
	/**
	 * A stored value that is not a Parcelable makes this cast throw ClassCastException.
	 */
	public Parcelable getParcelable(String key)
	{
		Object value = mMap.get(key);
		return value!=null?(Parcelable)value:null;
	}

	public final boolean containsKey(String key) {
		return mMap.containsKey(key);
	}
	
	/**
	 * Throws NullPointerException when the key is absent, because the null is unboxed to int, and
	 * ClassCastException when the value is not an Integer.
	 */
	public final int getInteger(String key)
	{
		return (Integer)mMap.get(key);
	}

	public final int getInteger(String key, int defaultValue) {
		try {
			return getInteger(key);
		} catch (NullPointerException e) {
			// no such field or field with a null value
		} catch (ClassCastException e) {
			// field with an incompatible type
		}

		return defaultValue;
	}
	
	/**
	 * Unlike the integer and long getters, this has no form without a default; a missing key or a
	 * non-Boolean value returns defaultValue.
	 */
	public final boolean getBoolean(String key, boolean defaultValue) {
		try {
			return (Boolean)mMap.get(key);
		} catch (NullPointerException e) {
			// no such field or field with a null value
		} catch (ClassCastException e) {
			// field with an incompatible type
		}

		return defaultValue;
	}
	
	public final long getLong(String key)
	{
		return (Long)mMap.get(key);
	}
	
	public final long getLong(String key, long defaultVal)
	{
		try {
			return getLong(key);
		} catch (NullPointerException e) {
			// no such field or field with a null value
		} catch (ClassCastException e) {
			// field with an incompatible type
		}

		return defaultVal;
	}
	
	public final float getFloat(String key)
	{
		return (Float)mMap.get(key);
	}
	
	/**
	 * Any stored type converts through String.valueOf, so an Integer 5 reads back as "5"; only
	 * absent or null values give null.
	 */
	public String getString(String key)
	{
		Object o = mMap.get(key);
		return o!=null?String.valueOf(o):null;
	}
}
