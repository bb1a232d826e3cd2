/*
 * Lists pre-orders from a JSON array as rows showing the planned date and time, the addresses, the
 * plate number with a country flag, a car class icon and a confirmed or awaiting status. getView
 * binds each row through a ViewHolder cached in the row's tag, and wires the row's cancel view to
 * rejectOrder for that order's id. rejectOrder shows a progress dialog and calls the API with the
 * activity's session id. On success it dismisses the dialog and asks the pre-orders fragment and
 * the activity to reload; every other outcome goes to showError, which dismisses the dialog and
 * shows a toast. The context must be a MainActivity, since these paths cast it to one.
 */
package com.syvozo.fmtaxi.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvozo.fmtaxi.Constants;
import com.syvozo.fmtaxi.CountryUtils;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.services.GTaxiApiClient;
import com.syvozo.fmtaxi.ui.MainActivity;
import com.syvozo.fmtaxi.ui.fragments.AppDialog;
import com.syvozo.fmtaxi.ui.fragments.PreOrdersFragment;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreOrdersAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Public and read on every call, so assigning a new array and then calling
	 * notifyDataSetChanged changes the rows; getCount reads it directly, so it must not be null.
	 */
	public JSONArray mArray;
	/**
	 * Both formats use the device's default time zone and locale, so the same timePlan can show
	 * differently on devices in different zones.
	 */
	private SimpleDateFormat mTimeFormat;
	private SimpleDateFormat mDateFormat;

	/**
	 * Holds the last dialog shown by showProgress so that the success and error paths can dismiss
	 * it; it stays null until the first rejectOrder.
	 */
	private AppDialog progressDialog;

	public PreOrdersAdapter(Context context, JSONArray array) {
		this.context = context;
		mArray = array;
		mTimeFormat = new SimpleDateFormat("HH:mm");
		mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
	}

	@Override
	public int getCount() {
		return mArray.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return mArray.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// Order id comes from the item's id field and is 0 when the field is missing; rejectOrder
		// narrows it back to an int.
		return getItem(position).optInt("id");
	}

	private final class ViewHolder{
		public TextView date;
		public TextView time;
		public TextView cancel;
		public TextView carNumber;
		public TextView to;
		public TextView from;
		public TextView statusText;
		public ImageView statusImage;
		public ImageView carClass;
		public ImageView carNumberImage;
		
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the layout parameters on the row's root element in the
			// XML are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.pre_order_item, null);
			holder = new ViewHolder();
			holder.cancel = (TextView) convertView.findViewById(R.id.cancel);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.statusText = (TextView) convertView.findViewById(R.id.status_text);
			holder.statusImage = (ImageView) convertView.findViewById(R.id.status_image);
			holder.carNumber = (TextView) convertView.findViewById(R.id.car_number);
			holder.from = (TextView) convertView.findViewById(R.id.from);
			holder.to = (TextView) convertView.findViewById(R.id.to);
			holder.carClass = (ImageView) convertView.findViewById(R.id.car_class);			
			holder.carNumberImage=(ImageView)convertView.findViewById(R.id.car_number_flag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final JSONObject item = getItem(position);
		if (item != null) {
			
			// The listener is set again on every bind because a recycled row still holds the
			// previous one; position is captured here, and the id is read from mArray when the
			// click happens.
			holder.cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rejectOrder((int)getItemId(position));
				}
			});
			
			// timePlan is in seconds, and multiplying by 1000 gives milliseconds, so 90 becomes
			// 90000 ms; a missing field reads as 0, which is the epoch.
			Date d = new Date(item.optLong("timePlan") * 1000);
			holder.date.setText(mDateFormat.format(d));
			holder.time.setText(mTimeFormat.format(d));
			holder.carNumber.setText(item.optString("regPlt"));
			boolean status = false;
			// Only "ordered" and "planned" count as confirmed; any other value, including a
			// missing status, shows the awaiting icon and text.
			if ((item.optString("status").equals("ordered") || item.optString("status").equals("planned"))) {
				status = true;
			}
			if (status) {
				holder.statusImage.setImageResource(R.drawable.ic_status_done);
				holder.statusText.setText(R.string.preorders_confirmed);
			} else {
				holder.statusImage.setImageResource(R.drawable.ic_wait_accept);
				holder.statusText.setText(R.string.preorders_awaiting);
			}
			holder.from.setText(item.optString("addressFrom"));
			holder.to.setText(item.optString("addressTo"));
			
			int carClass = item.optInt("carClass");
			// Height is always 16sp, and the width grows with the class: class 1 gets 16sp, class
			// 2 gets 32sp, and anything else gets 48sp, including a missing class, which reads as
			// 0. At 2 pixels per sp, class 2 gives 64 by 32 pixels.
			int h = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, 16, context.getResources()
							.getDisplayMetrics());
			int w;
			if (carClass == 1) {
				holder.carClass.setImageResource(R.drawable.ic_econom_filter);
				w = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_SP, 16, context.getResources()
								.getDisplayMetrics());
			} else {
				if (carClass == 2) {
					holder.carClass.setImageResource(R.drawable.ic_comfort_filter);
					w = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_SP, 32, context.getResources()
									.getDisplayMetrics());
				} else {
					holder.carClass.setImageResource(R.drawable.ic_busines_filter);
					w = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_SP, 48, context.getResources()
									.getDisplayMetrics());
				}
			}
			holder.carClass.setLayoutParams(new LinearLayout.LayoutParams(w, h));
			// The flag is set from a callback. The first two letters of "cur", lowercased, are
			// matched against the country list. The row is cleared and tagged with its order, so a
			// late answer for an order the row no longer shows is dropped.
			holder.carNumberImage.setImageDrawable(null);
			holder.carNumberImage.setTag(item);
			CountryUtils.requestCountriesList(new CountryUtils.CountriesListener() {

				@Override
				public void onCountries(List<CountryUtils.Country> countries) {
					if (holder.carNumberImage.getTag() != item) return;
					CountryUtils.Country country=new CountryUtils.Country();
					String countryCode=item.optString("cur");
					// optString returns "" rather than null, so the length check is what skips
					// codes shorter than two characters. In that case the row shows no flag.
					if(countryCode!=null&&countryCode.length()>1){
					//TODO check if it will be international code
					country.code=item.optString("cur").substring(0,2).toLowerCase();				 
					if(countries.contains(country)){
						// contains and indexOf match through Country.equals; the flag keeps its
						// own width and is stretched to the pixel height of the plate text.
						Bitmap srcBitmap=countries.get(countries.indexOf(country)).bitmap;
						float textSize=holder.carNumber.getTextSize();
						Bitmap scaled=Bitmap.createScaledBitmap(srcBitmap,srcBitmap.getWidth(), (int)textSize,true);
						holder.carNumberImage.setImageBitmap(scaled);
					}
						
					}					
				}
			}, context);
		}
		return convertView;
	}

	
	public void rejectOrder(int id) {
		showProgress();
		// The session id is taken from the activity at call time. Only a JSONObject reply whose
		// error field is 0 counts as success; a missing error field defaults to -1 and is handled
		// as a failure.
		GTaxiApiClient.rejectOrder(((MainActivity) context).getSid(), id, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response.optInt("error", -1) != 0) {
					showError(response);
				} else {
					// Reloads the list through the fragment registered under the tag
					// PreOrdersFragment, passing false, then dismisses the dialog and refreshes
					// the user status.
					PreOrdersFragment orders = (PreOrdersFragment) ((Activity) context).getFragmentManager().findFragmentByTag("PreOrdersFragment");
					orders.getOrders(false);
					if (progressDialog != null)
						progressDialog.dismiss();

					((MainActivity)context).getUserStatus();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable e, JSONObject errorResponse) {

				showError(errorResponse);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				showError(null);
			}

			// A JSON array reply is reported as an error without a code, the same as the failures
			// that carry no JSON object.
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				showError(null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				showError(null);
			}

		});
	}
	/**
	 * Any earlier dialog tagged "progress" is removed first so that dialogs do not stack, and the
	 * new dialog replaces the one held in progressDialog.
	 */
	private void showProgress() {
		((MainActivity) context).removeFragmentIfNeeded("progress");

		Bundle bundle = new Bundle();

		// set dialog values
		bundle.putInt("type", AppDialog.PROGRESS_DIALOG);
		bundle.putInt("text_res", R.string.wait);

		// show dialog
		progressDialog = AppDialog.newInstance(bundle);
		progressDialog.show(((MainActivity) context).getFragmentManager(), "progress");

	}
	private void showError(JSONObject response) {
		if (progressDialog != null)
			progressDialog.dismiss();

		// errorResponse is null when the failure body is not a JSON object. The toast then shows
		// empty parentheses.
		String error = response != null ? Constants.getErrorText(
				response.optInt("error"), context) : "";
		// Constants.getErrorText maps the error code to text, which is shown in parentheses after
		// the generic unknown-error message.
		Toast.makeText(context, context.getString(R.string.unknown_error)
				+ "(" + error + ")", Toast.LENGTH_SHORT).show();

	}

}
