/*
 * Collects the user's name, surname and photo during activation, plus a phone number when the host
 * ActivationActivity reports a Facebook login. In that mode the fields are prefilled from the
 * Facebook profile and a read-only country-code dropdown is filled through CountryUtils. The
 * profile picture is downloaded and copied into the cache dir, and its path is stored in
 * "settings" prefs as user_image. Tapping the photo opens a chooser of camera apps and gallery.
 * The result lands at the static ActivationActivity.outputFileUri and is previewed from there.
 * Proceed either registers the phone and hands the data to SMS verification, or saves name and
 * surname locally and shows the welcome view.
 */
package com.syvozo.fmtaxi.ui.loginFragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.Profile;
import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.CountryUtils;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.Utils;
import com.syvozo.fmtaxi.ui.ActivationActivity;
import com.syvozo.fmtaxi.ui.adapters.CountryAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataEnterFragment extends Fragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "DataEnterFragment";
    private ActivationActivity activationActivity;
    private EditText nameET;
    private EditText surnameET;
    private AutoCompleteTextView phoneCodeTV;
    private EditText phoneNumberET;
    private ImageView photoIV;

    /**
     * Depending on platform level either overload or both may run; each stores the same host, and
     * the cast fails for any host other than ActivationActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activationActivity = (ActivationActivity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activationActivity = (ActivationActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.data_enter_fragment, container, false);
        photoIV = (ImageView) v.findViewById(R.id.photo);
        nameET = (EditText) v.findViewById(R.id.name);
        surnameET = (EditText) v.findViewById(R.id.surname);
        v.findViewById(R.id.proceed).setOnClickListener(this);
        v.findViewById(R.id.photo).setOnClickListener(this);
        if (activationActivity.isFacebookLogin) {
            Profile profile = Profile.getCurrentProfile();
            nameET.setText(profile.getFirstName());
            surnameET.setText(profile.getLastName());
            phoneCodeTV = (AutoCompleteTextView) v.findViewById(R.id.country);
            phoneNumberET = (EditText) v.findViewById(R.id.phone_number);
            // With no cursor, TYPE_NULL input and a touch handler that consumes the event after
            // opening the dropdown, a code can only be picked from the list, never typed.
            phoneCodeTV.setCursorVisible(false);
            phoneCodeTV.setInputType(InputType.TYPE_NULL);
            phoneCodeTV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((AutoCompleteTextView) v).showDropDown();
                    return true;
                }
            });
            // The country list arrives through a callback, so the dropdown stays empty until
            // onCountries sets the adapter.
            CountryUtils.requestCountriesList(new CountryUtils.CountriesListener() {
                @Override
                public void onCountries(List<CountryUtils.Country> list) {
                    CountryAdapter countryAdapter = new CountryAdapter(activationActivity,
                            android.R.layout.simple_spinner_item);
                    countryAdapter.addAll(list);
                    phoneCodeTV.setAdapter(countryAdapter);
                }
            }, activationActivity);
            // Until the download below finishes, the shared URI points at the remote picture.
            ActivationActivity.outputFileUri = profile.getProfilePictureUri(600, 600);
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(profile.getProfilePictureUri(600, 600).toString(), new FileAsyncHttpResponseHandler(activationActivity) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    File imageDir = Utils.getCacheDir(activationActivity);
                    // A name built from the current time in milliseconds gives each download or
                    // capture its own file in the cache dir.
                    String filename = System.currentTimeMillis() + ".jpg";
                    File outputImageFile = new File(imageDir, filename);
                    try {
                        FileInputStream inFileStream = new FileInputStream(file);
                        FileOutputStream outFileStream = new FileOutputStream(outputImageFile);
                        FileChannel inChannel = inFileStream.getChannel();
                        FileChannel outChannel = outFileStream.getChannel();
                        // Copies the whole downloaded temp file into the cache file in one channel
                        // transfer.
                        inChannel.transferTo(0, inChannel.size(), outChannel);
                        inFileStream.close();
                        outFileStream.close();
                        SharedPreferences prefs = activationActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the next line reads back the path just
                        // stored and turns it into the local file URI.
                        prefs.edit().putString("user_image", outputImageFile.getPath()).commit();
                        activationActivity.outputFileUri = Uri.fromFile(new File(prefs.getString("user_image", "")));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    showImagePreview();
                }

                // A failed download is ignored, leaving the remote URI in place and showing no
                // preview.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                }
            });
        } else {
            // Without Facebook login the phone fields are hidden and phoneCodeTV and phoneNumberET
            // stay null; proceed checks the same flag, so it never reads them in this mode.
            v.findViewById(R.id.phone_container).setVisibility(View.GONE);
        }
        // Clears any message left in the activity's shared text view by an earlier step.
        activationActivity.text.setText("");
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo:
                openImageIntent();
                break;
            case R.id.proceed:
                proceed();
                break;
        }
    }

    /**
     * Builds one explicit capture intent per camera activity found, each told to write to a new
     * cache file. These are offered as extra choices in a chooser whose main intent is a gallery
     * pick. Request code 1 is the one onActivityResult handles.
     */
    private void openImageIntent() {
        File imageDir = Utils.getCacheDir(activationActivity);
        String filename = System.currentTimeMillis() + ".jpg";
        File outputImageFile = new File(imageDir, filename);
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The URI is set before launch so a camera writes to this file and a gallery pick is later
        // copied into the same file.
        ActivationActivity.outputFileUri = Uri.fromFile(outputImageFile);
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final PackageManager packageManager = activationActivity.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(takePictureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(takePictureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, ActivationActivity.outputFileUri);
            cameraIntents.add(intent);
        }
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        final Intent chooserIntent = Intent.createChooser(galleryIntent, null);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, 1);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // A null result or an image-capture action marks a camera result, already written
                // to outputFileUri; only a gallery pick needs copying.
                boolean isCamera = data == null || (data.getAction() != null &&
                        data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE));
                if (!isCamera) {
                    if (data.getData() != null && activationActivity.outputFileUri != null) {
                        InputStream inStream = null;
                        try {
                            inStream = activationActivity.getContentResolver().openInputStream(data.getData());
                            // Streams the picked content into the file at outputFileUri in
                            // 1024-byte chunks, closing both streams even when a read or write
                            // fails.
                            File path = new File(activationActivity.outputFileUri.getPath());
                            OutputStream out = new FileOutputStream(path);
                            byte buf[] = new byte[1024];
                            int len;
                            try {
                                while ((len = inStream.read(buf)) != -1)
                                    out.write(buf, 0, len);
                                out.flush();
                            } finally {
                                try {
                                    out.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (inStream != null)
                                    inStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The preview runs for both camera and gallery, including after a failed copy, and
                // shows whatever file the URI names.
                showImagePreview();
            }
        }
    }

    private void proceed() {
        if (activationActivity.isFacebookLogin) {
            // Plus signs are stripped before joining, so code "+7" with number "9001234567"
            // becomes "79001234567".
            final String phoneCode = phoneCodeTV.getText().toString().replaceAll("\\+", "");
            final String phoneNumber = phoneNumberET.getText().toString();
            final String phone = phoneCode + phoneNumber;
            // The fragment must be created with arguments; a missing regKey becomes an empty
            // string passed on to SMS verification.
            final String regKey = getArguments().getString("regKey", "");
            // Only the phone number is checked here; name and surname are not validated in the
            // Facebook branch.
            if (phoneNumber.isEmpty()) {
                activationActivity.text.setText(R.string.login_enter_phone);
            } else {
                activationActivity.showProgressDialog();
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("svc", "registrate_user");
                // JSONObject.quote escapes the phone so it forms a valid JSON string inside the
                // hand-built params.
                params.put("params", "{\"phoneNumber\":" + JSONObject.quote(phone) + ",\"applicationKey\":\"YOUR_APPLICATION_KEY\"}");
                client.post("https://sdk.dispatch.example/service/sdkuser", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The same rule as elsewhere applies: only "error" present and equal to 0
                        // is success; a missing key reports code 0's text.
                        if (!response.has("error") || response.optInt("error") != 0) {
                            activationActivity.text.setText(getString(R.string.unknown_error) + " (" +
                                    Constants.getErrorText(response.optInt("error"),
                                            activationActivity.getApplicationContext()) + ")");
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("phoneCode", phoneCode);
                            bundle.putString("phoneNumber", phoneNumber);
                            bundle.putString("name", nameET.getText().toString());
                            bundle.putString("surname", surnameET.getText().toString());
                            bundle.putString("regKey", regKey);
                            try {
                                // activationKey is optional; when it is absent or not an int, the
                                // bundle simply goes on without it.
                                int activationKey = response.getInt("activationKey");
                                bundle.putInt("activationKey", activationKey);
                            } catch (JSONException e) {

                            }
                            activationActivity.goToSmsVerificationFragment(bundle);
                        }
                        // The progress dialog is dismissed after both the success and the error
                        // outcome.
                        activationActivity.dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (errorResponse != null)
                            activationActivity.text.setText(getString(R.string.unknown_error) + " (" + errorResponse + ")");
                        else
                            activationActivity.text.setText(getString(R.string.unknown_error));
                        activationActivity.dismissProgressDialog();
                    }
                });
            }
        } else {
            String name = nameET.getText().toString();
            String surname = surnameET.getText().toString();
            if (validate(name, surname)) {
                SharedPreferences prefs = activationActivity.getSharedPreferences("settings", Context.MODE_APPEND);
                // Name and surname are stored under name_key and surname_key before the welcome
                // view is shown.
                prefs.edit().putString("name_key", name).putString("surname_key", surname).commit();
                activationActivity.showWelcomeView();
            } else {
                showAlertDialog();
            }
        }
    }

    /**
     * Whitespace is not trimmed, so a name of a single space still passes.
     */
    public boolean validate(String name, String surname) {
        boolean valid = true;
        if (name.isEmpty() || surname.isEmpty()) {
            valid = false;
        }
        return valid;
    }


    /**
     * Shows a dialog with a blank title and one button that only dismisses it.
     */
    public void showAlertDialog() {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("");
        alertDialogBuilder.setMessage(getString(R.string.alert_enter_all_data));
        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    private void showImagePreview() {
        // The preview reads the URI's path as a local file; nothing is shown while no URI has been
        // set.
        if (ActivationActivity.outputFileUri != null)
            Utils.showRoundedItemImage(photoIV, new File(ActivationActivity.outputFileUri.getPath()));
    }
}
