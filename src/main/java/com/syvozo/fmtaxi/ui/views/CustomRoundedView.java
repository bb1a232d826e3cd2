/*
 * Draws one line of text in white on a blue pill-shaped background. getTextWidth stores and
 * measures the text, then requests a layout. onMeasure sizes the view from that width plus
 * padding. onDraw centres the pill horizontally, limits it to the view width and centres the text
 * baseline vertically.
 */
package com.syvozo.fmtaxi.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.syvozo.fmtaxi.R;

/**
 * Draws a text (the driver's name) on a rounded background as wide as the text.
 */
public class CustomRoundedView extends View {

    private Paint mBackgroundPaint;
    private Paint mTextPaint;
    private String mText = "";
    private float mTextWidth;
    private float mPadding;

    public CustomRoundedView(Context context) {
        this(context, null);
    }

    public CustomRoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is 8 dp of padding in pixels, e.g. 24 px at a display density of 3.
        mPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(getResources().getColor(R.color.blue));
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    /** Takes the text to draw and returns its width in pixels. */
    public float getTextWidth(String text) {
        mText = text != null ? text : "";
        mTextWidth = mTextPaint.measureText(mText);
        // The view's size depends on the text, so a new layout pass is needed.
        requestLayout();
        return mTextWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        int width = (int) Math.ceil(mTextWidth + 2 * mPadding);
        // The height is the font's line height plus one padding, which leaves half a padding above
        // and half below.
        int height = (int) Math.ceil(metrics.descent - metrics.ascent + mPadding);
        // resolveSize keeps the wanted size unless the parent's spec limits it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mText.length() == 0) {
            return;
        }
        // When the parent gives less width than was asked for, the pill is cut down to the view
        // width.
        float width = Math.min(mTextWidth + 2 * mPadding, getWidth());
        float left = (getWidth() - width) / 2;
        // A radius of half the height turns both ends into semicircles.
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(new RectF(left, 0, left + width, getHeight()), radius, radius, mBackgroundPaint);
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // ascent is negative, so this centres the text vertically, e.g. height 40, ascent -15 and
        // descent 4 give (40 - 4 + 15) / 2 = 25.5.
        float baseline = (getHeight() - metrics.descent - metrics.ascent) / 2;
        canvas.drawText(mText, left + mPadding, baseline, mTextPaint);
    }
}
