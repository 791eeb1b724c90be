package com.veltavio.fastcheck.mcv;

import android.os.Bundle;

/**
 * The units (nodes) and cameras of one group of the statistics (extra "idx", the cached group),
 * listed as the group list lists a group.
 */
public class NodelistActivity extends GroupListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "idx" extra is copied to "group_idx" before the parent's onCreate runs, with 0 when
        // it is absent.
        getIntent().putExtra("group_idx", getIntent().getIntExtra("idx", 0));
        super.onCreate(savedInstanceState);
    }
}
