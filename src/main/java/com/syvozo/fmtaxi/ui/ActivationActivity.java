/*
 * Drives sign-up and login: it hosts the registration, SMS verification and data-entry fragments
 * in one container, and offers a Facebook login whose token is exchanged with the backend through
 * GTaxiApiClient. For an account that already exists, getProfile caches the name and surname in
 * the "settings" preferences and may split the phone number. It then hands off to getImage, which
 * downloads the avatar into the cache and shows the welcome dialog. searchTaxi logs in with the
 * stored userKey, pushes the cached name and image to the server, and opens MainActivity with the
 * session id and connection settings. State is shared through the "settings" preferences, the sid
 * and flag fields, and the static outputFileUri.
 */
package com.syvozo.fmtaxi.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.Utils;
import com.syvozo.fmtaxi.services.GTaxiApiClient;
import com.syvozo.fmtaxi.ui.fragments.AppDialog;
import com.syvozo.fmtaxi.ui.loginFragments.DataEnterFragment;
import com.syvozo.fmtaxi.ui.loginFragments.RegistrationFragment;
import com.syvozo.fmtaxi.ui.loginFragments.SmsVerificationFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationActivity extends Activity {
    /**
     * Count of trailing characters that parsePhoneNumber treats as the local number; any longer
     * prefix becomes the code.
     */
    private static final int DEFAULT_PHONE_NUMBER_LENGTH = 10;
    /**
     * Welcome dialog created by showWelcomeView; searchTaxi dismisses it before starting
     * MainActivity.
     */
    private AppDialog success;

    /**
     * Session id set by a Facebook login of an existing account; getProfile and getImage send it
     * with their requests.
     */
    public String sid;
    /**
     * Set when the Facebook login response has no regKey; searchTaxi then skips updateUser.
     */
    public boolean isAlreadyRegistered;
    /**
     * Replaced on every showProgressDialog call, so dismissProgressDialog closes whichever dialog
     * was created last.
     */
    private ProgressDialog progressDialog;
    public static final String FACEBOOK_TAG = "GTaxiFacebook";

    /**
     * Receives Facebook login results; onActivityResult must forward to it or
     * FacebookLoginCallback is never called.
     */
    CallbackManager callbackManager;
    /**
     * Status line where every error message of this screen is written.
     */
    public TextView text;
    /**
     * When true, getProfile also stores the phone number taken from the profile.
     */
    public boolean isFacebookLogin;
    /**
     * Static URI of the user's image. It is written by getImage after a download, read by
     * sendImageIfNeeded and showWelcomeView, and saved to instance state because a static field
     * does not outlive the process.
     */
    public static Uri outputFileUri;
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION = 100;

    /**
     * The Facebook SDK is initialized before the CallbackManager and LoginManager are used, and
     * the login callback is registered once per activity instance.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activate);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback());
        // The fragment is added only on first creation; after recreation the FragmentManager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {

            RegistrationFragment fragment = new RegistrationFragment();
            getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "RegistrationFragment").commit();
        }
        text = (TextView) findViewById(R.id.text);

        //location permission 6.0 api
        if (Build.VERSION.SDK_INT >= 23) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("PERMISSION", "onCreate: checking");

                // If the user denied earlier, the rationale branch only logs and makes no request,
                // so the permission stays missing on this launch.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Log.d("PERMISSION", "onCreate: rationale");

                } else {
                    Log.d("PERMISSION", "onCreate: requesting");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION);
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the location request code is handled, and the outcome is only logged; nothing else
        // in this class reads it.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("PERMISSION", "onRequestPermissionsResult: granted");
                } else {
                    Log.d("PERMISSION", "onRequestPermissionsResult: denied");
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The picked image URI is stored under "uri" so onRestoreInstanceState can put it back
        // into the static field.
        if(outState != null) {
            outState.putParcelable("uri", ActivationActivity.outputFileUri);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            ActivationActivity.outputFileUri = savedInstanceState.getParcelable("uri");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Any current token is logged out first, so the login flow starts fresh and asks for
     * public_profile and email; the result comes back through callbackManager to
     * FacebookLoginCallback.
     */
    public void registerFacebook(){
        Log.d(FACEBOOK_TAG,"Login with facebook button clicked");

        if (AccessToken.getCurrentAccessToken() != null){
            LoginManager.getInstance().logOut();
        }
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email"));
    }

    /**
     * Every activity result is passed to the Facebook callback manager; no other request codes are
     * handled here.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the cached name and surname from the "settings" preferences to the server under the
     * given sid; the default handler does nothing with the response.
     */
    public void updateUser(String sid) {
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String firstName = sp.getString("name_key", "");
        String lastName = sp.getString("surname_key", "");
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "update_user");
        params.put("sid", sid);
        // JSONObject.quote escapes quotes and backslashes, so a name such as O"Neil is sent as
        // "O\"Neil" and the JSON stays valid.
        params.put("params", "{\"name\":" + JSONObject.quote(firstName) + ",\"surname\":" + JSONObject.quote(lastName) + "}");
        client.post("https://sdk.ridehail.example/service/sdkuser", params, new JsonHttpResponseHandler());
    }

    /**
     * Uploads the image at outputFileUri's path with svc update_user_image; with no URI nothing is
     * sent. Both success and failure dismiss the progress dialog on the UI thread.
     */
    private void sendImageIfNeeded(final String sid){
        if (outputFileUri != null){
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("svc", "update_user_image");

            try {
                // getPath gives a filesystem path for file URIs such as the one getImage builds
                // with Uri.fromFile.
                File file = new File(outputFileUri.getPath());
                params.put("file", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            params.put("sid", sid);
            // svc and sid travel both in the query string and in the form body.
            client.post("https://sdk.ridehail.example/service/sdkuser?svc=update_user_image&sid="+sid,params,new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                        }
                    });
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                        }
                    });
                }
            });
        }
    }

    /**
     * Logs in with the userKey saved by the Facebook flow and, on error 0, starts MainActivity.
     * The progress dialog is shown first and closed in both handlers.
     */
    public void searchTaxi() {
        showProgressDialog();
        AsyncHttpClient client = new AsyncHttpClient();

        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String userKey = sp.getString("userKey", null);

        RequestParams params = new RequestParams();
        params.put("svc", "login");
        String language = Locale.getDefault().getLanguage();
        // For userKey abc and locale language uk this sends
        // {"userKey":"abc","version":2.1,"language":"uk"}; an empty language becomes en, and a
        // missing key is sent as the text null.
        params.put("params", "{\"userKey\":\"" + userKey + "\",\"version\":" + 2.1 + ",\"language\":\"" + (language.equals("") ? "en" : language) + "\"}");
        client.post("https://sdk.ridehail.example/service/sdkuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!response.has("error")) {
                    text.setText(getString(R.string.unknown_error) + " (" + Constants.getErrorText(response.optInt("error"), getApplicationContext()) + ")");
                } else {
                    // Code 0 means the login succeeded and 500 means the app must be updated; any
                    // other code is shown through Constants.getErrorText.
                    switch (response.optInt("error")) {
                        case 0:
                            Intent intent = new Intent(ActivationActivity.this, MainActivity.class);

                            if (response.has("settings")) {
                                if (response.optJSONArray("settings") != null) {
                                    JSONArray settings = response.optJSONArray("settings");

                                    // Each settings entry is checked for tfc, tfr, tcpPort and
                                    // tcpHost in that order, and only the first key present is
                                    // copied. A later entry with the same key overwrites the
                                    // earlier extra. For example,
                                    // [{"tcpHost":"h"},{"tcpPort":"p"}] yields both extras.
                                    for (int i = 0; i < settings.length(); i++) {
                                        JSONObject setting = settings.optJSONObject(i);

                                        if (setting != null && setting.has("tfc")) {
                                            intent.putExtra("tfc", setting.optString("tfc"));
                                        } else if (setting != null && setting.has("tfr")) {
                                            intent.putExtra("tfr", setting.optString("tfr"));
                                        } else if (setting != null && setting.has("tcpPort")) {
                                            intent.putExtra("tcpPort", setting.optString("tcpPort"));
                                        } else if (setting != null && setting.has("tcpHost")) {
                                            intent.putExtra("tcpHost", setting.optString("tcpHost"));
                                        }
                                    }
                                }
                            }
                            intent.putExtra("sid", response.optString("sid"));
                            // Only a fresh registration pushes the cached name; an existing
                            // account keeps its server-side profile.
                            if (!isAlreadyRegistered) {
                                updateUser(response.optString("sid"));
                            }
                            // The upload runs asynchronously while this activity is finishing
                            // below.
                            sendImageIfNeeded(response.optString("sid"));
                            if (success != null) {
                                success.dismiss();
                            }
                            startActivity(intent);
                            // Finishing removes this screen, so Back from MainActivity does not
                            // return to registration.
                            finish();
                            break;
                        case 500:
                            //should update app
                            Utils.showUpdateRequiredMessage(ActivationActivity.this);
                            ActivationActivity.this.finish();
                            break;
                        default:
                            text.setText(getString(R.string.unknown_error) + " (" + Constants.getErrorText(response.optInt("error"), getApplicationContext()) + ")");
                            break;
                    }
                }
                // Reached after every branch of the success handler, including the error ones.
                dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Fetches the profile for sid and caches name and surname. On success it chains to getImage,
     * which closes the progress dialog; on failure it shows the error and closes the dialog
     * itself.
     */
    public void getProfile() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "get_profile");
        params.put("sid", sid);
        client.post("https://sdk.ridehail.example/service/sdkuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Login", response.toString());
                SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                e.putString("name_key", response.optString("name"));
                e.putString("surname_key", response.optString("surname"));
                // commit writes synchronously, so showWelcomeView, reached later through getImage,
                // reads the new name_key.
                e.commit();

                if(isFacebookLogin) {
                    parsePhoneNumber(response);
                }

                getImage();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    text.setText(getString(R.string.unknown_error) + " (" + errorResponse + ")");
                } else {
                    text.setText(getString(R.string.unknown_error));
                }
                dismissProgressDialog();
            }
        });
    }

    /**
     * Splits a phone longer than DEFAULT_PHONE_NUMBER_LENGTH into code and local number. For
     * example, "123456789012" (12 characters) gives position 2, code "12" and number "3456789012".
     * A phone of 10 characters or fewer stores nothing.
     */
    private void parsePhoneNumber(JSONObject response){
        String phoneNumber = response.optString("phone");
        if (!phoneNumber.isEmpty() && phoneNumber.length() > DEFAULT_PHONE_NUMBER_LENGTH){
            int position = phoneNumber.length() - DEFAULT_PHONE_NUMBER_LENGTH;
            String code = phoneNumber.substring(0, position);
            String number = phoneNumber.substring(position);
            SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.putString("phone_key",phoneNumber).putString("phone_code_key", code).putString("phone_number_key", number);
            e.commit();
        }
    }

    /**
     * Downloads the user image for sid, accepting only the listed content type. It writes the
     * bytes to a new cache file, then shows the welcome view with that file as outputFileUri.
     */
    private void getImage(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "get_user_image");
        params.put("sid", sid);
        final SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        client.get("https://sdk.ridehail.example/service/sdkuser", params, new BinaryHttpResponseHandler(new String[]{"application/octet-stream; charset=UTF-8"}) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                if (binaryData != null) {
                    File cacheDir = Utils.getCacheDir(ActivationActivity.this);
                    // A timestamp name gives each download its own file rather than overwriting an
                    // earlier one.
                    File cacheFile = new File(cacheDir, System.currentTimeMillis() + ".jpg");
                    OutputStream os = null;
                    try {
                        os = new FileOutputStream(cacheFile);
                        os.write(binaryData);
                        // The path is committed before the posted runnable reads it back from the
                        // preferences.
                        sp.edit().putString("user_image",cacheFile.getPath()).commit();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                outputFileUri = Uri.fromFile(new File(sp.getString("user_image","")));
                                showWelcomeView();
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        showWelcomeView();
                    } catch (IOException e) {
                        e.printStackTrace();
                        showWelcomeView();
                    } finally {
                        // The progress dialog closes whether or not the file write succeeded. A
                        // failed write shows the welcome view without the new image.
                        dismissProgressDialog();
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // A failure that still carries status 200 opens the welcome view without an image;
                // any other status shows only the error text.
                if (statusCode == 200){
                    showWelcomeView();
                }else {
                    text.setText(getString(R.string.unknown_error));
                }
                dismissProgressDialog();
            }
        });
    }

    /**
     * Builds the success dialog from the current outputFileUri and the cached first name.
     * setCancelable(false) stops Back and outside taps from closing it.
     */
    public void showWelcomeView() {
        Bundle arguments = new Bundle();
        arguments.putInt("type", AppDialog.SUCCESS_ACTIVATE);
        arguments.putParcelable("uri", ActivationActivity.outputFileUri);
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        arguments.putString("name", sp.getString("name_key",""));
        success = AppDialog.newInstance(arguments);
        success.setCancelable(false);
        success.show(getFragmentManager(), "success_activate");
    }

    public void hideKeyboard(View view) {
        // Hide the keyboard only if some view has focus
        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Each call creates a new dialog rather than reusing the previous one.
     */
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.show();
    }

    /**
     * Does nothing before the first showProgressDialog call.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * replace keeps a single fragment in the container. The transaction is not added to the back
     * stack, so Back goes to onBackPressed instead of the previous fragment.
     */
    public void goToSmsVerificationFragment(Bundle args){
        SmsVerificationFragment fragment = new SmsVerificationFragment();
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "SmsVerificationFragment").commit();
    }

    public void goToDataEnterFragment(Bundle args){
        DataEnterFragment fragment = new DataEnterFragment();
        fragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "DataEnterFragment").commit();
    }

    /**
     * super is not called, so Back always asks for confirmation and only the positive button
     * finishes the activity.
     */
    @Override
    public void onBackPressed(){
        showAlertDialog();
    }

    public void showAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getString(R.string.reg_exit_confirmation));

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ActivationActivity.this.finish();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Exchanges a Facebook access token with the backend. It either logs in an existing account or
     * moves a new user to data entry.
     */
    private class FacebookLoginCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(FACEBOOK_TAG,"onSuccess login");
            String token = loginResult.getAccessToken().getToken();
            String userId = loginResult.getAccessToken().getUserId();
            Log.d(FACEBOOK_TAG,userId);

            // The token is inserted into the JSON text as it stands, without escaping.
            String accessToken = "{\"accessToken\":\"" + token + "\"}";
            showProgressDialog();
            GTaxiApiClient.registrateUserViaSocialNetwork("facebook", accessToken, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    String regKey;
                    // A response without an error field reads as -1; only 0 is handled, so other
                    // codes just close the progress dialog.
                    int result = response.optInt("error", -1);
                    switch (result) {
                        case 0:
                            // No regKey means the account exists. The userKey is saved for
                            // searchTaxi and the profile is fetched. The early return keeps the
                            // progress dialog open, since getProfile and getImage close it.
                            if (!response.has("regKey")){
                                isAlreadyRegistered = true;
                                isFacebookLogin = true;
                                sid = response.optString("sid");
                                SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
                                sp.edit().putString("userKey", response.optString("userKey")).commit();
                                getProfile();
                                return;
                            }else {
                                // A regKey marks a new user; it is passed to DataEnterFragment to
                                // finish registration.
                                isFacebookLogin = true;
                                regKey = response.optString("regKey");
                                Bundle args = new Bundle();
                                args.putString("regKey", regKey);
                                goToDataEnterFragment(args);
                            }
                            break;
                    }
                    dismissProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    dismissProgressDialog();
                }
            });
        }
        @Override
        public void onCancel() {
            Log.d(FACEBOOK_TAG, "onCancel");
        }
        @Override
        public void onError(FacebookException e) {
            Log.d(FACEBOOK_TAG,"onError",e);
            text.setText(getString(R.string.unknown_error));
        }
    }
}
