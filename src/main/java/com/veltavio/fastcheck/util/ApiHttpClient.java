/*
 * Sends asynchronous GET and POST requests through one shared static AsyncHttpClient to URLs built
 * from the logged-in user's service unit. setHttpClient must run before any other call, because
 * get, post and setCookie all use the client it stores.
 */
package com.veltavio.fastcheck.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.db.UserUnit;

import org.apache.http.client.CookieStore;

/**
 * 网络请求：动作名拼接到所选服务单位的地址之后（http://serverHost:serverPort/serverPath/动作名）
 */
public class ApiHttpClient {

    private static AsyncHttpClient client;

    public static void setHttpClient(AsyncHttpClient c) {
        // Every request made through this client times out after 20 seconds.
        client = c;
        client.setTimeout(20 * 1000);
    }

    public static AsyncHttpClient getHttpClient() {
        return client;
    }

    public static CookieStore getCookie(Context context) {
        // Each call returns a new PersistentCookieStore for the given context; it is not cached
        // here.
        return new PersistentCookieStore(context);
    }

    public static void setCookie(CookieStore cookieStore) {
        client.setCookieStore(cookieStore);
    }

    public static String getAbsoluteApiUrl(String action) {
        UserUnit unit = AppContext.getInstance().getUserUnit();
        StringBuilder url = new StringBuilder("http://").append(unit.getServerHost());
        if (unit.getServerPort() != null && unit.getServerPort().length() > 0) {
            url.append(':').append(unit.getServerPort());
        }
        url.append('/');
        String path = unit.getServerPath();
        // A path made only of slashes is skipped, so no empty segment appears. Only outer slashes
        // are trimmed; inner slashes such as "a/b" are kept.
        if (path != null && path.replace("/", "").length() > 0) {
            url.append(path.replaceAll("^/+|/+$", "")).append('/');
        }
        return url.append(action).toString();
    }

    public static void get(String action, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(getAbsoluteApiUrl(action), params, handler);
    }

    public static void post(String action, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(getAbsoluteApiUrl(action), params, handler);
    }
}
