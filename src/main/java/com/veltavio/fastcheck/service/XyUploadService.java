/*
 * Uploads every destroy log held locally. A log whose work order has an empty code goes through
 * saveInputDestroyLog, and every other log goes through saveDestroyLog. A reply with code 1
 * deletes the local copy. The pending counter is shared by all handlers, and each one decrements
 * it whether its upload worked or failed. When the counter reaches zero the service broadcasts the
 * refresh action and stops itself. An empty or null list finishes at once.
 */
package com.veltavio.fastcheck.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;

import java.util.List;

/**
 * 上传本地保存的销毁记录（同 MovieViewActivity 的上传），全部结束后通知销毁列表刷新。
 */
public class XyUploadService extends Service {

    /**
     * Uploads still waiting for a reply. It is set to the full list size before any request is
     * sent, so it only reaches zero after the last reply comes in.
     */
    private int pending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<DestroyLog> destroyLogs = SyncData.getDestroyLogs();
        if (destroyLogs == null || destroyLogs.size() == 0) {
            finishUpload();
            return START_NOT_STICKY;
        }
        pending = destroyLogs.size();
        for (DestroyLog destroyLog : destroyLogs) {
            WorkOrder wo = destroyLog.getWorkOrder();
            if (TextUtils.isEmpty(wo.getCode())) {
                NetUtil.saveInputDestroyLog(destroyLog, wo, new UploadHandler(destroyLog));
            } else {
                NetUtil.saveDestroyLog(destroyLog, new UploadHandler(destroyLog));
            }
        }
        // No uploads are repeated if the system kills the service; logs that were not deleted stay
        // stored for the next start.
        return START_NOT_STICKY;
    }

    private void finishUpload() {
        sendBroadcast(new Intent("com.surridge.fastcheck.freshxy"));
        stopSelf();
    }

    private class UploadHandler extends BaseAsyncHttpResponseHandler {

        private final DestroyLog destroyLog;

        UploadHandler(DestroyLog destroyLog) {
            this.destroyLog = destroyLog;
        }

        @Override
        public void onSuccess(String json) {
            if (!TextUtils.isEmpty(json)) {
                Result bean = JSONObject.parseObject(json, Result.class);
                if (bean != null && bean.getCode() == 1) {
                    SyncData.deleteDestroyLog(destroyLog);
                }
            }
            // Counted even when the server rejects the upload, so one bad record cannot keep the
            // service running; that log simply stays stored.
            done();
        }

        @Override
        public void onFailure(String error) {
            done();
        }

        private void done() {
            pending--;
            if (pending <= 0) {
                finishUpload();
            }
        }
    }
}
