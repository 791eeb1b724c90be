/*
 * Activity that only sets the activity_live_video2 layout as its content.
 */
package com.melraro.va.app;

import android.app.Activity;
import android.os.Bundle;

import com.melraro.android.mymodule.app2.R;

public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_video2);
	}
	
}
