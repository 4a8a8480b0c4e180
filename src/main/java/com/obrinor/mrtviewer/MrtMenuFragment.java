/*
 * Builds the side menu's list of stations. Each row pairs a name from the MRT_Station string array
 * with an icon. Tapping a row saves the station number, the row's text and camera 1 to the
 * "MRT_Prefs" preferences. It then asks the hosting activity to show a LiveFeedFragment for that
 * station.
 */
package com.obrinor.mrtviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class MrtMenuFragment extends ListFragment {
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The array must hold at least 13 entries, because indexes 0 through 12 are read below;
		// with fewer, this method throws ArrayIndexOutOfBoundsException.
		String[] stations = getResources().getStringArray(R.array.MRT_Station);

		MrtMenuAdapter adapter = new MrtMenuAdapter(getActivity());
		adapter.add(new MrtMenuItem(stations[0], R.drawable.ic_rowicon_1));
		adapter.add(new MrtMenuItem(stations[1], R.drawable.ic_rowicon_2));
		adapter.add(new MrtMenuItem(stations[2], R.drawable.ic_rowicon_2));
		adapter.add(new MrtMenuItem(stations[3], R.drawable.ic_rowicon_3));
		adapter.add(new MrtMenuItem(stations[4], R.drawable.ic_rowicon_1));
		adapter.add(new MrtMenuItem(stations[5], R.drawable.ic_rowicon_2));
		adapter.add(new MrtMenuItem(stations[6], R.drawable.ic_rowicon_2));
		adapter.add(new MrtMenuItem(stations[7], R.drawable.ic_rowicon_1));
		adapter.add(new MrtMenuItem(stations[8], R.drawable.ic_rowicon_1));
		adapter.add(new MrtMenuItem(stations[9], R.drawable.ic_rowicon_2));
		adapter.add(new MrtMenuItem(stations[10], R.drawable.ic_rowicon_2));
		adapter.add(new MrtMenuItem(stations[11], R.drawable.ic_rowicon_1));
		adapter.add(new MrtMenuItem(stations[12], R.drawable.ic_rowicon_4));

		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// Station ids are one-based, so the first row (position 0) becomes "1".
		String station = String.valueOf(position + 1);
		// The name comes from the tapped row's title view, which getView filled from the item's
		// tag.
		String desc = ((TextView)v.findViewById(R.id.row_title)).getText().toString();
		settings = getActivity().getSharedPreferences("MRT_Prefs",
				Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putString("stationId", station);
		editor.putString("stationName", desc);
		editor.putInt("cameraId", 1);
		// commit writes synchronously, so the saved values are already stored before the new
		// fragment is built.
		editor.commit();
		Fragment newContent = new LiveFeedFragment (station,desc, 1);
		if (newContent != null)
			switchFragment(newContent);
	}

	private void switchFragment(Fragment fragment) {
		// A detached fragment has no activity, so the switch is silently dropped.
		if (getActivity() == null)
			return;

		// Only an MrtMainActivity host has its content replaced; any other host sees no change.
		if (getActivity() instanceof MrtMainActivity) {
			MrtMainActivity ra = (MrtMainActivity) getActivity();
			ra.switchContent(fragment);
		}
	}

	private class MrtMenuItem {

		public String tag;
		public int iconRes;

		public MrtMenuItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	public class MrtMenuAdapter extends ArrayAdapter<MrtMenuItem> {

		public MrtMenuAdapter(Context context) {
			// Resource id 0 is passed because getView inflates its own row layout instead of the
			// base adapter's.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; only their icon and title are reset for the
			// new position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row, null);
			}

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);

			return convertView;
		}
	}
}
