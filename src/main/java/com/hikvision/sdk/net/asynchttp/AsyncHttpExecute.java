/*
 * Singleton around one AsyncHttpClient. The execute overloads send a GET, a form POST or a JSON
 * POST, and each result goes to the given NetCallBack. parser turns an XML fragment cut from a
 * reply into a bean through SDKUtil.parseXML, adding the root end tag when it is missing.
 */
package com.hikvision.sdk.net.asynchttp;

import android.content.Context;

import com.google.gson.JsonObject;
import com.hikvision.sdk.utils.SDKUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * http请求执行：平台接口(GET/POST)和MAG的json命令
 */
public class AsyncHttpExecute {

    private static volatile AsyncHttpExecute mIns;

    /**
     * One client serves every request, so its settings apply to all of them.
     */
    private final AsyncHttpClient mClient = new AsyncHttpClient();

    private AsyncHttpExecute() {
    }

    public static AsyncHttpExecute getIns() {
        if (mIns == null) {
            synchronized (AsyncHttpExecute.class) {
                if (mIns == null) {
                    mIns = new AsyncHttpExecute();
                }
            }
        }
        return mIns;
    }

    /**
     * GET，参数已拼在url上
     */
    public void execute(String url, NetCallBack callBack) {
        mClient.get(url, callBack);
    }

    /**
     * POST表单参数
     */
    public void execute(String url, RequestParams params, NetCallBack callBack) {
        mClient.post(url, params, callBack);
    }

    /**
     * POST到MAG：jsonCmd命令和xml内容打包成json
     */
    public void execute(Context context, String url, int jsonCmd, String xml, NetCallBack callBack)
            throws UnsupportedEncodingException {
        // The body is packageMagXml's JSON encoded as UTF-8 and sent as application/json; an
        // encoding failure propagates to the caller.
        StringEntity entity = new StringEntity(packageMagXml(jsonCmd, xml), "UTF-8");
        mClient.post(context, url, entity, "application/json", callBack);
    }

    /**
     * MAG命令包：{"cmd":命令号,"xml":"xml内容"}
     */
    public String packageMagXml(int cmd, String xml) {
        // Gson escapes the xml text, so quotes and line breaks in it stay inside the JSON string
        // value.
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        json.addProperty("xml", xml);
        return json.toString();
    }

    /**
     * 解析从应答中截出的xml片段（以根元素开头，可缺根元素的结束标记）
     */
    public Object parser(String xml, Class<?> cls) {
        // Empty input or text not starting with '<' gives null without parsing.
        if (SDKUtil.isEmpty(xml) || !xml.startsWith("<")) {
            return null;
        }
        int nameEnd = 1;
        // The root name ends at the first space, '/' or '>'; for <Params BComplete...> the name is
        // Params and the end tag is </Params>.
        while (nameEnd < xml.length() && " />".indexOf(xml.charAt(nameEnd)) < 0) {
            nameEnd++;
        }
        String endTag = "</" + xml.substring(1, nameEnd) + ">";
        // Trailing whitespace is ignored in the check; when the tag is missing it is appended
        // after that whitespace.
        if (!xml.trim().endsWith(endTag)) {
            xml = xml + endTag;
        }
        return SDKUtil.parseXML(xml, cls);
    }
}
