/*
 * Shows the reviews for one item, whose id comes from the fragment arguments under "item_id".
 * onCreateView starts the request before it wires up the list: a progress dialog tagged "progress"
 * appears, and a get_comments call is posted with the host MainActivity's session id. On success
 * the "comments" array is wrapped in a ReviewsAdapter for the list. On any error a toast shows the
 * response text. Both paths dismiss the same progressDialog on the UI thread.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.syvozo.fmtaxi.ui.adapters.ReviewsAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ReviewsFragment extends Fragment {
    public static final String TAG = "ReviewsFragment";
    private ListView list;
    private AppDialog progressDialog;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reviews, container, false);
        // The fragment must be created with arguments; if the key is absent, getInt yields 0 and
        // reviews are requested for id 0.
        int id = getArguments().getInt("item_id");
        // The response is handled asynchronously, so list is assigned a few lines below before any
        // callback sets its adapter.
        getReviews(id);
        list = (ListView) view.findViewById(R.id.list);
        // The empty view stays visible until an adapter with at least one comment is attached.
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setSelector(android.R.color.transparent);
        list.setDivider(getResources().getDrawable(android.R.color.transparent));
        return view;
    }

    private void getReviews(int id) {
        showProgress();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "get_comments");
        params.put("sid", ((MainActivity) getActivity()).getSid());
        // The id is an int, so it is concatenated without quoting; id 42 gives {"id":42}.
        params.put("params", "{\"id\":" + id + "}");
        client.post("https://sdk.dispatch.example/service/sdkuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                // A reply counts as success only when it carries "error" equal to 0; a missing key
                // or a reply like {"error":5} goes to showError.
                if (!response.has("error") || response.optInt("error") != 0) {
                    showError(response);
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // optJSONArray gives null when "comments" is missing or not an array,
                            // and that null is passed to the adapter as is.
                            ReviewsAdapter adapter = new ReviewsAdapter(getActivity(), response.optJSONArray("comments"));
                            list.setAdapter(adapter);
                            if (progressDialog != null)
                                progressDialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                // errorResponse can be null when the body is not JSON; showError then falls back
                // to a fixed message.
                showError(errorResponse);
            }
        });
    }

    private void showError(final JSONObject jsonObject) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
                String s = jsonObject != null ? jsonObject.toString() : "Some error";
                Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showProgress() {
        ((MainActivity) getActivity()).removeFragmentIfNeeded("progress");
        Bundle bundle = new Bundle();
        bundle.putInt("type", AppDialog.PROGRESS_DIALOG);
        bundle.putInt("text_res", R.string.wait);
        // The field keeps only the latest dialog, which is the one both response paths dismiss.
        progressDialog = AppDialog.newInstance(bundle);
        progressDialog.show(getFragmentManager(), "progress");
    }
}
