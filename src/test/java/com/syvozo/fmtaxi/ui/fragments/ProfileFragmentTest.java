package com.syvozo.fmtaxi.ui.fragments;

import static com.syvozo.fmtaxi.TestSupport.control;
import static com.syvozo.fmtaxi.TestSupport.lastSmsCode;
import static com.syvozo.fmtaxi.TestSupport.newUser;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.TestSupport;
import com.syvozo.fmtaxi.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The profile screen: stored values, name, photo upload and the two-step phone change. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Test
    public void profileSavesNamePhotoAndAConfirmedPhone() throws Exception {
        String userKey = newUser("380530000011", "Олег", "Орлов");
        // The second user holds 380530000012, so typing 530000012 later gives the taken-number
        // message.
        newUser("380530000012", "Инна", "Орлова");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The profile shows these stored values: the phone code 380 appears as "+380", next to
        // 530000011.
        prefs.edit().putString("name_key", "Олег").putString("surname_key", "Орлов").putString("phone_key", "380530000011")
                .putString("phone_code_key", "380").putString("phone_number_key", "530000011").remove("user_image").commit();
        // outputFileUri is static, so a value set earlier in the same process would otherwise
        // remain.
        MainActivity.outputFileUri = null;
        ActivityController<MainActivity> controller = TestSupport.startMain(userKey);
        MainActivity main = controller.get();

        View profile = openProfile(main);
        assertEquals("Олег", text(profile, R.id.name));
        assertEquals("+380", text(profile, R.id.country));
        assertEquals("530000011", text(profile, R.id.phone_number));

        profile.findViewById(R.id.photo).performClick();
        // The photo click starts a chooser for a result, with the ACTION_PICK intent wrapped in
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", picked);
        // The chooser's result hands back the temporary file's Uri, as a gallery pick would.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(((ImageView) profile.findViewById(R.id.photo)).getDrawable());

        ((EditText) profile.findViewById(R.id.name)).setText("Ольга");
        profile.findViewById(R.id.save).performClick();
        // user reads /state on each call and returns an empty object when no user matches, so
        // optString gives "" and optBoolean gives false, and the wait keeps polling.
        waitUntil("name and photo on the service", () -> "Ольга".equals(user("380530000011").optString("name"))
                && user("380530000011").optBoolean("hasImage"));

        profile = openProfile(main);
        assertEquals("Ольга", text(profile, R.id.name));
        assertNotNull(((ImageView) profile.findViewById(R.id.photo)).getDrawable());

        // A final copy, so the wait lambdas below can use it.
        final View form = profile;
        ((EditText) form.findViewById(R.id.phone_number)).setText("530000012");
        form.findViewById(R.id.save).performClick();
        // The wait also needs the "progress" dialog fragment to be gone, so the next save is not
        // made while the first is still running.
        waitUntil("the taken-number message, the wait dialog gone", () -> main.getString(R.string.error_phone_number_used)
                .equals(text(form, R.id.text)) && main.getFragmentManager().findFragmentByTag("progress") == null);
        // saved again, the same number is asked for again
        ((TextView) form.findViewById(R.id.text)).setText("");
        // The message was cleared just above, so this wait can pass only on a fresh message, not
        // on the one left by the first save.
        form.findViewById(R.id.save).performClick();
        waitUntil("the taken-number message again", () -> main.getString(R.string.error_phone_number_used)
                .equals(text(form, R.id.text)) && main.getFragmentManager().findFragmentByTag("progress") == null);

        ((EditText) form.findViewById(R.id.phone_number)).setText("530000013");
        form.findViewById(R.id.save).performClick();
        waitUntil("the code field", () -> form.findViewById(R.id.activation_code).getVisibility() == View.VISIBLE);
        // The new number is not stored before activation, so phone_key still holds the old one.
        assertEquals("380530000011", prefs.getString("phone_key", ""));
        String code = lastSmsCode("380530000013");
        ((EditText) form.findViewById(R.id.activation_code)).setText(code.equals("0000") ? "0001" : "0000");
        // The code typed just above always differs from the real one, because it is chosen between
        // two fixed values; activation must fail with error text 3.
        form.findViewById(R.id.activate).performClick();
        waitUntil("the wrong-code message", () -> Constants.getErrorText(3, main).equals(text(form, R.id.text)));

        ((EditText) form.findViewById(R.id.activation_code)).setText(code);
        form.findViewById(R.id.activate).performClick();
        // The right code stores the full number in phone_key and the local part in
        // phone_number_key, and the service record under the new phone keeps the new name.
        waitUntil("the phone kept", () -> "380530000013".equals(prefs.getString("phone_key", "")));
        assertEquals("530000013", prefs.getString("phone_number_key", ""));
        assertEquals("Ольга", user("380530000013").optString("name"));

        // left before the photo download arrives
        prefs.edit().putString("user_image", "").commit();
        openProfile(main);
        // Popping at once and idling a second lets the pending answer arrive after the profile is
        // gone.
        main.getFragmentManager().popBackStackImmediate();
        TestSupport.idleFor(1000);
        controller.pause().stop().destroy();
    }

    /** Opens the profile from the map's menu, as a person does. */
    private static View openProfile(final MainActivity main) throws Exception {
        // The menu is opened only when it is not already there, so the helper works both on the
        // first call and after returning from the profile.
        if (main.getFragmentManager().findFragmentByTag("MenuFragment") == null) {
            main.getFragmentManager().findFragmentByTag("MapFragment").getView().findViewById(R.id.menu_button).performClick();
            TestSupport.idleFor(50);
        }
        main.getFragmentManager().findFragmentByTag("MenuFragment").getView().findViewById(R.id.profile).performClick();
        waitUntil("the profile", () -> main.getFragmentManager().findFragmentByTag("ProfileFragment") != null
                && main.getFragmentManager().findFragmentByTag("ProfileFragment").isVisible());
        return main.getFragmentManager().findFragmentByTag("ProfileFragment").getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The service's record of the user with the phone. */
    private static JSONObject user(String phone) throws Exception {
        // Matches users on their phone and returns an empty object when none matches, so callers'
        // opt getters give their defaults.
        JSONArray users = new JSONObject(control("/state")).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("phone").equals(phone)) return users.getJSONObject(i);
        }
        return new JSONObject();
    }
}
