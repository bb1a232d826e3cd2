/*
 * Draws a centred horizontal row of plain Views as dots. setNumberOfPages rebuilds the row, and
 * choosePosition restyles every dot so that only the one at the given index is large, coloured and
 * selected. Each restyle replaces the layout parameters and the drawable of each dot rather than
 * editing them.
 */
package com.syvozo.fmtaxi.ui.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.syvozo.fmtaxi.R;

/**
 * A row of dots, one per page. The dot of the chosen page is larger, coloured and selected.
 */
public class PageControlView extends LinearLayout {

    public PageControlView(Context context) {
        this(context, null);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /** Makes one dot per page and chooses the first. */
    public void setNumberOfPages(int pages, Context context) {
        removeAllViews();
        for (int i = 0; i < pages; i++) {
            addView(new View(context));
        }
        // With zero pages the row stays empty and this call changes nothing.
        choosePosition(0);
    }

    public void choosePosition(int position) {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            View dot = getChildAt(i);
            boolean chosen = i == position;
            // Sizes are dp times density: at density 2 the chosen dot is 24 px and the others are
            // 16 px, each with 8 px side margins. A position outside 0..count-1 leaves every dot
            // small and in the fixed colour.
            int size = (int) ((chosen ? 12 : 8) * density);
            LayoutParams params = new LayoutParams(size, size);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.leftMargin = params.rightMargin = (int) (4 * density);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(chosen ? getResources().getColor(R.color.blue) : 0xFFBDBDBD);
            dot.setLayoutParams(params);
            dot.setBackground(shape);
            dot.setSelected(chosen);
        }
    }
}
