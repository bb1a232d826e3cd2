/*
 * Tests the menu over the map under Robolectric: the menu is opened from MapFragment's button, and
 * the same button in the menu closes it. Choosing a map type through chooseMapType stores the
 * choice under selected_map_type, changes the GoogleMap's type, and adds or removes its tile
 * overlay, which overlays() counts through reflection. The share button starts a chooser that
 * carries the service link. The stored type is cleared before startup, so the map begins with its
 * default state and one overlay.
 */
package com.syvozo.fmtaxi.ui.fragments;

import static com.syvozo.fmtaxi.TestSupport.newUser;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.TestSupport;
import com.syvozo.fmtaxi.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** The menu over the map: map type and Facebook share. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    @Test
    public void menuKeepsTheMapTypeRetilesTheMapAndSharesTheLink() throws Exception {
        // commit writes at once, so the cleared setting is gone before MainActivity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().remove("selected_map_type").commit();
        ActivityController<MainActivity> controller = TestSupport.startMain(newUser("380530000001", "Мила", "Ко"));
        final MainActivity main = controller.get();
        MapFragment map = (MapFragment) main.getFragmentManager().findFragmentByTag("MapFragment");
        GoogleMap googleMap = map.getMap();
        // With no stored type the map starts with one tile overlay.
        assertEquals(1, overlays(googleMap).size());

        map.getView().findViewById(R.id.menu_button).performClick();
        waitUntil("the menu", () -> main.getFragmentManager().findFragmentByTag("MenuFragment") != null);
        MenuFragment menu = (MenuFragment) main.getFragmentManager().findFragmentByTag("MenuFragment");
        assertTrue(menu.isVisible());

        chooseMapType(menu, 1);
        assertEquals(1, main.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("selected_map_type", -1));
        // Choice 1 is saved as 1, sets MAP_TYPE_NONE and keeps the one overlay, so the tiles come
        // from the overlay.
        assertEquals(GoogleMap.MAP_TYPE_NONE, googleMap.getMapType());
        assertEquals(1, overlays(googleMap).size());
        chooseMapType(menu, 2);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, googleMap.getMapType());
        // Choice 2 sets MAP_TYPE_NORMAL and removes the overlay, leaving zero.
        assertEquals(0, overlays(googleMap).size());

        menu.getView().findViewById(R.id.facebook_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, and the link is read from that inner intent's
        // EXTRA_TEXT.
        assertEquals("http://cabservice.example",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The button inside the menu closes it, and the test waits until the MenuFragment tag is
        // gone.
        menu.getView().findViewById(R.id.menu_button).performClick();
        waitUntil("the menu closed", () -> main.getFragmentManager().findFragmentByTag("MenuFragment") == null);
        controller.pause().stop().destroy();
    }

    /**
     * Opens the map type dialog, taps item `which`, and checks that the dialog is dismissed after
     * the short idle.
     */
    private static void chooseMapType(MenuFragment menu, int which) throws Exception {
        menu.getView().findViewById(R.id.select_map_type).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(which);
        TestSupport.idleFor(100);
        assertTrue(!dialog.isShowing());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> overlays(GoogleMap map) throws Exception {
        Field field = GoogleMap.class.getDeclaredField("tileOverlays");
        field.setAccessible(true);
        return (List<Object>) field.get(map);
    }
}
