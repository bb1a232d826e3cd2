/*
 * Screen for composing a ride or truck order: it collects pickup and destination, day, time,
 * vehicle class, options and a comment, then posts one new_order request. Pickup and destination
 * coordinates live in mFrom and mTo. updateLocations and returnSelectedLocation set them and fill
 * the address fields, turning coordinates into a location string through a locate request. The
 * drawable at the right end of each address field opens the map picker, and the picker's result
 * comes back through returnSelectedLocation. Every server call goes to the same endpoint, with svc
 * naming the operation and sid taken from the host activity.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.syvozo.fmtaxi.ui.adapters.CustomIconAdapter;
import com.syvozo.fmtaxi.ui.adapters.DateAdapter;
import com.syvozo.fmtaxi.ui.adapters.TimeAdapter;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderFragment extends Fragment {

    public static final String TAG = "NewOrderFragment";

    private EditText mCommentEditText;
    private CheckBox mSmoking;
    private CheckBox mChildSeat;
    private CheckBox mBaggage;
    private CheckBox mAnimals;
    private CheckBox mAirConditioner;
    /**
     * Free text sent as the tonnage prop; together with the checkboxes above it fills the props
     * object of the order.
     */
    private EditText mTonnage;

    private EditText mFromEditText;
    private EditText mToEditText;

    private Spinner mTypeSpinner;
    private Spinner mTruckSpinner;
    private Spinner mDaySpinner;
    private Spinner mTimeSpinner;

    /**
     * Container of truck-only inputs, visible only while the type spinner sits on its fifth entry.
     */
    View mTruckFilterItems;
    private MainActivity mMainActivity;

    /**
     * Most recently shown progress dialog; the response callbacks of the order request dismiss it
     * when it is set.
     */
    private AppDialog progressDialog;

    /**
     * Pickup and destination coordinates, set by updateLocations and returnSelectedLocation, read
     * when the order is built and handed to the map picker as its starting point.
     */
    private LatLng mFrom;
    private LatLng mTo;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainActivity = (MainActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeping the instance across configuration changes lets mFrom, mTo and the other fields
        // survive while onCreateView rebuilds the views.
        setRetainInstance(true);

    }

    /**
     * Stores each non-null point and fills its address field twice. First it shows the
     * address_from argument or the coordinates at five decimals (for example 50.45012 30.52340).
     * Then, when the locate request answers with error 0, it shows the server's location text. A
     * null point keeps the stored coordinate and shows "-". Both lookups share one client and run
     * independently, so they may finish in either order.
     */
    public void updateLocations(LatLng from, LatLng to) {

        AsyncHttpClient client = new AsyncHttpClient();


        if (from != null) {
            mFrom = from;
            if (mFromEditText != null) {
                // An address passed in the fragment arguments wins over raw coordinates, both here
                // and when the lookup answers.
                if(getArguments() != null && getArguments().getString("address_from") != null){
                    mFromEditText.setText(getArguments().getString("address_from"));
                }else {
                    mFromEditText.setText(String.format("%.5f %.5f", from.latitude, from.longitude));
                }
            }

            RequestParams params = new RequestParams();
            params.put("svc", "locate");
            params.put("sid", ((MainActivity) getActivity()).getSid());
            // The params value is a hand-built JSON object, e.g. {"lat":50.45,"lon":30.52}, using
            // Java's default double formatting.
            params.put("params", "{" +
                    "\"lat\":" + from.latitude + "," +
                    "\"lon\":" + from.longitude +
                    "}");

            client.post("https://api.service.example/sdk/sdkuser", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Error 0 puts the looked-up location into the field; error 1 makes the
                    // activity restart the app; other codes change nothing.
                    if (response.has("error") && response.optInt("error") == 0 && response.optString("location") != null) {

                        if(getArguments() != null && getArguments().getString("address_from") != null){
                            mFromEditText.setText(getArguments().getString("address_from"));
                        }else {
                            mFromEditText.setText(response.optString("location"));
                        }
                    } else if (response.has("error") && response.optInt("error") == 1 && getActivity() != null) {
                        ((MainActivity) getActivity()).restartApp();
                    }
                }
            });


        } else {
            if (mFromEditText != null) {
                mFromEditText.setText("-");
            }
        }

        if (to != null) {
            mTo = to;
            if (mToEditText != null) {
                // Unlike the pickup field, the destination ignores any address argument and always
                // starts with coordinates.
                mToEditText.setText(String.format("%.5f %.5f", to.latitude, to.longitude));
            }

            RequestParams params = new RequestParams();
            params.put("svc", "locate");
            params.put("sid", ((MainActivity) getActivity()).getSid());
            params.put("params", "{" +
                    "\"lat\":" + to.latitude + "," +
                    "\"lon\":" + to.longitude +
                    "}");

            client.post("https://api.service.example/sdk/sdkuser", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    // Nothing happens once the fragment is detached; otherwise the text update is
                    // posted to the UI thread.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response.has("error") && response.optInt("error") == 0 && response.optString("location") != null) {
                                    mToEditText.setText(response.optString("location"));
                                } else if (response.has("error") && response.optInt("error") == 1) {
                                    ((MainActivity) getActivity()).restartApp();
                                }
                            }
                        });
                    }
                }
            });
        } else if (mToEditText != null) {
            mToEditText.setText("-");
        }

    }


    /**
     *  stores the selected location and shows its address
     * @param loc - selected location
     * @param address - formated address for selected location (optional)
     * @param mode  - 0 - FROM, 1 - TO
     */
    public void returnSelectedLocation(LatLng loc, String address, int mode) {

        EditText et;

        // An unrecognized mode writes to the pickup field but stores no coordinate.
        switch (mode) {
            case MapSelectLocationFragment.MODE_FROM:
                et = mFromEditText;
                if(loc != null)
                    mFrom = loc;
                break;
            case MapSelectLocationFragment.MODE_TO:
                et = mToEditText;
                if(loc != null)
                    mTo = loc;
                break;
            default:
                et = mFromEditText;
                break;
        }

        // A null address always triggers a lookup; an empty one does so only when there is both a
        // field and a point to look up; any other address is shown as given.
        if(address == null || (address.equals("") && et != null && loc != null)){
            // get formatted address via API
            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();
            params.put("svc", "locate");
            params.put("sid", ((MainActivity) getActivity()).getSid());
            params.put("params", "{" +
                    "\"lat\":" + loc.latitude + "," +
                    "\"lon\":" + loc.longitude +
                    "}");

            // Final copy for the callback, which writes into whichever field the mode chose.
            final EditText editText = et;

            client.post("https://api.service.example/sdk/sdkuser", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Only error 0 updates the field; failures and other codes leave its previous
                    // text.
                    if (response.has("error") && response.optInt("error") == 0) {
                        editText.setText(response.optString("location"));
                    }
                }
            });
        }else {
            if (et != null) {
                et.setText(address);
            }
        }

    }


    private void initSpinners() {
        // The icon array is ordered alongside the class names; its fifth entry is the truck icon,
        // matching index 4 in the listener below and in the order builder.
        String [] vehicleClasses = getResources().getStringArray(R.array.vehicle_classes);

        // car type
        mTypeSpinner.setAdapter(new CustomIconAdapter(
                getActivity(),
                vehicleClasses,
                new int[]{
                        R.drawable.ic_econom_filter,
                        R.drawable.ic_comfort_filter,
                        R.drawable.ic_busines_filter,
                        R.drawable.ic_evacuator_filter,
                        R.drawable.ic_truck_filter
                }));
       
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 4 is the truck class; only then is the truck filter container visible.
                if(i == 4)
                    mTruckFilterItems.setVisibility(View.VISIBLE);
                else
                    mTruckFilterItems.setVisibility(View.GONE);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // truck type
        String [] truckTypes = getResources().getStringArray(R.array.truck_type);
        mTruckSpinner.setAdapter(new CustomIconAdapter(getActivity(), truckTypes));

        // day spinner
        mDaySpinner.setAdapter(new DateAdapter(getActivity()));
        mDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 resets the adapter to today's date; position 1 opens a date picker
                // whose result replaces the stored date.
                if (i == 0) {
                    // get today's data

                    Calendar cal = Calendar.getInstance();

                    int y = cal.get(Calendar.YEAR);
                    int m = cal.get(Calendar.MONTH);
                    int d = cal.get(Calendar.DAY_OF_MONTH);
                    ((DateAdapter)mDaySpinner.getAdapter()).updateDate(y, m, d);

                } else if (i == 1) {
                    // show calendar
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", AppDialog.DATE_DIALOG);

                    AppDialog.newInstance(bundle, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            ((DateAdapter)mDaySpinner.getAdapter()).updateDate(year, monthOfYear, dayOfMonth);
                        }
                    }).show(getFragmentManager(), "date_dialog");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // time spinner
        mTimeSpinner.setAdapter(new TimeAdapter(getActivity()));

        mTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 0 to 2 set a time relative to now; position 3 opens a time picker.
                if (i == 0 || i == 1 || i == 2) {
                    // in 15/30/60 min
                    Calendar cal = Calendar.getInstance();

                    // Minutes past 59 are left for the lenient calendar to carry, e.g. 10:50 plus
                    // 15 sets MINUTE to 65. The 60-minute case uses roll, which moves only the
                    // hour and wraps 23 to 0 without changing the date.
                    if (i == 0)
                        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 15);
                    else if (i == 1)
                        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + 30);
                    else
                        cal.roll(Calendar.HOUR_OF_DAY, true);

                    // Forces the calendar to recompute, so 10:50 plus 15 reads back as hour 11,
                    // minute 5.
                    cal.getTime();
                    int h = cal.get(Calendar.HOUR_OF_DAY);
                    int m = cal.get(Calendar.MINUTE);
                    ((TimeAdapter)mTimeSpinner.getAdapter()).updateTime(h, m);
                } else if (i == 3) {
                    // show time picker
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", AppDialog.TIME_DIALOG);
                    AppDialog.newInstance(bundle, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int min) {
                            ((TimeAdapter)mTimeSpinner.getAdapter()).updateTime(hour, min);
                        }
                    }).show(getFragmentManager(), "time_dialog");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });


        // check if no params set, and get current location
        if(mFrom == null && mTo == null) {
            // When neither point is set yet, both start at the device's last known location.
            Location loc = ((MainActivity)getActivity()).getLastLocation();
            LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
            updateLocations(latLng, latLng);
        }
    }

    /**
     * Inflates the form, wires the spinners, address fields and buttons, and attaches the order
     * listener. initSpinners runs before the address fields are looked up, so the immediate text
     * updates of its location call are skipped, and the fields are filled when the lookups answer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View myFragmentView = inflater.inflate(R.layout.new_order, container, false);

        mTruckFilterItems = myFragmentView.findViewById(R.id.truck_filter_items);

        mTypeSpinner = (Spinner) myFragmentView.findViewById(R.id.type_select);
        mTruckSpinner = (Spinner) myFragmentView.findViewById(R.id.truck_type);

        myFragmentView.findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
        myFragmentView.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops two back-stack entries, so one tap leaves both this form and the screen
                // beneath it.
                getActivity().getFragmentManager().popBackStack();
                getActivity().getFragmentManager().popBackStack();
            }
        });

        mDaySpinner = (Spinner) myFragmentView.findViewById(R.id.day);
        mTimeSpinner = (Spinner) myFragmentView.findViewById(R.id.time);

        initSpinners();

        mFromEditText = (EditText) myFragmentView.findViewById(R.id.from);
        mFromEditText.setOnTouchListener(new OnLocationEditTextTouch(mFromEditText, getActivity()));

        mToEditText = (EditText) myFragmentView.findViewById(R.id.to);
        mToEditText.setOnTouchListener(new OnLocationEditTextTouch(mToEditText, getActivity()));


        mCommentEditText = (EditText) myFragmentView.findViewById(R.id.comment);
        mTonnage = (EditText) myFragmentView.findViewById(R.id.tonnage);
        mSmoking = (CheckBox) myFragmentView.findViewById(R.id.smoking);
        mChildSeat = (CheckBox) myFragmentView.findViewById(R.id.child_seat);
        mBaggage = (CheckBox) myFragmentView.findViewById(R.id.baggage);
        mAnimals = (CheckBox) myFragmentView.findViewById(R.id.animals);
        mAirConditioner = (CheckBox) myFragmentView.findViewById(R.id.air_conditioner);


        myFragmentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel pops only this form.
                getActivity().getFragmentManager().popBackStack();
            }
        });

        myFragmentView.findViewById(R.id.order).setOnClickListener(newOrderListener);


        return myFragmentView;
    }

    /**
     * Builds the order JSON from the stored points and form controls, posts it as new_order and
     * handles the reply. A JSONException is only logged, and the request is still sent with
     * whatever was put before the exception.
     */
    private View.OnClickListener newOrderListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // - new order create
            showProgress();

            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();
            params.put("svc", "new_order");
            params.put("sid", ((MainActivity) getActivity()).getSid());

            JSONObject jOrder = new JSONObject();
            try {
                jOrder.put("lonFrom", mFrom.longitude);
                jOrder.put("latFrom", mFrom.latitude);
                jOrder.put("addressFrom", mFromEditText.getText().toString());
                jOrder.put("lonTo", mTo.longitude);
                jOrder.put("latTo", mTo.latitude);
                jOrder.put("addressTo", mToEditText.getText().toString());

                // time
                Calendar cal = ((DateAdapter)mDaySpinner.getAdapter()).getDate();
                // The date comes from the day adapter and the hour and minute from the time
                // adapter; fields not set here keep the day calendar's values. The result is sent
                // as epoch milliseconds.
                Calendar timeCal = ((TimeAdapter)mTimeSpinner.getAdapter()).getTime();
                cal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
                jOrder.put("time", cal.getTimeInMillis());


                //type
                JSONArray carClass = new JSONArray();
                // Type positions 0 to 3 become classes 1 to 4. For trucks, truck position 0 maps
                // to 5, 1 to 7 and 2 to 6, so the second truck type sends [7]. Any other truck
                // position sends an empty array.
                if(mTypeSpinner.getSelectedItemPosition() < 4) { // not truck
                    carClass.put(mTypeSpinner.getSelectedItemPosition() + 1);
                }else{ // choose truck type
                    if(mTruckSpinner.getSelectedItemPosition() == 0)
                        carClass.put(5);
                    else if(mTruckSpinner.getSelectedItemPosition() == 1)
                        carClass.put(7);
                    else if(mTruckSpinner.getSelectedItemPosition() == 2)
                        carClass.put(6);
                }
                jOrder.put("carClass", carClass);

                //comment
                jOrder.put("comment", mCommentEditText.getText());

                //props
                JSONObject jProps = new JSONObject();
                jProps.put("smoke", mSmoking.isChecked());
                jProps.put("childSit", mChildSeat.isChecked());
                jProps.put("animals", mAnimals.isChecked());
                jProps.put("baggage", mBaggage.isChecked());
                jProps.put("airConditioner", mAirConditioner.isChecked());
                jProps.put("tonnage", mTonnage.getText());
                jOrder.put("props", jProps);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            params.put("params", jOrder.toString());

            client.post("https://api.service.example/sdk/sdkuser", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    // A reply without an error field counts as -1 and so takes the error branch.
                    int err = response.optInt("error", -1);
                    if(err == 0) {
                        // With notifiedDrivers above zero the user status is refreshed and the
                        // accepted text is shown; otherwise the no-free-cars notice appears. Both
                        // outcomes then refresh the order list and close the form.
                        if (response.has("notifiedDrivers") && response.optInt("notifiedDrivers") > 0) {
                            ((MainActivity) getActivity()).getUserStatus();

                            Toast.makeText(getActivity(), getString(R.string.order_accepted_text), Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(getActivity(), R.string.no_free_cars, Toast.LENGTH_SHORT).show();
                        }
                        // update list of orders
                        PreOrdersFragment ordFragment = (PreOrdersFragment) getActivity().getFragmentManager().findFragmentByTag("PreOrdersFragment");
                        // The list fragment is looked up by its tag so that its orders are
                        // reloaded.
                        ordFragment.getOrders(true);

                        getFragmentManager().popBackStack();
                    }else{
                        // Code 24 gets its own message from Constants, without the unknown-error
                        // wrapper that showError adds.
                        if(err == 24){
                            String errTxt = Constants.getErrorText(24, getActivity());
                            Toast.makeText(getActivity(), errTxt, Toast.LENGTH_SHORT).show();
                        }else {
                            showError(response);
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Both failure variants close the progress dialog; only this one can pass a
                    // server code on to showError.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    showError(errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    showError(null);
                }
            });
        }
    };

    /**
     * Asks the activity to remove any fragment under the progress tag, then shows a new dialog
     * under that tag. It keeps the dialog in progressDialog so the callbacks can dismiss it.
     */
    private void showProgress() {
        ((MainActivity) getActivity()).removeFragmentIfNeeded("progress");
        Bundle bundle = new Bundle();
        bundle.putInt("type", AppDialog.PROGRESS_DIALOG);
        bundle.putInt("text_res", R.string.wait);
        progressDialog = AppDialog.newInstance(bundle);
        progressDialog.show(getFragmentManager(), "progress");
    }


    private void showError(JSONObject errorResponse) {
        // With no response the message reads as the unknown-error text followed by "()". A failure
        // that arrives after the form is closed shows nothing.
        if (getActivity() == null) return;
        // optInt yields 0 when the reply has no error field, so such a reply is described by the
        // text for code 0.
        String error = errorResponse != null ? Constants.getErrorText(errorResponse.optInt("error"), getActivity()) : "";
        Toast.makeText(getActivity(), getString(R.string.unknown_error) + "(" + error + ")", Toast.LENGTH_SHORT).show();
    }

    /**
     * Touch handler for the address fields; a tap on the right-hand drawable becomes a map
     * selection request for that field.
     */
    class OnLocationEditTextTouch implements View.OnTouchListener {

        private Activity mActivity;
        private EditText mParent;

        public OnLocationEditTextTouch(EditText editText, Activity activity) {
            mParent = editText;
            mActivity = activity;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right drawable. A release within its
                // width of the right edge counts: with width 600 and drawable 48, x from 552 up is
                // accepted.
                if (event.getX() >= (mParent.getWidth() - mParent.getCompoundDrawables()[2].getBounds().width())) {

                    // drawableRight clicked
                    int id = view.getId();
                    // The modes match those expected by returnSelectedLocation.
                    if (id == R.id.from) {
                        ((MainActivity) mActivity).showMapSelectLocation(mFrom, MapSelectLocationFragment.MODE_FROM);
                    } else if (id == R.id.to) {
                        ((MainActivity) mActivity).showMapSelectLocation(mTo, MapSelectLocationFragment.MODE_TO);
                    }

                    // hide the soft keyboard
                    if (view.getWindowToken() != null) {
                        // Hides any soft keyboard the touch raised, but only while the view is
                        // attached to a window.
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // Clearing focus and selection keeps the field out of edit mode for this tap.
                    view.clearFocus();
                    ((EditText) view).setTextIsSelectable(false);

                    // Consuming the event stops the EditText from handling it further; touches
                    // elsewhere return false and edit normally.
                    return true;
                }
            }

            return false;
        }
    }


}
