/*
 * A list activity that shows the framework's list_content layout with no adapter set and inflates
 * an options menu. Selecting action_settings is consumed without any further action; other items
 * go to the default handling.
 */
package com.melraro.va.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melraro.android.mymodule.app2.R;

public class RemoteFileDatePicker extends ListActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(android.R.layout.list_content);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
				// Inflate the menu; this adds items to the action bar if it is present.
				getMenuInflater().inflate(R.menu.menu_remote_file_date_picker, menu);
				return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				int id = item.getItemId();

				//noinspection SimplifiableIfStatement
				if (id == R.id.action_settings) {
						// Returning true marks the item as handled, so the framework processes it
						// no further.
						return true;
				}

				return super.onOptionsItemSelected(item);
		}
}
