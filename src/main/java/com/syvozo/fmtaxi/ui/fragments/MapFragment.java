/*
 * Shows the taxi map screen by wrapping the platform map view in an inflated layout that adds a
 * filter panel, a search button, a location field and an order-status view. Vehicle-class and
 * option choices live in static fields, so they outlast the view and are written back into the
 * checkboxes and spinner each time onCreateView runs. While resumed, the fragment takes location
 * fixes and item lists from MainActivity and listens to the "settings" preferences for user-state
 * and map-type changes, and onPause removes these hooks. Each item list replaces the whole set of
 * car markers. The first list after a progress dialog is shown fits the camera and dismisses the
 * dialog. Each location fix moves the user marker and is sent to the API client, whose reply fills
 * the location field.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.model.Item;
import com.syvozo.fmtaxi.services.GTaxiApiClient;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.syvozo.fmtaxi.ui.adapters.CustomIconAdapter;
import com.syvozo.fmtaxi.ui.views.OrderStatusView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Extends the platform map fragment, so getMap() supplies the map and super.onCreateView supplies
 * the map view that onCreateView nests inside its own layout.
 */
public class MapFragment extends com.google.android.gms.maps.MapFragment {

    private final static String LOG_TAG = MapFragment.class.getSimpleName();


    public static final String TAG = MapFragment.class.getSimpleName();
    /**
     * Holds seven entries. Only its length is read here, as the upper bound on positions stored in
     * carClassPos.
     */
    public static int[] typeValues = {1, 2, 3, 4, 5, 6, 7};
    /**
     * Static, so every instance shares these and they stay set while the process lives; null means
     * never touched, and the matching checkbox keeps its layout default when the panel is rebuilt.
     */
    public static Boolean smoke, childSit, animals, airConditioner, baggage;
    /**
     * Null while a car class or the no-options class is picked; otherwise it holds the last text
     * in the tonnage field that parsed as a double.
     */
    public static Double tonnage;
    /**
     * Written by both the class spinner and the truck spinner; null means nothing was picked yet,
     * so a rebuilt class spinner keeps its first item.
     */
    public static Integer carClassPos;
    /**
     * These names are compared with the "user_state" preference value in updateView; idle and
     * in_trip have their own layouts, and every other name shows the order status view.
     */
    public static final String STATE_IDLE = "idle";
    public static final String STATE_WAITING_CAR = "waiting_car";
    public static final String STATE_IN_TRIP = "in_trip";
    public static final String STATE_SENT_ORDER = "sent_order";
    public static final String STATE_ORDER_ACCEPTED = "order_accepted";
    public static final String STATE_LANDING_IN_CAR = "landing_in_car";
    private final int UPDATE_TIMEOUT = 5000;
    /**
     * Any camera change that ends above this zoom is animated back down to it by the listener set
     * in setUpMap.
     */
    private static final float MAX_ZOOM_LEVEL = 18.8f;
    /**
     * Installed on the activity in onResume and removed in onPause; while mMap is still null a fix
     * only raises the "map not ready" toast and is otherwise dropped.
     */
    private LocationSource.OnLocationChangedListener onLocationChangedListener = new LocationSource.OnLocationChangedListener() {

        @Override
        public void onLocationChanged(final Location location) {
            if (checkReady()) {
                // The user marker is created with the main icon on the first fix after the map is
                // ready; later fixes only move it.
                if (locationMarker == null) {
                    final Bitmap markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_main_icon);
                    locationMarker = mMap.addMarker(new MarkerOptions().icon(
                            BitmapDescriptorFactory.fromBitmap(markerIcon)).position(
                            new LatLng(location.getLatitude(), location.getLongitude())));
                } else locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                // Every fix is sent with the activity's session id, and the reply arrives later on
                // the HTTP client's callback.
                GTaxiApiClient.locate(((MainActivity) getActivity()).getSid(),
                        location.getLatitude(), location.getLongitude(),
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                                // The fragment may be detached by the time the reply arrives, and
                                // with no activity there is nothing to update or restart.
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // error 0 puts the server's location text in the field,
                                        // error 1 makes the activity restart the app, and any
                                        // other reply, including one with no "error" key, shows
                                        // the failure text.
                                        if (response.has("error") && response.optInt("error") == 0 && response.optString("location") != null){
                                            locationButton.setText(response.optString("location"));
                                        }else if (response.has("error") && response.optInt("error") == 1){
                                            ((MainActivity) getActivity()).restartApp();
                                        }else {
                                            locationButton.setText(R.string.failed_to_determine_location);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject object) {

                                // A failed request shows the failure text only if the fragment is
                                // still attached.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            locationButton.setText(R.string.failed_to_determine_location);
                                        }
                                    });
                                }
                            }
                        });
            }
        }
    };
    /**
     * Copies each checkbox into its static flag, so the choice survives a rebuilt view; ids
     * outside the five filter boxes are ignored.
     */
    CompoundButton.OnCheckedChangeListener checkboxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.air_conditioner:
                    airConditioner = isChecked;
                    break;
                case R.id.animals:
                    animals = isChecked;
                    break;
                case R.id.baggage:
                    baggage = isChecked;
                    break;
                case R.id.childSit:
                    childSit = isChecked;
                    break;
                case R.id.smoke:
                    smoke = isChecked;
                    break;

                default:
                    break;
            }

        }
    };
    /**
     * Set in onAttach and used by onResume, onPause and the timer task, which call into the host
     * activity through it.
     */
    private MainActivity mMainActivity;
    /**
     * Null until getMap() returns a map; setUpMapIfNeeded tries again from onCreate and from
     * onResume.
     */
    private GoogleMap mMap;
    /**
     * The last overlay added by setMapType, kept so that a change to selected_map_type can clear
     * and remove it before a new one is added.
     */
    private TileOverlay mMapTileOverlay;
    private View filterView;
    private String[] typeItems;
    private Marker locationMarker;
    /**
     * An EditText that shows the address from the locate reply and also works as a button that
     * recentres the camera on the last fix.
     */
    private EditText locationButton;
    private Button searchButton;
    /**
     * Records the last state given to updateView, even when no view exists yet to update.
     */
    private String currentUserState;
    private TextView orderStatusInTripTextView;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be MainActivity; any other activity type throws
        // ClassCastException here.
        mMainActivity = (MainActivity) activity;
    }

    public MapFragment() {
        super();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained fragment object survives configuration changes, so mMap, the markers and
        // progressDialog carry over, while onCreateView still runs again to build the new view.
        setRetainInstance(true);
    }

    /**
     * Returns null until onCreateView has set the field.
     */
    public String getLocationButtonAddress() {
        return locationButton != null ? locationButton.getText().toString() : null;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getMap() may still return null this early, and in that case onResume repeats the setup.
        setUpMapIfNeeded();
        // Initialising lets the descriptor and camera factories be used; any failure is only
        // printed, and the fragment goes on.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions 0 to 2 show the car options, 3 shows neither panel, and 4 and above show the truck
     * options. Only the truck branch keeps tonnage; for example, picking position 1 after entering
     * 2.5 tons resets tonnage to null, while picking 4 keeps 2.5.
     */
    private void updateFilters(int position) {
        switch (position) {
            case 0:
            case 1:
            case 2:
                tonnage = null;
                filterView.findViewById(R.id.car_filter_items).setVisibility(View.VISIBLE);
                filterView.findViewById(R.id.truck_filter_items).setVisibility(View.GONE);
                break;
            case 3:
                tonnage = null;
                filterView.findViewById(R.id.car_filter_items).setVisibility(View.GONE);
                filterView.findViewById(R.id.truck_filter_items).setVisibility(View.GONE);
                break;
            default:
                filterView.findViewById(R.id.car_filter_items).setVisibility(View.GONE);
                filterView.findViewById(R.id.truck_filter_items).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Needs onCreateView to have run first, because all three views are assigned there.
     */
    public void setVisibilityToFilterAndButtons(boolean isVisible) {
        int mode = isVisible ? View.VISIBLE : View.GONE;

        filterView.setVisibility(mode);
        locationButton.setVisibility(mode);
        searchButton.setVisibility(mode);

    }

    /**
     * Saved values are applied to the widgets before the listeners are attached, and the tonnage
     * watcher is added after the text is set, so restoring does not go back through the listeners.
     */
    private void initFiltersAndListeners(View filterView) {

        if (smoke != null) ((CheckBox) filterView.findViewById(R.id.smoke)).setChecked(smoke);
        if (childSit != null) ((CheckBox) filterView.findViewById(R.id.childSit)).setChecked(childSit);
        if (animals != null) ((CheckBox) filterView.findViewById(R.id.animals)).setChecked(animals);
        if (airConditioner != null) ((CheckBox) filterView.findViewById(R.id.air_conditioner)).setChecked(airConditioner);
        if (baggage != null) ((CheckBox) filterView.findViewById(R.id.baggage)).setChecked(baggage);
        // The stored double is shown through String.valueOf, so 3 tons comes back as "3.0".
        if (tonnage != null) ((EditText) filterView.findViewById(R.id.tonnage)).setText(String.valueOf(tonnage));

        ((CheckBox) filterView.findViewById(R.id.smoke)).setOnCheckedChangeListener(checkboxListener);
        ((CheckBox) filterView.findViewById(R.id.childSit)).setOnCheckedChangeListener(checkboxListener);
        ((CheckBox) filterView.findViewById(R.id.animals)).setOnCheckedChangeListener(checkboxListener);
        ((CheckBox) filterView.findViewById(R.id.baggage)).setOnCheckedChangeListener(checkboxListener);
        ((CheckBox) filterView.findViewById(R.id.air_conditioner)).setOnCheckedChangeListener(checkboxListener);

        ((EditText) filterView.findViewById(R.id.tonnage)).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is not a number, including an empty field after clearing, is caught
                // here, so tonnage keeps its last parsed value; clearing "2.5" leaves tonnage at
                // 2.5.
                try {
                    tonnage = Double.valueOf(((EditText) MapFragment.this.filterView.findViewById(R.id.tonnage)).getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Animates to a fixed zoom of 15; if the map is not ready, checkReady shows a toast and the
     * camera stays where it is.
     */
    public void centerMap(double lat, double lon) {
        changeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15));
    }

    /**
     * Views change only when the fragment has a view, but the state is recorded either way. Any
     * state other than idle and in_trip, including landing_in_car, is passed to
     * orderStatusView.updateStatus before that view is shown.
     */
    private void updateView(String state) {
        if (getView() != null) {
            switch (state) {
                case STATE_IDLE:
                    filterView.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    orderStatusView.setVisibility(View.GONE);
                    orderStatusInTripTextView.setVisibility(View.GONE);
                    break;
                case STATE_IN_TRIP:
                    filterView.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);
                    orderStatusView.setVisibility(View.GONE);
                    orderStatusInTripTextView.setVisibility(View.VISIBLE);
                    break;
                case STATE_LANDING_IN_CAR:
                default:
                    orderStatusInTripTextView.setVisibility(View.GONE);
                    filterView.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);
                    orderStatusView.updateStatus(state);
                    orderStatusView.setVisibility(View.VISIBLE);
                    break;
            }
        }
        currentUserState = state;
    }

    private void updateStatusInfoWindow(String state) {
        switch (state) {
            case STATE_SENT_ORDER:
                break;
            default:
                break;
        }

    }

    /**
     * The map view from super goes into the container first, then a full-size touch frame, then
     * the filter panel, and this addView order stacks the panel on top and the map at the bottom.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.map, container, false);
        mainView.findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showMenu();
            }
        });

        // Inflated without attaching; it joins the map container only after its spinners and
        // listeners are wired.
        filterView = inflater.inflate(R.layout.map_filter, container, false);

        initFiltersAndListeners(filterView);

        final Spinner typeSpinner = (Spinner) filterView.findViewById(R.id.type_select);
        Spinner truckTypeSpinner = (Spinner) filterView.findViewById(R.id.truck_type);

        final String[] truckTypes = getResources().getStringArray(R.array.truck_type);
        // The truck adapter gets only names, while the class adapter below also gets icons.
        CustomIconAdapter truckTypeAdapter = new CustomIconAdapter(getActivity(), truckTypes);
        truckTypeSpinner.setAdapter(truckTypeAdapter);

        truckTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // truck types follow the four vehicle classes, as classes 5, 7 and 6
                int truckClassPos = new int[]{4, 6, 5}[pos];
                // Truck spinner position 0 maps to class position 4. The value is kept only while
                // it is at most typeValues.length (7).
                // This spinner and the class spinner both write carClassPos, and the last
                // selection wins.
                if (truckClassPos <= MapFragment.typeValues.length) {
                    carClassPos = truckClassPos;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        typeItems = getResources().getStringArray(R.array.vehicle_classes);


        // Five icons are handed to the class adapter next to the vehicle_classes names.
        int icons[] = new int[]{R.drawable.ic_econom_filter, R.drawable.ic_comfort_filter, R.drawable.ic_busines_filter, R.drawable.ic_evacuator_filter, R.drawable.ic_truck_filter};
        CustomIconAdapter typeAdapter = new CustomIconAdapter(getActivity(), typeItems, icons);
        typeSpinner.setAdapter(typeAdapter);
        // Math.min clamps a stored position past the end of the class list, such as one written by
        // the truck spinner, to the last class item.
        if (carClassPos != null) {
            typeSpinner.setSelection(Math.min(carClassPos, typeItems.length - 1));
        }
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The panels are switched on every pick. Any position up to typeValues.length (7)
                // is stored, so a pick here overwrites a truck choice.
                updateFilters(pos);

                if (pos <= typeValues.length) {
                    carClassPos = pos;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        filterView.findViewById(R.id.toggle_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing hides the spinner and all option panels. Expanding runs updateFilters
                // for the current pick, so only the matching panel comes back, and a non-truck
                // pick clears tonnage again.
                if (typeSpinner.getVisibility() == View.VISIBLE) {
                    typeSpinner.setVisibility(View.GONE);
                    filterView.findViewById(R.id.controls_container).setVisibility(View.GONE);
                    filterView.findViewById(R.id.filter_label).setVisibility(View.GONE);
                    filterView.findViewById(R.id.car_filter_items).setVisibility(View.GONE);
                    filterView.findViewById(R.id.truck_filter_items).setVisibility(View.GONE);

                } else {
                    typeSpinner.setVisibility(View.VISIBLE);
                    updateFilters(typeSpinner.getSelectedItemPosition());
                    filterView.findViewById(R.id.filter_label).setVisibility(View.VISIBLE);
                    filterView.findViewById(R.id.controls_container).setVisibility(View.VISIBLE);
                }
            }
        });

        ViewGroup mapContainer = (ViewGroup) mainView.findViewById(R.id.container);

        mapContainer.addView(view);

        // touching the map collapses the expanded filter panel
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Returning false leaves the touch for the map below; the frame only watches taps so it
        // can collapse an open filter panel.
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (typeSpinner.getVisibility() == View.VISIBLE) {
                    filterView.findViewById(R.id.toggle_filter).performClick();
                }
                return false;
            }
        });
        mapContainer.addView(frameLayout);
        mapContainer.addView(filterView);
        searchButton = (Button) mainView.findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap shows the progress dialog and asks the activity for items, and the next
                // list that arrives fits the camera and closes the dialog.
                waitForSearchingTaxi(true);
            }
        });
        locationButton = (EditText) mainView.findViewById(R.id.location);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no last fix the tap does nothing; otherwise the camera pans to the fix at
                // the current zoom.
                Location lastLocation = ((MainActivity) getActivity()).getLastLocation();
                if (lastLocation != null) {
                    changeCamera(CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(),
                            lastLocation.getLongitude())));
                }
            }
        });

        orderStatusView = (OrderStatusView) mainView.findViewById(R.id.order_status_view);
        // Tapping the status image calls the activity's rejectOrderButtonClicked with 0.
        orderStatusView.findViewById(R.id.order_status_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainActivity.rejectOrderButtonClicked(0);
            }
        });

        orderStatusInTripTextView = (TextView) mainView.findViewById(R.id.order_status_in_trip);

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The current user state is applied before the preference listener is registered, so a
        // state set while paused still shows.
        updateView(mMainActivity.getCurrentUserState());
        mMainActivity
                .getSharedPreferences("settings", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(mUserStateListener);
        setUpMapIfNeeded();
        MainActivity activity = (MainActivity) getActivity();
        activity.setOnLocationChangedListener(onLocationChangedListener);
        activity.setItemsUpdated(itemsUpdated);
        // A list the activity already holds is drawn at once. Without one, a progress dialog is
        // shown unless the arguments carry skip_progress, and no new request is made.
        if (activity.getItemsList() != null) {
            itemsUpdated.onItemsUpdated(activity.getItemsList());
        } else if (getArguments() == null || !getArguments().getBoolean("skip_progress")) {
            waitForSearchingTaxi(false);
        }
        // The arguments' coordinates are used only with skip_progress, and a latitude or longitude
        // of exactly 0 is treated as absent.
        if (getArguments() != null && getArguments().getBoolean("skip_progress") && getArguments().getDouble("lat") != 0 &&
                getArguments().getDouble("lon") != 0) {
            centerMap(getArguments().getDouble("lat"), getArguments().getDouble("lon"));
        }
        checkLocationProviders();
        if (mMap != null && mMap.getUiSettings() != null) mMap.getUiSettings().setZoomControlsEnabled(false);
    }

    private AppDialog progressDialog;

    /**
     * Any earlier dialog tagged "progress" is removed before a new one is shown. A non-null
     * progressDialog marks the next item list as the one that fits the camera and dismisses it,
     * and only a true argument asks the activity for a fresh list.
     */
    public void waitForSearchingTaxi(boolean requestItems) {
        ((MainActivity) getActivity()).removeFragmentIfNeeded("progress");
        Bundle args = new Bundle();
        args.putInt("type", AppDialog.PROGRESS_DIALOG);
        args.putInt("text_res", R.string.wait);
        progressDialog = AppDialog.newInstance(args);
        progressDialog.show(getFragmentManager(), "progress");
        if (requestItems) {
            ((MainActivity) getActivity()).requestItems();
            Log.d("RequestItems", "waitForSearchingTaxi");
        }
    }

    @Override
    public void onPause() {
        // Undoes each hook from onResume, so no preference change, fix or item list reaches the
        // fragment while it is paused.
        super.onPause();
        mMainActivity
                .getSharedPreferences("settings", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(mUserStateListener);
        ((MainActivity) getActivity()).setItemsUpdated(null);
        ((MainActivity) getActivity()).setOnLocationChangedListener(null);
    }
    /**
     * The passive provider only relays fixes from other providers, so it is skipped. The check
     * stops at the first enabled provider, and the alert appears only when none other than passive
     * is on.
     */
    private void checkLocationProviders() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getAllProviders();
        for (String provider : providers) {
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                continue;
            }
            if (manager.isProviderEnabled(provider)) {
                return;
            }
        }
        showAlertToEnableLocation();
    }

    /**
     * A platform AlertDialog is wrapped in an AppDialog tagged "alert", after any earlier one is
     * removed. It cannot be cancelled by back or an outside tap, so the user must choose Settings,
     * which opens the location source settings, or Cancel.
     */
    private void showAlertToEnableLocation() {
        ((MainActivity) getActivity()).removeFragmentIfNeeded("alert");
        Bundle args = new Bundle();
        args.putInt("type", AppDialog.ALERT_DIALOG);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.providers_disabled).setCancelable(false).setPositiveButton(getString(R.string.settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        AppDialog dialog = AppDialog.newInstance(args, alert);
        dialog.show(getFragmentManager(), "alert");
    }

    /**
     * Every camera move goes through this method, so none is attempted on a null map.
     */
    private void changeCamera(CameraUpdate newLatLng) {
        if (!checkReady()) {
            return;
        }
        mMap.animateCamera(newLatLng);
    }

    /**
     * Each call with a null map shows the toast, so every fix or item list that arrives before the
     * map is ready shows one.
     */
    private boolean checkReady() {
        if (mMap == null) {
            Toast.makeText(getActivity(), "map not ready", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Setup runs only once; after mMap is set, later calls from onCreate or onResume do nothing.
     */
    private void setUpMapIfNeeded() {

        if (mMap == null) {
            mMap = getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        setMapType();
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (cameraPosition.zoom > MAX_ZOOM_LEVEL && mMap != null) {
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM_LEVEL));
                }
            }
        });
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only car markers open item info, so the user marker is ignored. Returning false
                // keeps the map's default marker handling as well.
                if (itemsMarkers.containsValue(marker)) {
                    Item item = getItemByMarker(marker);
                    if (item != null && getActivity() != null) {
                        ((MainActivity) getActivity()).showInfo(item.id);
                    }
                }
                return false;
            }
        });
        getMap().getUiSettings().setRotateGesturesEnabled(false);
    }

    public void setMapType(){
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        Log.d(TAG, "setMapType: " + sharedPreferences.getInt("selected_map_type", 0));
        // The stored setting picks the base layer. With 0, a 256 px tile overlay is drawn over the
        // normal map. With 1, the base map is turned off and only overlay tiles show. With 2, the
        // plain normal map is used, and any other value changes nothing. The overlay is kept in
        // mMapTileOverlay so a later change can remove it.
        switch (sharedPreferences.getInt("selected_map_type", 0)){
            case 0:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                TileProvider homeMapsProvider = new UrlTileProvider(256, 256) {
                    @Override
                    public synchronized URL getTileUrl(int x, int y, int z) {
                        // The zoom is sent as 17 minus z, so map zoom 15 asks for level 2, and x
                        // and y go unchanged. Locale.US keeps the numbers in ASCII digits.
                        String s = String.format(Locale.US, "http://tiles.fleet-maps.example/map_gmaps/%d_%d_%d.png",
                                x, y, 17 - z);
                        URL url;
                        try {
                            url = new URL(s);
                        } catch (MalformedURLException e) {
                            // The pattern and integer arguments always form a well-formed http
                            // URL, so the checked exception becomes an AssertionError rather than
                            // a null tile.
                            throw new AssertionError(e);
                        }
                        return url;
                    }
                };
                mMapTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(homeMapsProvider));
                break;
            case 1:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                TileProvider twoGisProvider = new UrlTileProvider(256, 256) {
                        @Override
                        public synchronized URL getTileUrl(int x, int y, int z) {
                                // Tile coordinates and zoom are passed through unchanged for this
                                // provider.
                                String s = String.format(Locale.US, "http://tile1.maps.2gis.com/tiles?x=%d&y=%d&z=%d&v=1",
                                        x, y, z);
                                URL url;
                                try {
                                    url = new URL(s);
                                } catch (MalformedURLException e) {
                                    throw new AssertionError(e);
                                }
                        return url;
                        }
                    };
                mMapTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(twoGisProvider));
                break;
            case 2:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
                default:
                    break;
        }
    }

    /**
     * Maps each item of the last list to its marker. The whole map is replaced on each update, and
     * marker clicks are resolved against it.
     */
    private Map<Item, Marker> itemsMarkers = new HashMap<>();

    /**
     * Set on the activity while resumed and also called directly from onResume. A null list means
     * the search found nothing.
     */
    private MainActivity.ItemsUpdated itemsUpdated = new MainActivity.ItemsUpdated() {
        @Override
        public void onItemsUpdated(final List<Item> items) {
            if (checkReady()) {
                if (items != null) {
                    // Marker changes are posted to the UI thread, where the map has to be used.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // New markers are added before the old set is removed, so cars stay on
                            // the map through an update.
                            Map<Item, Marker> itemsMarkers = new HashMap<>();
                            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                            for (Item item : items) {
                                LatLng location = new LatLng(item.lat, item.lon);
                                int imageId;
                                int carClass = item.carClass;
                                // Classes 1, 2 and 3 get the econom, busines and premium icons,
                                // and any other class falls back to econom; isMale picks between
                                // the two variants.
                                switch (carClass) {
                                    case 1:
                                        imageId = item.isMale ? R.drawable.ic_taxi_econom_icon : R.drawable.ic_taxi_econom_icon_female;
                                        break;
                                    case 2:
                                        imageId = item.isMale ? R.drawable.ic_taxi_busines_icon : R.drawable.ic_taxi_busines_icon_female;
                                        break;
                                    case 3:
                                        imageId = item.isMale ? R.drawable.ic_taxi_premium_icon : R.drawable.ic_taxi_premium_icon_female;
                                        break;
                                    default:
                                        imageId = item.isMale ? R.drawable.ic_taxi_econom_icon : R.drawable.ic_taxi_econom_icon_female;
                                        break;
                                }
                                itemsMarkers.put(item, mMap.addMarker(new MarkerOptions().icon(
                                        getItemMarker(imageId, item.course)).position(location)
                                ));
                                boundsBuilder.include(location);
                            }
                            for (Marker marker : MapFragment.this.itemsMarkers.values()) {
                                marker.remove();
                            }
                            MapFragment.this.itemsMarkers = itemsMarkers;
                            // The camera is fitted only while a progress dialog is pending, so
                            // routine list updates leave the view where the user put it.
                            if (progressDialog != null) {
                                Location location = ((MainActivity) getActivity()).getLastLocation();
                                if (location != null) {
                                    boundsBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                                }
                                // With no car and no fix there is nothing to fit, and the wait goes on.
                                if (location != null || !items.isEmpty()) loadFinished(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                                        getActivity().getResources().getDisplayMetrics().widthPixels,
                                        getActivity().getResources().getDisplayMetrics().heightPixels, 20));
                            }
                        }
                    });

                } else if (progressDialog != null) {
                    // A null list during a wait ends it: the camera goes to the last fix at zoom
                    // 15 when one exists, the dialog is dismissed either way, and the not-found
                    // toast is shown. A null list with no wait changes nothing.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Location location = ((MainActivity) getActivity()).getLastLocation();
                            if (location != null) {
                                loadFinished(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                            } else {
                                loadFinished(null);
                            }
                            Toast.makeText(getActivity(), getString(R.string.taxi_not_found), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };
    /**
     * Reused by every getItemMarker call, which runs only from the UI-thread runnable above.
     */
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();

    // Builds a marker icon: a direction arrow rotated by the course above the car icon.
    private BitmapDescriptor getItemMarker(int id, int course) {
        // The arrow is scaled to 70 %, so a 40x60 image becomes 28x42. It is then drawn rotated
        // about its centre into a canvas of that same size, which clips the corners of a rotated
        // arrow.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                (int) (bitmap.getWidth() * 0.7f), (int) (bitmap.getHeight() * 0.7f), true);
        bitmap = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        matrix.reset();
        matrix.setRotate(course, scaled.getWidth() / 2, scaled.getHeight() / 2);
        canvas.drawBitmap(scaled, matrix, null);
        Bitmap rotated = bitmap;
        Bitmap carIcon = BitmapFactory.decodeResource(getResources(), id);
        scaled = Bitmap.createScaledBitmap(carIcon,
                (int) (carIcon.getWidth() * 0.7f), (int) (carIcon.getHeight() * 0.7f), true);
        // The result is as wide as the scaled car and as tall as arrow plus car. For a 35x21 car
        // and a 28x42 arrow it is 35x63, with the arrow at x = 3 (7 / 2 in integer division) and
        // the car drawn from y = 42.
        bitmap = Bitmap.createBitmap(scaled.getWidth(), rotated.getHeight() + scaled.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawBitmap(rotated, (canvas.getWidth() - rotated.getWidth()) / 2, 0, paint);
        canvas.drawBitmap(scaled, 0, rotated.getHeight(), paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * The dialog is dismissed at most once and then set to null, which ends the wait for camera
     * fitting. A null update only dismisses.
     */
    private void loadFinished(CameraUpdate newLatLngBounds) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (newLatLngBounds != null) {
            changeCamera(newLatLngBounds);
        }
    }

    /**
     * A linear scan over the current set that returns null for any marker not in it, such as one
     * from a replaced list.
     */
    private Item getItemByMarker(Marker marker) {
        for (Map.Entry<Item, Marker> entry : itemsMarkers.entrySet()) {
            if (entry.getValue().equals(marker)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mUserStateListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The keys for the current order's driver, trip and car are seen but need no change
            // here. A missing user_state value is read as idle.
            switch (key) {
                case "user_state":
                    Log.d(TAG, "user state change : " + sharedPreferences.getString(key, STATE_IDLE));
                    updateView(sharedPreferences.getString(key, STATE_IDLE));
                    break;
                case "current_order_driver":
                case "current_order_trip":
                case "current_order_car":
                    break;
                case "selected_map_type":
                    // The old overlay is cleared and removed before setMapType adds another, so
                    // overlays never stack. Type 2 adds none.
                    if (mMapTileOverlay != null){
                        mMapTileOverlay.clearTileCache();
                        mMapTileOverlay.remove();
                    }
                    setMapType();
                    break;

            }
        }
    };

    private OrderStatusView orderStatusView;
    /**
     * Each run posts getTripInfo(2) to the activity's UI thread and skips the call when no
     * activity was ever attached.
     */
    private class UpdateUnitsTimerTask extends TimerTask {
        public void run() {
            if (mMainActivity != null) {
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMainActivity.getTripInfo(2);
                    }
                });
            }
        }
    }
}
