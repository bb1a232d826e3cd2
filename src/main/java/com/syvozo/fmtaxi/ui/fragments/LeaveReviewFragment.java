/*
 * Collects a star rating and a text review for an order and posts them to the server. onCreateView
 * shows the driver name from the "item_json" argument and records in ratingWasSet whether the
 * rating bar has changed. The leave button asks for a rating through a dialog until one is set,
 * then hides the keyboard and calls leaveReview with the "item_id" argument and the truncated
 * rating. leaveReview shows progress and posts set_comments. Success pops two back-stack entries,
 * and each failure path goes through showError, which dismisses the progress dialog and shows a
 * message.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveReviewFragment extends Fragment {

    public final static String TAG = "LeaveReviewFragment";

    private MainActivity mMainActivity;
    private AppDialog progressDialog;
    private EditText reviewText;
    private RatingBar ratingBar;
    /**
     * Becomes true on the first rating change and never resets. Because fromUser is not checked, a
     * change made in code also counts.
     */
    private boolean ratingWasSet = false;


    public LeaveReviewFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainActivity = ((MainActivity) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.leave_review, container, false);
        rootView.findViewById(R.id.leave).setOnClickListener(leaveReviewListener);

        // A missing or malformed "item_json" is only printed, and the name keeps its layout
        // default.
        try {
            String jsonString = getArguments().getString("item_json");
            JSONObject object = new JSONObject(jsonString);


            ((TextView) rootView.findViewById(R.id.name)).setText(object.optString("driver_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        reviewText = (EditText) rootView.findViewById(R.id.review_text);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rating);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only the fact of a change is stored; the value is read from the bar on submit.
                ratingWasSet = true;
            }
        });

        return rootView;
    }

    View.OnClickListener leaveReviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ratingWasSet) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String review = reviewText.getText().toString();
                // Truncated to an int when passed on, so 3.5 stars are sent as 3.
                float rating = ratingBar.getRating();

                // This argument is sent to the server as "order_id".
                int itemId = getArguments().getInt("item_id");
                String userKey = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getString("userKey", null);
                leaveReview(itemId, userKey, review, (int) rating);
            } else {
                // The title is set after show(), on the dialog that is already visible.
                AlertDialog dialog = new MainActivity.NotificationAlertDialog(mMainActivity);
                dialog.show();
                dialog.setTitle(R.string.rate_driver);
            }
        }
    };

    private void leaveReview(int itemId, String userKey, String review, int rating) {


        showProgress();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("svc", "set_comments");
        requestParams.put("sid", ((MainActivity) getActivity()).getSid());
        // the review text is quoted so that quotes or backslashes in it keep the JSON valid
        requestParams.put("params", "{\"order_id\":" + itemId
                + ",\"comment\":" + JSONObject.quote(review)
                + ",\"date\":" + System.currentTimeMillis()
                + ",\"rating\":" + rating + "}");

        httpClient.post("https://api.service.example/sdk/sdkuser", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                if (response.has("error") && response.optInt("error") == 0) {
                    // The toast and both back-stack pops are posted to the activity's UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.comment_sent, Toast.LENGTH_SHORT).show();
                            // Two pops remove this screen and the entry beneath it.
                            getFragmentManager().popBackStack();
                            getFragmentManager().popBackStack();
                            if(progressDialog!=null)
                                progressDialog.dismiss();
                        }
                    });
                } else {
                    showError(response);
                }
            }

            // This overload gets a JSON error body, which may be null; the string overload below
            // covers bodies that are not JSON and always passes null.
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
     * The message comes from Constants for the response's error code, or is empty when there is no
     * response. The dialog is dismissed in the same posted block so that both happen together on
     * the UI thread.
     */
    private void showError(final JSONObject errorResponse) {
        // A failure that arrives after the screen is closed shows nothing.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog!=null)
                    progressDialog.dismiss();
                String errorText = errorResponse != null ? Constants.getErrorText(errorResponse.optInt("error"), getActivity()) : "";
                Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any earlier "progress" fragment is removed before the new dialog is shown, so only one
     * dialog is shown under that tag.
     */
    private void showProgress() {
        ((MainActivity) getActivity()).removeFragmentIfNeeded("progress");
        Bundle progressDialogArguments = new Bundle();
        progressDialogArguments.putInt("type", AppDialog.PROGRESS_DIALOG);
        progressDialogArguments.putInt("text_res", R.string.wait);
        progressDialog = AppDialog.newInstance(progressDialogArguments);
        progressDialog.show(getFragmentManager(), "progress");
    }
}
