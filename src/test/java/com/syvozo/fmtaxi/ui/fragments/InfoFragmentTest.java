/*
 * Tests the car card end to end under Robolectric, starting from a reset fleet. The test opens the
 * card by tapping the marker at latitude 50.4512 on a map built by MapFragmentTest, then checks
 * the driver, car, plate and deposit fields. From the card it opens the prices list and the
 * reviews list, popping the back stack after each to return. It then calls the driver, checking
 * the dial intent and the call stored on the server, and finally orders the car. shown() waits for
 * a fragment by tag, and text() reads a TextView.
 */
package com.syvozo.fmtaxi.ui.fragments;

import static com.syvozo.fmtaxi.TestSupport.control;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The car's card: opened from its marker, its prices and reviews, calling and ordering the car. */
@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    @Before
    public void freshFleet() throws Exception {
        // Resetting before each test clears the fleet, calls and orders, so the counts and the
        // first-order index below start from empty.
        control("/reset");
    }

    @Test
    public void markerOpensTheCardWithPricesReviewsCallAndOrder() throws Exception {
        ActivityController<MainActivity> main = MapFragmentTest.mapWithCars("380521110002");
        final MainActivity activity = main.get();
        ViewGroup map = MapFragmentTest.mapView(activity);
        // Every marker's tag is a Marker, and only the car at latitude 50.4512 gets the tap,
        // whatever its index in the map view.
        for (int i = 0; i < map.getChildCount(); i++) {
            if (((Marker) map.getChildAt(i).getTag()).getPosition().latitude == 50.4512) map.getChildAt(i).performClick();
        }
        final View card = shown(activity, "InfoFragment");
        // The card first appears with empty fields, so the driver name is polled until it arrives;
        // after that, the other fields are read directly.
        waitUntil("the car's properties", () -> "Олег".contentEquals(((TextView) card.findViewById(R.id.name)).getText()));
        assertEquals(4.5f, ((RatingBar) card.findViewById(R.id.rating)).getRating(), 0.01);
        assertEquals(activity.getString(R.string.reviews, 2), text(card, R.id.rating_count));
        assertEquals("Daewoo Lanos", text(card, R.id.car_model));
        assertEquals("AA 1234 BC", text(card, R.id.car_number));
        // The plate's flag image loads separately from the text fields, so it gets its own wait.
        waitUntil("the plate's flag", () -> ((ImageView) card.findViewById(R.id.car_number_flag)).getDrawable() != null);
        assertEquals(Color.parseColor("#F2F2F2"), ((ColorDrawable) card.findViewById(R.id.car_color).getBackground()).getColor());
        assertEquals("50 UAH", text(card, R.id.deposit));

        card.findViewById(R.id.prices_container).performClick();
        ListView prices = shown(activity, "PricesFragment").findViewById(R.id.list);
        // This car has two prices.
        assertEquals(2, prices.getAdapter().getCount());
        // Popping the back stack brings the same card back, so `card` is still the view that the
        // next clicks go to.
        activity.getFragmentManager().popBackStackImmediate();

        card.findViewById(R.id.rating_count).performClick();
        final ListView reviews = shown(activity, "ReviewsFragment").findViewById(R.id.list);
        // The reviews adapter is null until the comments load, so it is polled before items are
        // read.
        waitUntil("the comments", () -> reviews.getAdapter() != null);
        assertEquals("Быстро и аккуратно", ((JSONObject) reviews.getAdapter().getItem(0)).getString("comment"));
        assertEquals(2, reviews.getAdapter().getCount());
        activity.getFragmentManager().popBackStackImmediate();

        card.findViewById(R.id.call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+380501112233", call.getDataString());
        // The stored call must be the only one, with id 1 and the user's own phone, the one passed
        // to mapWithCars, not the driver's number.
        waitUntil("the stored call", () -> {
            JSONArray calls = new JSONObject(control("/state")).getJSONArray("calls");
            return calls.length() == 1 && calls.getJSONObject(0).getInt("id") == 1
                    && calls.getJSONObject(0).getString("phone").equals("380521110002");
        });

        card.findViewById(R.id.order_call).performClick();
        // Once the order goes through the card is removed, so the order is complete when its tag
        // is gone.
        waitUntil("the order", () -> activity.getFragmentManager().findFragmentByTag("InfoFragment") == null);
        assertEquals(activity.getString(R.string.order_accepted_text), ShadowToast.getTextOfLatestToast());
        // Index 0 is this test's order, because the reset before the test left the orders list
        // empty.
        JSONObject order = new JSONObject(control("/state")).getJSONArray("orders").getJSONObject(0);
        assertEquals(1, order.getInt("carId"));
        // The pickup address is the one that MapFragmentTest waits for at the user's fix.
        assertEquals("Майдан Независимости", order.getString("addressFrom"));
        main.pause().stop().destroy();
    }

    /**
     * Polls until a fragment with the tag exists, then returns its view; if the fragment exists
     * but has no view yet, that may be null.
     */
    private static View shown(final MainActivity activity, final String tag) throws Exception {
        waitUntil(tag, () -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
