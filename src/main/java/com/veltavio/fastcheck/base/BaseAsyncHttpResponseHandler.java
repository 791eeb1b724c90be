/*
 * Turns the library's byte-array HTTP callbacks into string callbacks, decoding bodies with the
 * platform default charset.
 */
package com.veltavio.fastcheck.base;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public abstract class BaseAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
    public abstract void onSuccess(String str);
    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // A null body becomes "", so onSuccess(String) never receives null.
        String result = responseBody == null ? "" : new String(responseBody);
        onSuccess(result);

    }

    public void onFailure(String str){
    }

    /**
     * Interface to AsyncHttpResponseHandler
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // A null body throws here, as does any exception from onFailure(String); either way
        // onFailure("") is called instead.
        try {
            onFailure(new String(responseBody));
        }catch (Exception e){
            onFailure("");
        }

    }
}
