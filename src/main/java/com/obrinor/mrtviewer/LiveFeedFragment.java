/*
 * Shows live station camera frames: a 500 ms main-thread loop started in onResume asks four HTTP
 * clients for Base64 JPEG frames, each client tied to one camera number. Each client's state
 * field, updated by the response handler, allows only one image request per camera at a time. The
 * selected camera is fetched every cycle and shown large; the others fill thumbnails on alternate
 * cycles while the thumbnail strip is visible. Taps on thumbnails switch cameras through
 * updateStationText, which also saves station and camera to SharedPreferences. A background
 * time-server lookup sets the clock offset used in every request.
 */
package com.obrinor.mrtviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.time.TimeTCPClient;

/**
 * Also serves as the click listener for the main image and all four thumbnails; onClick tells them
 * apart by view id.
 */
public class LiveFeedFragment extends SherlockFragment implements
		View.OnClickListener {

	/**
	 * Polling task created in onResume and removed from the handler in onPause, so the loop only
	 * runs while the fragment is resumed.
	 */
	Runnable runnable;
	private ImageView thumb1View;
	private ImageView thumb2View;
	private ImageView thumb3View;
	private ImageView thumb4View;
	private View thumbs;
	/**
	 * Caption chosen by the last thumbnail tap; onSuccess writes it back into tv_station on every
	 * successful frame that has content.
	 */
	private String lastStationCaption = null;
	/**
	 * Tracks whether ShowThumbnails last showed (true) or hid (false) the strip; onClick checks it
	 * in landscape.
	 */
	private boolean thumbs_visibility = false;

	/**
	 * Defaults used when neither the bundle nor the assigning constructor supplies a station;
	 * cameraId ranges 1 to 4.
	 */
	private String stationId = "1";
	private String stationName = "North Avenue";
	private int cameraId = 1;

	/**
	 * Static, so every instance of this fragment shares the last frame, its raw bytes and the main
	 * view reference.
	 */
	static byte[] decodedBytes;
	/**
	 * A copy of the latest frame decoded for the main view, kept apart from the bitmap the view is
	 * drawing.
	 */
	static Bitmap mainImage;
	public static ImageView imageView;

	private Animation fadeIn, fadeOut;
	public static final String URL_CamFeed1 = "http://dotcmrt3.gov.ph/admin/system/encodeImage.php?cameraId=";
	public static final String URL_CamFeed2 = "&action=client&timeLapse=";
	public static final String URL_Cookie = "http://dotcmrt3.gov.ph/cctv.php?stationId=";

	private TextView tv_station;
	private TextView tv_timestamp;

	public LiveFeedFragment() {
	}

	/**
	 * Clearing isNotSet stops onCreateView from overwriting these values with the stored
	 * preferences; field initializers such as isNotSet = true run before this body, so the false
	 * sticks.
	 */
	public LiveFeedFragment(String assignedStationId, String assignedStationName,
							int assignedCameraId) {
		stationId = assignedStationId;
		stationName = assignedStationName;
		cameraId = assignedCameraId;
		isNotSet = false;
	}

	Handler handler = new Handler();
	/**
	 * The polling runnable reschedules itself only while this is false.
	 */
	boolean mStopHandler = false;

	// difference in seconds between the local clock and the time server
	long timeOffset;
	/**
	 * Returns true only when the server answered; any IOException leaves timeOffset at 0, so
	 * requests then use the local clock unchanged.
	 */
	public boolean getTimeOffset() {

		boolean retVal = false;
		try {
			TimeTCPClient client = new TimeTCPClient();
			try {
				// Set timeout of 8 seconds
				client.setDefaultTimeout(8000);
				// Connecting to time server
				client.connect("nist.time.nosc.us");
				// server time counts seconds from 1900, shift it to the 1970 epoch
				long returnTime = (client.getTime() - TimeTCPClient.SECONDS_1900_TO_1970) * 1000l;
				long now = System.currentTimeMillis();
				// Positive when the local clock runs ahead: a phone 30 s fast gives an offset of
				// 30, and GetFeeds subtracts it to send server seconds.
				timeOffset = (now - returnTime) / 1000l;
				retVal = true;
			} finally {
				client.disconnect();
			}
		} catch (IOException e) {
			timeOffset = 0;
			e.printStackTrace();
		}

		return retVal;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// the time server may take up to 8 seconds, so it is asked off the main thread
		new Thread(new Runnable() {
			public void run() {
				getTimeOffset();
			}
		}).start();
		// Views are looked up before setImageSize and the listeners below, since both need
		// imageView and the thumbnails to exist.
		View view = inflater.inflate(
				R.layout.livefeed, null);
		thumbs = view.findViewById(R.id.thumbs);
		imageView = (ImageView) view.findViewById(R.id.mainCamera);
		thumb1View = (ImageView) view.findViewById(R.id.camera1);
		thumb2View = (ImageView) view.findViewById(R.id.camera2);
		thumb3View = (ImageView) view.findViewById(R.id.camera3);
		thumb4View = (ImageView) view.findViewById(R.id.camera4);

		tv_timestamp = (TextView) view.findViewById(R.id.tv_timestamp);
		tv_station = (TextView) view.findViewById(R.id.tv_station);
		imageView.setImageResource(R.drawable.blankfeed);
		imageView.setOnClickListener(this);

		setImageSize();

		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setFillAfter(true);
		fadeIn.setDuration(1000);

		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setFillAfter(true);
		fadeOut.setDuration(1000);

		// Order of sources: a saved bundle wins, then stored preferences (only for the no-argument
		// constructor), otherwise the constructor or field defaults.
		if (savedInstanceState != null) {
			// retrieve data
			stationId = savedInstanceState.getString("stationId");
			stationName = savedInstanceState.getString("stationName");
			cameraId = savedInstanceState.getInt("cameraId");

			// The saved JPEG is the drawing-cache copy made in onSaveInstanceState, so the last
			// frame stays visible until a new one arrives.
			byte[] jpeg = savedInstanceState.getByteArray("imageView");
			// A missing or undecodable JPEG leaves the blank placeholder set above.
			Bitmap image = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			if (image != null && !image.isRecycled()) {
				mainImage = Bitmap.createBitmap(image);
				imageView.setImageBitmap(image);
			}

			// The bundle only exists after recreation; the orientation check below shows or hides
			// the bar again anyway.
			getSherlockActivity().getSupportActionBar().hide();
		} else if (isNotSet) {
			// retrieve stored data
			settings = this.getActivity().getSharedPreferences("MRT_Prefs", Context.MODE_PRIVATE);

			// retrieve stored data
			stationId = settings.getString("stationId", "1");
			stationName = settings.getString("stationName", "North Avenue");
			cameraId = settings.getInt("cameraId", 1);
		}
		
		// Called with the camera number, not a view id; because cameraId already equals it, no
		// thumbnail is copied, and the caption and preferences are refreshed.
		int orient = getResources().getConfiguration().orientation;
		updateStationText(cameraId, orient);
		
		// Landscape hides the action bar so the feed can use the full screen.
		if (orient == Configuration.ORIENTATION_LANDSCAPE) {
			getSherlockActivity().getSupportActionBar().hide();
		}else{
			getSherlockActivity().getSupportActionBar().show();
		}

		// assign onclick listeners
		thumb1View.setOnClickListener(this);
		thumb2View.setOnClickListener(this);
		thumb3View.setOnClickListener(this);
		thumb4View.setOnClickListener(this);

		return view;
	}

	/**
	 * True for the no-argument constructor; the assigning constructor sets it false.
	 */
	boolean isNotSet = true;

	/**
	 * Sizes the main image to the full display width at a 7:5 width-to-height ratio; the polling
	 * loop calls it every cycle until it succeeds.
	 */
	public void setImageSize() {
		// set height to width ratio of camera feed image
		if (!isImageSizeSet) {
			WindowManager wm = (WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int width = display.getWidth();
			// Integer math, e.g. a 700 px wide display gives 700 * 5 / 7 = 500 px high.
			int height = width * 5 / 7;
			imageView.getLayoutParams().width = width;
			imageView.getLayoutParams().height = height;
			// A zero width means the display was not ready, so the flag stays false and the next
			// loop cycle tries again.
			if (width != 0) {
				isImageSizeSet = true;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save variables here
		outState.putString("stationId", stationId);
		outState.putString("stationName", stationName);
		outState.putInt("cameraId", cameraId);

		// The drawing cache is enabled, then the view is measured and laid out, so the cache holds
		// a bitmap of what the view currently shows.
		imageView.setDrawingCacheEnabled(true);
		imageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
		imageView.buildDrawingCache(false);
		Bitmap bmap = imageView.getDrawingCache();
		//Create a copy of Bitmap
		if(bmap != null){
			// Copied because the cache bitmap belongs to the view and is released when the cache
			// is disabled at the end.
			bmap = Bitmap.createBitmap(bmap);
		}

		if (bmap != null && !bmap.isRecycled()) {
			// Saved as JPEG: a full-size frame as a bitmap passes the 1 MB binder limit.
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// Quality 90; onCreateView decodes these bytes from the same "imageView" key.
			bmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			outState.putByteArray("imageView", jpeg.toByteArray());
		}
		imageView.setDrawingCacheEnabled(false); 
	}

	boolean isImageSizeSet = false;

	/**
	 * One client per camera, each carrying its own request state and frame-skip toggle for
	 * GetFeeds.
	 */
	public class MrtAsyncHttpClient extends AsyncHttpClient {
		public static final int STATE_UNINITIALIZED = 0;
		public static final int STATE_STARTED = 1;
		public static final int STATE_SUCCESS = 2;
		public static final int STATE_FAILED = 3;
		public static final int STATE_FINISHED = 4;

		/**
		 * Cycle driven by MrtAsyncHttpResponseHandler: STARTED on start, SUCCESS or FAILED on the
		 * outcome, FINISHED at the end. GetFeeds requests only in FINISHED, and new clients start
		 * there, so the first cycle can fetch at once.
		 */
		public int state = STATE_FINISHED;
		/**
		 * Flipped each cycle a non-selected camera is idle; a frame is fetched only when it is
		 * true, so every second cycle.
		 */
		public boolean frameskipped = false;
	}

	private static MrtAsyncHttpClient client1;
	private static MrtAsyncHttpClient client2;
	private static MrtAsyncHttpClient client3;
	private static MrtAsyncHttpClient client4;

	/**
	 * Replaces all four static clients on every onResume, each with a 10 s timeout and the same
	 * two headers.
	 */
	private void InitClient(String id){
		client1 = new MrtAsyncHttpClient();
		client1.setTimeout(10000);
		client1.addHeader("X-Requested-With", "XMLHttpRequest");
		client1.addHeader("Connection", "Keep-Alive");
		// The first request goes to the station page for this id; its plain handler never touches
		// state, so image requests may start while it is still pending.
		client1.get(URL_Cookie + id, null, new AsyncHttpResponseHandler());

		client2 = new MrtAsyncHttpClient();
		client2.setTimeout(10000);
		client2.addHeader("X-Requested-With", "XMLHttpRequest");
		client2.addHeader("Connection", "Keep-Alive");
		client2.get(URL_Cookie + id, null, new AsyncHttpResponseHandler());

		client3 = new MrtAsyncHttpClient();
		client3.setTimeout(10000);
		client3.addHeader("X-Requested-With", "XMLHttpRequest");
		client3.addHeader("Connection", "Keep-Alive");
		client3.get(URL_Cookie + id, null, new AsyncHttpResponseHandler());

		client4 = new MrtAsyncHttpClient();
		client4.setTimeout(10000);
		client4.addHeader("X-Requested-With", "XMLHttpRequest");
		client4.addHeader("Connection", "Keep-Alive");
		client4.get(URL_Cookie + id, null, new AsyncHttpResponseHandler());
	}

	@Override
	public void onResume() {
		// Interval between the end of one polling run and the start of the next.
		final int delay = 500; // milliseconds

		InitClient(stationId);


		runnable = new Runnable() {
			public void run() {
				// Have the algorithm for fetching images here
				setImageSize();
				GetFeeds();
				// postDelayed re-posts this same runnable, which onPause removes with
				// removeCallbacks.
				if (!mStopHandler) {
					handler.postDelayed(this, delay);
				}
			}
		};
		// The first run happens as soon as the main thread is free, not after the delay.
		handler.post(runnable);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Only stops future runs; requests already sent still complete and call their handlers.
		handler.removeCallbacks(runnable);
		super.onPause();
	}

	/**
	 * Each camera's request carries the same timestamp and start time; the start time later labels
	 * the main frame.
	 */
	public void GetFeeds() {
		long millis = System.currentTimeMillis();
		// Local seconds minus timeOffset, an estimate of the server's time in seconds.
		String timelapse = String
				.valueOf((millis / 1000l) - timeOffset);

		// the selected camera is fetched every cycle, visible thumbnails every other cycle
		if(client1.state == MrtAsyncHttpClient.STATE_FINISHED) {
			// The selected camera skips the toggle and is fetched whenever its client is idle.
			if (cameraId == 1) {
				client1.get(URL_CamFeed1 + "1" + URL_CamFeed2 + timelapse, null,
						new MrtAsyncHttpResponseHandler(1, millis));
			} else {
				// With the strip hidden, frameskipped still toggles each cycle but no request is
				// made.
				if (thumbs.getVisibility() == View.VISIBLE
						&& client1.frameskipped) {
					client1.get(URL_CamFeed1 + "1" + URL_CamFeed2
									+ timelapse, null,
							new MrtAsyncHttpResponseHandler(1, millis));
					// Example: false, then true with no fetch, then a fetch that sets false again,
					// so thumbnails update every second idle cycle.
					client1.frameskipped = !client1.frameskipped;
				} else {
					client1.frameskipped = !client1.frameskipped;
				}
			}
		}
		if(client2.state == MrtAsyncHttpClient.STATE_FINISHED) {
			if (cameraId == 2) {
				client2.get(URL_CamFeed1 + "2" + URL_CamFeed2 + timelapse, null,
						new MrtAsyncHttpResponseHandler(2, millis));
			} else {
				if (thumbs.getVisibility() == View.VISIBLE
						&& client2.frameskipped) {
					client2.get(URL_CamFeed1 + "2" + URL_CamFeed2
									+ timelapse, null,
							new MrtAsyncHttpResponseHandler(2, millis));
					client2.frameskipped = !client2.frameskipped;
				} else {
					client2.frameskipped = !client2.frameskipped;
				}
			}
		}
		if(client3.state == MrtAsyncHttpClient.STATE_FINISHED) {
			if (cameraId == 3) {
				client3.get(URL_CamFeed1 + "3" + URL_CamFeed2 + timelapse, null,
						new MrtAsyncHttpResponseHandler(3, millis));
			} else {
				if (thumbs.getVisibility() == View.VISIBLE
						&& client3.frameskipped) {
					client3.get(URL_CamFeed1 + "3" + URL_CamFeed2
									+ timelapse, null,
							new MrtAsyncHttpResponseHandler(3, millis));
					client3.frameskipped = !client3.frameskipped;
				} else {
					client3.frameskipped = !client3.frameskipped;
				}
			}
		}
		if(client4.state == MrtAsyncHttpClient.STATE_FINISHED) {
			if (cameraId == 4) {
				client4.get(URL_CamFeed1 + "4" + URL_CamFeed2 + timelapse, null,
						new MrtAsyncHttpResponseHandler(4, millis));
			} else {
				if (thumbs.getVisibility() == View.VISIBLE
						&& client4.frameskipped) {
					client4.get(URL_CamFeed1 + "4" + URL_CamFeed2
									+ timelapse, null,
							new MrtAsyncHttpResponseHandler(4, millis));
					client4.frameskipped = !client4.frameskipped;
				} else {
					client4.frameskipped = !client4.frameskipped;
				}
			}
		}
	}

	/**
	 * Returns the copy of the newest main frame, or null before any frame or restore.
	 */
	public Bitmap getBitmapFromImageView() {
		return mainImage;
	}

	/**
	 * Keeps the camera number and the request time; thumbId picks which static client's state to
	 * update and which views to fill.
	 */
	class MrtAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		protected int thumbId;
		protected long millis;

		public MrtAsyncHttpResponseHandler(int thumbId, long millis) {
			this.thumbId = thumbId;
			this.millis = millis;
		}

		@Override
		public void onStart() {
			switch(thumbId){
				case 1:
					client1.state = MrtAsyncHttpClient.STATE_STARTED;
					break;
				case 2:
					client2.state = MrtAsyncHttpClient.STATE_STARTED;
					break;
				case 3:
					client3.state = MrtAsyncHttpClient.STATE_STARTED;
					break;
				case 4:
					client4.state = MrtAsyncHttpClient.STATE_STARTED;
					break;
			}
		}

		@Override
		public void onSuccess(String response) {
			// More than 23 characters means something follows the 23-character
			// "data:image/jpeg;base64," prefix that is stripped below.
			if (response != null && response.length() > 23) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				if (lastStationCaption != null
						&& lastStationCaption.equalsIgnoreCase("") == false) {
					tv_station.setText(lastStationCaption);
				}
				try {
					// substring drops the data URI prefix; bad Base64 or a null decode lands in
					// the catch below, and state still becomes SUCCESS.
					decodedBytes = Base64.decode(
							response.substring("data:image/jpeg;base64,".length()),
							Base64.DEFAULT);
					switch (thumbId) {
						case 1:
							// A frame for the selected camera fills the main view, the mainImage
							// copy, its own thumbnail and the timestamp, all from one decode.
							if (thumbId == cameraId) {
								options.inSampleSize = calculateInSampleSize(
										imageView.getWidth(), imageView.getHeight());
								Bitmap feedImage = BitmapFactory.decodeByteArray(decodedBytes, 0,
										decodedBytes.length, options);
								imageView.setImageBitmap(feedImage);
								mainImage = Bitmap.createBitmap(feedImage);
								thumb1View.setImageBitmap(feedImage);
								tv_timestamp.setText(getTimeStamp(millis));
							} else {
								// Non-selected cameras are decoded at a size fitted to their
								// thumbnail.
								options.inSampleSize = calculateInSampleSize(
										thumb1View.getWidth(), thumb1View.getHeight());
								Bitmap feedImage = BitmapFactory.decodeByteArray(decodedBytes, 0,
										decodedBytes.length, options);
								thumb1View.setImageBitmap(feedImage);
							}
							break;
						case 2:
							if (thumbId == cameraId) {
								options.inSampleSize = calculateInSampleSize(
										imageView.getWidth(), imageView.getHeight());
								Bitmap feedImage = BitmapFactory.decodeByteArray(decodedBytes, 0,
										decodedBytes.length, options);
								imageView.setImageBitmap(feedImage);
								mainImage = Bitmap.createBitmap(feedImage);
								thumb2View.setImageBitmap(feedImage);
								tv_timestamp.setText(getTimeStamp(millis));
							} else {
								options.inSampleSize = calculateInSampleSize(
										thumb2View.getWidth(), thumb2View.getHeight());
								Bitmap feedImage = BitmapFactory.decodeByteArray(decodedBytes, 0,
										decodedBytes.length, options);
								thumb2View.setImageBitmap(feedImage);
							}
							break;
						case 3:
							if (thumbId == cameraId) {
								options.inSampleSize = calculateInSampleSize(
										imageView.getWidth(), imageView.getHeight());
								Bitmap feedImage = BitmapFactory.decodeByteArray(decodedBytes, 0,
										decodedBytes.length, options);
								imageView.setImageBitmap(feedImage);
								mainImage = Bitmap.createBitmap(feedImage);
								thumb3View.setImageBitmap(feedImage);
								tv_timestamp.setText(getTimeStamp(millis));
							} else {
								options.inSampleSize = calculateInSampleSize(
										thumb3View.getWidth(), thumb3View.getHeight());
								Bitmap feedImage = BitmapFactory.decodeByteArray(decodedBytes, 0,
										decodedBytes.length, options);
								thumb3View.setImageBitmap(feedImage);
							}
							break;
						case 4:
							if (thumbId == cameraId) {
								options.inSampleSize = calculateInSampleSize(
										imageView.getWidth(), imageView.getHeight());
								Bitmap feedImage = BitmapFactory.decodeByteArray(decodedBytes, 0,
										decodedBytes.length, options);
								imageView.setImageBitmap(feedImage);
								mainImage = Bitmap.createBitmap(feedImage);
								thumb4View.setImageBitmap(feedImage);
								tv_timestamp.setText(getTimeStamp(millis));
							} else {
								options.inSampleSize = calculateInSampleSize(
										thumb4View.getWidth(), thumb4View.getHeight());
								Bitmap feedImage = BitmapFactory.decodeByteArray(decodedBytes, 0,
										decodedBytes.length, options);
								thumb4View.setImageBitmap(feedImage);
							}
							break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Runs whether or not the frame was usable; onFinish later moves state on to FINISHED.
			switch(thumbId){
				case 1:
					client1.state = MrtAsyncHttpClient.STATE_SUCCESS;
					break;
				case 2:
					client2.state = MrtAsyncHttpClient.STATE_SUCCESS;
					break;
				case 3:
					client3.state = MrtAsyncHttpClient.STATE_SUCCESS;
					break;
				case 4:
					client4.state = MrtAsyncHttpClient.STATE_SUCCESS;
					break;
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// No views change on failure, so the previous frame stays on screen.
			switch(thumbId){
				case 1:
					client1.state = MrtAsyncHttpClient.STATE_FAILED;
					break;
				case 2:
					client2.state = MrtAsyncHttpClient.STATE_FAILED;
					break;
				case 3:
					client3.state = MrtAsyncHttpClient.STATE_FAILED;
					break;
				case 4:
					client4.state = MrtAsyncHttpClient.STATE_FAILED;
					break;
			}
		}

		@Override
		public void onFinish() {
			// Setting FINISHED here is what lets the next GetFeeds cycle request this camera
			// again.
			switch(thumbId){
				case 1:
					client1.state = MrtAsyncHttpClient.STATE_FINISHED;
					break;
				case 2:
					client2.state = MrtAsyncHttpClient.STATE_FINISHED;
					break;
				case 3:
					client3.state = MrtAsyncHttpClient.STATE_FINISHED;
					break;
				case 4:
					client4.state = MrtAsyncHttpClient.STATE_FINISHED;
					break;
			}
		}
	}

	/**
	 * Builds the line under the feed from the request time in millis, not the arrival time.
	 */
	private String getTimeStamp(long millis) {
		String strStationCam = "";
		switch (cameraId) {
		case 1:
		case R.id.camera1:
			strStationCam = stationName + " (NB) Platform Area";
			break;
		case 2:
		case R.id.camera2:
			strStationCam = stationName + " (NB) Ticketing Area";
			break;
		case 3:
		case R.id.camera3:
			strStationCam = stationName + " (SB) Platform Area";
			break;
		case 4:
		case R.id.camera4:
			strStationCam = stationName + " (SB) Ticketing Area";
			break;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("E MMM-dd-yyyy HH:mm:ss",
				Locale.US);
		
		// With thumbnails hidden the camera caption is prefixed; with them shown only the date and
		// time remain.
		if (thumbs.getVisibility() == View.INVISIBLE) {
			strStationCam += " - "
					+ sdf.format(new Date(millis));
		} else {
			strStationCam = sdf.format(new Date(millis));
		}

		return strStationCam;
	}

	@Override
	public void onClick(View view) {
		// The same tap does different things by orientation: landscape toggles the thumbnail
		// strip, portrait switches camera directly.
		int orient = getResources().getConfiguration().orientation;
		switch (view.getId()) {
		case R.id.mainCamera:
			if (orient == Configuration.ORIENTATION_LANDSCAPE) {
				ShowThumbnails();
			}
			break;
		case R.id.camera1:
		case R.id.camera2:
		case R.id.camera3:
		case R.id.camera4:
			if (orient == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape a thumbnail tap switches camera only when the strip was shown, then
				// ShowThumbnails hides it.
				if (thumbs_visibility) {
					lastStationCaption = updateStationText(
							view.getId(), orient);
				}

				ShowThumbnails();
			} else {
				lastStationCaption = updateStationText(
						view.getId(), orient);
			}
			break;
		}
	}

	SharedPreferences settings;
	SharedPreferences.Editor editor;

	/**
	 * Accepts a camera number 1 to 4 or a thumbnail view id, returns the caption, and persists
	 * stationId, stationName and cameraId.
	 */
	private String updateStationText(int viewId, int orientation) {
		String strStationCam = "";
		switch (viewId) {
		case 1:
		case R.id.camera1:
			strStationCam = stationName + " (NB) Platform Area";

			// Only a real change copies the thumbnail, so the main view shows the new camera at
			// once instead of waiting for the next fetch.
			if (cameraId != 1) {
				cameraId = 1;
				thumb1View.setDrawingCacheEnabled(true);
				thumb1View.buildDrawingCache(true);
				// must save copy, else reference
				// has to wait to the update of
				// main image view
				Bitmap bmap = thumb1View.getDrawingCache();
				if (bmap != null) {
					// The cache bitmap is copied because the view owns the original; the main view
					// gets the copy.
					bmap = Bitmap.createBitmap(bmap);
					if (bmap != null) {
						imageView.setImageBitmap(bmap);
					}
				}
			}
			break;
		case 2:
		case R.id.camera2:
			strStationCam = stationName + " (NB) Ticketing Area";

			if (cameraId != 2) {
				cameraId = 2;
				thumb2View.setDrawingCacheEnabled(true);
				thumb2View.buildDrawingCache(true);
				// must save copy, else reference
				// has to wait to the update of
				// main image view
				Bitmap bmap = thumb2View.getDrawingCache();
				if (bmap != null) {
					bmap = Bitmap.createBitmap(bmap);
					if (bmap != null) {
						imageView.setImageBitmap(bmap);
					}
				}
			}
			break;
		case 3:
		case R.id.camera3:
			strStationCam = stationName + " (SB) Platform Area";

			if (cameraId != 3) {
				cameraId = 3;
				thumb3View.setDrawingCacheEnabled(true);
				thumb3View.buildDrawingCache(true);
				// must save copy, else reference
				// has to wait to the update of
				// main image view
				Bitmap bmap = thumb3View.getDrawingCache();
				if (bmap != null) {
					bmap = Bitmap.createBitmap(bmap);
					if (bmap != null) {
						imageView.setImageBitmap(bmap);
					}
				}
			}
			break;
		case 4:
		case R.id.camera4:
			strStationCam = stationName + " (SB) Ticketing Area";

			if (cameraId != 4) {
				cameraId = 4;
				thumb4View.setDrawingCacheEnabled(true);
				thumb4View.buildDrawingCache(true);
				// must save copy, else reference
				// has to wait to the update of
				// main image view
				Bitmap bmap = thumb4View.getDrawingCache();
				if (bmap != null) {
					bmap = Bitmap.createBitmap(bmap);
					if (bmap != null) {
						imageView.setImageBitmap(bmap);

					}
				}
			}
			break;
		}

		// The caption is set even when the camera did not change.
		tv_station.setText(strStationCam);

		// Save the current station and camera to SharedPreferences
		settings = this.getActivity().getSharedPreferences("MRT_Prefs", Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putString("stationId", stationId);
		editor.putString("stationName", stationName);
		editor.putInt("cameraId", cameraId);
		// commit writes synchronously; onCreateView reads these keys back with the same defaults
		// as the fields.
		editor.commit();

		return strStationCam;
	}

	/**
	 * The source frame is taken to be 640x480; the result is the smaller of the rounded ratios.
	 * Example: a 320x240 target gives 2 and 2, so 2; 160x100 gives round(4.8) = 5 and 4, so 4.
	 */
	public static int calculateInSampleSize(int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = 480;
		final int width = 640;
		int inSampleSize = 1;

		// A target at least 640 by 480 keeps full resolution with a sample size of 1.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			// For a zero size, such as a view not yet laid out, the float division gives infinity
			// and Math.round returns Integer.MAX_VALUE.
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this ensures
			// final width and height
			// will be larger than the requested width and height.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Toggles the strip with a one-second fade; both animations keep their end state.
	 */
	private void ShowThumbnails() {
		if (thumbs.getVisibility() == View.INVISIBLE) {
			thumbs.setVisibility(View.VISIBLE);
			thumbs.startAnimation(fadeIn);
			thumbs_visibility = true;
		} else {
			// The flag is cleared before the fade-out starts, so a quick tap in landscape already
			// sees the strip as hidden.
			thumbs_visibility = false;
			thumbs.startAnimation(fadeOut);
			thumbs.setVisibility(View.INVISIBLE);

		}
	}
}
