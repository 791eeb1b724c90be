/*
 * Hosts a ViewPager that shows one PlayFragment per entry in PUIDs, each built by
 * PlayFragment.newInstance from that entry's identifier. The page count is the array length, and
 * FragmentPagerAdapter keeps fragments it has created in the fragment manager instead of
 * rebuilding them on every swipe.
 */
package com.veltavio.fastcheck.mcv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.veltavio.fastcheck.R;

public class MultiFragmentPlay extends AppCompatActivity {

    private static final String[] PUIDs = new String[] {"201115203658482063", "201115203658482063", "201115203658482063"};
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_fragment_play);

        mPager = (ViewPager)findViewById(R.id.activity_multi_fragment_play);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return PlayFragment.newInstance(PUIDs[position]);
            }

            @Override
            public int getCount() {
                return PUIDs.length;
            }
        });
    }

}
