package com.syvozo.fmtaxi.ui.fragments;

import static com.syvozo.fmtaxi.TestSupport.api;
import static com.syvozo.fmtaxi.TestSupport.control;
import static com.syvozo.fmtaxi.TestSupport.newUser;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.TestSupport;
import com.syvozo.fmtaxi.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Active orders: cancel one, and the new order form with its map pick, day, time, class and options. */
@RunWith(RobolectricTestRunner.class)
public class PreOrdersFragmentTest {

    /**
     * The address the form expects from locate for the position set through TestSupport.locate;
     * both the from and the to fields start with it, and the map marker shows it before the marker
     * is moved.
     */
    private static final String HERE = "Майдан Независимости";

    @Test
    public void preOrdersCancelAndNewOrdersArePlaced() throws Exception {
        String userKey = newUser("380530000031", "Вера", "Лис");
        String sid = api("login", null, "{\"userKey\":\"" + userKey + "\",\"version\":2.1}").getString("sid");
        // The one active order the list must show: three hours (3 * 3600 * 1000 ms) ahead, car
        // class 2, and a destination of 0, 0.
        api("new_order", sid, "{\"latFrom\":50.45,\"lonFrom\":30.52,\"latTo\":0,\"lonTo\":0,\"time\":"
                + (System.currentTimeMillis() + 3 * 3600 * 1000) + ",\"carClass\":[2]}");
        ActivityController<MainActivity> controller = TestSupport.startMain(userKey);
        final MainActivity main = controller.get();
        TestSupport.locate(50.4501, 30.5234);
        main.getFragmentManager().findFragmentByTag("MapFragment").getView().findViewById(R.id.menu_button).performClick();
        TestSupport.idleFor(50);
        // left before a failed answer arrives: nothing is shown for it
        control("/fail?svc=get_orders_active");
        View menu = main.getFragmentManager().findFragmentByTag("MenuFragment").getView();
        menu.findViewById(R.id.pre_orders).performClick();
        main.getFragmentManager().executePendingTransactions();
        main.getFragmentManager().popBackStackImmediate();
        // Executing the pending transaction starts the failing load, the pop removes the screen
        // before the answer, and a second of idling lets that answer arrive with no fragment left.
        TestSupport.idleFor(1000);
        // a gateway error page ends the wait with the error; opened again, the list loads
        control("/fail?svc=get_orders_active");
        // The test relies on each /fail call failing only the next request to that service, so
        // after the error a second opening of the screen loads normally.
        menu.findViewById(R.id.pre_orders).performClick();
        TestSupport.waitForTheError(main);
        main.getFragmentManager().popBackStackImmediate();
        menu.findViewById(R.id.pre_orders).performClick();
        // list returns null until the fragment and its view exist, so the wait is safe to start
        // before the screen is added.
        waitUntil("the active orders", () -> list(main) != null && list(main).getAdapter() != null);
        final ListView list = list(main);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built through the adapter outside the ListView, yet its cancel button still
        // sends reject_order, as the error from the failure set just below shows.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(main.getString(R.string.preorders_confirmed), text(row, R.id.status_text));
        control("/fail?svc=reject_order");
        row.findViewById(R.id.cancel).performClick();
        TestSupport.waitForTheError(main);
        row.findViewById(R.id.cancel).performClick();
        // The second cancel succeeds, and the list empties from 1 row to 0.
        waitUntil("the list without it", () -> list.getAdapter().getCount() == 0);

        // tomorrow 10:30, economy with options no car has: nobody is notified, the planned order is kept
        View form = openNewOrder(main);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Position 1 of the day spinner makes the form show the date dialog, which the dialog
        // helper waits for by its tag.
        select(form, R.id.day, 1);
        DatePickerDialog date = (DatePickerDialog) dialog(main, "date_dialog");
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Position 3 of the time spinner brings up the time dialog in the same way.
        select(form, R.id.time, 3);
        TimePickerDialog time = (TimePickerDialog) dialog(main, "time_dialog");
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((CheckBox) form.findViewById(R.id.animals)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.child_seat)).setChecked(true);
        form.findViewById(R.id.order).performClick();
        waitUntil("no free cars", () -> main.getString(R.string.no_free_cars).equals(ShadowToast.getTextOfLatestToast()));
        // lastOrder returns the last order in the service's state for this user, which is the one
        // just placed.
        JSONObject order = lastOrder(userKey);
        assertEquals(1, order.getInt("carClass"));
        assertEquals("planned", order.getString("status"));
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        // timePlan is in seconds, so dividing it by 60 gives whole minutes, as dividing the
        // Calendar's milliseconds by 60000 does; for example, 10:30:42.5 and 10:30:00 both become
        // the same minute count.
        assertEquals(tomorrow.getTimeInMillis() / 60000, order.getLong("timePlan") / 60);
        // Although nobody was notified, the kept planned order joins the list: 0 rows become 1.
        waitUntil("the list with it", () -> list.getAdapter().getCount() == 1);

        // now, a van (truck type 2) to a point picked on the map: drivers are notified
        form = openNewOrder(main);
        // Position 4 of the type spinner shows the truck filters, and the truck spinner is set
        // next.
        select(form, R.id.type_select, 4);
        assertEquals(View.VISIBLE, form.findViewById(R.id.truck_filter_items).getVisibility());
        select(form, R.id.truck_type, 1);
        ((CheckBox) form.findViewById(R.id.animals)).setChecked(true);
        EditText to = form.findViewById(R.id.to);
        // An up event at the field's right edge (x = width - 1, y = 5) opens the map picker, as
        // the wait for MapSelectLocationFragment shows.
        to.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to.getWidth() - 1, 5, 0));
        waitUntil("the map picker", () -> main.getFragmentManager().findFragmentByTag("MapSelectLocationFragment") != null);
        MapSelectLocationFragment picker = (MapSelectLocationFragment) main.getFragmentManager()
                .findFragmentByTag("MapSelectLocationFragment");
        // The map view is found by a tag equal to the map object, and its first child's tag holds
        // the marker.
        final View map = picker.getView().findViewWithTag(picker.getMap());
        final Marker marker = (Marker) ((ViewGroup) map).getChildAt(0).getTag();
        waitUntil("the first address", () -> HERE.equals(marker.getSnippet()));
        // a failed lookup leaves the moved marker without the old address
        control("/fail?svc=locate");
        // While locate fails, a tap 100 px below the centre moves the marker, and after 300 ms the
        // snippet is null.
        map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                map.getWidth() / 2f, map.getHeight() / 2f + 100, 0));
        TestSupport.idleFor(300);
        assertNull(marker.getSnippet());
        // A tap 150 px below the centre runs locate again, this time with success, and the snippet
        // becomes an address other than HERE.
        map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                map.getWidth() / 2f, map.getHeight() / 2f + 150, 0));
        waitUntil("the picked address", () -> marker.getSnippet() != null && !HERE.equals(marker.getSnippet()));
        picker.getView().findViewById(R.id.save).performClick();
        final View shown = form;
        // Saving returns to the form, which must show the marker's address in the to field and be
        // on screen again.
        waitUntil("the form with the point", () -> marker.getSnippet().equals(text(shown, R.id.to)) && shown.isShown());
        form.findViewById(R.id.order).performClick();
        waitUntil("order accepted", () -> main.getString(R.string.order_accepted_text).equals(ShadowToast.getTextOfLatestToast()));
        order = lastOrder(userKey);
        // Van with truck type 2 is stored as car class 7; the addresses and the latitude (within
        // 1e-9) must match the marker.
        assertEquals(7, order.getInt("carClass"));
        assertEquals(HERE, order.getString("addressFrom"));
        assertEquals(marker.getSnippet(), order.getString("addressTo"));
        assertEquals(marker.getPosition().latitude, order.getDouble("latTo"), 1e-9);
        // in 15 minutes: the form keeps today's date and takes the hour and minute
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 15);
        Calendar planned = Calendar.getInstance();
        planned.set(Calendar.HOUR_OF_DAY, soon.get(Calendar.HOUR_OF_DAY));
        planned.set(Calendar.MINUTE, soon.get(Calendar.MINUTE));
        // timePlan in seconds times 1000 gives milliseconds; planned keeps today's date with the
        // hour and minute from 15 minutes ahead, and the two may differ by less than 120000 ms,
        // which is two minutes.
        assertTrue(Math.abs(order.getLong("timePlan") * 1000 - planned.getTimeInMillis()) < 120000);
        // The list goes from 1 row to 2.
        waitUntil("the list with both", () -> list.getAdapter().getCount() == 2);

        // a second order while one is under way
        form = openNewOrder(main);
        control("/fail?svc=new_order");
        form.findViewById(R.id.order).performClick();
        TestSupport.waitForTheError(main);
        form.findViewById(R.id.order).performClick();
        // After the failed request, the next one gets an answer with error code 24 from the
        // service, shown as a toast, and the form stays on screen.
        waitUntil("error 24", () -> Constants.getErrorText(24, main).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isShown());
        controller.pause().stop().destroy();
    }

    private static ListView list(MainActivity main) {
        PreOrdersFragment fragment = (PreOrdersFragment) main.getFragmentManager().findFragmentByTag("PreOrdersFragment");
        // Gives null rather than throwing while the fragment or its view is missing, so waits can
        // poll it.
        return fragment == null || fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.list);
    }

    /** Opens the form from the list; both addresses come from locate. */
    private static View openNewOrder(final MainActivity main) throws Exception {
        main.getFragmentManager().findFragmentByTag("PreOrdersFragment").getView().findViewById(R.id.new_order).performClick();
        // The wait needs both address fields filled, so the caller gets a form that is ready to
        // order.
        waitUntil("the new order form", () -> {
            NewOrderFragment form = (NewOrderFragment) main.getFragmentManager().findFragmentByTag("NewOrderFragment");
            return form != null && form.getView() != null && HERE.equals(text(form.getView(), R.id.from))
                    && HERE.equals(text(form.getView(), R.id.to));
        });
        return main.getFragmentManager().findFragmentByTag("NewOrderFragment").getView();
    }

    private static void select(View form, int spinner, int position) throws Exception {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        // Idling afterwards lets the form react to the selection before the caller looks for a
        // dialog or a view.
        TestSupport.idleFor(50);
    }

    private static android.app.Dialog dialog(MainActivity main, String tag) throws Exception {
        waitUntil(tag, () -> main.getFragmentManager().findFragmentByTag(tag) != null);
        // Waits for the dialog fragment by its tag, then returns the Dialog it shows.
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONObject lastOrder(String userKey) throws Exception {
        JSONObject state = new JSONObject(control("/state"));
        int userId = 0;
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // Finds the user's id by userKey; if no user matches, the id stays 0.
            if (userKey.equals(users.getJSONObject(i).optString("userKey"))) userId = users.getJSONObject(i).getInt("id");
        }
        JSONArray orders = state.getJSONArray("orders");
        // Scans backward, so the last order in the array for that user is returned; for example,
        // in [u5, u7, u5] the search for u5 gives index 2. With no match, the result is null.
        for (int i = orders.length() - 1; i >= 0; i--) {
            if (orders.getJSONObject(i).getInt("userId") == userId) return orders.getJSONObject(i);
        }
        return null;
    }
}
