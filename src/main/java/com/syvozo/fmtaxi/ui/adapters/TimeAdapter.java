/*
 * Feeds a spinner whose entries come from the time_adapter string array, each with a clock icon.
 * It keeps a chosen time of day in a calendar that starts at the current moment.
 */
package com.syvozo.fmtaxi.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syvozo.fmtaxi.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeAdapter extends CustomIconAdapter {

	public Calendar mCalendar;
	public SimpleDateFormat mDateFormat;
	
	public TimeAdapter(Context context) {
		super(context, context.getResources().getStringArray(R.array.time_adapter), R.drawable.ic_time);
		mCalendar = Calendar.getInstance();
		mDateFormat = new SimpleDateFormat("HH:mm");
	}
	
	public Calendar getTime() {
		return mCalendar;
	}

	/**
	 * Only the hour and minute change, while the date and seconds stay as they were. getTime makes
	 * the calendar recompute its fields, and notifyDataSetChanged redraws the entry, so passing 9
	 * and 5 shows 09:05.
	 */
	public void updateTime(int hourOfDay, int minute) {
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		mCalendar.getTime();
		
		notifyDataSetChanged();
	}
	
	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		// Dropdown rows hide the icon and use the spinner item background instead.
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {
			((ViewHolder) convertView.getTag()).image.setVisibility(View.GONE);
			((ViewHolder) convertView.getTag()).container.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.spinner_item));
		}
		
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent builds the row, and then only the entry at index 3 has its array text
		// replaced by the stored time.
		convertView = super.getView(position, convertView, parent);
		
		// update time for spinner
		if (position == 3) {
			Object object = convertView.getTag();
			if (object instanceof ViewHolder) {
				((ViewHolder) object).text.setText(mDateFormat.format(mCalendar.getTime()));
			}
		}
		return convertView;
	}
	
}
