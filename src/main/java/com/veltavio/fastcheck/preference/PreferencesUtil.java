/*
 * Deletes the stored user record, kept under the USER key, from the app's public preferences
 * store.
 */
package com.veltavio.fastcheck.preference;

import android.content.Context;

public class PreferencesUtil {
	
	private static final String IS_LOGIN = "is_login";
	public static final String USER = "markInfo";
	public static String LOGIN_TYPE = "login_type";
	
	public static void removeMarkInfo(final Context context){
		PublicPreferences.getInstance(context).removeKey(PreferencesUtil.USER);
	}
}
