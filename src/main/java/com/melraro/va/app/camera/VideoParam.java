/*
 * Holds camera and video settings as an untyped map keyed by the KEY_ constants. The type in each
 * key name is the type the typed getters expect. getIntParam and getBooleanParam cast the stored
 * object, so a value of another type throws ClassCastException. An absent key or a null value
 * gives the caller's default.
 */
package com.melraro.va.app.camera;

import java.util.HashMap;
import java.util.Map;

public class VideoParam {
	
	public static final String KEY_INT_VIDEO_QUALITY = "quality";
	public static final String KEY_INT_BIT_RATE = "bit_rate";
	public static final String KEY_INT_PREVIEW_HEIGHT = "height";
	public static final String KEY_INT_PREVIEW_WIDTH = "width";
	public static final String KEY_INT_FRAME_RATE = "frame_rate";
	public static final String KEY_BOOLEAN_ENCODE_COMPATIBILITY = "encode_compatibility";
	/**
	 * Screen rotation, kept in its own entry apart from KEY_INT_BIT_RATE.
	 */
	public static final String KEY_INT_SCREEN_ROTATION = "screen_rotation";
	public static final String KEY_INT_TAKE_PICTURE_JPEG_QUALITY = "jpeg_quality";
	public static final  String KEY_INT_TAKE_PICTURE_HEIGHT = "take_picture_height";
	public static final  String KEY_INT_TAKE_PICTURE_WIDTH = "take_picture_width";
	public static final  String KEY_INT_FRAME_ROTATE_DEGREE = "frame_rotate_degree";
	public static final String KEY_INT_DISPLAY_ROTATE_DEGREE = "display_rotate_degree";
	public static final String KEY_INT_CAMERA_ID = "camera_id";
	public static final String KEY_BOOLEAN_EXTERNAL_CAMERA = "external_camera";

	private Map<String, Object> params = new HashMap<String, Object>();
	
	
	/**
	 * Replaces any earlier value for the same key; storing null later reads back as the default.
	 */
	public void putParam(String key, Object value){
		params.put(key, value);
	}
	
	public Object getParam(String key){
		return params.get(key);
	}
	
	/**
	 * The cast unboxes, so for example a Long stored under KEY_INT_BIT_RATE throws instead of
	 * converting.
	 */
	public int getIntParam(String key, int defaultValue){
		Object obj = getParam(key);
		return obj != null ? (Integer)obj : defaultValue;
	}
	
	public boolean getBooleanParam(String key, boolean defaultValue){
		Object obj = getParam(key);
		return obj != null ? (Boolean)obj : defaultValue;
	}
	
}
