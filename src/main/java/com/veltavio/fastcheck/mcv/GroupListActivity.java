/*
 * Shows the contents of one group, whose index comes from the group_idx Intent extra, with 0
 * meaning the root group. Its sub-groups and cameras are read from the local store through helper
 * and kept in mStatistics, which the inherited list adapter reads through getCount, getItem and
 * bindView. MyQueryAndCacheTask first shows the locally cached rows. For the root group, or a
 * group not found locally, it then runs a server sync, rereads the store and, if the sync
 * succeeded, copies the database file into app storage. The camera status runnable only rereads
 * the local store. Tapping a group row opens another instance of this screen one level down, and
 * tapping a camera opens playback.
 */
package com.veltavio.fastcheck.mcv;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.melraro.pucamera.PUCamera;
import com.melraro.pucamera.PUCameraHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 摄像机列表的显示页面。
 *
 * 根据分组的索引号（通过 Intent 传递）动态的显示本分组下全部的分组和摄像机列表。
 *
 * 数据使用 {@link #executeBackgroundTask()} 来填充和更新。
 */
public class GroupListActivity extends StatisticsActivity {

    /**
     * Log tag used when the database copy finishes.
     */
    private static final String TAG = "GroupListActivity";
    /**
     * 执行一次耗时的数据同步操作。
     */
    @Override
    protected void executeBackgroundTask() {
        // Runs on the thread pool rather than AsyncTask's default serial executor, so it does not
        // wait behind other tasks; the returned handle is kept in task.
        this.task = new MyQueryAndCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 初始化摄像机异动信息的刷新。
     *
     * 摄像机的上下线等消息需要刷新UI显示的回调函数。
     * 通过一个普通的 AsyncTask 子任务来完成 UI 的刷新。
     */
    @Override
    protected void initCameraStatusChangeRunnable() {
        // Rereads only the local store, with no server sync, and swaps the new rows into
        // mStatistics on the UI thread.
        mRefreshUIRunnable = new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Object>() {
                    // 后台查询的结果，在 UI 线程中交给列表显示。
                    private Map<String, Object> root;
                    private List<Map<String, Object>> statistics;

                    @Override
                    protected Object doInBackground(Void... voids) {
                        int group_idx = getIntent().getIntExtra("group_idx", 0);
                        root = helper.getPUGroup(group_idx);
                        if(root != null) {
                            // statistics stays null when the group is not found, so the list then
                            // shows no rows, because getCount treats null as empty.
                            statistics = helper.getSubItem((int) root.get("idx"));
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        mStatistics = statistics;
                        if (root != null) {
                            setTitle(String.valueOf(root.get("name")));
                        }
                        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    /**
     * Rows currently shown; null until the first query finishes. The list is replaced as a whole
     * by assignment and never edited in place.
     */
    private List<Map<String, Object>> mStatistics;

    /**
     * 查询并缓存分组列表和摄像机信息的子任务。
     *
     * 任务开始会先重新显示本地数据库的内容。
     */
    public class MyQueryAndCacheTask extends AsyncTask<Void, Integer, Integer>
    {

        private Map<String, Object> root; //< 根节点的属性。
        private List<Map<String, Object>> statistics; //< 子节点的属性。

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // 0 is the only progress value published, and it means the cached local rows are ready
            // to show before any sync starts.
            if (values[0] == 0) {
                mStatistics = statistics;
                BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
                adapter.notifyDataSetChanged();
                if (root != null) {
                    setTitle(String.valueOf(root.get("name")));
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // null means the group could not be found even after a sync, or the background work
            // threw; the dialog cannot be cancelled, and confirming it closes this screen.
            if (result == null) {
                new AlertDialog.Builder(GroupListActivity.this)
                        .setMessage("没有获取到分组列表，可能服务器端没有配置分组。")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GroupListActivity.this.finish();
                            }
                        }).setCancelable(false).show();
            }
            else if (new Integer(0).equals(result)) {
                mStatistics = statistics;
                if (root != null) {
                    setTitle(String.valueOf(root.get("name")));
                }
                BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
                adapter.notifyDataSetChanged();
            }

        }

        @Override
        protected Integer doInBackground(Void... aVoid) {
            try {
                // Defaults to 0 when the extra is missing, which selects the root group and forces
                // the sync below.
                int group_idx = getIntent().getIntExtra("group_idx", 0);
                root = helper.getPUGroup(group_idx);
                if(root != null) {
                    statistics = helper.getSubItem((int) root.get("idx"));
                    // Shows the cached rows at once through onProgressUpdate while the sync below
                    // may still be running.
                    publishProgress(0);
                }

                // 本地不存在这个分组，或者是根分组时，需要同步一次数据。
                if(root == null || group_idx == 0)
                {
                    // The sync polls this callback, so cancelling the task can stop it; a result
                    // of 0 is treated as success below.
                    int result = helper.queryAndCache(McvMainActivity.mMC, new PUCameraHelper.Cancelable() {
                        @Override
                        public boolean isCancelled() {
                            return MyQueryAndCacheTask.this.isCancelled();
                        }
                    });
                    // Read again after the sync, because the group may only now exist in the local
                    // store.
                    root = helper.getPUGroup(group_idx);

                    if (root == null) {
                        return null;
                    }
                    statistics = helper.getSubItem((int)root.get("idx"));

                    if (result == 0) {
                        // 同步成功后保存一次数据库。
                        saveDumpInfo();
                    }
                    return result;
                }
                // A non-root group that was found locally is shown from cache only and reported as
                // success.
                return 0;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each caught exception is only printed, and this null then brings up the error
            // dialog.
            return null;
        }
    }

    /**
     * GroupListActivity 的适配器函数。填充单行数据。
     */
    @Override
    protected void bindView(View convertView, Map<String, Object> data) {
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView statistics = (TextView) convertView.findViewById(R.id.statistics);
        // type 0 marks a group row; any other value, including a missing one, is shown as a
        // camera.
        boolean isGroup = new Integer(0).equals(data.get("type"));
        name.setText(String.format("[%s] %s", isGroup?"分组":"摄像头", data.get("name")));

        // 一行显示两段包含不同内容的文字的方法:
        statistics.setText(null); // 清空， append 是追加内容。
        if(isGroup) {
            statistics.append("在线摄像头数：");
            statistics.append(String.valueOf(data.get("online_camera_count")));
            statistics.append("\t");
            statistics.append("摄像头总数：");
            statistics.append(String.valueOf(data.get("camera_count")));
        }
        else {
            // online equal to 1 shows as online; anything else, including a missing key, shows as
            // offline.
            statistics.append(new Integer(1).equals(data.get("online")) ?
                    "在线\n" : "离线\n");
            if (data.containsKey("lng")) {
                // Coordinates are optional and printed with four decimal places, so a longitude of
                // 116.39741 shows as 116.3974.
                statistics.append(String.format("经度:%.04f\t", data.get("lng")));
            }
            if (data.containsKey("lat")) {
                statistics.append(String.format("纬度:%.04f", data.get("lat")));
            }
        }
    }

    @Override
    protected int getCount() {
      return null != mStatistics ? mStatistics.size() : 0;
    }

    @Override
    protected Map<String, Object> getItem(int position) {
        // getCount reports 0 while mStatistics is null, so a valid position never reaches this
        // method with a null list.
        return mStatistics.get(position);
    }

    @Override
    protected long getItemId(int position) {
        return position;
    }

    /**
     * 列表点击，点击分组后进入下一组，点击摄像机后播放视频。
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> row = (Map<String,Object>) parent.getItemAtPosition(position);

        boolean isGroup = new Integer(0).equals(row.get("type"));

        if(isGroup) {
            // 下一个分组。
            int idx = (Integer)row.get("idx");
            Intent intent = new Intent(this, GroupListActivity.class);
            intent.putExtra("group_idx", idx);
            startActivity(intent);
        }
        else {
            // 摄像机，点击后播放视频。
            Intent intent = new Intent(this, PlayActivity.class);
            intent.putExtra(PUCamera.COL_CAMERA_IDX, (Integer) row.get("camera_idx"));
            intent.putExtra(PUCamera.COL_CAMERA_PUID,  (String) row.get("puid"));
            startActivity(intent);
        }
    }

    /**
     * Copies the local database file byte for byte to sdk_dump.db in the app's files directory,
     * replacing any earlier copy; it is called only after a successful sync. Failures are printed
     * and never reach the caller.
     */
    private void saveDumpInfo() {

        InputStream is = null;
        OutputStream os = null;
        try {
            os = new FileOutputStream(new File(getFilesDir(), "sdk_dump.db"));
            is = new FileInputStream(getDatabasePath("com.melraro.pucamera_db"));
            byte[] data = new byte[1024];

            // Reads up to 1024 bytes per pass and writes exactly the number read, stopping when
            // read returns -1 at end of file.
            for (int r = 0;-1 != (r = is.read(data));) {
                os.write(data, 0, r);
            }
            Log.i(TAG, "db copyed successed!!!");
            os.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed separately, so a failure while closing one does not skip
            // closing the other.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
