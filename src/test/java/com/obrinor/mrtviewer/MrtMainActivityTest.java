/*
 * Checks the activity's start state, its station menu and picking a station, with no server
 * running, so the feed keeps its blank picture. After each menu click the main looper is idled so
 * that posted work runs before views are read. Also holds text(), which the other tests use to
 * read any TextView.
 */
package com.obrinor.mrtviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MrtMainActivityTest {

	/**
	 * The id must name a TextView; a missing view throws NullPointerException.
	 */
	static String text(MrtMainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTheStoredStationsFeedAndTheActionBar() {
		MrtMainActivity activity = Robolectric.buildActivity(MrtMainActivity.class).setup().get();

		// With nothing stored, the feed opens on North Avenue, camera 1.
		assertEquals("North Avenue (NB) Platform Area", text(activity, R.id.tv_station));
		ImageView picture = (ImageView) activity.findViewById(R.id.mainCamera);
		assertEquals(R.drawable.blankfeed, shadowOf(picture.getDrawable()).getCreatedFromResId());
		assertTrue(activity.getSupportActionBar().isShowing());
		// The menu starts GONE; only the home button shows it.
		assertEquals(View.GONE, activity.findViewById(R.id.menu_frame).getVisibility());
	}

	@Test
	public void homeButtonOpensTheMenuOfThirteenStations() {
		MrtMainActivity activity = Robolectric.buildActivity(MrtMainActivity.class).setup().get();

		shadowOf(activity).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_frame).getVisibility());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(13, list.getCount());
		// Position 12 is the last of the 13 rows.
		View row = list.getAdapter().getView(12, null, list);
		assertEquals("Taft Avenue", ((TextView) row.findViewById(R.id.row_title)).getText());
		ImageView icon = (ImageView) row.findViewById(R.id.row_icon);
		assertEquals(R.drawable.ic_rowicon_4, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pickingAStationStoresItShowsItsFeedAndKeepsItForTheNextStart() {
		MrtMainActivity activity = Robolectric.buildActivity(MrtMainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Row 3 is stored as station id "4" with camera 1.
		shadowOf(list).performItemClick(3);
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences prefs = activity.getSharedPreferences("MRT_Prefs", 0);
		assertEquals("4", prefs.getString("stationId", null));
		assertEquals("Araneta Center-Cubao", prefs.getString("stationName", null));
		assertEquals(1, prefs.getInt("cameraId", 0));
		assertEquals("Araneta Center-Cubao (NB) Platform Area", text(activity, R.id.tv_station));
		assertEquals(View.GONE, activity.findViewById(R.id.menu_frame).getVisibility());

		// A second activity reads the stored station on its start.
		MrtMainActivity next = Robolectric.buildActivity(MrtMainActivity.class).setup().get();
		assertEquals("Araneta Center-Cubao (NB) Platform Area", text(next, R.id.tv_station));
	}
}
