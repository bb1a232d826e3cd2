/*
 * Builds a menu screen whose buttons close it, send the user to the profile, orders or pre-orders
 * screens on the host activity, pick a map type, or open a Facebook share dialog. The map type is
 * saved as an index into mapTypes under "selected_map_type" in the private "settings" preferences,
 * the same key and default that MapSelectLocationFragment.setMapType reads. The host must be a
 * MainActivity, since onAttach and the click handlers cast to it.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.MainActivity;

public class MenuFragment extends Fragment {

	public static final String TAG = "MenuFragment";

	/**
	 * Set in onAttach, which runs before onCreateView, so it is ready for SDK setup and as the
	 * share dialog's host.
	 */
	private MainActivity mMainActivity;

	// called when a fragment is attached to its activity;
	// called before onCreate()
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mMainActivity = (MainActivity) activity;
	}

	// called when the activity's onCreate() method has returned
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retain this fragment between activity recreations
		this.setRetainInstance(true);
	}


	// called to have the fragment instantiate its user interface view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The SDK is set up when the view is built, before any share button click can create a
		// ShareDialog.
		FacebookSdk.sdkInitialize(mMainActivity.getApplicationContext());
		View layout = inflater.inflate(R.layout.menu, container, false);

		layout.findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Undoes the most recent back stack transaction instead of starting a new screen.
				getActivity().getFragmentManager().popBackStack();
			}
		});

		layout.findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showProfile();
			}
		});

		layout.findViewById(R.id.orders).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showOrders();
			}
		});

		layout.findViewById(R.id.pre_orders).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showPreOrders();
			}
		});



		layout.findViewById(R.id.select_map_type).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final SharedPreferences sp = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
				// A missing preference gives 0, so the first entry is checked, matching the
				// default the map fragment uses.
				final int selectedMapType = sp.getInt("selected_map_type", 0);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())

				.setSingleChoiceItems(mapTypes, selectedMapType, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// `which` is the list position, so 0 selects the custom tile server, 1 the
						// 2Gis tiles and 2 the normal Google map in setMapType. The map fragment
						// reads this only when it next sets up its map.
						sp.edit().putInt("selected_map_type", which).apply();
						dialog.dismiss();

					}
				});

				Dialog alert = builder.create();
				alert.show();

			}
		});

		layout.findViewById(R.id.facebook_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The string resource is used as the shared image, while the content link stays
				// fixed.
				Uri url = Uri.parse(MenuFragment.this.getString(R.string.facebook_share_link));
				ShareLinkContent content = new ShareLinkContent.Builder().setImageUrl(url) // Share link to image.
						.setContentUrl(Uri.parse("http://cabservice.example")) // Link the shared content points to.
						.setContentTitle("CabService")
						.setContentDescription("Новое приложение для вызова такси в нашем городе!\n"
								+ "CABSERVICE – ты сам выбираешь с кем ехать!")
						.build();
				ShareDialog shareDialog = new ShareDialog(mMainActivity);
				shareDialog.show(content);
			}
		});
		return layout;
	}


	/**
	 * The order is stored, not the label, so reordering this array changes what saved values mean.
	 */
	final CharSequence[] mapTypes = { "HomeMaps", "2Gis", "Google Map" };
}
