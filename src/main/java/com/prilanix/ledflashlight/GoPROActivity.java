package com.prilanix.ledflashlight;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * Lists the pro version's benefits from a string array. The button opens the store page for the
 * package named in resources.
 */
public class GoPROActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_go_pro);

		setupActionBar();

		Button button = (Button) findViewById(R.id.go_pro_button);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppRater.goToAppInAppStore(GoPROActivity.this, getResources().getString(R.string.pro_version_package_name));
			}
		});

		String[] goProReasons = getResources().getStringArray(R.array.go_pro_reason_list_items);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, goProReasons);

		ListView listView = (ListView) findViewById(R.id.go_pro_list_with_reasons);

		listView.setAdapter(adapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.go_pro, menu);
		return true;
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	@SuppressLint ("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasInItemSelected = true;
		// Handle item selection
		switch (item.getItemId()) {

			case android.R.id.home:
				// Closes this screen, then navigates to the parent activity from the same task.
				finish();
				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown. Use NavUtils to allow users
				// to navigate up one level in the application structure. For
				// more details, see the Navigation pattern on Android Design:
				//
				// http://developer.android.com/design/patterns/navigation.html#up-vs-back
				//
				NavUtils.navigateUpFromSameTask(this);
				break;

			case R.id.action_about:
				Intent intent = new Intent(this, AboutActivity.class);
				// If AboutActivity is already in the back stack, the activities above it are
				// cleared instead of a second copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			default:
				wasInItemSelected = super.onOptionsItemSelected(item);
		}

		return wasInItemSelected;

	}

}
