/*
 * Shows live video from up to four online cameras at once in a 2 x 2 grid. onCreate walks the
 * resource tree cached in McvMainActivity.sRoot, collects the online InputVideo nodes in tree
 * order, and adds one PlayFragment for each of the first four to its cell. If the tree is missing
 * or has no online camera, a toast is shown and the grid stays empty.
 */
package com.veltavio.fastcheck.mcv;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.melraro.client.InputVideo;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;
import com.veltavio.fastcheck.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Live video of up to four online cameras of the resource list at once, in a 2 x 2 grid.
 */
public class MultiPlay extends AppCompatActivity {

    private static final int[] CELLS = {R.id.multi_play_1, R.id.multi_play_2, R.id.multi_play_3, R.id.multi_play_4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcv_multi_play);
        if (savedInstanceState != null) {
            // After a recreation, the fragment manager restores the fragments already added, so
            // adding them again would stack duplicates.
            return;
        }
        List<InputVideo> cameras = new ArrayList<InputVideo>();
        TSNode root = McvMainActivity.sRoot;
        if (root != null) {
            collect(root, cameras);
        }
        if (cameras.isEmpty()) {
            Toast.makeText(this, "没有在线的摄像头，请先获取资源列表", Toast.LENGTH_SHORT).show();
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Cameras beyond the fourth are ignored, and fewer than four leave the remaining cells
        // empty.
        for (int i = 0; i < cameras.size() && i < CELLS.length; i++) {
            InputVideo iv = cameras.get(i);
            ft.add(CELLS[i], PlayFragment.newInstance(iv.getPuid(), iv.getResIdx()));
        }
        ft.commit();
    }

    private static void collect(TSNode node, List<InputVideo> out) {
        // Each node is locked while its children are read. Video nodes are leaves that are kept
        // only when online, and every other child is searched recursively.
        synchronized (node) {
            for (TSNode child : node.getChildren()) {
                if (child instanceof InputVideo) {
                    if (((PeerUnit) child).isOnline()) {
                        out.add((InputVideo) child);
                    }
                } else {
                    collect(child, out);
                }
            }
        }
    }
}
