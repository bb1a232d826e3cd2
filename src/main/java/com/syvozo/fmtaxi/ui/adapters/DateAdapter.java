/*
 * A spinner adapter over the date_adapter labels. It keeps a Calendar that starts at the current
 * time and shows it as day and month in place of the label at position 1.
 */
package com.syvozo.fmtaxi.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syvozo.fmtaxi.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateAdapter extends CustomIconAdapter {

    public SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM");
    public Calendar mCalendar = Calendar.getInstance();

    public DateAdapter(Context context) {
        super(context, context.getResources().getStringArray(R.array.date_adapter));
    }

    /**
     * month is zero-based, as in Calendar.set, so month 2 and day 5 later display as "05.03".
     */
    public void updateDate(int year, int month, int day) {
        mCalendar.set(year, month, day);
        // makes the calendar recompute its fields
        mCalendar.getTime();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own Calendar, and getView reads it on every call, so the caller's
     * changes show on the next redraw.
     */
    public Calendar getDate() {
        return mCalendar;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Calls CustomIconAdapter.getView directly and skips the override below. The drop-down
        // therefore shows the plain label at position 1, while the closed spinner shows the date.
        View view = super.getView(position, convertView, parent);
        if (view != null && view.getTag() != null && view.getTag() instanceof ViewHolder) {
            ((ViewHolder) view.getTag()).image.setVisibility(View.GONE);
            ((ViewHolder) view.getTag()).container.setBackgroundDrawable(
                    mContext.getResources().getDrawable(R.drawable.spinner_item));
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (position == 1) {
            Object tag = view.getTag();
            if (tag instanceof ViewHolder) {
                ((ViewHolder) tag).text.setText(mDateFormat.format(mCalendar.getTime()));
            }
        }
        return view;
    }
}
