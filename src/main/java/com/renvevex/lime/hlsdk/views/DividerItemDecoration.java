/*
 * Draws the theme's list divider drawable after each visible RecyclerView child and reserves
 * matching space through item offsets. In vertical mode the divider goes below each child, and in
 * horizontal mode to its right. The drawable is read from the theme's listDivider attribute at
 * construction. onDraw picks the drawing routine from the orientation and from whether both insets
 * were given.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Defines a divider
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A single attribute is read at construction, so index 0 of the styled array is the divider.
     */
    public static final int[] ATTRS = { android.R.attr.listDivider };
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public int orientation;
    public Drawable divider;
    /**
     * -1 means no inset; vertical dividers use insets only when both ends differ from -1.
     */
    public int dividerPaddingStart = -1;
    public int dividerPaddingEnd = -1;


    public DividerItemDecoration(Context context, int orientation) {
        TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        setOrientation(orientation);
    }

    public DividerItemDecoration(Context context, int orientation, int dividerPaddingStart,
            int dividerPaddingEnd) {
        this(context, orientation);
        // Arguments are in dp and are stored in pixels, truncated by the cast; for example, 16 dp
        // at density 2.0 becomes 32 px.
        this.dividerPaddingStart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dividerPaddingStart, context.getResources().getDisplayMetrics());
        this.dividerPaddingEnd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dividerPaddingEnd, context.getResources().getDisplayMetrics());
    }

    public void setOrientation(int orientation) {
        // Only HORIZONTAL (0) and VERTICAL (1) are accepted; any other value throws before the
        // field changes.
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == VERTICAL) {
            if (dividerPaddingStart != -1 && dividerPaddingEnd != -1) {
                drawVerticalDividersWithInsets(c, parent, dividerPaddingStart, dividerPaddingEnd);
            } else {
                drawVerticalDividers(c, parent);
            }
        } else {
            drawHorizontalDividers(c, parent);
        }
    }

    public void drawVerticalDividers(Canvas c, RecyclerView parent) {
        // Dividers span the parent's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // Each divider starts right under the child's bottom margin and is as tall as the
            // drawable; a child ending at 200 with an 8 px margin and a 2 px divider gives bounds
            // from 208 to 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawVerticalDividersWithInsets(Canvas c, RecyclerView parent, int start, int end) {
        // Same as drawVerticalDividers, but the span is narrowed by start on the left and by end
        // on the right; both are already in pixels.
        final int left = parent.getPaddingLeft() + start;
        final int right = parent.getWidth() - parent.getPaddingRight() - end;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontalDividers(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // Each divider sits after the child's right margin and spans the parent's height
            // inside its top and bottom padding.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == VERTICAL) {
            // Space is reserved at the bottom or right of every item, including the last, and
            // matches the intrinsic size drawn in onDraw.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
