/*
 * Shows a driver-and-car card for one item, loads its details from the server and offers call,
 * order, price and review actions. onCreateView binds the views, finds the item by the "item_id"
 * argument in the activity's list, shows a progress dialog and posts get_car_properties. The
 * success handler fills the Item in place and calls showData to fill the views. The progressDialog
 * field is shared: showProgress replaces it and the response handlers dismiss it. While the
 * fragment is resumed, changes to "user_state" in the "settings" preferences call
 * updateStatusView, which decides which buttons and status views are visible.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.CountryUtils;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.model.Item;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.syvozo.fmtaxi.ui.views.CustomRoundedView;
import com.syvozo.fmtaxi.ui.views.MeterLayout;
import com.syvozo.fmtaxi.ui.views.OrderStatusView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends Fragment {

    public final static String TAG = "InfoFragment";

    /**
     * Set in onAttach and used later by listeners and response handlers, so it points to the host
     * from attach onward.
     */
    private MainActivity mMainActivity;
    private TextView name;
    private CustomRoundedView mCustomRoundedView;
    private TextView company;
    private RatingBar rating;
    private TextView ratingCount;
    private RatingBar status;
    private TextView statusText;
    private TextView carColor;
    private TextView carModel;
    private TextView carNumber;
    private ImageView carNumberImage;
    private TextView deposit;
    private TextView minForDeposit;
    private MeterLayout kmForDeposit;

    private ImageView photo;

    /**
     * Looked up once in onCreateView and then filled in place by loadItemInfo; the click listeners
     * and showData all read this same object.
     */
    private Item item;
    private Button orderTaxiButton;
    private Button callDriverButton;
    /**
     * Holds the dialog from the latest showProgress call; each response handler checks it for null
     * and dismisses it.
     */
    private AppDialog progressDialog;
    private OrderStatusView orderStatusView;
    private LinearLayout containerLayout;
    private TextView statusInTripTextView;
    /**
     * Only the "user_state" key triggers a refresh; every other settings key falls through the
     * switch and is ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = (sharedPreferences, key) -> {
        switch(key){
            case "user_state":
                updateStatusView();
                break;
        }
    };

    public InfoFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mMainActivity = ((MainActivity) activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance survives configuration changes, so item and the other fields persist, while
        // onCreateView still runs again and re-binds every view field.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.info, container, false);

        containerLayout = (LinearLayout) rootView.findViewById(R.id.container);
        callDriverButton = (Button) rootView.findViewById(R.id.call);
        callDriverButton.setOnClickListener(callListener);
        rootView.findViewById(R.id.call).setOnClickListener(callListener);
        photo = (ImageView) rootView.findViewById(R.id.photo);
        name = (TextView) rootView.findViewById(R.id.name);
        mCustomRoundedView = (CustomRoundedView)rootView.findViewById(R.id.customView);
        company = (TextView) rootView.findViewById(R.id.company);
        rating = (RatingBar) rootView.findViewById(R.id.rating);
        ratingCount = (TextView) rootView.findViewById(R.id.rating_count);
        ratingCount.setOnClickListener(reviewsListener);
        status = (RatingBar) rootView.findViewById(R.id.status);
        statusText = (TextView) rootView.findViewById(R.id.status_text);
        carColor = (TextView) rootView.findViewById(R.id.car_color);
        carModel = (TextView) rootView.findViewById(R.id.car_model);
        carNumber = (TextView) rootView.findViewById(R.id.car_number);
        carNumberImage = (ImageView) rootView.findViewById(R.id.car_number_flag);
        deposit = (TextView) rootView.findViewById(R.id.deposit);
        minForDeposit = (TextView) rootView.findViewById(R.id.min_for_deposit);
        kmForDeposit = (MeterLayout) rootView.findViewById(R.id.km_for_deposit);

        kmForDeposit.updateColors(getResources().getColor(R.color.light_blue), Color.WHITE);
        kmForDeposit.updateTextColors(Color.WHITE, getResources().getColor(R.color.blue));

        rootView.findViewById(R.id.prices_container).setOnClickListener(pricesListener);
        orderTaxiButton = (Button) rootView.findViewById(R.id.order_call);
        orderTaxiButton.setOnClickListener(newOrderListener);


        // Bundle.getInt yields 0 when "item_id" is absent. When the lookup gives null, no request
        // is made and the views keep their layout defaults.
        item = Item.getItemById(((MainActivity) getActivity()).getItemsList(), getArguments().getInt("item_id"));

        if (item != null) {
            // The dialog is created before the request starts, so the field already points at it
            // when loadItemInfo's handler dismisses it.
            showProgress();
            loadItemInfo(item.id);
        }

        orderStatusView = (OrderStatusView) rootView.findViewById(R.id.info_order_status);
        orderStatusView.findViewById(R.id.order_status_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the status image asks the activity to reject the current order, passing
                // 0.
                mMainActivity.rejectOrderButtonClicked(0);
            }
        });

        statusInTripTextView = (TextView) rootView.findViewById(R.id.info_status_in_trip);
        // A tap anywhere on the outer layout pops the back stack, closing this card.
        rootView.findViewById(R.id.info_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh runs before the listener is registered so that a state change made while
        // paused is shown at once; registering only between onResume and onPause keeps callbacks
        // off a hidden fragment.
        updateStatusView();
        mMainActivity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMainActivity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    /**
     * Shows exactly one action set per state. "idle" shows the call and order buttons;
     * "landing_in_car" and "in_trip" show only the in-trip text. Every other state shows
     * orderStatusView with that state and the call button. The default label is listed first but
     * still only catches states not named by the later cases.
     */
    private void updateStatusView(){
        String currentUserState = mMainActivity.getCurrentUserState();
        switch (currentUserState){
            default:
                orderStatusView.updateStatus(currentUserState);
                orderStatusView.setVisibility(View.VISIBLE);
                statusInTripTextView.setVisibility(View.GONE);
                orderTaxiButton.setVisibility(View.GONE);
                callDriverButton.setVisibility(View.VISIBLE);
                break;
            case "idle":
                orderStatusView.setVisibility(View.GONE);
                statusInTripTextView.setVisibility(View.GONE);
                callDriverButton.setVisibility(View.VISIBLE);
                orderTaxiButton.setVisibility(View.VISIBLE);
                break;
            case "landing_in_car":
            case "in_trip":
                orderStatusView.setVisibility(View.GONE);
                callDriverButton.setVisibility(View.GONE);
                orderTaxiButton.setVisibility(View.GONE);
                statusInTripTextView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Removes any fragment already tagged "progress" first, so repeated calls leave one progress
     * dialog rather than stacking them.
     */
    private void showProgress() {
        ((MainActivity) getActivity()).removeFragmentIfNeeded("progress");
        Bundle progressDialogArguments = new Bundle();
        progressDialogArguments.putInt("type", AppDialog.PROGRESS_DIALOG);
        progressDialogArguments.putInt("text_res", R.string.wait);
        progressDialog = AppDialog.newInstance(progressDialogArguments);
        progressDialog.show(getFragmentManager(), "progress");
    }

    /**
     * Hands the item's price JSON string and its deposit limits to the activity; these values come
     * from loadItemInfo.
     */
    private View.OnClickListener pricesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).showPrices(item.prices, item.kmForDeposit, item.minForDeposit);
        }
    };


    /**
     * ACTION_CALL dials the driver's number, taken from drPh, directly instead of opening the
     * dialer. storeCall then reports the call to the server.
     */
    private View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + item.drPh));
            startActivity(intent);
            storeCall();


        }
    };

    private View.OnClickListener reviewsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ((MainActivity) getActivity()).showReviews(

                    getArguments().getInt("item_id")
            );
        }
    };

    /**
     * Builds a new_order request from the user's last location and the selected car. On success it
     * refreshes the user status through the activity, which in turn drives updateStatusView
     * through the preference listener.
     */
    private View.OnClickListener newOrderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showProgress();
            AsyncHttpClient httpClient = new AsyncHttpClient();
            RequestParams requestParams = new RequestParams();
            requestParams.put("svc", "new_order");
            requestParams.put("sid", ((MainActivity) getActivity()).getSid());
            JSONObject paramsObject = new JSONObject();
            try {
                Location myLocation = ((MainActivity) getActivity()).getLastLocation();
                paramsObject.put("lonFrom", myLocation.getLongitude());
                paramsObject.put("latFrom", myLocation.getLatitude());
                // findFragmentByTag may return null, and instanceof is then false, so addressFrom
                // is only sent when the map fragment exists and has an address.
                Fragment fragment = getActivity().getFragmentManager().findFragmentByTag("MapFragment");
                if (fragment instanceof MapFragment && ((MapFragment) fragment).getLocationButtonAddress() != null)
                    paramsObject.put("addressFrom", ((MapFragment) fragment).getLocationButtonAddress());

                // The order carries no destination: the target coordinates are zeros and the
                // address is empty.
                paramsObject.put("lonTo", 0);

                paramsObject.put("car_id", item.id);
                paramsObject.put("latTo", 0);
                paramsObject.put("addressTo", "");
                paramsObject.put("time", System.currentTimeMillis());
                JSONArray carClass = new JSONArray();
                // carClass is sent as a one-element array holding the class currently selected on
                // the map.
                carClass.put(MapFragment.carClassPos);
                paramsObject.put("carClass", carClass);
                paramsObject.put("comment", "");

            } catch (JSONException e) {
                // The exception is only printed; the request below still goes out with whatever
                // fields were put before it.
                e.printStackTrace();
            }

            // The order details travel as one JSON string inside the form field "params", next to
            // "svc" and "sid".
            requestParams.put("params", paramsObject.toString());

            httpClient.post("https://api.service.example/sdk/sdkuser", requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // A response without "error" reads as -1 and so goes to the default branch and
                    // showError.
                    switch (response.optInt("error", -1)) {
                        case 0:
                            mMainActivity.getUserStatus();
                        // On code 0 the fragment closes only when at least one driver was
                        // notified; with 0 or a missing count it stays open with the "no free
                        // cars" message.
                        if (response.has("notifiedDrivers")&& response.optInt("notifiedDrivers")>0) {
                            Toast.makeText(getActivity(), getString(R.string.order_accepted_text), Toast.LENGTH_SHORT).show();

                            getFragmentManager().popBackStack();
                        } else {
                            Toast.makeText(getActivity(), R.string.no_free_cars, Toast.LENGTH_SHORT).show();
                        }
                        break;
                        // For code 24, the status is refreshed and the message that Constants
                        // gives for that code is shown.
                        case 24:
                            mMainActivity.getUserStatus();
                            String text = Constants.getErrorText(24, getActivity());
                            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            showError(response);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showError(errorResponse);
                }
            });
        }
    };

    /**
     * Fetches the item's details and copies them into the shared item. Error 0 fills the item and
     * calls showData; error 1 restarts the app; any other reply is appended as raw text under the
     * card.
     */
    private void loadItemInfo(int itemId) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("svc", "get_car_properties");
        requestParams.put("sid", ((MainActivity) getActivity()).getSid());
        // The JSON is built by concatenation, which stays valid because itemId is an int.
        requestParams.put("params", "{\"id\":" + itemId + ",\"mask\":63}");

        httpClient.post("https://api.service.example/sdk/sdkuser", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                    // The item null check covers a handler that runs after item changed.
                    if (response.has("error") && response.optInt("error") == 0 && item != null) {
                            item.clr = response.optString("clr");
                            item.numPls = response.optInt("numPls");
                            item.regPlt = response.optString("regPlt");
                            item.mdlNm = response.optString("mdlNm");
                            item.manufNm = response.optString("manufNm");
                            item.drNm = response.optString("drNm");
                            item.country = response.optString("country");
                            item.drDscr = response.optString("drDscr");
                            item.img = response.optString("img");
                            // Item.parseImages converts the "imgs" array into the item's image
                            // list.
                            item.imgs = Item.parseImages(response.optJSONArray("imgs"));
                            item.drComNum = response.optInt("drComNum");
                            item.drRt = response.optDouble("drRt");
                            item.props = response.optJSONArray("props").toString();
                            item.carClass_ = response.optInt("carClass");
                            item.year = response.optInt("year");
                            item.cmpNm = response.optString("cmpNm");
                            item.drPh = response.optString("drPh");
                            // Marks that the detail fields are now filled from the server.
                            item.isSecondaryDataLoaded = true;

                            // Prices are kept as a JSON string and passed on as-is when the prices
                            // view opens.
                            item.prices = response.optJSONArray("prices").toString();
                            item.minForDeposit = response.optDouble("minForDeposit");
                            item.kmForDeposit = response.optDouble("kmForDeposit");
                            item.deposit = response.optDouble("deposit");
                            item.cur = response.optString("cur");
                            item.name = response.optString("name");
                            showData();
                    } else if(response.has("error") && response.optInt("error") == 1) {
                        ((MainActivity)getActivity()).restartApp();
                    } else {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView error = new TextView(getActivity());
                                error.setText(response.toString());
                                containerLayout.addView(error);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showError(errorResponse);
                }
            }

        );
    }

    /**
     * Copies the loaded item into the views and then asks CountryUtils for the country list, so
     * the plate flag appears later, in the callback.
     */
    private void showData() {
        item.showItemImage(photo);
        name.setText(item.drNm);
        mCustomRoundedView.getTextWidth(item.drNm);
        mCustomRoundedView.invalidate();
        company.setText(item.cmpNm);
        rating.setRating(item.drRt.floatValue());
        ratingCount.setText(getString(R.string.reviews, item.drComNum));
        // Classes 1 to 3 are shown as that many stars; any higher class is shown as one star.
        status.setRating(item.carClass.intValue() <= 3 ? item.carClass.intValue() : 1.0F);
        // The class picks its label from status_array, one-based: carClass 2 reads index 1.
        statusText.setText(getResources().getStringArray(R.array.status_array)[item.carClass.intValue() - 1]);
        carModel.setText(item.manufNm + " " + item.mdlNm);
        validateAndSetColor(item.clr);
        carNumber.setText(item.regPlt);
        // Only the integer part of the deposit is shown: 150.7 with cur "X" gives "150 X".
        deposit.setText(String.valueOf(item.deposit.intValue()) + " " + item.cur);
        // The minutes value is shown as an hour label padded to two places: 5 gives " 5:00", 12
        // gives "12:00".
        minForDeposit.setText(String.format("%2d:00", item.minForDeposit.intValue()));

        kmForDeposit.updateValue(item.kmForDeposit.intValue());


        CountryUtils.requestCountriesList(new CountryUtils.CountriesListener() {
            @Override
            public void onCountries(List<CountryUtils.Country> countries) {
                // Matches by lowercased code through the list's contains and indexOf, so a match
                // depends on Country's equality.
                CountryUtils.Country searchCountry = new CountryUtils.Country();
                searchCountry.code = item.country.toLowerCase();
                if (countries.contains(searchCountry)) {
                    Bitmap bitmap = countries.get(countries.indexOf(searchCountry)).bitmap;
                    float pixels = carNumber.getTextSize();
                    // The flag is scaled to the plate text height in pixels but keeps its own
                    // width.
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), (int) pixels, true);
                    carNumberImage.setImageBitmap(newBitmap);
                }
            }
        }, getActivity());


    }

    /**
     * The detail text comes from Constants for the response's error code, or is empty when there
     * is no response. It is always wrapped in the "unknown error" string, e.g.
     * "<unknown_error>(<text>)".
     */
    private void showError(JSONObject errorResponse) {
        String errorText = errorResponse != null ? Constants.getErrorText(errorResponse.optInt("error"), getActivity()) : "";
        Toast.makeText(getActivity(), getString(R.string.unknown_error) + "(" + errorText + ")", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports the call with the item id, the last location and the current time in milliseconds;
     * the plain JsonHttpResponseHandler ignores the result.
     */
    private void storeCall() {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("svc", "store_call");
        requestParams.put("sid", ((MainActivity) getActivity()).getSid());
        Location myLocation = ((MainActivity) getActivity()).getLastLocation();
        requestParams.put("params", "{\"id\":" + item.id + ",\"lat\":" + myLocation.getLatitude() + ",\"lon\":" +
                myLocation.getLongitude() + ",\"date\":" + System.currentTimeMillis() + "}");

        httpClient.post("https://api.service.example/sdk/sdkuser", requestParams, new JsonHttpResponseHandler());
    }

    /**
     * A parseable color becomes a square swatch with the view's current height as its side, e.g.
     * "#FF0000" paints it red. Text that Color.parseColor rejects is shown as written. Null or
     * empty input leaves the view unchanged.
     */
    private void validateAndSetColor(String color) {
        try {
            if (color != null && color.length() > 0) {
                int colorValue = Color.parseColor(color);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(carColor.getHeight(), carColor.getHeight());
                carColor.setLayoutParams(params);
                carColor.setBackgroundColor(colorValue);
                carColor.invalidate();
            }
        } catch (IllegalArgumentException exc) {
            carColor.setText(color);
        }
    }
}
