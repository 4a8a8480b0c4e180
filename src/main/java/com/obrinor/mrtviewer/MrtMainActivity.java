package com.obrinor.mrtviewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * The app's start: the live feed fills the content frame, and the station menu lies over its left
 * part, shown and hidden by the action bar's home button.
 */
public class MrtMainActivity extends SherlockFragmentActivity {
	private View menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		menu = findViewById(R.id.menu_frame);
		getSupportActionBar().setHomeButtonEnabled(true);

		// A re-created activity gets its fragments back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.menu_frame, new MrtMenuFragment())
					.add(R.id.content_frame, new LiveFeedFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button only toggles the menu; returning true marks the item handled so it goes
		// no further.
		if (item.getItemId() == android.R.id.home) {
			menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces the content without adding to the back stack, so Back does not return to the
	 * previous fragment; the menu is hidden after each switch.
	 */
	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		menu.setVisibility(View.GONE);
	}
}
