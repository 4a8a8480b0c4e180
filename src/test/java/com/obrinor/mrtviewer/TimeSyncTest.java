/*
 * Checks that the feed's clock follows a TimeServer when one answers and the local clock when none
 * does. It reads timeOffset from the LiveFeedFragment and the timeLapse of the image requests the
 * CameraServer prints.
 */
package com.obrinor.mrtviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

	/**
	 * MrtMainActivity.onCreate puts the feed in content_frame.
	 */
	static LiveFeedFragment feed(MrtMainActivity activity) {
		return (LiveFeedFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
	}

	/** The timeLapse of the last image request to reach the camera stand-in a second from now. */
	static long lastTimeLapse(StandIn camera) throws InterruptedException {
		// One second more of polling; if no line holds timeLapse, last stays "" and parseLong
		// throws.
		StandIn.run(20);
		String last = "";
		for (String line : camera.lines.toArray(new String[0])) {
			last = line.contains("timeLapse=") ? line : last;
		}
		return Long.parseLong(last.replaceAll(".*timeLapse=(\\d+).*", "$1"));
	}

	@Test
	public void feedFollowsTheClockOfTheTimeServer() throws Exception {
		// With the server 100 s behind, timeOffset is +100 and each request's timeLapse is the
		// local second minus 100, both within 2.
		try (StandIn time = new StandIn("TimeServer", "-100");
				StandIn camera = new StandIn("CameraServer")) {
			LiveFeedFragment feed = feed(
					Robolectric.buildActivity(MrtMainActivity.class).setup().get());
			StandIn.waitFor(() -> feed.timeOffset != 0);
			assertEquals(100, feed.timeOffset, 2);
			assertEquals(System.currentTimeMillis() / 1000 - 100, lastTimeLapse(camera), 2);
		}
	}

	@Test
	public void withNoTimeServerTheFeedRunsOnTheLocalClock() throws Exception {
		try (StandIn camera = new StandIn("CameraServer")) {
			LiveFeedFragment feed = feed(
					Robolectric.buildActivity(MrtMainActivity.class).setup().get());
			// With nothing on port 37, getTimeOffset returns false and the offset stays 0.
			assertFalse(feed.getTimeOffset());
			assertEquals(0, feed.timeOffset);
			assertEquals(System.currentTimeMillis() / 1000, lastTimeLapse(camera), 2);
		}
	}
}
