/*
 * Shows one list row per sub-unit of the group tree held by a PUCameraHelper, with online and
 * total node and camera counts plus per-category counts, and opens NodelistActivity for a tapped
 * row. All the loading setup in onCreate runs only when McvMainActivity.mMC is non-null; otherwise
 * the list simply stays on its empty view. MyQueryAndCacheTask first shows whatever the helper
 * already holds, then runs queryAndCache and re-reads the root and sub-units, ending either in a
 * filled list or a blocking dialog that closes the activity. Online and offline broadcasts
 * schedule mRefreshUIRunnable, which re-reads the helper off the main thread. mRoot and
 * mStatistics are written only on the main thread and read by the adapter through this activity's
 * getCount and getItem.
 */
package com.veltavio.fastcheck.mcv;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.melraro.channel.MC;
import com.melraro.common.DisplayFilter;
import com.melraro.pucamera.PUCameraHelper;
import com.melraro.pucamera.PUGroup;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class StatisticsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "Statistics";
    protected ListView listView;
    /**
     * Kept only so onDestroy can cancel the initial query; the refresh tasks started by
     * mRefreshUIRunnable are not stored.
     */
    protected AsyncTask<Void,Integer,Integer> task;
    protected PUCameraHelper.PUCameraEventReceiver mCacheChange;
    protected Runnable mRefreshUIRunnable;
    private PUGroup mRoot;
    /**
     * Adapter positions map to entries through valueAt, so rows appear in ascending key order
     * rather than by any stored index.
     */
    private SparseArray<Map<String, Object>> mStatistics;
    PUCameraHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty));
        // The adapter holds no data of its own and delegates to the activity's protected getCount,
        // getItem and getItemId, so a subclass can change the rows by overriding those.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return StatisticsActivity.this.getCount();
            }

            @Override
            public Object getItem(int position) {
                return StatisticsActivity.this.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return StatisticsActivity.this.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as-is; bindView must reset every text it writes.
                if(convertView == null){
                    convertView = getLayoutInflater().inflate(R.layout.survailance_statistics_item,parent,false);
                }
                Map<String, Object> map = (Map<String, Object>) getItem(position);
                bindView(convertView,map);
                return convertView;
            }
        });

        MC mc = McvMainActivity.mMC;
        if(mc != null){
            String name = mc.getInfo().mUsr;
            helper = new PUCameraHelper(this, name);
            mCacheChange = new PUCameraHelper.PUCameraEventReceiver(helper, false) {
                @Override
                public void onCacheChanged() {
                    // Removing the pending callback before posting debounces bursts: three events
                    // 100 ms apart cause one refresh, 500 ms after the last event.
                    listView.removeCallbacks(mRefreshUIRunnable);
                    listView.postDelayed(mRefreshUIRunnable,500);
                }
            };
            // Only these two actions reach onCacheChanged; other helper events are not delivered
            // here.
            IntentFilter filter = new IntentFilter("E_PU_Offline");
            filter.addAction("E_PU_Online");
            LocalBroadcastManager.getInstance(this).registerReceiver(mCacheChange,filter);

            listView.setOnItemClickListener(this);

            executeBackgroundTask();

            initCameraStatusChangeRunnable();
        }
    }

    protected void initCameraStatusChangeRunnable() {
        mRefreshUIRunnable = new Runnable() {
            @Override
            public void run() {
                // executeOnExecutor with the thread pool keeps the refresh from waiting behind
                // MyQueryAndCacheTask, which was started with execute() and so runs on the serial
                // executor, possibly still inside queryAndCache.
                new AsyncTask<Void,Void,Object>() {
                    public PUGroup root;
                    public SparseArray<Map<String, Object>> statistics;

                    @Override
                    protected Object doInBackground(Void... params) {
                        root = helper.getRoot();
                        if (root != null) {
                            statistics = helper.getSubUnits(root);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // Unlike the initial task, a null root here shows no dialog: statistics
                        // stays null, so the list falls back to zero rows and the empty view.
                        mRoot = root;
                        mStatistics = statistics;

                        if (mRoot != null) {
                            setTitle(mRoot.getName());
                        }

                        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    protected void executeBackgroundTask(){
        task = new MyQueryAndCacheTask().execute();
    }

    protected int getCount(){
        // Before the first load finishes mStatistics is null, which yields zero rows.
        return mStatistics != null ? mStatistics.size(): 0;
    }

    protected Map<String, Object> getItem(int position){
        return mStatistics.valueAt(position);
    }

    protected long getItemId(int position){
        return position;
    }

    /**
     * Missing keys print as "null" because String.valueOf is applied to each map value;
     * setText(null) clears recycled text before appending.
     */
    protected void bindView(View convertView, Map<String, Object> map) {
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView statistics = (TextView) convertView.findViewById(R.id.statistics);

        name.setText(String.valueOf(map.get("name")));
        statistics.setText(null);
        statistics.append("在线主体数：");
        statistics.append(String.valueOf(map.get("online_node_count")));
        statistics.append("\t主体数：");
        statistics.append(String.valueOf(map.get("node_count")));
        statistics.append("\n");
        statistics.append("在线摄像头数：");
        statistics.append(String.valueOf(map.get("online_camera_count")));
        statistics.append("\t摄像头数：");
        statistics.append(String.valueOf(map.get("camera_count")));

        // The row's idx is used to fetch per-category counts from the helper on the main thread
        // during each bind.
        Integer idx = (Integer) map.get("idx");
        Map<String, Object> unitCategoryStatistics = helper.getUnitCategoryStatistics(idx);
        TextView category_statistics = (TextView) convertView.findViewById(R.id.category_statistics);
        category_statistics.setText(null);
        category_statistics.append("学校摄像头数：");
        category_statistics.append(String.valueOf(unitCategoryStatistics.get("school_camera_count")));
        category_statistics.append("\t学校主体数：");
        category_statistics.append(String.valueOf(unitCategoryStatistics.get("school_node_count")));
        category_statistics.append("\n");
        category_statistics.append("餐饮摄像头数：");
        category_statistics.append(String.valueOf(unitCategoryStatistics.get("restaurant_camera_count")));
        category_statistics.append("\t餐饮主体数：");
        category_statistics.append(String.valueOf(unitCategoryStatistics.get("restaurant_node_count")));
        category_statistics.append("\n");
        category_statistics.append("单位摄像头数：");
        category_statistics.append(String.valueOf(unitCategoryStatistics.get("company_camera_count")));
        category_statistics.append("\t单位主体数：");
        category_statistics.append(String.valueOf(unitCategoryStatistics.get("company_node_count")));
        category_statistics.append("\n");
        category_statistics.append("其它摄像头数：");
        category_statistics.append(String.valueOf(unitCategoryStatistics.get("other_camera_count")));
        category_statistics.append("\t其它主体数：");
        category_statistics.append(String.valueOf(unitCategoryStatistics.get("other_node_count")));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> data = (Map<String, Object>) parent.getItemAtPosition(position);
        // Unboxing throws if the row map lacks "idx"; the value is forwarded unchanged as the
        // "idx" extra.
        int idx = (Integer) data.get("idx");

        Intent intent = new Intent(this,NodelistActivity.class);
        intent.putExtra("idx",idx);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the worker thread, and the Cancelable handed to queryAndCache
        // reports the same cancelled state.
        if(task != null){
            task.cancel(true);
        }
        // Non-null only when mMC was present in onCreate, so unregistering matches the earlier
        // registration.
        if(mCacheChange != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCacheChange);
        }
        super.onDestroy();
    }

    public class MyQueryAndCacheTask extends AsyncTask<Void, Integer, Integer> {

        private PUGroup root;
        private SparseArray<Map<String, Object>> statistics;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // 0 is the only value doInBackground publishes; it signals that cached data was read
            // before the network query started.
            if(values[0] == 0){
                mRoot = root;
                mStatistics = statistics;
                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
                if (mRoot != null) {
                    setTitle(mRoot.getName());
                }
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            mRoot = root;
            // A null root means no list can be shown: result 0 means the query succeeded but no
            // group exists, any other code is shown with its DisplayFilter translation. Both
            // dialogs are non-cancelable and finish the activity on OK.
            if (root == null) {
                if (integer == 0) {
                    new AlertDialog.Builder(StatisticsActivity.this).setMessage("没有获取到分组列表，可能服务器端没有配置分组。")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setCancelable(false).show();
                } else {
                    new AlertDialog.Builder(StatisticsActivity.this).setMessage(String.format("获取分组列表失败，错误码:%d,【%s】", integer, DisplayFilter.translate(integer)))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setCancelable(false).show();
                }
            } else {

                // The statistics shown here come from the second read when queryAndCache returned
                // 0, otherwise from the cached read before the query.
                mStatistics = statistics;

                if (mRoot != null) {
                    setTitle (mRoot.getName());
                }

                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
            }

        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // This first read uses only what the helper already holds, letting the list fill
                // before the slower queryAndCache call.
                root = helper.getRoot();
                if (root != null) {
                    statistics = helper.getSubUnits(root);
                    publishProgress(new Integer[]{0});
                }

                PUCameraHelper.Cancelable c = new PUCameraHelper.Cancelable() {
                    @Override
                    public boolean isCancelled() {
                        return MyQueryAndCacheTask.this.isCancelled();
                    }
                };
                // A non-zero result leaves root and statistics from the cached read, so an error
                // code surfaces in a dialog only when that cached root was null.
                int r = helper.queryAndCache(McvMainActivity.mMC,c );
                if(r == 0){
                    root = helper.getRoot();
                    if (root != null) {
                        statistics = helper.getSubUnits(root);
                    }
                }
                return r;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Reached only when one of the four caught exceptions occurs; onPostExecute then
            // reports -1 if root is null.
            return -1;
        }
    }

}
