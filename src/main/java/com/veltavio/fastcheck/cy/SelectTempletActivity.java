/*
 * Shows the templets of the type given in the "type" extra and returns the tapped one as the
 * "templet" extra with RESULT_OK. load fetches them through SyncData's asynchronous callback and
 * replaces the adapter contents when the fetch succeeds. The title icon opens TempletEditActivity
 * with a new templet of the same type. A broadcast receiver calls load again, so the list
 * refreshes when that broadcast arrives. The receiver is registered in onCreate and unregistered
 * in onDestroy. The "title" extra replaces the default title text.
 */
package com.veltavio.fastcheck.cy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.TempletEditActivity;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.db.Templet;
import com.veltavio.fastcheck.util.SyncData;

import java.util.List;

/**
 * 选择模板（本地模板，按类型），点选返回 templet；右上角新增模板
 */
public class SelectTempletActivity extends BaseActivity implements RecycleBaseAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private TextView emptyTv;
    private TempleAdapter adapter;
    /**
     * The templet type from the launching intent; it is passed to every fetch and preset on new
     * templets.
     */
    private int type;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_templet;
    }

    @Override
    protected int getTitleId() {
        return R.string.select_templet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // getExtras must not return null, so the launcher has to supply extras; a missing "type"
        // reads as 0.
        type = bundle.getInt("type");
        titleTv.setText(bundle.getString("title"));
        recyclerView = (RecyclerView) findViewById(R.id.templet_list);
        emptyTv = (TextView) findViewById(R.id.templet_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TempleAdapter(this);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        ImageView ivRight = (ImageView) findViewById(R.id.title_right_iv);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setOnClickListener(this);
        // Any broadcast with this action reloads the list; the registration is paired with
        // unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, new IntentFilter("com.surridge.fastcheck.freshtemplet"));
        load();
    }

    private void load() {
        // Results arrive in onSuccess as a JSON array string or in onFailure as a message.
        SyncData.getTemples(0, type, "", new BaseAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String result) {
                // The result must be a JSON array of Templet objects; an empty array gives an
                // empty list and shows the empty text.
                List<Templet> list = JSONArray.parseArray(result, Templet.class);
                // Clearing first makes each load replace the rows rather than append to them, so
                // repeated refreshes do not duplicate entries.
                adapter.clear();
                adapter.addData(list);
                // Marks the list as complete, since the whole set arrives in one response.
                adapter.setState(RecycleBaseAdapter.STATE_NO_MORE);
                emptyTv.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(String result) {
                // On failure the previous rows stay on screen and only the message is shown.
                AppContext.showToast(result);
            }
        });
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    public void onItemClick(View view) {
        // The position is taken from the clicked row view, so it indexes the adapter's data
        // directly.
        int position = recyclerView.getChildAdapterPosition(view);
        Templet templet = (Templet) adapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("templet", templet);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_iv) {
            Templet templet = new Templet();
            // The new templet carries only the type; this list updates when the refresh broadcast
            // arrives.
            templet.setType(type);
            Intent intent = new Intent(this, TempletEditActivity.class);
            intent.putExtra("templet", templet);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }
}
