/*
 * A string adapter for spinners that builds each row from custom_icon_item with a left icon, the
 * text and an optional right drawable chosen by position. The closed spinner row shows the icon on
 * a transparent background. Drop-down rows go through the same row building, then hide the icon
 * and take the spinner_item background. ViewHolder is protected and mContext is visible to the
 * package, so DateAdapter can reach both.
 */
package com.syvozo.fmtaxi.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;

public class CustomIconAdapter extends ArrayAdapter<String> {

    Context mContext;
    private int[] mRightDrawablesResources;
    /**
     * This is the left icon for every row; the constructor that takes a single int replaces it.
     */
    private int mDrawableResource = R.drawable.ic_closed;

    public CustomIconAdapter(Context context, String[] samples) {
        // simple_spinner_item only reaches ArrayAdapter; getView inflates custom_icon_item itself.
        super(context, android.R.layout.simple_spinner_item, samples);
        this.mContext = context;
    }

    public CustomIconAdapter(Context context, String[] samples, int remindersDrawable) {
        this(context, samples);
        mDrawableResource = remindersDrawable;
    }

    public CustomIconAdapter(Context context, String[] samples, int[] rightDrawablesResources) {
        this(context, samples);
        mRightDrawablesResources = rightDrawablesResources;
    }

    protected final class ViewHolder {
        public ImageView image;
        public TextView text;
        public ViewGroup container;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Goes through getView, which a subclass may override, and then changes only the icon's
        // visibility and the background.
        View view = getView(position, convertView, parent);
        if (view != null && view.getTag() != null && view.getTag() instanceof ViewHolder) {
            ((ViewHolder) view.getTag()).image.setVisibility(View.GONE);
            ((ViewHolder) view.getTag()).container.setBackgroundDrawable(
                    mContext.getResources().getDrawable(R.drawable.spinner_item));
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewToUse;
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            viewToUse = mInflater.inflate(R.layout.custom_icon_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) viewToUse.findViewById(R.id.custom_icon);
            holder.text = (TextView) viewToUse.findViewById(R.id.text);
            holder.container = (ViewGroup) viewToUse.findViewById(R.id.container);
            viewToUse.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            viewToUse = convertView;
        }

        String item = getItem(position);
        if (item != null) {
            holder.text.setText(item);
            // position <= length - 1 means position < length: with three resources, rows 0 to 2
            // get a right drawable and later rows get none.
            if (mRightDrawablesResources != null &&
                    position <= mRightDrawablesResources.length - 1) {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(null,
                        null,
                        mContext.getResources().getDrawable(mRightDrawablesResources[position]),
                        null);
            }
            // Visibility and background are set on every call because a recycled view may last
            // have been shaped as a drop-down row.
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageResource(mDrawableResource);
            holder.container.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return viewToUse;
    }
}
