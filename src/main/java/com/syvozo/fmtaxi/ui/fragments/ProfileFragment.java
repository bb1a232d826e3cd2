/*
 * Lets the user edit their name, phone number and profile photo, and keeps confirmed values in the
 * settings preferences. Saving sends a newly picked photo, sends name changes through updateUser
 * and, if the phone differs from the stored one, starts a two-step change: updatePhone1 sends the
 * number and switches the screen to an activation code field, then updatePhone2 sends the code and
 * only then writes the new number to preferences. Between those two calls the pending number lives
 * in the phone fields. The photo path is kept under user_image, getImage downloads the server copy
 * on each resume and caches it, and MainActivity.outputFileUri carries a photo that was picked but
 * not yet sent.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.CountryUtils;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.Utils;
import com.syvozo.fmtaxi.services.GTaxiApiClient;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.syvozo.fmtaxi.ui.adapters.CountryAdapter;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "ProfileFragment";

    /**
     * Last saved name and surname, used on save to decide whether updateUser is needed.
     */
    private String name;
    private String surname;
    private EditText nameEditText;
    private EditText surnameEditText;

    /**
     * Hold the stored phone values after initCurrentValues, then the normalized pending number
     * once save finds a change; updatePhone2 writes them to preferences on success.
     */
    private String phone;
    private String phoneCode;
    private String phoneNumber;

    /**
     * Set in onCreateView; getImage and sendImageIfNeeded read it, so they must not run before the
     * view is created.
     */
    private SharedPreferences sharedPreferences;

    private MainActivity mMainActivity;

    private AutoCompleteTextView country;
    private EditText phoneNumberEditText;

    private AppDialog progressDialog;

    private TextView text;

    /**
     * Root view kept so the phone-change callbacks can find and toggle its children later.
     */
    private View view;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainActivity = (MainActivity) activity;
    }

    /**
     * Downloads the user's image and caches it, unless the cached file already has the same byte
     * length, in which case the file is kept and the preview is not refreshed. A new copy gets a
     * timestamped name in the cache directory, replaces the old file and recorded path, and is
     * shown through MainActivity on the UI thread. Download failures are ignored.
     */
    private void getImage() {
        GTaxiApiClient.getUserImage(((MainActivity)getActivity()).getSid(),
                new BinaryHttpResponseHandler(new String[]{"application/octet-stream; charset=UTF-8"}) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // An answer that arrives after the user has left the screen is dropped.
                if (binaryData != null && getActivity() != null) {
                    if (!sharedPreferences.getString("user_image", "").equals("")) {
                        File file = new File(sharedPreferences.getString("user_image", ""));
                        if (file != null && file.exists()) {
                            if (file.length() == binaryData.length) {
                                return;
                            }
                            file.delete();
                        }
                    }
                    File cacheDirectory = Utils.getCacheDir(getActivity());
                    // A timestamp name gives each download a fresh path, so the recorded path
                    // changes whenever the cached image does.
                    String fileName = System.currentTimeMillis() + ".jpg";
                    File imageFile = new File(cacheDirectory, fileName);
                    OutputStream fos = null;
                    try {
                        fos = new FileOutputStream(imageFile);
                        fos.write(binaryData);
                        // commit writes synchronously, so the runnable below reads the new path.
                        sharedPreferences.edit().putString("user_image", imageFile.getPath()).commit();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getActivity()).showImagePreview(
                                        new File(sharedPreferences.getString("user_image", "")));
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

            }
        });
    }

    /**
     * Uploads the photo at MainActivity.outputFileUri when that file exists and is not already the
     * recorded user_image, and otherwise clears outputFileUri. The upload's callbacks only dismiss
     * the progress dialog or show an error.
     */
    private void sendImageIfNeeded() {
        if (MainActivity.outputFileUri != null) {
            File file = new File(MainActivity.outputFileUri.getPath());
            if (file != null && file.exists() && !sharedPreferences.getString("user_image", "").equals(file.getPath())) {
                // The path is recorded before the upload starts, so saving again does not resend
                // the same file. A failed upload clears it, so the next save sends it again.
                sharedPreferences.edit().putString("user_image", file.getPath()).commit();
                GTaxiApiClient.sendUserImage(((MainActivity)getActivity()).getSid(), MainActivity.outputFileUri, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A reply with no error key, or with a non-zero one, counts as a failure
                        // and clears the recorded path.
                        if (!response.has("error") || response.optInt("error") != 0) {
                            sharedPreferences.edit().putString("user_image", "").commit();
                            showError(response);
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.dismissAllowingStateLoss();
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        sharedPreferences.edit().putString("user_image", "").commit();
                        showError(errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        sharedPreferences.edit().putString("user_image", "").commit();
                        showError(null);
                    }
                });
                return;
            }
        }
        // Reached when no photo is pending, the file is gone or it is already recorded; clearing
        // the Uri stops onResume from treating it as pending.
        MainActivity.outputFileUri = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preferences are opened first because the listeners, initCurrentValues and onResume
        // all read them.
        sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        view = inflater.inflate(R.layout.profile, container, false);
        text = (TextView) view.findViewById(R.id.text);
        view.findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
        view.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().popBackStack();
            }
        });
        phoneNumberEditText = (EditText) view.findViewById(R.id.phone_number);
        nameEditText = (EditText) view.findViewById(R.id.name);
        surnameEditText = (EditText) view.findViewById(R.id.surname);
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo upload and updateUser run without waiting, and their callbacks keep
                // running even if the screen closes further down.
                sendImageIfNeeded();
                String tempName = nameEditText.getText().toString();
                String tempSurname = surnameEditText.getText().toString();
                // name and surname start as the stored values, so unchanged fields send nothing.
                if (!tempName.equals(name) || !tempSurname.equals(surname)) {
                    name = tempName;
                    surname = tempSurname;
                    updateUser();
                }
                String code = country.getText().toString();
                String number = phoneNumberEditText.getText().toString();
                // The country field holds the code with a leading plus sign, so the plus is
                // stripped before joining. For example, +380 and 501234567 give 380501234567
                // before clearPhoneNumber is applied.
                String phone = code.replaceAll("\\+", "") + number;
                // The stored (confirmed) values are normalized the same way, so the comparison below
                // is like-for-like, also after an unconfirmed change failed.
                ProfileFragment.this.phone = Utils.clearPhoneNumber(sharedPreferences.getString("phone_key", ""));
                ProfileFragment.this.phoneCode = Utils.clearPhoneNumber(sharedPreferences.getString("phone_code_key", ""));
                ProfileFragment.this.phoneNumber = Utils.clearPhoneNumber(sharedPreferences.getString("phone_number_key", ""));
                phone = Utils.clearPhoneNumber(phone);
                String phoneCode = Utils.clearPhoneNumber(code);
                String phoneNumber = Utils.clearPhoneNumber(number);
                // When all three match the stored values there is nothing to confirm, so the
                // screen closes at once.
                if (phone.equals(ProfileFragment.this.phone) && phoneCode.equals(ProfileFragment.this.phoneCode)
                        && phoneNumber.equals(ProfileFragment.this.phoneNumber)) {
                    if (progressDialog != null) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                    getActivity().getFragmentManager().popBackStack();
                    return;
                }
                // The new values stay in these fields, not in preferences, until updatePhone2
                // succeeds.
                ProfileFragment.this.phone = phone;
                ProfileFragment.this.phoneCode = phoneCode;
                ProfileFragment.this.phoneNumber = phoneNumber;

                updatePhone1();
            }
        });
        view.findViewById(R.id.activate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePhone2();
            }
        });
        country = (AutoCompleteTextView) view.findViewById(R.id.country);
        // The country list arrives asynchronously and fills the field's adapter when it is ready.
        CountryUtils.requestCountriesList(new CountryUtils.CountriesListener() {
            @Override
            public void onCountries(List<CountryUtils.Country> countries) {
                CountryAdapter adapter = new CountryAdapter(getActivity(), android.R.layout.simple_spinner_item);
                adapter.addAll(countries);
                country.setAdapter(adapter);
            }
        }, getActivity());
        country.setCursorVisible(false);
        // With no input type, no cursor, and a touch listener that consumes the event to open the
        // drop-down, the code can only be picked from the list.
        country.setInputType(InputType.TYPE_NULL);
        country.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((AutoCompleteTextView) v).showDropDown();
                return true;
            }
        });
        view.findViewById(R.id.photo).setOnClickListener(this);
        initCurrentValues();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final FragmentManager fm = getActivity().getFragmentManager();
        // A listener is added on every resume; the first back stack change clears the pending
        // photo Uri and removes that listener.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                MainActivity.outputFileUri = null;
                fm.removeOnBackStackChangedListener(this);
            }
        });
        File file;
        // A picked photo that exists and is not yet recorded suppresses the stored preview; in
        // every other case the stored image, if any, is shown.
        if (MainActivity.outputFileUri != null && (file = new File(MainActivity.outputFileUri.getPath())) != null) {
            if (file.exists() && !sharedPreferences.getString("user_image", "").equals(file.getPath())) {
                // a newly picked photo is waiting to be saved; the stored image is not shown
            } else if (!sharedPreferences.getString("user_image", "").equals("")) {
                ((MainActivity) getActivity()).showImagePreview(new File(sharedPreferences.getString("user_image", "")));
            }
        } else if (!sharedPreferences.getString("user_image", "").equals("")) {
            ((MainActivity) getActivity()).showImagePreview(new File(sharedPreferences.getString("user_image", "")));
        }
        // The server copy is fetched on every resume and replaces the preview only if its size
        // differs from the cached file.
        getImage();
    }

    /**
     * Fills the fields from the stored values; the code is shown with a plus sign, which the save
     * handler strips again.
     */
    private void initCurrentValues() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        name = sharedPreferences.getString("name_key", "");
        surname = sharedPreferences.getString("surname_key", "");
        phone = sharedPreferences.getString("phone_key", "");
        phoneCode = sharedPreferences.getString("phone_code_key", "");
        phoneNumber = sharedPreferences.getString("phone_number_key", "");

        nameEditText.setText(name);
        surnameEditText.setText(surname);
        country.setText("+" + phoneCode);
        phoneNumberEditText.setText(phoneNumber);
    }

    /**
     * Sends the code typed into activation_code. Only on success are the pending phone fields
     * written to preferences, right after the back stack is popped.
     */
    private void updatePhone2() {
        showProgress();
        GTaxiApiClient.updatePhone2(((MainActivity) getActivity()).getSid(),
                ((EditText) view.findViewById(R.id.activation_code)).getText().toString(),
                new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (!response.has("error") || response.optInt("error") != 0) {
                    showError(response);
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismissAllowingStateLoss();
                            }
                            getActivity().getFragmentManager().popBackStack();
                            // popBackStack is asynchronous, so the fragment is still attached for
                            // this write, which stores the values that save set when it found a
                            // change.
                            getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                                    .putString("phone_key", phone)
                                    .putString("phone_code_key", phoneCode)
                                    .putString("phone_number_key", phoneNumber).commit();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showError(errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showError(null);
            }
        });
    }

    /**
     * Sends the pending full number. An error of 4 shows the phone-in-use message in the text
     * view, and other errors go to showError. On success the save button and phone fields are
     * hidden and the activation code field and button are shown, so the next step is updatePhone2.
     */
    private void updatePhone1() {
        showProgress();
        GTaxiApiClient.updatePhone1(((MainActivity) getActivity()).getSid(), phone, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing error key reads as -1, so it counts as a failure.
                int error = response.optInt("error", -1);
                if (error != 0) {
                    if (error == 4) {
                        text.setText(R.string.error_phone_number_used);
                        progressDialog.dismissAllowingStateLoss();
                    } else {
                        showError(response);
                    }
                } else {
                    text.setText(getString(R.string.sms_sent, phone));
                    view.findViewById(R.id.save).setVisibility(View.GONE);
                    view.findViewById(R.id.phone_container).setVisibility(View.GONE);
                    view.findViewById(R.id.activation_code).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.activate).setVisibility(View.VISIBLE);
                    if (progressDialog != null) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showError(errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showError(null);
            }
        });
    }

    /**
     * Writes name and surname to preferences before the request, so they are stored locally
     * whatever the server answers; the handlers only call their super methods.
     */
    private void updateUser() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("name_key", name)
                .putString("surname_key", surname).commit();
        GTaxiApiClient.updateUser(((MainActivity)getActivity()).getSid(), name, surname, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Removes any dialog tagged progress before showing a new one, and the field then points at
     * the new dialog.
     */
    private void showProgress() {
        ((MainActivity) getActivity()).removeFragmentIfNeeded("progress");
        Bundle arguments = new Bundle();
        arguments.putInt("type", AppDialog.PROGRESS_DIALOG);
        arguments.putInt("text_res", R.string.wait);
        progressDialog = AppDialog.newInstance(arguments);
        progressDialog.show(getFragmentManager(), "progress");
    }

    /**
     * Shows an error in the text view. With no response the message is unknown_error; with a
     * response it is the text Constants.getErrorText gives for its error code, except that a
     * response with a cause key falls back to unknown_error.
     */
    private void showError(final JSONObject response) {
        if (!this.isAdded() || getActivity() == null) {
            return;
        }
        // Posting to the view runs the update on the UI thread, and the attach check is repeated
        // inside because the runnable may run after the fragment is detached.
        text.post(new Runnable() {
            @Override
            public void run() {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                String message = getString(R.string.unknown_error);
                if (response != null) {
                    int status = response.optInt("error");
                    message = Constants.getErrorText(status, getActivity());
                }
                if (response != null && response.has("cause")) {
                    message = getString(R.string.unknown_error);
                }

                if (isAdded() && getActivity() != null) {
                    text.setText(message);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the photo view is registered with this listener, and picking an image is handed to
        // MainActivity.
        if (v.getId() == R.id.photo) {
            ((MainActivity) getActivity()).openImageIntent();
        }
    }
}
