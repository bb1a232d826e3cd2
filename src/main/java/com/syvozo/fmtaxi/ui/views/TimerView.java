/*
 * Draws a countdown-style dial: a yellow ring, a white face with 60 tick marks, a light-blue wedge
 * for the stored seconds, and a blue inner disc with centred white text. setSeconds and setText
 * store values and call invalidate, and onDraw paints everything from those fields. onSizeChanged
 * records the size and radius, then rebuilds the text layout, because the layout made during init
 * has width 0.
 */
package com.syvozo.fmtaxi.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.syvozo.fmtaxi.R;

public class TimerView extends View {

    private Paint mPaint;

    private float radius;
    private float yellowWidth;
    private float blueRadius;
    private float textHeight;
    private int width;
    private int height;

    private int mSeconds;
    private String mText;
    private StaticLayout mTextLayout;
    private TextPaint mTextPaint;

    private int blueColor;
    private int lightBlue;

    public TimerView(Context context) {
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public int getSeconds() {
        return mSeconds;
    }

    public void setSeconds(int seconds) {
        // Only 1 to 3599 seconds are kept; anything else, including 3600 or a negative value,
        // becomes 0, so a full circle is never drawn.
        if (seconds > 0 && seconds < 3600) {
            mSeconds = seconds;
        } else {
            mSeconds = 0;
        }
        invalidate();
    }

    private void init() {
        mPaint = new Paint();
        Resources r = getResources();
        // If resources are null, the sizes stay 0 and both blues stay 0, which is a transparent
        // colour.
        if (r != null) {
            yellowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                    r.getDisplayMetrics());
            textHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    r.getDisplayMetrics());

            blueRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                    r.getDisplayMetrics());
            blueColor = r.getColor(R.color.blue);
            lightBlue = r.getColor(R.color.light_blue);
        }
        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(textHeight);
        mTextPaint.setColor(Color.WHITE);
        // The view has no size yet here, so this first layout is built with width 0.
        setText("");
    }

    public void setText(String text) {
        mText = text;
        // The text wraps and centres within the view width; onSizeChanged lays it out again.
        mTextLayout = new StaticLayout(
                mText,
                mTextPaint,
                width,
                Layout.Alignment.ALIGN_CENTER,
                1,
                0,
                false);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        width = w;
        height = h;
        // The integer division happens before conversion to float: for a smaller side of 301, the
        // radius is 150.
        radius = Math.min(width, height) / 2;
        setText(mText);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // drawing the yellow
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFFFFDC00);
        canvas.drawCircle(width / 2, height / 2, radius, mPaint);

        // drawing the white
        mPaint.setColor(Color.WHITE);

        canvas.drawCircle(width / 2, height / 2, radius - yellowWidth, mPaint);

        // drawing the ticks of the scale
        mPaint.setColor(lightBlue);
        mPaint.setStyle(Paint.Style.STROKE);
        // Each step is 60 seconds, or 6 degrees, giving 60 ticks; every fifth one (0, 300, 600…)
        // is long and thick, giving 12 major marks.
        for (int i = 0; i < 3600; i += 60) {
            float length;
            if (i % 300 == 0) {
                mPaint.setStrokeWidth(5);
                length = yellowWidth * 0.7f;
            } else {
                mPaint.setStrokeWidth(2);
                length = yellowWidth * 0.3f;
            }
            // Angle 0 points to 3 o'clock, and the y axis grows downward, so larger angles move
            // clockwise; each tick runs inward from the inner edge of the yellow ring.
            canvas.drawLine(
                    (radius - yellowWidth) * (float) Math.cos(Math.toRadians(secondsToDegrees(i))) + width
                            / 2,
                    (radius - yellowWidth) * (float) Math.sin(Math.toRadians(secondsToDegrees(i))) + height
                            / 2,
                    (radius - yellowWidth - length) * (float) Math.cos(Math.toRadians(secondsToDegrees(i)))
                            + width / 2,
                    (radius - yellowWidth - length) * (float) Math.sin(Math.toRadians(secondsToDegrees(i)))
                            + height / 2,
                    mPaint);
        }

        // drawing the time
        mPaint.setStyle(Paint.Style.FILL);
        // A start of 270 degrees is 12 o'clock; 900 seconds sweeps 90 degrees to 3 o'clock.
        // useCenter makes it a pie wedge, still painted in the light blue set for the ticks.
        canvas.drawArc(new RectF(width / 2 - radius + yellowWidth, height / 2 - radius + yellowWidth,
                width / 2 + radius - yellowWidth, height / 2 + radius - yellowWidth), 270, secondsToDegrees(mSeconds), true, mPaint);

        // drawing the inner circle
        mPaint.setColor(blueColor);
        // The blue disc covers the wedge's point and holds the text.
        canvas.drawCircle(width / 2, height / 2, blueRadius, mPaint);

        canvas.save();
        // Only a vertical shift is needed, because ALIGN_CENTER across the full view width already
        // centres the text horizontally.
        canvas.translate(0, height / 2 - mTextLayout.getHeight() / 2);
        mTextLayout.draw(canvas);
        canvas.restore();
    }

    private static float secondsToDegrees(int seconds) {
        // At 0.1 degree per second, 3600 seconds would map to a full 360 degrees.
        return seconds * 0.1f;
    }
}
