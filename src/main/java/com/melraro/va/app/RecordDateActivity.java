/*
 * Shows the FileRecordDate list passed in the launching intent and returns the tapped entry as the
 * activity result; the action-bar Up button closes it without a result.
 */
package com.melraro.va.app;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melraro.android.mymodule.app2.R;

import java.util.List;

public class RecordDateActivity extends ListActivity {
    public static final String EXTRA_FILE_DATES = "extra-file-dates";
    /**
     * Holds the same key string as EXTRA_FILE_DATES, so a caller can read the picked date with
     * either constant.
     */
    public static final String EXTRA_FILE_DATE_PICKED = "extra-file-dates";
    List<FileRecordDate> mDates;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_record_date);

            mDates = getIntent().getParcelableArrayListExtra(EXTRA_FILE_DATES);

            // The adapter shows each entry's toString() in file_date_list_item.
            setListAdapter(new ArrayAdapter<FileRecordDate>(this, R.layout.file_date_list_item, mDates));


						// The action bar exists only from Honeycomb on, and getActionBar can still
						// return null, hence both checks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							ActionBar actionbar = getActionBar();
							// Enable the back button
							if (null != actionbar)
								actionbar.setDisplayHomeAsUpEnabled(true);
						}

        }

    @Override
        protected void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);


            Intent data = new Intent();
            // The picked item is returned under the shared key; the cast requires that list items
            // are Parcelable.
            data.putExtra(EXTRA_FILE_DATES, (Parcelable)l.getItemAtPosition(position));
            setResult(RESULT_OK, data);
            finish();
        }

	@Override
		public boolean onOptionsItemSelected(MenuItem item) {

		boolean isProceeded = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing without setResult gives the caller the default RESULT_CANCELED.
			finish();
			isProceeded = true;
			break;
		}

		return isProceeded || super.onOptionsItemSelected(item);
	}
}
