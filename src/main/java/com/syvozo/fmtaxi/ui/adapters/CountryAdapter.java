/*
 * Shows CountryUtils.Country items, each in an inflated country_item row with its flag bitmap, its
 * name and its toString text. Rows are reused through a ViewHolder kept in the view tag. Its
 * filter never narrows the list.
 */
package com.syvozo.fmtaxi.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.fmtaxi.CountryUtils;
import com.syvozo.fmtaxi.R;

public class CountryAdapter extends ArrayAdapter<CountryUtils.Country> {

    private Context context;

    /**
     * textViewResourceId only reaches ArrayAdapter; getView below inflates country_item instead.
     */
    public CountryAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    private final class ViewHolder {
        public ImageView countryImage;
        public TextView countryName;
        public TextView countryCode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewToUse;
        ViewHolder holder;
        // A new row is inflated, and its three child views are looked up once and stored in the
        // tag. A recycled row gets them back from the tag, which relies on every convertView
        // having come from this method.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            viewToUse = mInflater.inflate(R.layout.country_item, parent, false);
            holder = new ViewHolder();
            holder.countryImage = (ImageView) viewToUse.findViewById(R.id.countryIcon);
            holder.countryName = (TextView) viewToUse.findViewById(R.id.countryName);
            holder.countryCode = (TextView) viewToUse.findViewById(R.id.countryCode);
            viewToUse.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            viewToUse = convertView;
        }

        CountryUtils.Country country = getItem(position);
        // A null item leaves a recycled row showing whatever it last held.
        if (country != null) {
            holder.countryImage.setImageBitmap(country.bitmap);
            holder.countryName.setText(country.name);
            holder.countryCode.setText(country.toString());
        }

        return viewToUse;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // The constraint is ignored. The results hold the adapter itself and its current
            // count, so every item stays and publishing only redraws the list.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = CountryAdapter.this;
                filterResults.count = CountryAdapter.this.getCount();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                CountryAdapter.this.notifyDataSetChanged();
            }
        };
    }
}
