/*
 * Shows the user's active orders in a list that grows by ten at a time as the user scrolls near
 * its end. Each load posts a get_orders_active request whose limit is the number of orders already
 * shown plus ten, always for page 1, so every load fetches the whole list again, newest first by
 * start time. The reply replaces the adapter's array and records resultsTotal and the count
 * received, and the scroll listener compares these to decide whether to load more. isLoadingOrders
 * is set before a request and cleared in every callback, so a scroll cannot start a second load
 * while one is running.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.syvozo.fmtaxi.ui.adapters.PreOrdersAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreOrdersFragment extends Fragment {

    public static final String TAG = "PreOrdersFragment";

    private MainActivity mMainActivity;

    private ListView mList;

    /**
     * resultsTotal is the server's count of all active orders, and currentItemsTotal is how many
     * the last reply held, which sets the next request's limit. Both start at zero, so the first
     * load asks for ten.
     */
    private int resultsTotal = 0;
    private int currentItemsTotal = 0;

    /**
     * Set while a request is in flight; the scroll listener starts no other load until a callback
     * clears it.
     */
    private boolean isLoadingOrders;

    private AppDialog progressDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the loaded counts when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that is not a MainActivity fails here with a
        // ClassCastException.
        mMainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pre_orders, container, false);
        v.findViewById(R.id.new_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showNewOrder();
            }
        });

        v.findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
        v.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().popBackStack();
            }
        });

        mList = (ListView) v.findViewById(R.id.list);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when the last visible row is the second-to-last row of the list,
                // fewer rows are shown than the server reports, and no load is running. For
                // example, with 10 of 25 rows loaded and rows 0 to 8 visible, 0 + 9 equals 10 - 1,
                // so the next load asks for 20.
                if (firstVisibleItem + visibleItemCount == totalItemCount - 1 && totalItemCount < resultsTotal
                        && !isLoadingOrders) {
                    getOrders(true);
                }
            }
        });
        // The first load runs each time the view is created; with a retained instance
        // currentItemsTotal may already be non-zero, so the limit continues from the count last
        // received.
        getOrders(true);
        return v;
    }

    public void getOrders(boolean append) {
        isLoadingOrders = true;
        showProgress();
        // With append false the request fetches as many orders as are already shown, which
        // refreshes them without growing the list.
        int limit = currentItemsTotal;
        if (append) {
            limit += 10;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "get_orders_active");
        params.put("sid", ((MainActivity) getActivity()).getSid());
        // The params value is a JSON object built by string concatenation; limit is an int, so
        // nothing in it needs escaping.
        params.put("params", "{" + "\"limit\":" + limit + ",\"page\":1" + ",\"sort\":\"timeStart\"" +
                ",\"order\":\"desc\"" + "}");
        client.post("https://sdk.taxi.example/api/sdkuser", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        isLoadingOrders = false;
                        // error must be present and zero and orders must be an array; any other
                        // reply, including one with an error code, goes to showError.
                        if (response.has("error") && response.optInt("error") == 0 && response.has("orders")
                                && response.optJSONArray("orders") != null) {
                            PreOrdersFragment.this.resultsTotal = response.optInt("resultsTotal");
                            JSONArray array = response.optJSONArray("orders");
                            if (array != null) {
                                PreOrdersFragment.this.currentItemsTotal = array.length();
                            }
                            // The adapter is created on the first reply and reused afterwards; its
                            // array is replaced whole because each reply holds the full list from
                            // the top.
                            PreOrdersAdapter adapter = (PreOrdersAdapter) mList.getAdapter();
                            if (adapter == null) {
                                adapter = new PreOrdersAdapter(getActivity(), array);
                                mList.setAdapter(adapter);
                            } else {
                                adapter.mArray = array;
                                adapter.notifyDataSetChanged();
                            }
                            // Only the success path dismisses the dialog here; the error paths
                            // dismiss it inside showError.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } else {
                            showError(response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        isLoadingOrders = false;
                        showError(errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        isLoadingOrders = false;
                        // A reply that is not a JSON object carries no error code, so the toast
                        // shows an empty code.
                        showError(null);
                    }
                });
    }

    private void showProgress() {
        ((MainActivity) getActivity()).removeFragmentIfNeeded("progress");
        Bundle arguments = new Bundle();
        arguments.putInt("type", AppDialog.PROGRESS_DIALOG);
        arguments.putInt("text_res", R.string.wait);
        progressDialog = AppDialog.newInstance(arguments);
        progressDialog.show(getFragmentManager(), "progress");
    }

    private void showError(final JSONObject response) {
        // A failure may arrive without a JSON body. In that case the code part of the message
        // stays empty. A failure that arrives after the fragment is detached shows nothing.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                String message = response != null ? Constants.getErrorText(response.optInt("error"), getActivity()) : "";
                Toast.makeText(getActivity(), getString(R.string.unknown_error) + "(" + message + ")", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
