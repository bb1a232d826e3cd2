package com.syvozo.fmtaxi.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;
import com.syvozo.fmtaxi.Utils;
import com.syvozo.fmtaxi.ui.MainActivity;

/**
 * The state of the user's order: a text for the state and the image R.id.order_status_image,
 * whose tap (set by the screens) rejects the order. Hidden while idle; while the car is waiting
 * a tap on the rest of the view opens the waiting timer.
 */
public class OrderStatusView extends LinearLayout {

    private TextView mText;
    private String mState;

    public OrderStatusView(Context context) {
        this(context, null);
    }

    public OrderStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.view_rounded_bg);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        LayoutInflater.from(context).inflate(R.layout.view_order_status, this, true);
        mText = (TextView) findViewById(R.id.view_order_status_text);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("waiting_car".equals(mState)) ((MainActivity) getContext()).showTimer();
            }
        });
    }

    /** The text is the string resource named as the state, e.g. R.string.waiting_car. */
    public void updateStatus(String state) {
        mState = state;
        if ("idle".equals(state)) {
            setVisibility(GONE);
            return;
        }
        mText.setText(Utils.getStringWithIdentifier(getContext(), state));
        setVisibility(VISIBLE);
    }
}
