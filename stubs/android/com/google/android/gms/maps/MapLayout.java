// Stand-in part of the Play Services map: the plain view that places marker views by Web-Mercator.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Its tag is the GoogleMap; each child is a marker's view, tagged with the Marker and described by
 * its title (or "marker"). A tap on a marker view calls the marker listener, a tap elsewhere the
 * map click listener with the LatLng under it.
 */
class MapLayout extends ViewGroup {

    private final GoogleMap map;

    MapLayout(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        map.view = this;
        setBackgroundColor(0xFFEEEAE0);
        setTag(map);
        setContentDescription("map");
        showMarkers();
    }

    void showMarkers() {
        removeAllViews();
        for (final Marker marker : map.markers) {
            View view;
            if (marker.getIcon() != null) {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(marker.getIcon().getBitmap());
                view = image;
            } else {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(0xFFE53935);
                int size = (int) (16 * getResources().getDisplayMetrics().density);
                dot.setSize(size, size);
                view = new View(getContext());
                view.setBackground(dot);
            }
            view.setTag(marker);
            view.setContentDescription(marker.getTitle() != null ? marker.getTitle() : "marker");
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.clickMarker(marker);
                }
            });
            addView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(unspecified, unspecified);
        }
    }

    /**
     * Each marker view stands with its bottom centre on the marker's position.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LatLng position = ((Marker) child.getTag()).getPosition();
            int x = (int) Math.round(toScreenX(position.longitude));
            int y = (int) Math.round(toScreenY(position.latitude));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(x - w / 2, y - h, x - w / 2 + w, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.clickMap(new LatLng(lat(mercY(map.camera.target.latitude) + (event.getY() - getHeight() / 2.0) / world()),
                    lng(mercX(map.camera.target.longitude) + (event.getX() - getWidth() / 2.0) / world())));
        }
        return true;
    }

    private double world() {
        return 256 * Math.pow(2, map.camera.zoom);
    }

    private double toScreenX(double longitude) {
        return getWidth() / 2.0 + (mercX(longitude) - mercX(map.camera.target.longitude)) * world();
    }

    private double toScreenY(double latitude) {
        return getHeight() / 2.0 + (mercY(latitude) - mercY(map.camera.target.latitude)) * world();
    }

    /** Web-Mercator: the world is the square 0..1, x east, y south. */
    static double mercX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double lng(double x) {
        return x * 360 - 180;
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
