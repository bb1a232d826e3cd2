/*
 * A list adapter over a JSONArray of order objects, with one order_item row per element. getView
 * fills date, time, status, plate, addresses, car class icon, price, duration and distance from
 * the element's fields. It then asks CountryUtils for the country list and sets the plate's flag
 * in the callback. The array is a public field read by getCount and getView, so any change to it
 * shows only after notifyDataSetChanged.
 */
package com.syvozo.fmtaxi.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvozo.fmtaxi.CountryUtils;
import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.ui.views.MeterLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersAdapter extends BaseAdapter {
    private Context context;
    public JSONArray mArray;
    /**
     * Both formats are built once per adapter with the default locale and time zone and are reused
     * for every row.
     */
    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;

    public OrdersAdapter(Context context, JSONArray array) {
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
        // Entries that are not JSON objects come back as null.
        return mArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the array's order changes.
        return position;
    }

    private final class ViewHolder {
        public TextView date;
        public TextView time;
        public TextView statusText;
        public ImageView statusImage;
        public TextView carNumber;
        public TextView from;
        public TextView to;
        public LinearLayout carInfo;
        public ImageView carClass;
        public MeterLayout kmCount;
        public TextView timeCount;
        public TextView price;
        public ImageView carNumberImage;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // A new row is tagged with a ViewHolder, so recycled rows skip the view lookups.
            view = LayoutInflater.from(context).inflate(R.layout.order_item, null);
            holder = new ViewHolder();
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.statusText = (TextView) view.findViewById(R.id.status_text);
            holder.statusImage = (ImageView) view.findViewById(R.id.status_image);
            holder.carNumber = (TextView) view.findViewById(R.id.car_number);
            holder.from = (TextView) view.findViewById(R.id.from);
            holder.to = (TextView) view.findViewById(R.id.to);
            holder.carInfo = (LinearLayout) view.findViewById(R.id.car_info);
            holder.carClass = (ImageView) view.findViewById(R.id.car_class);
            holder.kmCount = (MeterLayout) view.findViewById(R.id.km_count);
            holder.timeCount = (TextView) view.findViewById(R.id.time_count);
            holder.price = (TextView) view.findViewById(R.id.price);
            holder.carNumberImage = (ImageView) view.findViewById(R.id.car_number_flag);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final JSONObject item = getItem(position);
        // timeStart is in seconds; multiplying by 1000 gives the milliseconds Date expects, and a
        // missing value gives 0, the epoch.
        Date date = new Date(item.optLong("timeStart") * 1000);
        holder.date.setText(mDateFormat.format(date));
        holder.time.setText(mTimeFormat.format(date));
        // Any status other than "finished", a missing one included, shows as canceled; INVISIBLE
        // hides the car info but keeps its space in the layout.
        if (item.optString("status").equals("finished")) {
            holder.statusImage.setImageResource(R.drawable.ic_status_done);
            holder.statusText.setText(R.string.order_finished_text);
            holder.carInfo.setVisibility(View.VISIBLE);
        } else {
            holder.statusImage.setImageResource(R.drawable.ic_status_canceled);
            holder.statusText.setText(R.string.order_canceled);
            holder.carInfo.setVisibility(View.INVISIBLE);
        }
        holder.carNumber.setText(item.optString("regPlt"));
        holder.from.setText(item.optString("addressFrom"));
        holder.to.setText(item.optString("addressTo"));
        int carClass = item.optInt("carClass");
        int width = 0;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Class icons share a 16sp height and grow wider by class: class 1 is 16sp, class 2 is
        // 32sp, and any other value, a missing one (0) included, is 48sp. With a scaled density of
        // 2, class 2 becomes 64 by 32 pixels.
        int height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 16, metrics);
        if (carClass == 1) {
            holder.carClass.setImageResource(R.drawable.ic_econom_filter);
            width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 16, metrics);
        } else if (carClass == 2) {
            holder.carClass.setImageResource(R.drawable.ic_comfort_filter);
            width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 32, metrics);
        } else {
            holder.carClass.setImageResource(R.drawable.ic_busines_filter);
            width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 48, metrics);
        }
        holder.carClass.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // The price prints as a Java double, so 12 shows as " 12.0 " and a missing price as " 0.0
        // ".
        holder.price.setText(" " + item.optDouble("price", 0) + " ");
        // Duration is timeEnd minus timeStart in seconds, shown as minutes:seconds without rolling
        // over into hours; 3725 seconds prints "62:05 ".
        long seconds = item.optLong("timeEnd") - item.optLong("timeStart");
        holder.timeCount.setText(String.format(
                "%02d:%02d ", seconds / 60, seconds % 60));
        holder.kmCount.updateValue(item.optInt("distance"));

        final ViewHolder finalHolder = holder;
        // The flag is set later, from the callback, on the holder captured here. The row is
        // cleared and tagged with its order, so a late answer for another order is dropped.
        holder.carNumberImage.setImageDrawable(null);
        holder.carNumberImage.setTag(item);
        CountryUtils.requestCountriesList(new CountryUtils.CountriesListener() {
            @Override
            public void onCountries(List<CountryUtils.Country> countries) {
                if (finalHolder.carNumberImage.getTag() != item) return;
                CountryUtils.Country tempCountry = new CountryUtils.Country();
                String tempCode = item.optString("cur");
                // The country is matched on the first two letters of "cur", lowercased, through
                // Country equality; for example "EUR" becomes "eu". Codes shorter than two
                // characters show no flag.
                if (tempCode != null && tempCode.length() > 1) {
                    tempCountry.code = item.optString("cur").substring(0, 2).toLowerCase();
                    if (countries.contains(tempCountry)) {
                        // The matched country's bitmap keeps its width and is stretched so its
                        // height matches the plate text size in pixels.
                        Bitmap bitmap = countries.get(countries.indexOf(tempCountry)).bitmap;
                        float height = finalHolder.carNumber.getTextSize();
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                                bitmap.getWidth(), (int)height, true);
                        finalHolder.carNumberImage.setImageBitmap(scaledBitmap);
                    }
                }
            }
        }, context);
        return view;
    }
}
