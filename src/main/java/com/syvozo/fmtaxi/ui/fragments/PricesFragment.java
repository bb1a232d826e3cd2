/*
 * Shows a price list passed in through the fragment arguments, with a menu button that pops the
 * back stack. The prices argument is parsed as a JSON array and handed to PricesAdapter together
 * with the kmForDeposit and minForDeposit values.
 */
package com.syvozo.fmtaxi.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.adapters.PricesAdapter;

import org.json.JSONArray;

public class PricesFragment extends Fragment {

    public static final String TAG = "PricesFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.prices, container, false);
        // Missing arguments, a null prices string, or text that is not a JSON array throws here;
        // the error is only printed, the list is left without an adapter, and the menu button
        // below is still set up.
        try {
            String pricesString = getArguments().getString("prices");
            JSONArray array = new JSONArray(pricesString);
            // Either value defaults to 0 when its key is absent.
            double kmPrice = getArguments().getDouble("kmForDeposit", 0);
            double minutePrice = getArguments().getDouble("minForDeposit", 0);
            PricesAdapter adapter = new PricesAdapter(getActivity(), array, kmPrice, minutePrice);
            ((ListView) v.findViewById(R.id.list)).setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        v.findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
        v.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().popBackStack();
            }
        });
        return v;
    }

}
