/*
 * Tests the map screen under Robolectric, starting from a reset fleet, and shares helpers with
 * InfoFragmentTest. mapWithCars starts a new user and waits until all eight cars are drawn.
 * mapView finds the map's view by tagging it with the GoogleMap, and shownCars matches each
 * marker's position against the car coordinates in `/state`. The tests cover the user's marker and
 * address, the class and child-seat filters, a message that arrives before the first fix, and the
 * truck type spinner, whose choice survives into a later activity.
 */
package com.syvozo.fmtaxi.ui.fragments;

import static com.syvozo.fmtaxi.TestSupport.control;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.TestSupport;
import com.syvozo.fmtaxi.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.TreeSet;

/** The map: the user's fix and address, the car search over the TCP link, and its filters. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Before
    public void freshFleet() throws Exception {
        // Resetting before each test puts every car back at its starting position, which the exact
        // coordinate matches in shownCars rely on.
        control("/reset");
    }

    /** A new user's map at 50.45, 30.52 once the first search has drawn all eight cars. */
    static ActivityController<MainActivity> mapWithCars(String phone) throws Exception {
        final ActivityController<MainActivity> main = TestSupport.startMain(TestSupport.newUser(phone, "Ян", "Бут"));
        // carsOnMap produces the fix; then the test waits until the markers match all eight cars,
        // because they arrive after the search.
        TestSupport.carsOnMap(main.get());
        waitUntil("eight cars", () -> shownCars(main.get()).size() == 8);
        return main;
    }

    static MapFragment mapFragment(MainActivity activity) {
        return (MapFragment) activity.getFragmentManager().findFragmentByTag("MapFragment");
    }

    static ViewGroup mapView(MainActivity activity) {
        // The map's view is found by its tag, which is the GoogleMap object itself, so this works
        // only while the MapFragment is attached.
        return activity.getWindow().getDecorView().findViewWithTag(mapFragment(activity).getMap());
    }

    /** The fleet ids of the cars whose markers are on the map view. */
    static TreeSet<Integer> shownCars(MainActivity activity) throws Exception {
        JSONArray cars = new JSONObject(control("/state")).getJSONArray("cars");
        TreeSet<Integer> ids = new TreeSet<>();
        ViewGroup map = mapView(activity);
        for (int i = 0; i < map.getChildCount(); i++) {
            LatLng at = ((Marker) map.getChildAt(i).getTag()).getPosition();
            for (int c = 0; c < cars.length(); c++) {
                JSONObject car = cars.getJSONObject(c);
                if (car.getDouble("lat") == at.latitude && car.getDouble("lon") == at.longitude) ids.add(car.getInt("id"));
            }
        }
        return ids;
    }

    @Test
    public void fixShowsUserAndAddressAndTheSearchFollowsTheFilters() throws Exception {
        ActivityController<MainActivity> main = mapWithCars("380521110001");
        final MainActivity activity = main.get();
        final EditText address = activity.findViewById(R.id.location);
        // The address is filled in after the fix, so it is polled before the markers are checked.
        waitUntil("the address", () -> address.getText().toString().equals("Майдан Независимости"));
        boolean userMarker = false;
        for (int i = 0; i < mapView(activity).getChildCount(); i++) {
            LatLng at = ((Marker) mapView(activity).getChildAt(i).getTag()).getPosition();
            // The user's marker has no car entry, so it is found by the exact fix 50.45, 30.52 and
            // not through shownCars.
            userMarker |= at.latitude == 50.45 && at.longitude == 30.52;
        }
        assertTrue(userMarker);

        activity.findViewById(R.id.toggle_filter).performClick();
        ((Spinner) activity.findViewById(R.id.type_select)).setSelection(1);
        TestSupport.idleFor(100);
        ((CheckBox) activity.findViewById(R.id.childSit)).performClick();
        activity.findViewById(R.id.search).performClick();
        // Class position 1 together with the child seat should leave only car 3.
        waitUntil("only class 2 with a child seat", () -> shownCars(activity).equals(new TreeSet<>(Arrays.asList(3))));
        assertEquals(1, activity.getItemsList().size());
        // Two children means one car marker plus the user's marker, which matches the single item
        // in the activity's list.
        assertEquals(2, mapView(activity).getChildCount());
        main.pause().stop().destroy();
    }

    /** A message over the link before the first fix leaves the wait on until the fix. */
    @Test
    public void aMessageBeforeTheFirstFixKeepsTheWait() throws Exception {
        String userKey = TestSupport.newUser("380521110005", "Ян", "Бут");
        ActivityController<MainActivity> main = TestSupport.startMain(userKey);
        final MainActivity activity = main.get();
        // The notify call is repeated until it reports at least one delivery, because the link
        // connects some time after startup.
        waitUntil("a message over the link", () -> new JSONObject(control("/notify?userKey=" + userKey
                + "&title=a&text=b")).getInt("delivered") > 0);
        TestSupport.idleFor(300);
        // After the message the progress fragment must still be there, because only the fix should
        // end the wait.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("progress"));
        TestSupport.carsOnMap(activity);
        // carsOnMap gives the first fix, and that alone closes the progress fragment.
        waitUntil("the wait ended", () -> activity.getFragmentManager().findFragmentByTag("progress") == null);
        main.pause().stop().destroy();
    }

    /** Фургон, the second truck type, is class 7, as NewOrderFragment orders it. */
    @Test
    public void truckTypeSearchesItsOwnClass() throws Exception {
        ActivityController<MainActivity> main = mapWithCars("380521110003");
        final MainActivity activity = main.get();
        activity.findViewById(R.id.toggle_filter).performClick();
        ((Spinner) activity.findViewById(R.id.type_select)).setSelection(4);
        TestSupport.idleFor(100);
        ((Spinner) activity.findViewById(R.id.truck_type)).setSelection(1);
        TestSupport.idleFor(100);
        activity.findViewById(R.id.search).performClick();
        // Car 8 is the only car of the chosen truck type, so it must be the only car shown.
        waitUntil("the van", () -> shownCars(activity).equals(new TreeSet<>(Arrays.asList(8))));
        main.pause().stop().destroy();

        // opened again in the same process, the class spinner comes back on Грузовой
        main = TestSupport.startMain(TestSupport.newUser("380521110004", "Ян", "Бут"));
        // This second user never touches the type spinner, so any selection it shows was carried
        // over from the first activity in this process.
        main.get().findViewById(R.id.toggle_filter).performClick();
        TestSupport.idleFor(100);
        assertEquals(4, ((Spinner) main.get().findViewById(R.id.type_select)).getSelectedItemPosition());
        main.pause().stop().destroy();
    }
}
