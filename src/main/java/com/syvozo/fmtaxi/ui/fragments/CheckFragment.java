/*
 * Shows a trip receipt read from the JSON string in the host activity's intent extra "check_json".
 * Text views show the end time, both addresses, price with currency, distance and the duration in
 * minutes. The leave-review button passes the order id and the full JSON to
 * MainActivity.showLeaveReview. The instance is retained across configuration changes.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckFragment extends Fragment {
	public static final String TAG = "CheckFragment";
	private MainActivity mMainActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be MainActivity.
		mMainActivity = (MainActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.check_layout, container, false);
		// If parsing fails the stack trace is printed and this empty object is used instead.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(getActivity().getIntent().getStringExtra("check_json"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The JSON is serialized again so the review screen gets the whole receipt as a string.
		final String jsonStr = jsonObject.toString();
		// order_id is read as a string and parsed to an int.
		final int orderId = Integer.valueOf(jsonObject.optString("order_id"));
		view.findViewById(R.id.leave_review).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).showLeaveReview(orderId, jsonStr);
			}
		});

		// timestamps are in seconds
		long timeEnd = Long.parseLong(jsonObject.optString("time_end"));
		// The pattern gives day.month.year/hours:minutes:seconds on a 24-hour clock, in the
		// device's default time zone.
		DateFormat dfDateTime = new SimpleDateFormat("dd.MM.yyyy/HH:mm:ss");
		((TextView) view.findViewById(R.id.time)).setText(dfDateTime.format(new Date(timeEnd * 1000)));
		((TextView) view.findViewById(R.id.from)).setText(getString(R.string.check_from) + " " + jsonObject.optString("address_from"));
		((TextView) view.findViewById(R.id.to)).setText(getString(R.string.check_to) + " " + jsonObject.optString("address_to"));
		((TextView) view.findViewById(R.id.price)).setText(getString(R.string.check_price) + " " + jsonObject.optString("price") + " " + jsonObject.optString("currency"));
		((TextView) view.findViewById(R.id.distance)).setText(getString(R.string.check_distance) + " " + jsonObject.optString("distance") + " " + getString(R.string.check_km));
		// The duration is the difference of the two second timestamps divided by 60 in integer
		// arithmetic, so 150 seconds shows as 2 minutes.
		int time = (int) (timeEnd - Long.parseLong(jsonObject.optString("time_start"))) / 60;
		((TextView) view.findViewById(R.id.order_time)).setText(getString(R.string.check_duration) + " " + time + " " + getString(R.string.check_min));

		return view;
	}
}
