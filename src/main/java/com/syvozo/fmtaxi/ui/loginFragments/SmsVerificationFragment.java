/*
 * Runs the second activation step. It sends the typed SMS code to activate_user with the
 * activationKey from the first step and, after a Facebook sign-in, the regKey. On an error code of
 * zero it stores the returned userKey and the phone parts in the "settings" preferences. It then
 * goes to the welcome view after a Facebook sign-in, or to the data entry step otherwise. Every
 * other outcome is written to the activity's status text.
 */
package com.syvozo.fmtaxi.ui.loginFragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.ActivationActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Takes the SMS code sent by registrate_user. Arguments: phoneCode, phoneNumber, activationKey
 * (if given) and, after a Facebook sign-in, name, surname and regKey.
 */
public class SmsVerificationFragment extends Fragment implements View.OnClickListener {
    private ActivationActivity activationActivity;
    private EditText codeET;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // As in RegistrationFragment, the host must be an ActivationActivity.
        activationActivity = (ActivationActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sms_verification_fragment, container, false);
        codeET = (EditText) v.findViewById(R.id.activation_code);
        v.findViewById(R.id.activate).setOnClickListener(this);
        activationActivity.text.setText("");
        return v;
    }

    @Override
    public void onClick(View v) {
        activationActivity.hideKeyboard(v);
        if (v.getId() == R.id.activate)
            activate();
    }

    private void activate() {
        // The fragment must be created with arguments, because they are read below without a null
        // check.
        final Bundle args = getArguments();
        // Trimming makes a code of only spaces count as empty.
        String code = codeET.getText().toString().trim();
        // regKey is absent for a phone registration, and the "" fallback keeps it out of the
        // request.
        String regKey = args.getString("regKey", "");
        if (code.isEmpty()) {
            activationActivity.text.setText(R.string.login_enter_code);
            return;
        }
        activationActivity.text.setText("");
        activationActivity.showProgressDialog();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "activate_user");
        // With activationKey 17, code "1234" and no regKey, this gives
        // {"activationKey":17,"code":"1234"}; a missing activationKey is sent as 0.
        params.put("params", "{\"activationKey\":" + args.getInt("activationKey") + ",\"code\":" + JSONObject.quote(code)
                + (regKey.isEmpty() ? "" : ",\"regKey\":" + JSONObject.quote(regKey)) + "}");
        client.post("https://sdk.dispatch.example/service/sdkuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The dialog is dismissed first, so every outcome closes it, including the early
                // return below.
                activationActivity.dismissProgressDialog();
                // As in registration, only an explicit error of 0 counts as success.
                if (!response.has("error") || response.optInt("error") != 0) {
                    activationActivity.text.setText(getString(R.string.unknown_error) + " (" +
                            Constants.getErrorText(response.optInt("error"),
                                    activationActivity.getApplicationContext()) + ")");
                    return;
                }
                String phoneCode = args.getString("phoneCode", "");
                String phoneNumber = args.getString("phoneNumber", "");
                SharedPreferences.Editor e = activationActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                // phone_key holds code and number joined, e.g. "380" and "501234567" give
                // "380501234567"; the other two keys keep them apart.
                e.putString("userKey", response.optString("userKey"))
                        .putString("phone_key", phoneCode + phoneNumber)
                        .putString("phone_code_key", phoneCode)
                        .putString("phone_number_key", phoneNumber);
                // Both branches commit synchronously before navigating, so the next screen can
                // read the stored values; the Facebook branch also saves the name and surname from
                // the arguments.
                if (activationActivity.isFacebookLogin) {
                    e.putString("name_key", args.getString("name", ""))
                            .putString("surname_key", args.getString("surname", "")).commit();
                    activationActivity.showWelcomeView();
                } else {
                    e.commit();
                    // The data entry step starts with an empty bundle.
                    activationActivity.goToDataEnterFragment(new Bundle());
                }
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
}
