/*
 * Runs the live feed against a CameraServer process that each test starts through StandIn, and
 * drives the main looper in 50 ms steps that keep pace with real time. Before each test, station 5
 * and camera 2 are stored in "MRT_Prefs". The test then builds the activity and waits until the
 * pictures show the expected camera colours, which camera() reads back. Polling is checked by
 * counting the request lines the server prints. Captions and timestamps are read through
 * MrtMainActivityTest.text.
 */
package com.obrinor.mrtviewer;

import static com.obrinor.mrtviewer.MrtMainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveFeedTest {
	/**
	 * Matches the image request lines the camera server prints; the trailing .* covers the query
	 * and the " station=..." suffix.
	 */
	static final String IMAGE = "/admin/system/encodeImage.php.*";
	/**
	 * Kept so that tests can check what a thumbnail tap stored.
	 */
	SharedPreferences prefs;

	@Before
	public void storeSantolanCamera2() {
		// Written before any activity is built, so each test opens on station 5,
		// "Santolan-Annapolis", camera 2.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MRT_Prefs", 0);
		prefs.edit().putString("stationId", "5").putString("stationName", "Santolan-Annapolis")
				.putInt("cameraId", 2).commit();
	}

	/** The camera whose colour the view shows (CameraServer: red, green, blue, yellow), else 0. */
	static int camera(MrtMainActivity activity, int id) {
		// Pixel (2,2) sits in the plain fill of the server's frame, away from the black text it
		// draws.
		int pixel = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable())
				.getBitmap().getPixel(2, 2);
		// Each channel is a bit once it passes 128: red gives 4, green 2, blue 1 and yellow (red
		// plus green) 6.
		int rgb = (Color.red(pixel) > 128 ? 4 : 0) + (Color.green(pixel) > 128 ? 2 : 0)
				+ (Color.blue(pixel) > 128 ? 1 : 0);
		// The index plus one is the camera: 6 sits at index 3, so yellow gives 4. A colour not in
		// the string gives -1 + 1 = 0.
		return "\4\2\1\6".indexOf(rgb) + 1;
	}

	@Test
	public void feedShowsTheSelectedCameraTheThumbnailsAndTheTimeOfTheRequest() throws Exception {
		try (StandIn server = new StandIn("CameraServer")) {
			// Rounded down to whole seconds because the timestamp shows only seconds; otherwise a
			// time shown within the start second could fall below start.
			long start = System.currentTimeMillis() / 1000 * 1000;
			MrtMainActivity activity = Robolectric.buildActivity(MrtMainActivity.class).setup().get();
			// The main picture shows camera 2, and each thumbnail shows its own camera.
			StandIn.waitFor(() -> camera(activity, R.id.mainCamera) == 2
					&& camera(activity, R.id.camera2) == 2 && camera(activity, R.id.camera1) == 1
					&& camera(activity, R.id.camera3) == 3 && camera(activity, R.id.camera4) == 4);

			// Exactly four session requests for station 5; the pause test expects four more once
			// new clients start.
			assertEquals(4, server.count("/cctv.php\\?stationId=5 .*"));
			// At least one camera 2 image request carried the station 5 session cookie.
			assertTrue(server.count(".*cameraId=2&.* station=5") > 0);
			// The timestamp must parse in this US-locale pattern and lie between the start second
			// and now.
			long shown = new SimpleDateFormat("E MMM-dd-yyyy HH:mm:ss", Locale.US)
					.parse(text(activity, R.id.tv_timestamp)).getTime();
			assertTrue(shown >= start && shown <= System.currentTimeMillis());
		}
	}

	@Test
	public void pollingGoesOnWhileTheServerDoesNotAnswerAndFramesArriveWhenItDoes()
			throws Exception {
		// Declared outside the try so that it outlives the first server.
		MrtMainActivity activity;
		try (StandIn server = new StandIn("CameraServer")) {
			activity = Robolectric.buildActivity(MrtMainActivity.class).setup().get();
			StandIn.waitFor(() -> camera(activity, R.id.mainCamera) == 2);
		}
		// Half a second lets the requests in flight when the server stopped end before the
		// timestamp is read.
		StandIn.run(10);
		String before = text(activity, R.id.tv_timestamp);
		// Two seconds without a server must leave the timestamp unchanged.
		StandIn.run(40);
		assertEquals(before, text(activity, R.id.tv_timestamp));

		// A new server on the same port; the feed must recover without a restart and show camera 2
		// again.
		try (StandIn server = new StandIn("CameraServer")) {
			StandIn.waitFor(() -> !before.equals(text(activity, R.id.tv_timestamp)));
			assertEquals(2, camera(activity, R.id.mainCamera));
		}
	}

	@Test
	public void answersWithoutImageDataLeaveThePictureAsItWas() throws Exception {
		// Started while the server is down, the clients get no session, so no answer holds a frame.
		MrtMainActivity activity = Robolectric.buildActivity(MrtMainActivity.class).setup().get();
		// Kept so that it can be compared by identity later.
		Drawable picture = ((ImageView) activity.findViewById(R.id.mainCamera)).getDrawable();
		StandIn.run(10);
		try (StandIn server = new StandIn("CameraServer")) {
			// Eight image answers with no data, plus half a second more, must leave the same
			// drawable and an empty timestamp.
			StandIn.waitFor(() -> server.count(IMAGE) >= 8);
			StandIn.run(10);
			assertSame(picture, ((ImageView) activity.findViewById(R.id.mainCamera)).getDrawable());
			assertEquals("", text(activity, R.id.tv_timestamp));
		}
	}

	@Test
	public void tappingAThumbnailSwitchesTheCamera() throws Exception {
		// In thumbnail order; a tap on thumbnail i stores camera i + 1.
		String[] captions = { "(NB) Platform Area", "(NB) Ticketing Area", "(SB) Platform Area",
				"(SB) Ticketing Area" };
		int[] thumbs = { R.id.camera1, R.id.camera2, R.id.camera3, R.id.camera4 };
		try (StandIn server = new StandIn("CameraServer")) {
			MrtMainActivity activity = Robolectric.buildActivity(MrtMainActivity.class).setup().get();
			// Camera 4's thumbnail is the last one checked before tapping.
			StandIn.waitFor(() -> camera(activity, R.id.camera4) == 4);
			for (int i = 0; i < 4; i++) {
				activity.findViewById(thumbs[i]).performClick();
				// The caption and the stored camera change at once on the tap.
				assertEquals("Santolan-Annapolis " + captions[i], text(activity, R.id.tv_station));
				assertEquals(i + 1, prefs.getInt("cameraId", 0));
			}
			// The main picture changes only with a later frame, so the test waits for a new
			// timestamp; the last tap chose camera 4, which is yellow.
			String before = text(activity, R.id.tv_timestamp);
			StandIn.waitFor(() -> !before.equals(text(activity, R.id.tv_timestamp)));
			assertEquals(4, camera(activity, R.id.mainCamera));
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeHidesTheActionBarAndATapShowsTheThumbnailsBeforeOneSwitches()
			throws Exception {
		try (StandIn server = new StandIn("CameraServer")) {
			MrtMainActivity activity = Robolectric.buildActivity(MrtMainActivity.class).setup().get();
			View thumbs = activity.findViewById(R.id.thumbs);
			assertFalse(activity.getSupportActionBar().isShowing());
			// Hidden thumbnails are INVISIBLE, not GONE.
			assertEquals(View.INVISIBLE, thumbs.getVisibility());
			// With the thumbnails hidden, the timestamp names the camera.
			StandIn.waitFor(() -> text(activity, R.id.tv_timestamp)
					.startsWith("Santolan-Annapolis (NB) Ticketing Area - "));

			// A tap on the main picture toggles the thumbnails and fades them in with an
			// AlphaAnimation.
			activity.findViewById(R.id.mainCamera).performClick();
			assertEquals(View.VISIBLE, thumbs.getVisibility());
			assertTrue(thumbs.getAnimation() instanceof AlphaAnimation);
			activity.findViewById(R.id.mainCamera).performClick();
			assertEquals(View.INVISIBLE, thumbs.getVisibility());

			// While the thumbnails are hidden, the first thumbnail tap only reveals them and keeps
			// camera 2. The second tap switches to camera 3 and hides them again.
			activity.findViewById(R.id.camera3).performClick();
			assertEquals(View.VISIBLE, thumbs.getVisibility());
			assertEquals("Santolan-Annapolis (NB) Ticketing Area", text(activity, R.id.tv_station));
			activity.findViewById(R.id.camera3).performClick();
			assertEquals("Santolan-Annapolis (SB) Platform Area", text(activity, R.id.tv_station));
			assertEquals(View.INVISIBLE, thumbs.getVisibility());
		}
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void rotationKeepsTheStationTheCameraAndTheLastFrame() throws Exception {
		ActivityController<MrtMainActivity> controller;
		try (StandIn server = new StandIn("CameraServer")) {
			// The controller is kept so that state can be saved and the configuration changed.
			controller = Robolectric.buildActivity(MrtMainActivity.class).setup();
			StandIn.waitFor(() -> camera(controller.get(), R.id.mainCamera) == 2);
		}
		// The server is already closed, so the frame after rotation can only come from saved
		// state.
		StandIn.run(10);
		// A full-size frame stays within the 1 MB binder transaction buffer.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// 1 << 20 is 1,048,576 bytes.
		assertTrue(parcel.dataSize() < 1 << 20);
		// Cleared so that the station and camera after rotation must come from saved state, not
		// from the preferences.
		prefs.edit().clear().commit();
		// "+land" adds to the current qualifiers and keeps xxhdpi.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();

		MrtMainActivity activity = controller.get();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals("Santolan-Annapolis (NB) Ticketing Area", text(activity, R.id.tv_station));
		assertEquals(2, camera(activity, R.id.mainCamera));
		// One child in each frame, because onCreate adds fragments only when savedInstanceState is
		// null; the restored ones are reused.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.menu_frame)).getChildCount());
	}

	@Test
	public void pauseStopsPollingAndResumeStartsItWithNewClients() throws Exception {
		try (StandIn server = new StandIn("CameraServer")) {
			ActivityController<MrtMainActivity> controller = Robolectric
					.buildActivity(MrtMainActivity.class).setup();
			StandIn.waitFor(() -> camera(controller.get(), R.id.mainCamera) == 2);
			// After a pause, half a second lets in-flight requests end; then two more seconds must
			// bring no new image request.
			controller.pause();
			StandIn.run(10);
			long paused = server.count(IMAGE);
			StandIn.run(40);
			assertEquals(paused, server.count(IMAGE));

			controller.resume();
			// Eight session requests in all: the first four plus four from the clients started on
			// resume, and image requests resume.
			StandIn.waitFor(() -> server.count("/cctv.*") == 8
					&& server.count(IMAGE) > paused);
		}
	}
}
