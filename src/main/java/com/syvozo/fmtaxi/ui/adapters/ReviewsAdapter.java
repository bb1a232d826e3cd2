/*
 * Adapts a JSON array of review objects to list rows. getView inflates a row only when no view is
 * offered for reuse. It caches the row's four child views in a ViewHolder stored as the view's
 * tag, then fills them from the object at that position.
 */
package com.syvozo.fmtaxi.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rows of a car's reviews: {name, comment, rating (1-5), date (ms)}.
 */
public class ReviewsAdapter extends BaseAdapter {

    private Context context;
    private JSONArray comments;
    /**
     * This uses the device's default locale and time zone, e.g. 0 ms shows as the epoch in local
     * time.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public ReviewsAdapter(Context context, JSONArray comments) {
        this.context = context;
        // a missing "comments" array shows an empty list
        this.comments = comments != null ? comments : new JSONArray();
    }

    @Override
    public int getCount() {
        return comments.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // A position that holds no JSON object gives null.
        return comments.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private final class ViewHolder {
        public TextView name;
        public TextView date;
        public RatingBar rating;
        public TextView comment;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder as a tag, so findViewById runs once per
        // inflated row.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.review_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.review_name);
            holder.date = (TextView) view.findViewById(R.id.review_date);
            holder.rating = (RatingBar) view.findViewById(R.id.review_rating);
            holder.comment = (TextView) view.findViewById(R.id.review_comment);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        JSONObject item = getItem(position);
        holder.name.setText(item.optString("name"));
        // A missing date reads as 0 and shows as the epoch.
        holder.date.setText(mDateFormat.format(new Date(item.optLong("date"))));
        // A missing rating shows as zero stars.
        holder.rating.setRating((float) item.optDouble("rating", 0));
        holder.comment.setText(item.optString("comment"));
        return view;
    }
}
