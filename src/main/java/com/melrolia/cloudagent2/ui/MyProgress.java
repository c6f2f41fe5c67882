/*
 * Adds a centred caption to the platform progress bar: setText formats both byte counts, sets the
 * percentage and requests a redraw, and onDraw paints the caption over the bar.
 */
package com.melrolia.cloudagent2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar of a transfer row; draws "transferred / total" over the bar.
 */
public class MyProgress extends ProgressBar {
    private String mText = "";
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(long transferred, long total) {
        mText = Formatter.formatFileSize(getContext(), transferred) + " / "
                + Formatter.formatFileSize(getContext(), total);
        // The percentage is computed in long arithmetic: 512 of 2048 bytes gives 51200 / 2048 =
        // 25. A total of 0 shows 0 instead of dividing by zero.
        setProgress(total > 0 ? (int) (transferred * 100 / total) : 0);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs:
        // height 40, ascent -11 and descent 3 give 20 + 4 = 24.
        float y = getHeight() / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
        canvas.drawText(mText, getWidth() / 2, y, mPaint);
    }
}
