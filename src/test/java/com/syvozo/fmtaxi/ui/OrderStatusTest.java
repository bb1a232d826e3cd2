/*
 * Drives the order status through MainActivity under Robolectric, checking both what the screen
 * shows and what the `/state` control endpoint records. In the first test a tap on the last car
 * marker opens its card, and ordering from the card shows the status on the map and the card;
 * tapping the status image asks for confirmation before the order is cancelled. The second test
 * sends driver statuses through the control endpoint and the notification service, and only
 * waiting_car lets the map status open the timer. The third test draws TimerView into a bitmap.
 * The helpers read the last order from `/state` or tap a marker.
 */
package com.syvozo.fmtaxi.ui;

import static com.syvozo.fmtaxi.TestSupport.api;
import static com.syvozo.fmtaxi.TestSupport.carsOnMap;
import static com.syvozo.fmtaxi.TestSupport.control;
import static com.syvozo.fmtaxi.TestSupport.newUser;
import static com.syvozo.fmtaxi.TestSupport.runStartedNotificationService;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.TestSupport;
import com.syvozo.fmtaxi.ui.fragments.TimerFragment;
import com.syvozo.fmtaxi.ui.views.TimerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/** The order's status on the map and on the car card, rejection, the waiting timer. */
@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest {

    @Test
    public void orderShowsTheStatusOnMapAndCardAndItsImageRejectsTheOrder() throws Exception {
        // Each test uses its own phone number, so the orders and users it creates can be told
        // apart from those of other tests.
        ActivityController<MainActivity> main = TestSupport.startMain(newUser("380540000001", "Олег", "Бут"));
        MainActivity activity = main.get();
        View mapStatus = activity.findViewById(R.id.order_status_view);
        ViewGroup map = carsOnMap(activity);

        // Ordering from the card is what makes the status appear, so the status views are looked
        // up before the order and then polled until they change.
        openCard(activity, map).findViewById(R.id.order_call).performClick();
        waitUntil("the order's status on the map", () -> mapStatus.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.sent_order),
                ((TextView) mapStatus.findViewById(R.id.view_order_status_text)).getText().toString());

        // The card is opened a second time because the copy that placed the order goes away, and
        // the new one must show the status in place of the order button.
        View card = openCard(activity, map);
        View cardStatus = card.findViewById(R.id.info_order_status);
        assertEquals(View.VISIBLE, cardStatus.getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.order_call).getVisibility());

        // The short idle lets the alert DialogFragment attach before it is looked up by its
        // "alert" tag.
        cardStatus.findViewById(R.id.order_status_image).performClick();
        TestSupport.idleFor(100);
        AlertDialog confirm = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("alert")).getDialog();
        // The order is still sent_order while the confirmation is open, which shows that only the
        // positive button cancels it.
        assertEquals("sent_order", lastOrderStatus());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both views are polled together because their visibility changes only after the
        // cancellation has been handled.
        waitUntil("the status views hidden", () -> cardStatus.getVisibility() == View.GONE
                && mapStatus.getVisibility() == View.GONE);
        assertEquals("idle", activity.getCurrentUserState());
        assertEquals("canceled", lastOrderStatus());

        // a rotation does not show the confirmation built in the destroyed activity
        activity.rejectOrderButtonClicked(0);
        // This confirmation is built for an order id of 0 only so that there is a dialog to carry
        // across the recreate.
        TestSupport.idleFor(100);
        AlertDialog built = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("alert")).getDialog();
        main.recreate();
        TestSupport.idleFor(100);
        DialogFragment alert = (DialogFragment) main.get().getFragmentManager().findFragmentByTag("alert");
        // After recreate the tag may be gone, or it may hold a fragment with a new dialog; either
        // outcome passes, but the destroyed activity's dialog must not come back.
        assertTrue(alert == null || alert.getDialog() != built);
        main.pause().stop().destroy();
    }

    @Test
    public void onlyWhileTheCarWaitsTheStatusViewOpensTheTimerAndInTripALabelReplacesIt() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain(newUser("380540000002", "Ира", "Сом"));
        MainActivity activity = main.get();
        View mapStatus = activity.findViewById(R.id.order_status_view);
        carsOnMap(activity);
        // The order is made through the API rather than the card, so the test sets every status
        // change itself.
        int order = newOrder(activity.getSid());

        // While the order is only order_accepted, a tap on the map status must not open the timer,
        // so the fragment lookup returns null.
        control("/driver?order=" + order + "&status=order_accepted");
        runStartedNotificationService();
        waitUntil("order_accepted", () -> "order_accepted".equals(activity.getCurrentUserState()));
        mapStatus.performClick();
        TestSupport.idleFor(100);
        assertNull(activity.getFragmentManager().findFragmentByTag("TimerFragment"));

        // Each status goes through the same three steps: the control call changes the order, the
        // notification service delivers the change, and the activity's state is polled until it
        // matches.
        control("/driver?order=" + order + "&status=waiting_car");
        runStartedNotificationService();
        waitUntil("waiting_car", () -> "waiting_car".equals(activity.getCurrentUserState()));
        assertEquals(activity.getString(R.string.waiting_car),
                ((TextView) mapStatus.findViewById(R.id.view_order_status_text)).getText().toString());
        mapStatus.performClick();
        TestSupport.idleFor(100);
        // getView is checked as well as the fragment, so the timer's layout must really have been
        // created.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("TimerFragment").getView());
        // leaving the timer with back ends its timer
        Field field = TimerFragment.class.getDeclaredField("mTimer");
        field.setAccessible(true);
        // The Timer is read through reflection from the private mTimer field before the fragment
        // is popped, while it can still be found by its tag.
        Timer timer = (Timer) field.get(activity.getFragmentManager().findFragmentByTag("TimerFragment"));
        activity.getFragmentManager().popBackStackImmediate();
        // java.util.Timer throws IllegalStateException when schedule is called after cancel, so
        // this passes only if popping the back stack cancelled the fragment's timer.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));

        control("/driver?order=" + order + "&status=in_trip");
        runStartedNotificationService();
        // In in_trip the map status hides and a separate in-trip label shows in its place.
        waitUntil("in_trip", () -> mapStatus.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.order_status_in_trip).getVisibility());
        // The order is rejected through the API before teardown, so it is no longer open when the
        // activity is destroyed.
        api("reject_order", activity.getSid(), "{\"orderId\":" + order + "}");
        main.pause().stop().destroy();
    }

    /** The dial's text, set before the view has a size, and its time stay centred in the circle. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void timerDialCentresItsTextAndKeepsTheTimeInsideTheCircle() {
        // The view is created with no parent, and setText is called before measure, which covers
        // text that arrives before the view has a size.
        TimerView dial = new TimerView(RuntimeEnvironment.getApplication());
        // 900 seconds is 15 minutes, which matches the 15 passed to getTimerPhrase on the next
        // line.
        dial.setSeconds(900);
        dial.setText(TimerFragment.getTimerPhrase(15, false));
        dial.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // The 300 by 200 bounds are wider than they are tall, so a centred circle can span at most
        // x 50 to 250, and the checks below rely on that.
        dial.layout(0, 0, 300, 200);
        Bitmap drawn = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        dial.draw(new Canvas(drawn));
        // The left 40 columns must be fully transparent, so the dial must not be drawn against the
        // left edge.
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 40; x++) assertEquals(0, Color.alpha(drawn.getPixel(x, y)));
        }
        // The point (270, 95) lies right of centre at the vertical middle and must stay empty, so
        // nothing may be drawn past the circle on that side.
        assertEquals(0, Color.alpha(drawn.getPixel(270, 95)));
        // Counts the pure white pixels in the central 80 by 80 square; more than 20 of them shows
        // that the text is drawn around the centre.
        int white = 0;
        for (int y = 60; y < 140; y++) {
            for (int x = 110; x < 190; x++) white += drawn.getPixel(x, y) == Color.WHITE ? 1 : 0;
        }
        assertTrue(white > 20);
    }

    /** An order for the first car, as the app's car card makes it; its id. */
    static int newOrder(String sid) throws Exception {
        // error 0 is the API's success code, and the request orders car 1 at the same coordinates
        // that the map tests use for the user.
        assertEquals(0, api("new_order", sid, "{\"latFrom\":50.45,\"lonFrom\":30.52,\"car_id\":1,"
                + "\"carClass\":[1],\"comment\":\"\"}").getInt("error"));
        JSONArray orders = new JSONObject(control("/state")).getJSONArray("orders");
        // The id is taken from the last order in `/state`, which assumes the new order was
        // appended at the end.
        return orders.getJSONObject(orders.length() - 1).getInt("id");
    }

    /**
     * Reads the status of the last order in `/state`, the same entry that newOrder takes its id
     * from.
     */
    private static String lastOrderStatus() throws Exception {
        JSONArray orders = new JSONObject(control("/state")).getJSONArray("orders");
        return orders.getJSONObject(orders.length() - 1).getString("status");
    }

    /** Taps the last car on the map and waits for its card. */
    private static View openCard(MainActivity activity, ViewGroup map) throws Exception {
        // The last child of the map view is the one tapped, so the test relies on that marker
        // being a car.
        map.getChildAt(map.getChildCount() - 1).performClick();
        TestSupport.idleFor(100);
        View card = activity.getFragmentManager().findFragmentByTag("InfoFragment").getView();
        // The card's fields fill in after it opens, so the card counts as ready only once the name
        // text is non-empty.
        waitUntil("the car card", () -> ((TextView) card.findViewById(R.id.name)).length() > 0);
        return card;
    }
}
