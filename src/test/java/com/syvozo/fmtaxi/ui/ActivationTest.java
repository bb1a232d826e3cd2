/*
 * Drives ActivationActivity through its fragments in Robolectric while a local test service
 * answers the API. Its control server gives the SMS codes and the stored users that each step is
 * checked against. Fragments and their views appear only after the main looper runs, so they are
 * looked up by tag in a polling wait. Two paths are covered. In the first, the user enters phone,
 * code and profile data and picks a photo. In the second, a social sign-in first asks for a phone
 * and, once the account is linked, goes straight to the welcome dialog.
 */
package com.syvozo.fmtaxi.ui;

import static com.syvozo.fmtaxi.TestSupport.control;
import static com.syvozo.fmtaxi.TestSupport.lastSmsCode;
import static com.syvozo.fmtaxi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** Registration in ActivationActivity by phone and by Facebook, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /** A 1x1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * outputFileUri is static, so a photo Uri left by an earlier test would otherwise carry over
     * into the next activity.
     */
    @Before
    public void forgetPhoto() {
        ActivationActivity.outputFileUri = null;
    }

    @Test
    public void phoneCodeNamesAndPhotoLeadToTheMap() throws Exception {
        ActivityController<ActivationActivity> controller = Robolectric.buildActivity(ActivationActivity.class).setup();
        final ActivationActivity activity = controller.get();
        View reg = fragmentView(activity, "RegistrationFragment");
        final AutoCompleteTextView country = reg.findViewById(R.id.country);
        // The country list fills in asynchronously; its first entry is typed in as if picked.
        waitUntil("the countries", () -> country.getAdapter() != null);
        country.setText(country.getAdapter().getItem(0).toString());
        reg.findViewById(R.id.proceed).performClick();
        // Proceeding with no phone number only shows the prompt in the activity's text view and
        // must not open the code screen.
        assertEquals(activity.getString(R.string.login_enter_phone), activity.text.getText().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag("SmsVerificationFragment"));
        ((EditText) reg.findViewById(R.id.phone_number)).setText("510000001");
        reg.findViewById(R.id.proceed).performClick();

        View sms = fragmentView(activity, "SmsVerificationFragment");
        // The test service records the number as the country prefix joined to the typed digits,
        // and that is the form looked up here.
        String code = lastSmsCode("380510000001");
        EditText codeET = sms.findViewById(R.id.activation_code);
        // Picks a code sure to differ from the real one: a real "0000" gives "1111", any other
        // code gives "0000".
        codeET.setText(code.equals("0000") ? "1111" : "0000");
        sms.findViewById(R.id.activate).performClick();
        // A wrong code stays on the code screen and shows the text for error 3 without opening the
        // data screen.
        waitUntil("the wrong code's message",
                () -> activity.text.getText().toString().contains(Constants.getErrorText(3, activity)));
        assertNull(activity.getFragmentManager().findFragmentByTag("DataEnterFragment"));
        codeET.setText(code);
        sms.findViewById(R.id.activate).performClick();

        View data = fragmentView(activity, "DataEnterFragment");
        ((EditText) data.findViewById(R.id.name)).setText("Олег");
        data.findViewById(R.id.proceed).performClick();
        // Only the name is filled in, so proceeding shows the all-data alert and no welcome
        // dialog.
        assertEquals(activity.getString(R.string.alert_enter_all_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag("success_activate"));

        data.findViewById(R.id.photo).performClick();
        // The photo tap starts a chooser for a result. The test answers it with a file Uri of a
        // temporary PNG written from the constant.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), Base64.getDecoder().decode(PNG));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ((EditText) data.findViewById(R.id.surname)).setText("Бойко");
        data.findViewById(R.id.proceed).performClick();

        welcomeOpensTheMap(activity, "Олег");
        // The name, surname and photo reach the service after the map opens, so the service state
        // is polled until all three are there.
        waitUntil("the name and photo on the service", () -> {
            JSONObject user = user("380510000001");
            return "Олег".equals(user.getString("name")) && "Бойко".equals(user.getString("surname"))
                    && user.getBoolean("hasImage");
        });
        controller.pause().stop().destroy();
    }

    @Test
    public void facebookNewAccountTakesThePhoneThenALinkedOneLoadsItsProfile() throws Exception {
        ActivityController<ActivationActivity> first = Robolectric.buildActivity(ActivationActivity.class).setup();
        ActivationActivity activity = first.get();
        // The profile behind the social button prefills the data screen, the surname included, and
        // its picture loads asynchronously.
        fragmentView(activity, "RegistrationFragment").findViewById(R.id.facebook_login).performClick();

        View data = fragmentView(activity, "DataEnterFragment");
        assertEquals("Петров", ((EditText) data.findViewById(R.id.surname)).getText().toString());
        final ImageView photo = data.findViewById(R.id.photo);
        final AutoCompleteTextView country = data.findViewById(R.id.country);
        waitUntil("the profile picture and countries", () -> photo.getDrawable() != null && country.getAdapter() != null);
        country.setText(country.getAdapter().getItem(0).toString());
        ((EditText) data.findViewById(R.id.phone_number)).setText("510000002");
        data.findViewById(R.id.proceed).performClick();

        View sms = fragmentView(activity, "SmsVerificationFragment");
        ((EditText) sms.findViewById(R.id.activation_code)).setText(lastSmsCode("380510000002"));
        sms.findViewById(R.id.activate).performClick();
        // The welcome uses the profile's first name, and the service must end up with exactly one
        // linked social account for this phone.
        welcomeOpensTheMap(activity, "Иван");
        waitUntil("the linked account on the service", () -> {
            JSONObject user = user("380510000002");
            return "Иван".equals(user.getString("name")) && user.getBoolean("hasImage")
                    && user.getJSONArray("facebook").length() == 1;
        });
        first.pause().stop().destroy();

        // Cleared again, or the first run's photo choice would reach the second activity.
        ActivationActivity.outputFileUri = null;
        ActivityController<ActivationActivity> again = Robolectric.buildActivity(ActivationActivity.class).setup();
        // The account is now linked, so the same button skips the phone and code screens. It opens
        // the welcome, which shows the loaded photo and stores the service's user key in settings.
        fragmentView(again.get(), "RegistrationFragment").findViewById(R.id.facebook_login).performClick();
        View welcome = welcomeOpensTheMap(again.get(), "Иван");
        assertNotNull(((ImageView) welcome.findViewById(R.id.photo)).getDrawable());
        assertEquals(user("380510000002").getString("userKey"),
                again.get().getSharedPreferences("settings", 0).getString("userKey", null));
        again.pause().stop().destroy();
    }

    /**
     * Waits until the fragment is added and has made its view, then returns that view; fails after
     * the helper's ten-second limit.
     */
    private static View fragmentView(final Activity activity, final String tag) throws Exception {
        waitUntil(tag, () -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Checks the welcome dialog's text, taps its button and checks that the map opens with a session. */
    private static View welcomeOpensTheMap(final ActivationActivity activity, String name) throws Exception {
        View welcome = fragmentView(activity, "success_activate");
        assertEquals(activity.getString(R.string.welcome, name),
                ((TextView) welcome.findViewById(R.id.welcome)).getText().toString());
        welcome.findViewById(R.id.search).performClick();
        final Intent[] main = new Intent[1];
        // An intent without a component is consumed and polling goes on, so only an explicit start
        // of MainActivity ends the wait. Its sid extra carries the session.
        waitUntil("the map", () -> (main[0] = shadowOf(activity).getNextStartedActivity()) != null
                && main[0].getComponent() != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertFalse(main[0].getStringExtra("sid").isEmpty());
        return welcome;
    }

    /**
     * Searches the service's users by phone in order and returns null when none matches.
     */
    private static JSONObject user(String phone) throws Exception {
        JSONArray users = new JSONObject(control("/state")).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (phone.equals(users.getJSONObject(i).getString("phone"))) return users.getJSONObject(i);
        }
        return null;
    }
}
