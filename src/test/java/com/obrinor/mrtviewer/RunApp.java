package com.obrinor.mrtviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, no test: runs the app against the stand-ins of stubs/ for
 * -Dseconds (10 by default), then prints its caption and timestamp and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		// Both stub processes stop when the run ends, even on failure.
		try (StandIn camera = new StandIn("CameraServer");
				StandIn time = new StandIn("TimeServer")) {
			MrtMainActivity activity = Robolectric.buildActivity(MrtMainActivity.class).setup().get();
			// Twenty 50 ms steps per second: the default runs 200 steps, about 10 s.
			StandIn.run(20 * Integer.getInteger("seconds", 10));
			System.out.println("tv_station: " + MrtMainActivityTest.text(activity, R.id.tv_station));
			System.out.println("tv_timestamp: " + MrtMainActivityTest.text(activity, R.id.tv_timestamp));

			View window = activity.getWindow().getDecorView();
			Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
					Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(screen));
			// The path is relative to the working directory, and target/ must already exist.
			try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
		}
	}
}
