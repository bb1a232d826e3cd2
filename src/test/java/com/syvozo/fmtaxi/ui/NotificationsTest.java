/*
 * Uses the test service's control server to push a one-off notice or to end a trip, then runs
 * GcmIntentService by hand with the intent the app started it with. When MainActivity is live, the
 * resulting intent reaches it through newIntent and brings up a dialog whose OK either centres the
 * map or opens the receipt. When the app is in the background, the same event becomes a status-bar
 * notification that reopens the app through the splash. Each test calls carsOnMap first so the TCP
 * link that carries these events is up.
 */
package com.syvozo.fmtaxi.ui;

import static com.syvozo.fmtaxi.TestSupport.carsOnMap;
import static com.syvozo.fmtaxi.TestSupport.control;
import static com.syvozo.fmtaxi.TestSupport.newUser;
import static com.syvozo.fmtaxi.TestSupport.nextStarted;
import static com.syvozo.fmtaxi.TestSupport.runStartedNotificationService;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

/** Notifications over the TCP link, shown in the app or in the status bar. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void notificationIsAcknowledgedShownAsADialogAndThenCentresTheMap() throws Exception {
        String userKey = newUser("380540000003", "Яна", "Лис");
        ActivityController<MainActivity> main = TestSupport.startMain(userKey);
        MainActivity activity = main.get();
        carsOnMap(activity);
        // The extra query puts coordinates in the notice, and the dialog's OK later centres the
        // map on them.
        notify(userKey, "Скидка", "Сегодня дешевле", "&lat=50.47&lon=30.49");
        runStartedNotificationService();
        // The app acknowledges the notice to the service, which flags it in its state.
        waitUntil("the acknowledgement", () -> lastNotification().getBoolean("acked"));

        // The intent the service started is delivered to the running activity as a new intent, and
        // that is what brings up the dialog.
        main.newIntent(nextStarted(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Скидка", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Сегодня дешевле", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        dialog.findViewById(R.id.button_ok).performClick();
        TestSupport.idleFor(100);
        LatLng target = ((MapFragment) activity.getFragmentManager().findFragmentByTag("MapFragment"))
                .getMap().getCameraPosition().target;
        // Compared with a 1e-9 tolerance because the camera target holds doubles.
        assertEquals(50.47, target.latitude, 1e-9);
        assertEquals(30.49, target.longitude, 1e-9);
        main.pause().stop().destroy();
    }

    @Test
    public void finishedTripShowsTheReceiptWhoseReviewNeedsARatingAndReachesTheService() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain(newUser("380540000004", "Лев", "Рыж"));
        MainActivity activity = main.get();
        carsOnMap(activity);
        int order = OrderStatusTest.newOrder(activity.getSid());
        // The order needs the user's session to be placed; the driver control then finishes it by
        // its number.
        control("/driver?order=" + order + "&status=finished");
        runStartedNotificationService();

        main.newIntent(nextStarted(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.order_finished),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.button_ok).performClick();
        TestSupport.idleFor(100);
        View check = activity.getFragmentManager().findFragmentByTag("CheckFragment").getView();
        JSONObject trip = lastOrder();
        // The price line joins the label, the order's price as a whole number and its currency
        // with single spaces, so a price of 120 reads label, space, 120, space, currency.
        assertEquals(activity.getString(R.string.check_price) + " " + trip.getLong("price") + " " + trip.getString("cur"),
                ((TextView) check.findViewById(R.id.price)).getText().toString());

        check.findViewById(R.id.leave_review).performClick();
        TestSupport.idleFor(100);
        View review = activity.getFragmentManager().findFragmentByTag("LeaveReviewFragment").getView();
        ((EditText) review.findViewById(R.id.review_text)).setText("Спасибо, \"отлично\"");
        review.findViewById(R.id.leave).performClick();
        // Leaving a review with no rating shows a rate-the-driver dialog instead of sending.
        assertEquals(activity.getString(R.string.rate_driver),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

        ((RatingBar) review.findViewById(R.id.rating)).setRating(4);
        // The service fails the next set_comments call, so the first send with a rating fails, and
        // its wait dialog must close before the retry.
        control("/fail?svc=set_comments");
        review.findViewById(R.id.leave).performClick();
        waitUntil("the wait ended", () -> activity.getFragmentManager().findFragmentByTag("progress") == null);
        review.findViewById(R.id.leave).performClick();
        // The service keeps comments under keys. The count under "1" is taken here so the wait
        // below sees the one new review.
        JSONArray comments = new JSONObject(control("/state")).getJSONObject("comments").getJSONArray("1");
        waitUntil("the review", () -> new JSONObject(control("/state")).getJSONObject("comments").getJSONArray("1")
                .length() > comments.length());
        JSONArray now = new JSONObject(control("/state")).getJSONObject("comments").getJSONArray("1");
        JSONObject left = now.getJSONObject(now.length() - 1);
        assertEquals("Спасибо, \"отлично\"", left.getString("comment"));
        assertEquals(4, left.getInt("rating"));
        main.pause().stop().destroy();
    }

    @Test
    public void inTheBackgroundTheTripEndGoesToTheStatusBarWhichOpensTheClosedAppOnOneReceipt() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain(newUser("380540000005", "Эля", "Ким"));
        carsOnMap(main.get());
        int order = OrderStatusTest.newOrder(main.get().getSid());
        // Paused and stopped before the trip ends, so the app is in the background when the event
        // arrives.
        main.pause().stop();
        control("/driver?order=" + order + "&status=finished");
        runStartedNotificationService();
        main.destroy();
        Application app = RuntimeEnvironment.getApplication();
        // In the background no activity is started; the event goes to the status bar instead.
        assertNull(shadowOf(app).getNextStartedActivity());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.order_finished), shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.order_finished_message), shadowOf(notification).getContentText().toString());
        // The MainActivity this starts finishes at once and starts the splash, which then starts a
        // fresh MainActivity that shows the receipt dialog.
        notification.contentIntent.send();
        MainActivity closed = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity())
                .create().get();
        assertTrue(closed.isFinishing());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, nextStarted(closed)).setup().get();
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.order_finished),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.button_ok).performClick();
        TestSupport.idleFor(100);
        assertNotNull(opened.get().getFragmentManager().findFragmentByTag("CheckFragment"));
        // A single back-stack entry shows the receipt was opened once, not once per launch.
        assertEquals(1, opened.get().getFragmentManager().getBackStackEntryCount());
        opened.pause().stop().destroy();
    }

    /**
     * more is appended as it is, so it must begin with & and hold query text that is already
     * encoded.
     */
    private static void notify(String userKey, String title, String text, String more) throws Exception {
        control("/notify?userKey=" + userKey + "&title=" + URLEncoder.encode(title, "UTF-8")
                + "&text=" + URLEncoder.encode(text, "UTF-8") + more);
    }

    /**
     * The newest entry is last; an empty list makes getJSONObject throw.
     */
    private static JSONObject lastNotification() throws Exception {
        JSONArray all = new JSONObject(control("/state")).getJSONArray("notifications");
        return all.getJSONObject(all.length() - 1);
    }

    private static JSONObject lastOrder() throws Exception {
        JSONArray all = new JSONObject(control("/state")).getJSONArray("orders");
        return all.getJSONObject(all.length() - 1);
    }
}
