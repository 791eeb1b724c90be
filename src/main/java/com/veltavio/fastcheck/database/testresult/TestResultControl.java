/*
 * Wipes stored test results on a new background thread and reports the outcome to the caller's
 * Handler: message `what` 10 means the delete succeeded and -10 means it failed. Both overloads
 * call `TestResultDBManager.clearData`, so only `test_result` rows are removed and `checkStandard`
 * rows stay.
 */
package com.veltavio.fastcheck.database.testresult;

import android.content.Context;
import android.os.Handler;

import com.veltavio.fastcheck.util.MyLog;

/**
 * @ClassName: TestResultControl
 * @Description: 控制器
 */
public class TestResultControl {

    private static TestResultControl instance = null;

    
    public void clearAllData(final Handler handler, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyLog.i("=clearAllData==clearAllData==");
                // The database work runs off the calling thread; only the result message reaches
                // the Handler's looper. A null handler is allowed here, and the result is then
                // dropped.
                boolean flag = TestResultDBManager.getInstance(context).clearData();
                if (handler != null) {
                    if (flag) {
                        handler.sendEmptyMessage(10);
                    } else {
                        handler.sendEmptyMessage(-10);
                    }
                }
            }
        }).start();
    }
    

     
    
    /**
     * This overload sends to the handler without a null check, so callers must pass a non-null
     * Handler.
     */
    public void clearAllData(final Handler handler, final Context context, final String typeid) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                MyLog.i("=clearAllData====");
                boolean flag = TestResultDBManager.getInstance(context).clearData();
                if (flag) {
                    handler.sendEmptyMessage(10);
                } else {
                    handler.sendEmptyMessage(-10);
                }
            }
        }).start();
    }

     

  
     
}
