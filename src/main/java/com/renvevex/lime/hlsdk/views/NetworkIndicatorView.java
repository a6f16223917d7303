/*
 * Custom View that draws MAX_BARS signal bars, each taller than the one before it. The bars below
 * numberOfBars are painted white and the rest grey. setNumberOfBars clamps its argument and calls
 * invalidate, so onDraw repaints with the new count.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Signal-strength bars: the first numberOfBars of MAX_BARS rising bars are drawn lit.
 */
public class NetworkIndicatorView extends View {
    public static final int MAX_BARS = 4;

    private final Paint lit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unlit = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts with all bars lit until a count is set.
     */
    private int numberOfBars = MAX_BARS;

    public NetworkIndicatorView(Context context) {
        this(context, null);
    }

    public NetworkIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lit.setColor(Color.WHITE);
        unlit.setColor(Color.GRAY);
    }

    public void setNumberOfBars(int bars) {
        // Clamped to 0..MAX_BARS. For example, −1 gives 0 and 7 gives 4.
        numberOfBars = Math.max(0, Math.min(MAX_BARS, bars));
        invalidate();
    }

    public int getNumberOfBars() {
        return numberOfBars;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = getWidth() / (float) MAX_BARS;
        // A quarter of each slot is left empty, split evenly on both sides of the bar.
        float gap = slot / 4f;
        for (int i = 0; i < MAX_BARS; i++) {
            // Bar i fills the bottom (i + 1)/MAX_BARS of the height. For example, with a height of
            // 40, bar 0 starts at y 30 and bar 3 at y 0.
            float top = getHeight() * (MAX_BARS - 1 - i) / (float) MAX_BARS;
            canvas.drawRect(i * slot + gap / 2, top, (i + 1) * slot - gap / 2, getHeight(),
                    i < numberOfBars ? lit : unlit);
        }
    }
}
