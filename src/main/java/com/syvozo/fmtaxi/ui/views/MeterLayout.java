/*
 * Shows a whole number of kilometres as a row of digit cells followed by a unit label, both
 * inflated from R.layout.view_meter. updateValue rebuilds the cells on every call from the colours
 * kept in the fields, while the two colour setters repaint the current cells and the unit at once
 * and store the digit colours for the next rebuild. The constructor ends with updateValue(0), so
 * the view starts as three zero cells.
 */
package com.syvozo.fmtaxi.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvozo.fmtaxi.R;

/**
 * A kilometre counter like a car's odometer: the digits of the value in cells, at least three
 * ("007"), then the unit "км".
 */
public class MeterLayout extends LinearLayout {

    /**
     * Holds only the TextViews made by updateValue, which clears it first; the colour setters rely
     * on this when they cast every child to TextView.
     */
    private LinearLayout mDigits;
    private TextView mUnit;
    private int mDigitsColor = Color.DKGRAY;
    private int mDigitsTextColor = Color.WHITE;

    public MeterLayout(Context context) {
        this(context, null);
    }

    public MeterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_meter, this, true);
        mDigits = (LinearLayout) findViewById(R.id.view_meter_digits);
        mUnit = (TextView) findViewById(R.id.view_meter_unit);
        updateValue(0);
    }

    /** Background colours of the digit cells and of the unit. */
    public void updateColors(int digitsColor, int unitColor) {
        mDigitsColor = digitsColor;
        mUnit.setBackgroundColor(unitColor);
        for (int i = 0; i < mDigits.getChildCount(); i++) {
            mDigits.getChildAt(i).setBackgroundColor(digitsColor);
        }
    }

    /** Text colours of the digits and of the unit. */
    public void updateTextColors(int digitsTextColor, int unitTextColor) {
        mDigitsTextColor = digitsTextColor;
        mUnit.setTextColor(unitTextColor);
        for (int i = 0; i < mDigits.getChildCount(); i++) {
            ((TextView) mDigits.getChildAt(i)).setTextColor(digitsTextColor);
        }
    }

    /** Shows the kilometres. */
    public void updateValue(int value) {
        mDigits.removeAllViews();
        // Pads with zeros to at least three characters and never cuts: 7 gives "007", 1234 gives
        // four cells, and -5 gives "-05" with the minus in a cell of its own.
        String digits = String.format("%03d", value);
        // Three density-independent pixels turned into pixels for each cell's side padding.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        for (int i = 0; i < digits.length(); i++) {
            TextView digit = new TextView(getContext());
            digit.setText(String.valueOf(digits.charAt(i)));
            digit.setTextColor(mDigitsTextColor);
            digit.setBackgroundColor(mDigitsColor);
            digit.setPadding(padding, 0, padding, 0);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A raw one-pixel gap, not scaled by density.
            params.rightMargin = 1;
            mDigits.addView(digit, params);
        }
    }
}
