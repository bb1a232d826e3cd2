/*
 * Handles an incoming push from the service on the IntentService worker thread. onHandleIntent
 * parses the JSON carried in "tcp_json". It copies the event, title and text, plus any check or
 * coordinates, into extras for MainActivity. It then sends a local broadcast that a notification
 * arrived. Finally it picks a path by App.stateTrack: while MainActivity is started the activity
 * is launched directly, otherwise showNotification posts a status bar entry whose tap delivers the
 * same extras.
 */
package com.syvozo.fmtaxi.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.syvozo.fmtaxi.App;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.Utils;
import com.syvozo.fmtaxi.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a notification of the service (extra "tcp_json") into the extras MainActivity reads. A
 * started MainActivity gets them at once; otherwise a status bar notification opens it.
 */
public class GcmIntentService extends IntentService {

    private static final String CHANNEL_ID = "notifications";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        JSONObject json;
        try {
            json = new JSONObject(intent.getStringExtra("tcp_json"));
        } catch (JSONException e) {
            e.printStackTrace();
            // A push whose JSON does not parse is dropped, with no broadcast and no notification.
            return;
        }
        String event = json.optString("event");
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("show_message", true);
        mainIntent.putExtra("notification_event", event);
        mainIntent.putExtra("notification_title", json.optString("title"));
        mainIntent.putExtra("notification_text", json.optString("text"));
        // The check object is passed on as JSON text, because an Intent extra cannot carry a
        // JSONObject.
        if (json.optJSONObject("check") != null) {
            mainIntent.putExtra("show_check", true);
            mainIntent.putExtra("check_json", json.optJSONObject("check").toString());
        }
        // Both coordinates must be present to centre the map; optDouble gives NaN for a value that
        // is not a number.
        if (json.has("lat") && json.has("lon")) {
            mainIntent.putExtra("center_map", true);
            mainIntent.putExtra("lat", json.optDouble("lat"));
            mainIntent.putExtra("lon", json.optDouble("lon"));
        }
        // NEW_TASK is required to start an activity from a service. SINGLE_TOP lets a MainActivity
        // already on top receive the extras through onNewIntent instead of a new instance being
        // created.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The broadcast carries no data and is sent before either path, so listeners learn of the
        // push whether or not MainActivity is started.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("notification_received"));

        if (App.stateTrack == 1) {
            startActivity(mainIntent);
        } else {
            showNotification(mainIntent, event, json.optString("title"), json.optString("text"));
        }
    }

    /** An empty title or text is taken from the event's string resources. */
    private void showNotification(Intent intent, String event, String title, String text) {
        // For an event "x", the title comes from the string resource x and the text from
        // x_message; a missing resource yields "".
        if (title.length() == 0) title = Utils.getStringWithIdentifier(this, event);
        if (text.length() == 0) text = Utils.getStringWithIdentifier(this, event, "_message");

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist only from API 26; creating the same channel id again does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // each notification keeps its own id and extras
        int id = (int) System.currentTimeMillis();
        // The id doubles as the request code, which keeps the PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier entry's extras; the int cast keeps the
        // low 32 bits of the time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the entry once it is tapped.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }
}
