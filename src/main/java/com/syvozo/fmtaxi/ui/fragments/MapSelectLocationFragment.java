package com.syvozo.fmtaxi.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class MapSelectLocationFragment extends com.google.android.gms.maps.MapFragment {

	public static final String TAG = "MapSelectLocationFragment";
	public static final int MODE_FROM = 0;
	public static final int MODE_TO = 1;

	private MainActivity mMainActivity;
	private GoogleMap mMap;
	private Marker locationMarker;


	private int fragmentMode;

	// called only once when the fragment is first created;  first time the fragment is used
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Obtain the map and set it up if not done yet
		setUpMapIfNeeded();

		// Initializes the Maps API before it is used
		try {
			// Initialization failures are only logged, and the fragment continues.
			MapsInitializer.initialize(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// called to have the fragment instantiate its user interface view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapview = super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.map_select_location, container, false);
		((ViewGroup) rootView.findViewById(R.id.container)).addView(mapview);
		rootView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LatLng selectedLocation = null;
				String address = null;

				// If the map never became available, no marker exists, and both the location and
				// the address are returned as null.
				if (locationMarker != null) {
					selectedLocation = locationMarker.getPosition();
					address = locationMarker.getSnippet();
				}

				((MainActivity) getActivity()).returnSelectedLocation(selectedLocation, address, fragmentMode);
			}
		});
		return rootView;
	}

	// called when the activity is beginning to interact with the user
	@Override
	public void onResume() {
		super.onResume();


		// Obtain the map and set it up if not done yet
		setUpMapIfNeeded();
		((MainActivity) getActivity()).setOnLocationChangedListener(onLocationChangedListener);

		if (mMap != null && mMap.getUiSettings() != null)
			mMap.getUiSettings().setZoomControlsEnabled(false);
	}

	// called when the activity is ceasing to interact with the user
	@Override
	public void onPause() {
		super.onPause();

		((MainActivity) getActivity()).setOnLocationChangedListener(null);
	}

	// called when the activity's onCreate() method has returned
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Retain this fragment between activity recreations
		this.setRetainInstance(true);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mMainActivity = (MainActivity) activity;

	}


	/**
	 * The following methods are map specific.
	 */

	private LocationSource.OnLocationChangedListener onLocationChangedListener = new LocationSource.OnLocationChangedListener() {

		@Override
		public void onLocationChanged(Location location) {

		}
	};

	private void changeCamera(CameraUpdate cameraUpdate, boolean animation) {

		if (!checkReady())
			return;

		if (animation)
			mMap.animateCamera(cameraUpdate);
		else
			mMap.moveCamera(cameraUpdate);
	}

	private boolean checkReady() {

		if (mMap == null) {
			Toast.makeText(getActivity(), "map not ready", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// getMap() returns null until the map is ready. onResume calls this again, so setup is
			// retried if it was not done in onCreate.
			mMap = this.getMap();

			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {

		setMapType();

		Bundle extras = getArguments();
		// Arguments must be set before the map is first set up. A missing "mode" falls back to
		// MODE_FROM, and missing coordinates fall back to 0,0.
		fragmentMode = extras.getInt("mode", MODE_FROM);
		LatLng location = new LatLng(extras.getDouble("lat", 0D), extras.getDouble("lon", 0D));


		Bitmap bmpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_main_icon);
		// The icon is scaled to 70% and truncated, so a 100x60 bitmap becomes 70x42.
		int width = (int) (bmpIcon.getWidth() * 0.7f);
		int height = (int) (bmpIcon.getHeight() * 0.7f);
		Bitmap bmpIconScaled = Bitmap.createScaledBitmap(bmpIcon, width, height, true);

		locationMarker = mMap.addMarker(new MarkerOptions().position(location)
				.icon(BitmapDescriptorFactory.fromBitmap(bmpIconScaled)));

		// Any mode other than FROM or TO leaves the marker without a title.
		switch (fragmentMode) {
			case MODE_FROM:
				locationMarker.setTitle(getString(R.string.map_select_from));
				break;

			case MODE_TO:
				locationMarker.setTitle(getString(R.string.map_select_to));
				break;
		}

		// The address arrives asynchronously, so the snippet stays unset until the reply comes
		// back. Pressing save before then returns a null address.
		updateMarkerAddress(locationMarker);

		// The initial placement jumps at zoom 15. Later clicks animate and keep the current zoom.
		changeCamera(CameraUpdateFactory.newLatLngZoom(locationMarker.getPosition(), 15), false);

		mMap.setMyLocationEnabled(true);

		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				// The single marker is reused. Each click moves it and requests a fresh address.
				locationMarker.setPosition(point);
				updateMarkerAddress(locationMarker);
				changeCamera(CameraUpdateFactory.newLatLng(point), true);
			}
		});
	}

	private void updateMarkerAddress(final Marker marker) {
		// The old address is dropped at once, and a reply counts only while the marker is still
		// where it was asked for.
		marker.setSnippet(null);
		final LatLng position = marker.getPosition();
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("svc", "locate");
		params.put("sid", ((MainActivity) getActivity()).getSid());
		// The JSON is built by concatenation. Double.toString always uses a dot, so 55.75 stays
		// "55.75" in any device locale.
		params.put("params", "{\"lat\":" + marker.getPosition().latitude + ",\"lon\":" + marker.getPosition().longitude
				+ "}");


		client.post("https://api.cabservice.example/app/sdkuser", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The snippet is only written when "error" is present and equals 0. On any other
				// reply the marker keeps no address.
				if (response.has("error") && response.optInt("error") == 0 && position.equals(marker.getPosition())) {
					marker.setSnippet(response.optString("location"));
					marker.showInfoWindow();
				}
			}
		});

	}


	public void setMapType() {

		SharedPreferences sp = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The setting is read only during setup, and it uses the same 0/1/2 order as
		// MenuFragment.mapTypes. Any other value leaves the map type unchanged.
		final int selectedMapType = sp.getInt("selected_map_type", 0);

		switch (selectedMapType) {
			case 0:
				// Change the map type accordingly

				String gmaps_map_url = "http://tiles.mapserver.example/map_gmaps/%d_%d_%d.png";


				// The built-in base map is turned off so that only the overlay tiles are drawn.
				mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

				UrlTileProvider gmaps_map_provider = new UrlTileProvider(256, 256) {
					@Override
					public synchronized URL getTileUrl(int x, int y, int zoom) {

						// this tile server numbers zoom levels in reverse
						int revZoom = 17 - zoom;

						// For example, zoom 15 becomes 2, giving ".../map_gmaps/x_y_2.png".
						// Locale.US keeps the digits ASCII under any device locale.
						String url = String.format(Locale.US, gmaps_map_url, x, y, revZoom);

						try {
							return new URL(url);
						} catch (MalformedURLException e) {
							// A format that yields an invalid URL fails loudly instead of
							// returning a null tile.
							throw new AssertionError(e);
						}
					}
				};
				mMap.addTileOverlay(new TileOverlayOptions().tileProvider(gmaps_map_provider));
				break;
			case 1:
				// Change the map type accordingly

				String map_url = "http://tile1.maps.2gis.com/tiles?x=%d&y=%d&z=%d&v=1";


				mMap.setMapType(GoogleMap.MAP_TYPE_NONE);

				UrlTileProvider provider = new UrlTileProvider(256, 256) {
					@Override
					public synchronized URL getTileUrl(int x, int y, int zoom) {

						String url = String.format(Locale.US, map_url, x, y, zoom);

						try {
							return new URL(url);
						} catch (MalformedURLException e) {
							throw new AssertionError(e);
						}
					}
				};
				mMap.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
				break;

			case 2:
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
		}
	}
}
