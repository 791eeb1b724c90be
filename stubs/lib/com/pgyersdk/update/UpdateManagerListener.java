// Stand-in for the Pgyer SDK's update callback (a hosted service, not served by any registry).
package com.pgyersdk.update;

import com.alibaba.fastjson.JSON;
import com.pgyersdk.javabean.AppBean;

public abstract class UpdateManagerListener {

    public abstract void onUpdateAvailable(String result);

    public abstract void onNoUpdateAvailable();

    /** Reads the update data: {"versionCode","versionName","releaseNote","downloadURL"}. */
    public static AppBean getAppBeanFromString(String result) {
        return JSON.parseObject(result, AppBean.class);
    }
}
