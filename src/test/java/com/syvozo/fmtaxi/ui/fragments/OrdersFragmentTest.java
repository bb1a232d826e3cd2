package com.syvozo.fmtaxi.ui.fragments;

import static com.syvozo.fmtaxi.TestSupport.api;
import static com.syvozo.fmtaxi.TestSupport.control;
import static com.syvozo.fmtaxi.TestSupport.newUser;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.TestSupport;
import com.syvozo.fmtaxi.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Order history: finished and canceled orders, more rows as the list nears its end. */
@RunWith(RobolectricTestRunner.class)
public class OrdersFragmentTest {

    @Test
    public void historyShowsFinishedAndCanceledAndLoadsMoreNearTheEnd() throws Exception {
        String userKey = newUser("380530000021", "Роман", "Гай");
        String sid = api("login", null, "{\"userKey\":\"" + userKey + "\",\"version\":2.1}").getString("sid");
        // Two hours ahead (2 * 3600 * 1000 ms), and each order is one minute (60000 ms) after the
        // one before it, so all 12 are planned orders with different times.
        long later = System.currentTimeMillis() + 2 * 3600 * 1000;
        for (int i = 0; i < 12; i++) {
            api("new_order", sid, "{\"latFrom\":50.45,\"lonFrom\":30.52,\"latTo\":50.44,\"lonTo\":30.52,\"time\":"
                    + (later + i * 60000) + ",\"carClass\":[1]}");
        }
        JSONArray planned = api("get_orders_active", sid, "{\"limit\":0,\"page\":1}").getJSONArray("orders");
        // Rejecting every planned order makes them the canceled rows of the history: 12 canceled
        // plus the 1 finished order below gives the 13 rows expected at the end.
        for (int i = 0; i < planned.length(); i++) {
            api("reject_order", sid, "{\"orderId\":" + planned.getJSONObject(i).getInt("id") + "}");
        }
        Thread.sleep(1100);
        // With no time given, the order is placed at once, and the service must notify some driver
        // so that it can be finished next.
        assertTrue(api("new_order", sid, "{\"latFrom\":50.45,\"lonFrom\":30.52,\"latTo\":50.44,\"lonTo\":30.52,"
                + "\"carClass\":[1]}").getInt("notifiedDrivers") > 0);
        // The user status names the order just placed, and the control call marks it finished;
        // optInt gives 0 when the reply has no error key.
        int orderId = api("get_user_status", sid, null).getInt("orderId");
        assertEquals(0, new JSONObject(control("/driver?order=" + orderId + "&status=finished")).optInt("error"));

        ActivityController<MainActivity> controller = TestSupport.startMain(userKey);
        final MainActivity main = controller.get();
        main.getFragmentManager().findFragmentByTag("MapFragment").getView().findViewById(R.id.menu_button).performClick();
        TestSupport.idleFor(50);
        main.getFragmentManager().findFragmentByTag("MenuFragment").getView().findViewById(R.id.orders).performClick();
        // The list gets its adapter only after the history answer arrives, so the wait checks that
        // the fragment exists and that the adapter is set.
        waitUntil("the orders", () -> main.getFragmentManager().findFragmentByTag("OrdersFragment") != null
                && list(main).getAdapter() != null);
        final ListView list = list(main);
        // The first load shows 10 of the 13 rows, with the finished order first.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.order_finished_text), status(list, 0));
        assertEquals(main.getString(R.string.order_canceled), status(list, 1));

        // a gateway error page ends the wait with the error, and the next scroll loads again
        control("/fail?svc=get_orders_finished");
        // Calls the list's scroll listener directly with rows 6 to 8 visible out of 10, so the
        // last visible row is next to the end; this first call meets the failure set just above.
        shadowOf(list).getOnScrollListener().onScroll(list, 6, 3, 10);
        TestSupport.waitForTheError(main);
        shadowOf(list).getOnScrollListener().onScroll(list, 6, 3, 10);
        // After the error, the same scroll asks again, and the 3 remaining rows bring the count
        // from 10 to 13.
        waitUntil("the next rows", () -> list.getAdapter().getCount() == 13);
        assertEquals(main.getString(R.string.order_canceled), status(list, 12));

        // left before a failed answer arrives: nothing is shown for it
        control("/fail?svc=get_orders_finished");
        main.getFragmentManager().popBackStackImmediate();
        // Reopening the history and running its transaction starts the failing request, and the
        // pop right after removes the fragment before the answer comes; idling a second lets that
        // answer arrive.
        main.getFragmentManager().findFragmentByTag("MenuFragment").getView().findViewById(R.id.orders).performClick();
        main.getFragmentManager().executePendingTransactions();
        main.getFragmentManager().popBackStackImmediate();
        TestSupport.idleFor(1000);
        controller.pause().stop().destroy();
    }

    /**
     * Throws a NullPointerException when the fragment is not added, which is why the wait checks
     * for the fragment before calling this.
     */
    private static ListView list(MainActivity main) {
        return (ListView) main.getFragmentManager().findFragmentByTag("OrdersFragment").getView().findViewById(R.id.list);
    }

    private static String status(ListView list, int position) {
        // Builds a fresh row from the adapter, with no view to reuse, and reads its status text.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.status_text)).getText().toString();
    }
}
