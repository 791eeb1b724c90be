/*
 * Lists recorded files stored over the last 24 hours for one resource and opens a playback
 * fragment for a tapped file. Intent extras pick the query: "extra-type" 0, the default, calls
 * queryInStorager with an "SG" resource at index 0 and the target index passed separately, while
 * any other value calls queryInStorageCell with an "IV" resource at the target index. A progress
 * dialog is shown while the background query runs; on result 0 the collected files replace the
 * list, otherwise a toast shows the translated error code.
 */
package com.veltavio.fastcheck.mcv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavio.fastcheck.R;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.common.DisplayFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class StorageActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {


    /**
     * Starts empty so the adapter reports zero rows before the query; a successful query replaces
     * the whole list rather than appending.
     */
    private ArrayList<StoredFileInfo> mStorageFileInfos = new ArrayList<StoredFileInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);

        final ListView list = (ListView) findViewById(android.R.id.list);
        TextView empty = (TextView) findViewById(android.R.id.empty);
        list.setEmptyView(empty);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mStorageFileInfos.size();
            }

            @Override
            public Object getItem(int position) {
                return mStorageFileInfos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null){
                    // simple_list_item_1 has a TextView as its root, which is why convertView is
                    // cast directly to TextView below.
                    convertView = LayoutInflater.from(StorageActivity.this).inflate(android.R.layout.simple_list_item_1,parent,false);
                }
                TextView tx = (TextView) convertView;
                StoredFileInfo sfi = (StoredFileInfo) getItem(position);
                tx.setText(sfi.mName);
                return convertView;
            }
        });

        Intent intent = getIntent();
        final boolean queryInStorager;
        // A missing "extra-type" extra reads as 0 and so selects the storager query.
        if(intent.getIntExtra("extra-type",0) == 0){
            queryInStorager = true;
        }else{
            queryInStorager = false;
        }
        final String puid = intent.getStringExtra("target-puid");
        // A missing "target-idx" defaults to index 0.
        final int resIdx = intent.getIntExtra("target-idx",0);

        final ProgressDialog show = ProgressDialog.show(this, "查询中", "请稍候");
        new AsyncTask<Void,Void,Integer>(){
            ArrayList<StoredFileInfo> files  = new ArrayList<>();
            @Override
            protected Integer doInBackground(Void... params) {

                if(queryInStorager){
                    MCHelper.ResInfo sg = new MCHelper.ResInfo(puid,"SG",0);
                    Calendar calendar = Calendar.getInstance();
                    // Times are in seconds since the epoch; for example now 1,000,000 gives
                    // yesterday 913,600, a window of 86,400 seconds.
                    long now = calendar.getTimeInMillis()/1000;
                    long yesterday = now - 24*60*60;
                    try {
                        boolean[] shouldContinue = new boolean[1];
                        return MCHelper.queryInStorager(McvMainActivity.mMC,sg,resIdx,yesterday,now,100,true,files,shouldContinue);
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    MCHelper.ResInfo sg = new MCHelper.ResInfo(puid,"IV",resIdx);
                    Calendar calendar = Calendar.getInstance();
                    long now = calendar.getTimeInMillis()/1000;
                    long yesterday = now - 24*60*60;
                    try {
                        // Unlike the storager query, the index travels inside the ResInfo and no
                        // separate index or count argument is passed.
                        return MCHelper.queryInStorageCell(McvMainActivity.mMC,sg,yesterday,now,true,files);
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Returned only when a caught exception ends either query.
                return -1;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                show.dismiss();
                // Only result 0 replaces the list; a successful but empty result also shows a
                // toast while the empty view stays visible.
                if(integer == 0){
                    mStorageFileInfos = files;
                    BaseAdapter adapter = (BaseAdapter) list.getAdapter();
                    adapter.notifyDataSetChanged();
                    if(files.isEmpty()){
                        Toast.makeText(StorageActivity.this,"没有查询到录像",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(StorageActivity.this,DisplayFilter.translate(integer),Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

            }


        }.execute();

        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        StoredFileInfo sfi = (StoredFileInfo) parent.getItemAtPosition(position);

        // Each tap adds a PlayFragment over the whole content area and records it on the back
        // stack, so Back removes it and returns to the list.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, PlayFragment.newInstance(sfi)).addToBackStack(null);
        transaction.commit();
    }
}
