/*
 * Drives the first activation step inside ActivationActivity, which supplies the status text,
 * keyboard handling, progress dialog and navigation. onCreateView wires the buttons, makes the
 * country field a pick-only dropdown and fills it asynchronously from CountryUtils. proceed joins
 * the chosen phone code and the typed number and posts registrate_user. An error code of zero
 * passes the phone parts and activationKey on to the SMS verification step; any other outcome is
 * written to the status text. The social sign-in button hands off to the activity.
 */
package com.syvozo.fmtaxi.ui.loginFragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.CountryUtils;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.ActivationActivity;
import com.syvozo.fmtaxi.ui.adapters.CountryAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First screen of the activation: the phone number to register (an SMS code is sent to it),
 * or a Facebook sign-in instead.
 */
public class RegistrationFragment extends Fragment implements View.OnClickListener {
    private ActivationActivity activationActivity;
    private AutoCompleteTextView phoneCodeTV;
    private EditText phoneNumberET;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast requires the host to be an ActivationActivity; any other host throws
        // ClassCastException here.
        activationActivity = (ActivationActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.registration_fragment, container, false);
        phoneCodeTV = (AutoCompleteTextView) v.findViewById(R.id.country);
        phoneNumberET = (EditText) v.findViewById(R.id.phone_number);
        v.findViewById(R.id.proceed).setOnClickListener(this);
        v.findViewById(R.id.facebook_login).setOnClickListener(this);
        // With no cursor and input type TYPE_NULL, no keyboard opens, so the country code can only
        // come from the dropdown.
        phoneCodeTV.setCursorVisible(false);
        phoneCodeTV.setInputType(InputType.TYPE_NULL);
        phoneCodeTV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((AutoCompleteTextView) v).showDropDown();
                // Returning true consumes the touch, so the field never takes focus for typing.
                return true;
            }
        });
        // The adapter is set only when the list arrives on the main thread, so the dropdown is
        // empty until then. Each country displays through Country.toString, e.g. "+380".
        CountryUtils.requestCountriesList(new CountryUtils.CountriesListener() {
            @Override
            public void onCountries(List<CountryUtils.Country> list) {
                CountryAdapter countryAdapter = new CountryAdapter(activationActivity,
                        android.R.layout.simple_spinner_item);
                countryAdapter.addAll(list);
                phoneCodeTV.setAdapter(countryAdapter);
            }
        }, activationActivity);
        // This clears any status text left by an earlier step.
        activationActivity.text.setText("");
        return v;
    }

    @Override
    public void onClick(View v) {
        activationActivity.hideKeyboard(v);
        switch (v.getId()) {
            case R.id.proceed:
                proceed();
                break;
            case R.id.facebook_login:
                activationActivity.registerFacebook();
                break;
        }
    }

    private void proceed() {
        // The field holds the chosen country's text, e.g. "+380", so removing "+" leaves "380";
        // with no country chosen the code is "".
        final String phoneCode = phoneCodeTV.getText().toString().replaceAll("\\+", "");
        final String phoneNumber = phoneNumberET.getText().toString();
        // Only an empty number is rejected here; checking its format is left to the service.
        if (phoneNumber.isEmpty()) {
            activationActivity.text.setText(R.string.login_enter_phone);
            return;
        }
        activationActivity.text.setText("");
        activationActivity.showProgressDialog();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "registrate_user");
        // Code and number are joined with no separator and then quoted, e.g. "380" and "501234567"
        // give "380501234567".
        params.put("params", "{\"phoneNumber\":" + JSONObject.quote(phoneCode + phoneNumber) + ",\"applicationKey\":\"YOUR_APPLICATION_KEY\"}");
        client.post("https://sdk.dispatch.example/service/sdkuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Success needs an explicit error of 0. A response with no error field reads as
                // code 0 and shows the generic text with that code.
                if (!response.has("error") || response.optInt("error") != 0) {
                    activationActivity.text.setText(getString(R.string.unknown_error) + " (" +
                            Constants.getErrorText(response.optInt("error"),
                                    activationActivity.getApplicationContext()) + ")");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("phoneCode", phoneCode);
                    bundle.putString("phoneNumber", phoneNumber);
                    try {
                        // A missing activationKey is skipped silently, so the next step reads the
                        // default 0 from its arguments.
                        bundle.putInt("activationKey", response.getInt("activationKey"));
                    } catch (JSONException e) {

                    }
                    activationActivity.goToSmsVerificationFragment(bundle);
                }
                // The dialog is dismissed on both success paths, after any navigation.
                activationActivity.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // When an error JSON is present, its raw text is appended to the message.
                if (errorResponse != null)
                    activationActivity.text.setText(getString(R.string.unknown_error) + " (" + errorResponse + ")");
                else
                    activationActivity.text.setText(getString(R.string.unknown_error));
                activationActivity.dismissProgressDialog();
            }
        });
    }
}
