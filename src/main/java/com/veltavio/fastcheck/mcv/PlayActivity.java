/*
 * Hosts one PlayFragment full-screen for the camera given by the puid and index extras, titled
 * with the puid; the index defaults to 0.
 */
package com.veltavio.fastcheck.mcv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melraro.pucamera.PUCamera;

/**
 * Live video of one cached camera (extras PUCamera.COL_CAMERA_PUID and COL_CAMERA_IDX), from the
 * group list.
 */
public class PlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String puid = getIntent().getStringExtra(PUCamera.COL_CAMERA_PUID);
        int idx = getIntent().getIntExtra(PUCamera.COL_CAMERA_IDX, 0);
        setTitle(puid);
        // The fragment is added only on first creation, because a recreated activity gets it back
        // from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, PlayFragment.newInstance(puid, idx)).commit();
        }
    }
}
