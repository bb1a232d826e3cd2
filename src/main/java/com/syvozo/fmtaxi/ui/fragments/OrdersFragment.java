/*
 * Shows the user's finished orders, newest start time first, with a progress dialog during each
 * load. getOrders asks for page 1 with a limit ten above the current count, and each reply
 * replaces the whole adapter array rather than appending to it. The scroll listener calls it again
 * near the end of the list while the server's resultsTotal is larger than the row count.
 * isLoadingOrders keeps a second request from starting before the first one finishes.
 */
package com.syvozo.fmtaxi.ui.fragments;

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
import com.syvozo.fmtaxi.ui.adapters.OrdersAdapter;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersFragment extends Fragment {

    public static final String TAG = "OrdersFragment";

    private ListView mList;

    private AppDialog progressDialog;

    /**
     * Server-reported total of finished orders and the count last received; the next request's
     * limit is currentItemsTotal + 10.
     */
    int resultsTotal = 0;
    int currentItemsTotal = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeping the instance across configuration changes preserves the counters while the view
        // is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.orders, container, false);


        myFragmentView.findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back closes only this screen.
                getActivity().getFragmentManager().popBackStack();
            }
        });


        mList = (ListView) myFragmentView.findViewById(R.id.list);


        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // load more when the list is scrolled close to its end
                if ((firstVisibleItem + visibleItemCount) == totalItemCount - 1
                        && totalItemCount < resultsTotal
                        && !isLoadingOrders) {

                    getOrders();
                }
            }
        });

        // init first elements
        getOrders();

        return myFragmentView;
    }
    /**
     * True from the start of a request until any of its callbacks runs; read by the scroll
     * listener.
     */
    private boolean isLoadingOrders = false;

    private void getOrders() {
        isLoadingOrders = true;
        showProgress();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("svc", "get_orders_finished");
        params.put("sid", ((MainActivity) getActivity()).getSid());
        // Always page 1, so with 10 rows loaded the next request asks for limit 20 and fetches
        // rows 1 to 20 again.
        params.put("params", "{" +
                "\"limit\":" + (currentItemsTotal + 10) + "," +
                "\"page\":1," +
                "\"sort\":\"timeStart\"," +
                "\"order\":\"desc\"" +
                "}");
        client.post("https://api.service.example/sdk/sdkuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                isLoadingOrders = false;

                // Only a reply with error 0 and an orders array updates the list; anything else
                // goes to showError, which also closes the progress dialog.
                if (response.has("error") && response.optInt("error") == 0 && response.has("orders") && response.optJSONArray("orders") != null) {
                    resultsTotal = response.optInt("resultsTotal");

                    JSONArray jOrders = response.optJSONArray("orders");
                    if (jOrders != null){
                        currentItemsTotal = jOrders.length();
                    }

                    // The first successful reply creates the adapter; later ones swap its array
                    // and refresh it in place.
                    OrdersAdapter adapter = (OrdersAdapter) mList.getAdapter();
                    if (adapter == null) {
                        adapter = new OrdersAdapter(getActivity(), jOrders);
                        mList.setAdapter(adapter);
                    } else {
                        adapter.mArray = jOrders;
                        adapter.notifyDataSetChanged();
                    }

                    // On success the dialog is closed here; error paths close it in showError.
                    if (progressDialog != null)
                        progressDialog.dismiss();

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
                showError(null);
            }
        });
    }


    private void showProgress() {
        ((MainActivity) getActivity()).removeFragmentIfNeeded("progress");
        Bundle bundle = new Bundle();
        bundle.putInt("type", AppDialog.PROGRESS_DIALOG);
        bundle.putInt("text_res", R.string.wait);
        progressDialog = AppDialog.newInstance(bundle);
        progressDialog.show(getFragmentManager(), "progress");
    }


    /**
     * Posted to the UI thread. Does nothing once the fragment is detached, since getActivity is
     * used directly.
     */
    private void showError(final JSONObject errorResponse) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // optInt gives 0 when no error field is present, so such a reply shows the text
                // for code 0.
                String error = errorResponse != null ? Constants.getErrorText(errorResponse.optInt("error"), getActivity()) : "";
                Toast.makeText(getActivity(), getString(R.string.unknown_error) + "(" + error + ")", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
