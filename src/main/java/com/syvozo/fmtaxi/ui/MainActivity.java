/*
 * Hosts the passenger map screen and everything behind it, but only when the launching intent
 * carries a session id; without one it copies the notification extras it would act on into an
 * intent for SplashActivity and finishes. With a session it adds the map fragment and opens a TCP
 * connection on a naga EventMachine thread that logs in with the stored user key. The connection
 * turns incoming car moves, car hides and notifications into UI-thread updates of the static items
 * list and its ItemsUpdated listener. Fused location updates drive requestItems, which sends the
 * search filters back over the same socket, first at once and then on a repeating Timer. onStart
 * and onStop pair up location updates, foreground status and a local broadcast receiver, while
 * onDestroy logs the session out and stops the socket thread; other screens are stacked over the
 * map as hidden-or-shown fragments on the back stack.
 */
package com.syvozo.fmtaxi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.fmtaxi.App;
import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.Utils;
import com.syvozo.fmtaxi.model.Item;
import com.syvozo.fmtaxi.services.GTaxiApiClient;
import com.syvozo.fmtaxi.services.GcmIntentService;
import com.syvozo.fmtaxi.ui.fragments.AppDialog;
import com.syvozo.fmtaxi.ui.fragments.CheckFragment;
import com.syvozo.fmtaxi.ui.fragments.InfoFragment;
import com.syvozo.fmtaxi.ui.fragments.LeaveReviewFragment;
import com.syvozo.fmtaxi.ui.fragments.MapFragment;
import com.syvozo.fmtaxi.ui.fragments.MapSelectLocationFragment;
import com.syvozo.fmtaxi.ui.fragments.MenuFragment;
import com.syvozo.fmtaxi.ui.fragments.NewOrderFragment;
import com.syvozo.fmtaxi.ui.fragments.OrdersFragment;
import com.syvozo.fmtaxi.ui.fragments.PreOrdersFragment;
import com.syvozo.fmtaxi.ui.fragments.PricesFragment;
import com.syvozo.fmtaxi.ui.fragments.ProfileFragment;
import com.syvozo.fmtaxi.ui.fragments.ReviewsFragment;
import com.syvozo.fmtaxi.ui.fragments.TimerFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;
import naga.eventmachine.EventMachine;
import naga.packetreader.DelimiterPacketReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Key under which showInfo, showReviews and showLeaveReview put the item id into the fragment
     * arguments.
     */
    public static final String ITEM_ID = "item_id";
    /**
     * Request code handed to the Play Services error dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Keys in the GCM preferences file; the app version is saved next to the id so
     * getRegistrationId can reject an id stored by a different build.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private GoogleCloudMessaging gcm;
    /**
     * Application context set at the start of gcmCheckAndRegisterIfNeeded; the background
     * registration and the backend success callback read it, so that method must run before
     * either.
     */
    private Context context;
    /**
     * Registration id shared between the background registration task and
     * sendRegistrationIdToBackend; it holds "" when nothing valid is stored.
     */
    private String regid;
    /**
     * The "settings" file: userKey for the TCP login, plus user_state, current_order_id and the
     * current order's car, driver and trip JSON written by getUserStatus and getTripInfo.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Latest position from the fused provider; null until the first update, and requestItems sends
     * nothing while it is null.
     */
    private Location lastLocation;
    /**
     * Session id taken from the launching intent; its presence decides whether this activity
     * stays, and every HTTP call sends it.
     */
    private String sid;
    private TcpConnection mTcpConnection;
    /**
     * True when the next location update must send a search at once and restart itemsTimer;
     * locationUpdated clears it and each timer tick sets it again.
     */
    private boolean isNeedGetItems = true;
    /**
     * Repeating timer that resends the search; a new one replaces the old in locationUpdated and
     * onDestroy cancels it.
     */
    private Timer itemsTimer;


    /**
     * Returns true only when Play Services report SUCCESS. A recoverable error shows the
     * resolution dialog; any other error logs and finishes the activity. Both error paths return
     * false, so callers skip GCM setup.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(getString(R.string.app_name), "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns "" both when no id is stored and when the stored version differs from the current
     * versionCode, which makes the caller register again. Example: an id saved under versionCode 5
     * and read under 6 yields "". The Integer.MIN_VALUE default keeps a missing version from
     * matching a real code.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(getString(R.string.app_name), "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(getString(R.string.app_name), "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Saves the id together with the current versionCode; commit writes synchronously before
     * returning.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(getString(R.string.app_name), "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * The versionCode of this app's own package; a NameNotFoundException is rethrown as a
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Preferences file named after this activity class, kept apart from the "settings" file.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
    }

    /**
     * Posts the update_registration_id call with the id embedded in a hand-built JSON string. The
     * id is stored locally only after the backend answers with error 0, so a rejected new
     * registration leaves nothing stored and the next check registers again. Failures are left
     * without handling.
     */
    private void sendRegistrationIdToBackend() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "update_registration_id");
        params.put("sid", sid);
        params.put("params", "{\"registration_id\":\"" + regid + "\",\"type\":\"android\"}");

        client.post("https://api.service.example/api/sdkuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // The has check matters because optInt returns 0 for a missing key, which would
                // otherwise count as success.
                if (response.has("error") && response.optInt("error") == 0)
                    storeRegistrationId(context, regid);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Runs gcm.register off the UI thread and, in onPostExecute on the UI thread, passes a
     * non-empty id on to the backend.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Lazily creates the GCM instance from the application context if the caller
                    // has not set it.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    Log.d("ASYNC", "Device registered");
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // When register throws, regid keeps the "" set by gcmCheckAndRegisterIfNeeded, so
                // this check keeps an empty id from being sent.
                if (!regid.isEmpty())
                    sendRegistrationIdToBackend();
            }
        }.execute(null, null, null);
    }

    /**
     * Runs 5 s after onCreate. A valid stored id is still sent to the backend, tying it to the
     * current sid; a missing or stale one triggers a fresh registration first.
     */
    public void gcmCheckAndRegisterIfNeeded() {
        context = getApplicationContext();
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);

            if (regid.isEmpty())
                registerInBackground();
            else {
                Log.d("REG_ID", "Registration ID found");
                sendRegistrationIdToBackend();
            }
        } else Log.i(getString(R.string.app_name), "No valid Google Play Services APK found.");
    }

    /**
     * Static, so it outlives activity recreation. onCreate nulls it for a fresh map and each new
     * TCP connection nulls it; getInstanceItemList and processNewMessageFromTcp recreate it on
     * demand.
     */
    private static List<Item> itemsList;
    /**
     * Created in the TcpConnection constructor on the thread running onCreate, so its posts run on
     * the UI thread.
     */
    private Handler mHandler;

    /**
     * Can return null; getInstanceItemList is the variant that never does.
     */
    public List<Item> getItemsList() {
        return itemsList;
    }

    public String getSid() {
        return this.sid;
    }


    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Map-side listener told about every change to itemsList.
     */
    private ItemsUpdated itemsUpdated;

    /**
     * Replaces the stored intent first because centerMap and the dialog's dismiss listener read
     * getIntent(). With show_message, the check or centering waits until the dialog is dismissed.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        setIntent(newIntent);

        if (newIntent.getBooleanExtra("show_message", false)) {
            showNotificationDialog(newIntent.getExtras());
        } else {
            notificationAction(newIntent);
        }

    }

    /**
     * show_check wins when both extras are set.
     */
    private void notificationAction(Intent intent){
        if (intent.getBooleanExtra("show_check", false)) {
            showCheck();
        } else if (intent.getBooleanExtra("center_map", false)) {
            centerMap();
        }
    }


    /** Centers the map on the coordinates passed with the current intent. */
    private void centerMap() {
        // Uses the tag under which onCreate adds the map; lat and lon fall back to 0 when absent.
        Fragment mapFragment = getFragmentManager().findFragmentByTag("MapFragment");

        if (mapFragment != null && mapFragment instanceof MapFragment) {
            // Sets skip_progress in the map's existing arguments before centering; fragments
            // without arguments get none.
            if (mapFragment.getArguments() != null) mapFragment.getArguments().putBoolean("skip_progress", true);
            ((MapFragment) mapFragment).centerMap(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra
                    ("lon", 0));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mSharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);

        // A missing sid sends the user to SplashActivity instead of running any session setup.
        sid = getIntent().getStringExtra("sid");
        if (sid != null) {


            // tfc arrives in seconds and is stored in milliseconds, e.g. "30" becomes 30000;
            // without the extra it keeps 1800000. A non-numeric value makes parseInt throw out of
            // onCreate.
            tfc = getIntent().getStringExtra("tfc") != null
                    ? (Integer.parseInt(getIntent().getStringExtra("tfc")) * 1000)
                    : tfc;
            // Same seconds-to-milliseconds scaling for the items update timeout, written to a
            // static shared with other classes.
            Constants.itemsUpdateTimeout = getIntent().getStringExtra("tfr") != null
                    ? (Integer.parseInt(getIntent().getStringExtra("tfr")) * 1000)
                    : Constants.itemsUpdateTimeout;

            // savedInstanceState is null only on the first creation; after recreation the fragment
            // manager already restores the map.
            if (getFragmentManager().findFragmentByTag("map") == null && savedInstanceState == null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                MapFragment mapFragment = new MapFragment();
                Bundle args = new Bundle();
                // Launches from a notification skip the map's progress view, and a center_map
                // launch also passes the target coordinates.
                if (getIntent().getBooleanExtra("show_check", false) || getIntent().getBooleanExtra("center_map",
                        false)) {
                    args.putBoolean("skip_progress", true);

                    if (getIntent().getBooleanExtra("center_map", false)) {
                        args.putDouble("lat", getIntent().getDoubleExtra("lat", 0));
                        args.putDouble("lon", getIntent().getDoubleExtra("lon", 0));
                    }
                }
                mapFragment.setArguments(args);
                // Added without a back stack entry, so Back never removes the map; every other
                // screen is stacked above it by changeContent.
                transaction.add(R.id.container, mapFragment, "MapFragment")
                        .disallowAddToBackStack()
                        .commit();

                // A fresh map starts with no cars from an earlier session.
                itemsList = null;
            }


            // With both extras set, the dialog is shown instead and the check opens from its
            // dismiss listener through notificationAction.
            if (getIntent().getBooleanExtra("show_check", false) && !getIntent().getBooleanExtra("show_message", false)) {
                showCheck();
            }

            if (getIntent().getBooleanExtra("show_message", false)) {
                showNotificationDialog(getIntent().getExtras());
            }

            // Falls back to the built-in host when the intent names none.
            String tcpHost = getIntent().getStringExtra("tcpHost");
            if (tcpHost == null) {
                tcpHost = "203.0.113.10";
            }
            Integer tcpPort = 1122;
            // A missing or non-numeric tcpPort makes Integer.valueOf throw, which is caught and
            // leaves 1122.
            try {
                tcpPort = Integer.valueOf(getIntent().getStringExtra("tcpPort"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tcpPort == null) {
                tcpPort = 1122;
            }
            // Null when no user key has been stored.
            String userKey = mSharedPreferences.getString("userKey", null);
            // Constructing the connection starts the event machine thread and queues the first
            // connect at once.
            mTcpConnection = new TcpConnection(tcpHost, tcpPort, userKey);

            // GCM setup waits 5000 ms after creation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gcmCheckAndRegisterIfNeeded();
                }
            }, 5000);
        } else {
            // Copies only the extras that onCreate and onNewIntent act on: check, map centering
            // with coordinates, and the message fields.
            Intent intent = new Intent(this, SplashActivity.class);

            if (getIntent().getBooleanExtra("show_check", false)) {
                intent.putExtra("show_check", true);
                intent.putExtra("check_json", getIntent().getStringExtra("check_json"));
            }
            if (getIntent().getBooleanExtra("center_map", false)) {
                intent.putExtra("center_map", true);
                intent.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
                intent.putExtra("lon", getIntent().getDoubleExtra("lon", 0));
            }
            if (getIntent().getBooleanExtra("show_message", false)) {
                intent.putExtra("show_message", true);
                intent.putExtra("notification_event", getIntent().getStringExtra("notification_event"));
                intent.putExtra("notification_title", getIntent().getStringExtra("notification_title"));
                intent.putExtra("notification_text", getIntent().getStringExtra("notification_text"));
            }

            startActivity(intent);

            // Finishing keeps this sessionless instance off the task.
            finish();
        }

    }

    /**
     * Dialog with its own layout whose title and text views are looked up in onCreate. Until the
     * dialog has been shown, setTitle and setMessage do nothing because those views are still
     * null.
     */
    public static class NotificationAlertDialog extends AlertDialog {

        private TextView mMessageTv;
        private TextView mTitleTv;

        public NotificationAlertDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.notification_dialog);

            // Clears the default window background so only the layout's own background shows.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            mMessageTv = (TextView) findViewById(R.id.text);
            mTitleTv = (TextView) findViewById(R.id.title);

            findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        public void setMessage(CharSequence message) {
            if (mMessageTv != null) {
                // Null or empty text hides the view instead of showing a blank line.
                if (message != null && message.length() > 0)
                    mMessageTv.setText(message);
                else
                    mMessageTv.setVisibility(View.GONE);
            }
        }

        @Override
        public void setTitle(CharSequence title) {
            if (mTitleTv != null) {
                if (title != null && title.length() > 0)
                    mTitleTv.setText(title);
                else
                    mTitleTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The event extra picks where title and text come from. custom_notification takes both from
     * extras; upcoming_order takes the text from extras and the title from the resource named by
     * the event; any other event, including a missing one read as "", takes both from resources,
     * the message from the event name with the "_message" suffix.
     */
    private void showNotificationDialog(Bundle extras) {
        AlertDialog dialog = null;
        String event = extras.getString("notification_event", "");

        String title = null;
        String message = null;
        switch (event) {
            case "custom_notification":
                title = extras.getString("notification_title", "");
                message = extras.getString("notification_text", "");
                break;
            case "upcoming_order":
                message = extras.getString("notification_text", "");
                title = Utils.getStringWithIdentifier(this, event);
                break;
            default:
                title = Utils.getStringWithIdentifier(this, event);
                message = Utils.getStringWithIdentifier(this, event, "_message");
                break;
        }

        // show() runs before setMessage and setTitle because those overrides need the views found
        // in the dialog's onCreate.
        dialog = new NotificationAlertDialog(this);

        dialog.show();

        // On dismiss the deferred check or map centering from the current intent runs.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notificationAction(getIntent());
            }
        });

        dialog.setMessage(message);

        dialog.setTitle(title);
    }

    /**
     * Refreshes the stored user status on every local "notification_received" broadcast; onStart
     * registers it and onStop unregisters it.
     */
    private BroadcastReceiver notificationListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getUserStatus();
        }
    };

    /**
     * Marks the app as backgrounded locally and on the server. Location updates are removed only
     * while the client is connected, then the client is disconnected; onStart builds a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        App.stateTrack = 0;
        updateApplicationStatus(true);

        if (mLocationClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, locationListener);
        mLocationClient.disconnect();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationListener);
    }

    @Override
    protected void onDestroy() {
        // Each destroy stops the TCP event machine and the items timer. The session is logged out
        // unless the activity is only being recreated for a configuration change.
        if (!isChangingConfigurations()) logout();
        if (itemsTimer != null) itemsTimer.cancel();
        if (mTcpConnection != null) {
            mTcpConnection.shutDown();
        }
        super.onDestroy();
    }

    /**
     * Each start builds and connects a new location client, marks the app as foreground and
     * refreshes the user status before listening for notification broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        handlePosition();
        App.stateTrack = 1;
        updateApplicationStatus(false);

        getUserStatus();

        LocalBroadcastManager.getInstance(this).registerReceiver(notificationListener, new IntentFilter
                ("notification_received"));
    }

    /**
     * error 0 stores the server status (default "idle") and order id (default -1) in settings;
     * error 1 restarts the app; a missing error reads as -1 and changes nothing. Failures are left
     * without handling.
     */
    public void getUserStatus() {
        GTaxiApiClient.getUserStatus(
                sid, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        switch (response.optInt("error", -1)) {
                            case 0:
                                mSharedPreferences.edit()
                                        .putString("user_state", response.optString("status", "idle"))
                                        .putInt("current_order_id", response.optInt("orderId", -1))
                                        .apply();

                                break;
                            case 1:
                                restartApp();
                                break;
                        }
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable errorResponse, JSONObject
                            response) {

                    }

                });
    }

    /**
     * Bit flags for getTripInfo; they combine, e.g. CAR | TRIP is 3.
     */
    private static final int CAR = 0x1;
    private static final int TRIP = 0x2;

    /**
     * Stores only the parts the flags ask for, each defaulting to "{}". Example: flags 1 writes
     * current_order_car and current_order_driver, flags 2 writes current_order_trip, and flags 3
     * writes all three.
     */
    public void getTripInfo(final int flags) {
        GTaxiApiClient.getTripInfo(sid, flags, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.has("error") && response.optInt("error") == 0) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();

                    if ((flags & CAR) != 0) {
                        editor.putString("current_order_car", response.optString("car", "{}"))
                                .putString("current_order_driver", response.optString("driver", "{}"));
                    }
                    if ((flags & TRIP) != 0) {
                        editor.putString("current_order_trip", response.optString("trip", "{}"));
                    }

                    editor.apply();
                }
            }
        });
    }

    private LocationListener locationListener;
    private GoogleApiClient mLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * Map listener that receives every location this activity gets, set through
     * setOnLocationChangedListener.
     */
    private LocationSource.OnLocationChangedListener mOnLocationChangedListener;

    /**
     * Builds the listener, the Play Services client and a high-accuracy request every 30 s with
     * updates no faster than every 5 s. connect() is asynchronous; updates begin only in
     * onConnected.
     */
    public void handlePosition() {
        Log.d("LocationListener", "handlePosition() method");
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationUpdated(location);
            }
        };

        //  Создаем подключения к GooglePlayServics и слушатели
        //  начало
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Log.d("LocationListener", "onConnected");
                // Requesting updates needs a connected client, which is why this waits for the
                // callback instead of following connect().
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, locationListener);
            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.d("LocationListener", "onConnectedSuspended");

            }
        };

        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.d("LocationListener", "onConnectionFailedListerner :   " + connectionResult
                        .getErrorCode());
            }
        };
        mLocationClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener).build();
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000 * 30);
        mLocationRequest.setFastestInterval(1000 * 5);
        mLocationClient.connect();
        // конец

    }

    /**
     * Stores the location and forwards it to the map. When isNeedGetItems is set, it sends a
     * search at once and starts a timer whose period is the tfus setting in seconds, or 60 s
     * before settings arrive or when tfus is 0. Example: tfus 15 gives 15000 ms between ticks.
     */
    private void locationUpdated(Location location) {
        Log.d("LocationListener", "LocationUpdated  " + isNeedGetItems + location.toString());

        lastLocation = location;
        if (mOnLocationChangedListener != null)
            mOnLocationChangedListener.onLocationChanged(location);

        if (isNeedGetItems) {
            requestItems();
            Log.d("RequestItems", "LocationUpdate  " + isNeedGetItems);
            isNeedGetItems = false;
            // A fix after a tick restarts the period on a new timer, so only one timer ever runs.
            if (itemsTimer != null) itemsTimer.cancel();
            itemsTimer = new Timer();
            int time;
            // Settings stay null until the TCP login reply arrives.
            if (mTcpConnection != null && mTcpConnection.getSettings() != null && mTcpConnection.getSettings().has
                    ("tfus") && mTcpConnection.getSettings().optInt("tfus") != 0) {
                time = mTcpConnection.getSettings().optInt("tfus") * 1000;
            } else {
                time = 1000 * 60;
            }
            // Runs on the Timer's own thread; setting the flag makes the next location update send
            // a search and restart the timer with fresh settings.
            TimerTask task = new TimerTask() {

                @Override
                public void run() {

                    isNeedGetItems = true;
                    requestItems();
                }
            };
            // The first tick comes one full period after the immediate request.
            itemsTimer.scheduleAtFixedRate(task, time, time);
        }
    }

    /**
     * Hides the map's filter and buttons before stacking the timer screen.
     */
    public void showTimer() {
        TimerFragment timerFragment = new TimerFragment();

        setVisibilityToMapFilterAndButtons(false);

        changeContent(timerFragment, "TimerFragment");
    }

    public void showInfo(int itemId) {
        InfoFragment infoFragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putInt(ITEM_ID, itemId);
        infoFragment.setArguments(args);
        changeContent(infoFragment, "InfoFragment");
    }

    public void showReviews(int itemId) {
        ReviewsFragment reviewsFragment = new ReviewsFragment();
        Bundle args = new Bundle();
        args.putInt(ITEM_ID, itemId);
        reviewsFragment.setArguments(args);
        changeContent(reviewsFragment, "ReviewsFragment");
    }

    public void showMenu() {
        MenuFragment menuFragment = new MenuFragment();
        changeContent(menuFragment, "MenuFragment");
    }

    public void showProfile() {
        ProfileFragment profileFragment = new ProfileFragment();
        changeContent(profileFragment, "ProfileFragment");
    }

    public void showOrders() {
        OrdersFragment ordersFragment = new OrdersFragment();
        changeContent(ordersFragment, "OrdersFragment");
    }

    public void showPreOrders() {
        PreOrdersFragment preOrdersFragment = new PreOrdersFragment();
        changeContent(preOrdersFragment, "PreOrdersFragment");
    }

    public void showNewOrder() {
        NewOrderFragment newOrderFragment = new NewOrderFragment();
        changeContent(newOrderFragment, "NewOrderFragment");
    }

    /**
     * pointType travels as "mode" and comes back to NewOrderFragment through
     * returnSelectedLocation.
     */
    public void showMapSelectLocation(LatLng currentLocation, int pointType) {
        MapSelectLocationFragment mapSelectLocationFragment = new MapSelectLocationFragment();
        Bundle extras = new Bundle();
        extras.putInt("mode", pointType);
        extras.putDouble("lat", currentLocation.latitude);
        extras.putDouble("lon", currentLocation.longitude);
        mapSelectLocationFragment.setArguments(extras);

        changeContent(mapSelectLocationFragment, "MapSelectLocationFragment");
    }

    /**
     * putDouble unboxes both Double arguments, so null values throw NullPointerException.
     */
    public void showPrices(String prices, Double kmForDeposit, Double minForDeposit) {
        PricesFragment pricesFragment = new PricesFragment();
        Bundle extras = new Bundle();
        extras.putString("prices", prices);
        extras.putDouble("kmForDeposit", kmForDeposit);
        extras.putDouble("minForDeposit", minForDeposit);
        pricesFragment.setArguments(extras);

        changeContent(pricesFragment, "PricesFragment");
    }

    public void showLeaveReview(int itemId, String itemJson) {
        LeaveReviewFragment leaveReviewFragment = new LeaveReviewFragment();
        Bundle args = new Bundle();
        args.putInt(ITEM_ID, itemId);
        args.putString("item_json", itemJson);
        leaveReviewFragment.setArguments(args);
        changeContent(leaveReviewFragment, "LeaveReviewFragment");
    }

    public void showCheck(){
        CheckFragment checkFragment = new CheckFragment();
        changeContent(checkFragment, "CheckFragment");
    }

    /**
     * Popping undoes the add and hide that changeContent did for the location picker, bringing the
     * order form back; the form is then found by tag and given the chosen point.
     */
    public void returnSelectedLocation(LatLng point, String address, int pointType) {
        getFragmentManager().popBackStack();
        NewOrderFragment newOrderFragment = (NewOrderFragment) getFragmentManager()
                .findFragmentByTag("NewOrderFragment");
        if (newOrderFragment != null) {
            newOrderFragment.returnSelectedLocation(point, address, pointType);
        }
    }

    /**
     * Every screen is added over the container, not replacing it, with a back stack entry, so Back
     * removes the top screen and reverses the hides made in the same transaction.
     */
    private void changeContent(Fragment fragment, String fragmentTag) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.add(R.id.container, fragment, fragmentTag).addToBackStack("");

        hideAnotherFragment(transaction);

        transaction.commit();
    }

    /**
     * Hides whichever of the eleven listed screens is visible. MapFragment and CheckFragment are
     * not in the list, so they stay visible under a new screen.
     */
    private void hideAnotherFragment(FragmentTransaction transaction) {
        FragmentManager manager = getFragmentManager();
        Fragment infoFragment = manager.findFragmentByTag("InfoFragment");
        if (infoFragment != null && infoFragment.isVisible()) {
            transaction.hide(infoFragment);
        }
        Fragment reviewsFragment = manager.findFragmentByTag("ReviewsFragment");
        if (reviewsFragment != null && reviewsFragment.isVisible()) {
            transaction.hide(reviewsFragment);
        }
        Fragment leaveReviewFragment = manager.findFragmentByTag("LeaveReviewFragment");
        if (leaveReviewFragment != null && leaveReviewFragment.isVisible()) {
            transaction.hide(leaveReviewFragment);
        }
        Fragment menuFragment = manager.findFragmentByTag("MenuFragment");
        if (menuFragment != null && menuFragment.isVisible()) {
            transaction.hide(menuFragment);
        }
        Fragment timerFragment = manager.findFragmentByTag("TimerFragment");
        if (timerFragment != null && timerFragment.isVisible()) {
            transaction.hide(timerFragment);
        }
        Fragment profileFragment = manager.findFragmentByTag("ProfileFragment");
        if (profileFragment != null && profileFragment.isVisible()) {
            transaction.hide(profileFragment);
        }
        Fragment ordersFragment = manager.findFragmentByTag("OrdersFragment");
        if (ordersFragment != null && ordersFragment.isVisible()) {
            transaction.hide(ordersFragment);
        }
        Fragment preOrdersFragment = manager.findFragmentByTag("PreOrdersFragment");
        if (preOrdersFragment != null && preOrdersFragment.isVisible()) {
            transaction.hide(preOrdersFragment);
        }
        Fragment newOrderFragment = manager.findFragmentByTag("NewOrderFragment");
        if (newOrderFragment != null && newOrderFragment.isVisible()) {
            transaction.hide(newOrderFragment);
        }
        Fragment pricesFragment = manager.findFragmentByTag("PricesFragment");
        if (pricesFragment != null && pricesFragment.isVisible()) {
            transaction.hide(pricesFragment);
        }
        Fragment mapSelectLocationFragment = manager.findFragmentByTag("MapSelectLocationFragment");
        if (mapSelectLocationFragment != null && mapSelectLocationFragment.isVisible()) {
            transaction.hide(mapSelectLocationFragment);
        }
    }

    /**
     * Value in milliseconds, overridden in onCreate from the tfc extra given in seconds; 1800000
     * ms is 30 minutes.
     */
    public static int tfc = 1800000;

    /**
     * Can run on the UI thread or on the timer thread; sendTask only queues the work on the event
     * machine. A null car class position sends carClass as null.
     */
    public void requestItems() {

        Log.d("RequestItems", "requesting items");
            if (lastLocation == null) return;
            mTcpConnection.sendTask(
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    MapFragment.carClassPos != null ? Integer.valueOf(MapFragment.typeValues[MapFragment.carClassPos]) : null,
                    MapFragment.smoke,
                    MapFragment.childSit,
                    MapFragment.animals,
                    MapFragment.baggage,
                    MapFragment.airConditioner,
                    MapFragment.tonnage);

    }

    /**
     * Starts the launcher intent of this package with CLEAR_TOP and finishes this activity.
     */
    public void restartApp() {
        Intent startIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startIntent);
        finish();
    }

    /**
     * Logs the current session out on the server.
     */
    public void logout() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "logout");
        params.put("sid", sid);
        params.put("params", "{\"sid\":\"" + sid + "\"}");

        client.post("https://api.service.example/api/sdkuser", params, new JsonHttpResponseHandler());

    }

    /**
     * Tells the server whether the application is in the background or the foreground.
     */
    public void updateApplicationStatus(boolean background) {
        // The background flag goes as a plain form field, not inside a JSON params string.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "update_application_status");
        params.put("sid", sid);
        params.put("background", background);

        client.post("https://api.service.example/api/sdkuser", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

            }

        });
    }

    /**
     * Interface used to fetch location changes in map.
     *
     * @param onLocationChangedListener instance OnLocationChangedListener
     */
    public void setOnLocationChangedListener(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        mOnLocationChangedListener = onLocationChangedListener;
    }

    /**
     * Interface used to update fetched items in map.
     *
     * @param itemsUpdated instance ItemsUpdated
     */
    public void setItemsUpdated(ItemsUpdated itemsUpdated) {
        this.itemsUpdated = itemsUpdated;
    }

    /**
     * Reads the id stored by getUserStatus; it defaults to 0 here, while getUserStatus stores -1
     * when the server sends no order.
     */
    public long getCurrentOrderId() {
        return mSharedPreferences.getInt("current_order_id", 0);
    }

    /**
     * Keys are the ones written by getTripInfo; a missing key yields "{}".
     */
    public String getCurrentOrderInfo(String key) {
        return mSharedPreferences.getString(key, "{}");
    }

    public String getCurrentUserState() {
        return mSharedPreferences.getString("user_state", "idle");
    }

    public void changeCurrentState(String state) {
        mSharedPreferences.edit().putString("user_state", state).apply();
    }

    /**
     * The removal gets no back stack entry, so Back cannot bring the fragment back.
     */
    public void removeFragmentIfNeeded(String tag) {
        if (getFragmentManager().findFragmentByTag(tag) != null) {
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(tag))
                    .disallowAddToBackStack()
                    .commit();
        }
    }

    /**
     * Hide/show map filter and buttons.
     */
    public void setVisibilityToMapFilterAndButtons(boolean isVisible) {
        Fragment mapFragment = getFragmentManager().findFragmentByTag("MapFragment");

        if (mapFragment != null && mapFragment instanceof MapFragment) {
            ((MapFragment) mapFragment).setVisibilityToFilterAndButtons(isVisible);
        }
    }

    /**
     * Static target file for the camera or gallery image, also kept in the saved state so
     * onActivityResult can find it after the activity is recreated.
     */
    public static Uri outputFileUri;

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (outState != null) outState.putParcelable("uri", outputFileUri);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {

        if (savedState != null) outputFileUri = savedState.getParcelable("uri");

        super.onRestoreInstanceState(savedState);
    }

    /**
     * Prepares a timestamped .jpg in the app cache and builds a chooser that opens with the
     * gallery pick, plus one explicit camera intent per installed camera activity, each told to
     * write to that file. Request code 1 matches the branch in onActivityResult.
     */
    public void openImageIntent() {
        // Determine Uri of camera image to save.
        final File root = Utils.getCacheDir(this);

        final String fileName = System.currentTimeMillis() + ".jpg";
        final File imageFile = new File(root, fileName);
        outputFileUri = Uri.fromFile(imageFile);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, null);

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        startActivityForResult(chooserIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for request code 1 are handled. A null result or one whose
        // action is ACTION_IMAGE_CAPTURE means the camera already wrote the target file; any other
        // result, including one with no action, is a gallery pick.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                final boolean isCamera;
                if (data == null) {
                    isCamera = true;
                }
                else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    }
                    else {
                        isCamera = action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }


                // isCamera being false implies data is non-null, so data.getData() is not reached
                // with a null intent.
                if (!isCamera && data.getData() != null && outputFileUri != null) {
                    // Copy the picked image into the file prepared for the preview.
                    try {
                        InputStream in = getContentResolver().openInputStream(data.getData());
                        try {
                            OutputStream out = new FileOutputStream(new File(outputFileUri.getPath()));
                            try {
                                try {
                                    // Copies in 1024-byte chunks until read returns -1; both
                                    // streams are closed in finally blocks.
                                    byte[] buf = new byte[1024];
                                    int len;
                                    while ((len = in.read(buf)) != -1) {
                                        out.write(buf, 0, len);
                                    }
                                    out.flush();
                                } finally {
                                    out.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Runs for both camera and gallery results, showing whatever the target file now
                // holds.
                showImagePreview();
            }
        }
    }

    /**
     * Callback invoked when the list of cars shown on the map changes.
     */
    public interface ItemsUpdated {
        void onItemsUpdated(List<Item> itemsList);
    }

    /**
     * Lazily creates the static list so callers never get null.
     */
    public List<Item> getInstanceItemList() {
        if (itemsList == null) {
            itemsList = new ArrayList<>();
        }
        return itemsList;
    }

    /**
     * Wraps a naga socket whose reads, writes and connects all run on the EventMachine thread.
     * Packets end at byte 0x0D and each may hold several newline-separated JSON messages. Messages
     * with an act go to the UI thread, and the login reply fills mSettings.
     */
    private class TcpConnection {
        /**
         * True after a successful login reply, reset when the socket breaks.
         */
        boolean isAuthorised = false;
        private String mUserKey;
        private String mHost;
        private int mPort;
        /**
         * Written on the event machine thread and read from the UI and timer threads for tfus and
         * tfh.
         */
        JSONObject mSettings;
        NIOSocket mSocket;
        private SocketObserver mObserver = new SocketObserver() {

            @Override
            public void connectionOpened(NIOSocket nioSocket) {
                // The static list is cleared on every new connection, so cars known from an
                // earlier socket are dropped before the login reply comes in. The reset is posted
                // to the UI thread, where every other change to itemsList happens.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        itemsList = null;
                    }
                });
                // The login request is the first write on every new socket.
                nioSocket.write(("{\"act\":\"login\",\"userKey\":\"" + mUserKey + "\",\"version\":1}").getBytes(Charset.forName("UTF-8")));
            }

            @Override
            public void connectionBroken(NIOSocket nioSocket, Exception exc) {
                // Queues a reconnect at once; mConnect itself retries every 5000 ms while opening
                // fails.
                isAuthorised = false;
                mEventMachine.asyncExecute(mConnect);
            }

            @Override
            public void packetReceived(NIOSocket socket, byte[] bytes) {

                // One packet may carry several messages; each line is parsed on its own, so a bad
                // line is logged and the rest are still handled.
                String text = new String(bytes, Charset.forName("UTF-8"));

                String [] lines = text.split("\n");
                for (String value : lines) {
                    try {
                        final JSONObject json = new JSONObject(value);
                        // Messages with an act are handled on the UI thread; a reply carrying
                        // error 0 and a settings object is taken as the login answer.
                        if (json.has("act") && json.optString("act") != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    processNewMessageFromTcp(json);
                                }
                            });
                        } else if(json.has("error") && json.optInt("error") == 0
                                && json.has("settings") && json.optJSONObject("settings") != null) {
                            isAuthorised = true;
                            mSettings = json.optJSONObject("settings");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("JSONException", value);
                    }
                }

            }

            @Override
            public void packetSent(NIOSocket socket, Object tag) {
            }

        };

        EventMachine mEventMachine;

        /**
         * The Handler is created here, on the thread calling the constructor. If the EventMachine
         * constructor throws IOException, mEventMachine stays null, and sendTask and
         * acknowledgeNotification then do nothing.
         */
        public TcpConnection(String host , int port, String key) {
            try {

                mUserKey = key;
                mHost = host;
                mPort = port;

                mEventMachine = new EventMachine();

                mHandler = new Handler();


                mEventMachine.start();

                mEventMachine.asyncExecute(mConnect);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public JSONObject getSettings() {
            return mSettings;
        }

        /**
         * Queues a hand-built update_search message on the event machine thread, writing null for
         * each missing value. Example: lat 50.45, lon 30.52, no car class and smoke true give
         * {"act":"update_search","lon":30.52,"lat":50.45,"carClass":null,"filters":{"smoke":true,...}}.
         * Nothing is written while mSocket is null.
         */
        public void sendTask(
                final double lat,
                final double lon,
                final Integer carClass,
                final Boolean smoke,
                final Boolean childSit,
                final Boolean animals,
                final Boolean baggage,
                final Boolean airConditioner,
                final Double tonnage
        ) {

            if (mEventMachine != null) {
                try {
                    mEventMachine.asyncExecute(new Runnable() {
                        @Override
                        public void run() {
                            if (mSocket != null) {
                                byte [] bytes = new StringBuilder()
                                        .append("{\"act\":\"update_search\",")
                                        .append("\"lon\":")
                                        .append(lon)
                                        .append(',')
                                        .append("\"lat\":")
                                        .append(lat)
                                        .append(',')
                                        .append("\"carClass\":")
                                        .append(carClass != null ? carClass : "null")
                                        .append(',')
                                        .append("\"filters\":")
                                        .append("{\"smoke\":")
                                        .append(smoke != null ? smoke : "null")
                                        .append(",\"childSit\":")
                                        .append(childSit != null ? childSit : "null")
                                        .append(",\"animals\":")
                                        .append(animals != null ? animals : "null")
                                        .append(",\"baggage\":")
                                        .append(baggage != null ? baggage : "null")
                                        .append(",\"airConditioner\":")
                                        .append(airConditioner != null ? airConditioner : "null")
                                        .append(",\"tonnage\":")
                                        .append(tonnage != null ? tonnage : "null")
                                        .append("}")
                                        .append('}')
                                        .toString().getBytes(Charset.forName("UTF-8"));
                                Log.d("RequestItems", "update_search");
                                mSocket.write(bytes);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void shutDown() {
            try {
                // Exceptions here are only printed, so onDestroy always continues.
                mEventMachine.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Acknowledges a notification id over the socket; like sendTask, it writes nothing while
         * mSocket is null.
         */
        public void acknowledgeNotification(final String notificationId) {
            if (mEventMachine != null) {
                try {
                    mEventMachine.asyncExecute(new Runnable() {
                        @Override
                        public void run() {
                            if (mSocket != null) {
                                String s = "{\"act\":\"n_ack\",\"notificationId\":\"" + notificationId + "\"}";
                                Log.d("Notification", "n_ack  " + s);
                                byte [] bytes = s.getBytes(Charset.forName("UTF-8"));
                                mSocket.write(bytes);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Opens the socket, attaches the observer and sets the 0x0D delimiter reader; any
         * exception schedules another attempt 5000 ms later on the same thread.
         */
        Runnable mConnect = new Runnable() {
            @Override
            public void run() {
                try {
                    NIOService  service = mEventMachine.getNIOService();
                    mSocket  = service.openSocket(mHost, mPort);
                    mSocket.listen(mObserver);
                    mSocket.setPacketReader(new DelimiterPacketReader((byte) 0x0D));
                } catch (Exception e) {
                    e.printStackTrace();
                    mEventMachine.executeLater(mConnect, 5000);

                }
            }
        };



    }

    /**
     * Runs on the UI thread. An error value of 1 restarts the app before anything else. move_car
     * adds or updates cars and restarts each one's expiry timer, hide_car removes cars by id, and
     * notification acknowledges it and hands it to GcmIntentService. Unless a return cuts it
     * short, the listener then receives the whole list.
     */
    private void processNewMessageFromTcp(JSONObject json) {
        if (itemsList == null) {
            itemsList = new ArrayList<>();
        }

        if (json.has("error") && json.optInt("error") == 1) {
            restartApp();
            return;
        }

        if (json.has("act")) {
            switch (json.optString("act")) {
                case "move_car" :
                    if (json.has("items")) {
                        JSONArray array = json.optJSONArray("items");
                        // Returning instead of breaking also skips the listener call at the end.
                        if (array == null) return;
                        for (int i = 0 ; i < array.length() ; i++) {
                            JSONObject object = array.optJSONObject(i);
                            // A null entry ends processing here; cars earlier in the array are
                            // already updated but no listener call is made.
                            if (object == null) return;
                            Item item = Item.getItemById(itemsList, object.optInt("id"));
                            if (item == null) {
                                item = new Item();
                                item.id = object.optInt("id");
                                getInstanceItemList().add(item);
                            }
                            item.lat = object.optDouble("lat");
                            item.lon = object.optDouble("lon");
                            item.carClass = object.optInt("carClass");
                            item.course = object.optInt("course");

                            // Each move restarts the car's own expiry timer, so only a car that
                            // stops sending moves disappears.
                            if (item.timer != null) item.timer.cancel();

                            item.timer = new Timer();
                            final Item itemObjectFinal = item;
                            // After tfh seconds without a new move, the car is removed on the UI
                            // thread and the listener is told. Example: tfh 10 means 10000 ms.
                            item.timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (itemsList != null) {
                                                itemsList.remove(itemObjectFinal);
                                                if (itemsUpdated != null) itemsUpdated.onItemsUpdated(itemsList);
                                            }
                                        }
                                    });
                                }
                            }, mTcpConnection.getSettings().optInt("tfh") * 1000);

                            // isMale is updated only when present, so an older value stays
                            // otherwise.
                            if (object.has("isMale")) item.isMale = object.optBoolean("isMale");

                        }
                    }
                    break;
                case "hide_car" :
                    // array of id;
                    if (json.has("items")) {
                        JSONArray array = json.optJSONArray("items");
                        if (array == null) break;

                        // Entries that are not positive ids, including non-numbers read as 0, are
                        // skipped.
                        for (int i = 0 ; i < array.length() ; i++) {
                            int id = array.optInt(i);
                            if (id > 0) {
                                Item object = Item.getItemById(getInstanceItemList(), id);
                                if (object != null) {
                                    // Items enter the list only through move_car, which always
                                    // sets a timer, so the timer is non-null here.
                                    object.timer.cancel();
                                    getInstanceItemList().remove(object);
                                }
                            }
                        }
                    }
                    break;

                case "notification" :
                    Intent intent = new Intent(this, GcmIntentService.class);
                    intent.putExtra("source", "tcp");
                    // The notification is acknowledged even when it carries no notification
                    // object, in which case no service is started.
                    mTcpConnection.acknowledgeNotification(json.optString("notificationId"));
                    if (json.has("notification") && json.optJSONObject("notification") != null) {
                        intent.putExtra("tcp_json", json.optJSONObject("notification").toString());
                        startService(intent);
                    }
                    break;
                default :
                    if (json.has("error") && json.optInt("error") == 1) {
                        restartApp();
                        return;
                    }
                    break;
            }
        }
        // Notifies the listener after every act, even when nothing changed.
        if (itemsUpdated != null) {
            itemsUpdated.onItemsUpdated(getInstanceItemList());
        }

    }

    /**
     * Shows the file only when it is non-null and exists.
     */
    public void showImagePreview(File photoFile) {
        if (photoFile != null && photoFile.exists())
            Utils.showRoundedItemImage((ImageView) findViewById(R.id.photo), photoFile);
    }

    /**
     * Shows the image written by the camera or copied from the gallery into outputFileUri.
     */
    private void showImagePreview() {
        if (outputFileUri != null)
            Utils.showRoundedItemImage((ImageView) findViewById(R.id.photo), new File(outputFileUri.getPath()));
    }

    /**
     * On confirm, the order rejected is the current_order_id read from settings at that moment.
     * The dialog is wrapped in AppDialog as an alert shown under the tag "alert".
     */
    public void rejectOrderButtonClicked(int orderId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_reject_order)
                .setPositiveButton(R.string.alert_reject, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rejectOrder(mSharedPreferences.getInt("current_order_id", 0));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();

        Bundle args = new Bundle();
        args.putInt("type", AppDialog.ALERT_DIALOG);
        AppDialog.newInstance(args, dialog).show(getFragmentManager(), "alert");
    }

    /**
     * On error 0 the user status is refreshed so user_state and current_order_id follow the
     * rejection.
     */
    private void rejectOrder(int orderId) {
        GTaxiApiClient.rejectOrder(sid, orderId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optInt("error", -1) == 0) {
                    getUserStatus();
                }
            }
        });
    }
}
