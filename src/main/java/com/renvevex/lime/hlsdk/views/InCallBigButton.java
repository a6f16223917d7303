/*
 * Builds a vertical button from an optional bold header, an icon that fills the remaining height
 * and an optional footer, over a fixed background drawable. The XML constructor reads its settings
 * from styled attributes, and the code constructor takes them as arguments. Both store the
 * settings in fields and then call buildLayout once, which creates the child views from those
 * fields. Most later setters change only fields, so they affect the views only if buildLayout runs
 * again. setHeaderText and setFooterText are the exceptions: they update the text views that
 * already exist.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.renvevex.lime.hlsdk.R;

public class InCallBigButton extends LinearLayout {
    public AppCompatImageView iconView;
    public TextView headerView;
    public TextView footerView;
    public Drawable iconDrawable;
    public String headerText;
    public String footerText;
    public int iconTintColor;
    public boolean hasHeader;
    public boolean hasFooter;
    public int iconBackgroundColor;
    private boolean iconBackgroundColorSet;
    private boolean iconTintColorSet;

    public InCallBigButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.InCallBigButton,
                0, 0);

        try {
            hasHeader = a.getBoolean(R.styleable.InCallBigButton_has_header, false);
            hasFooter = a.getBoolean(R.styleable.InCallBigButton_has_footer, false);
            headerText = a.getString(R.styleable.InCallBigButton_header_text);
            footerText = a.getString(R.styleable.InCallBigButton_footer_text);
            // A default of -1 marks a missing icon attribute and leaves iconDrawable null, so no
            // image is set.
            if (a.getResourceId(R.styleable.InCallBigButton_icon_src,-1) != -1) {
                iconDrawable = ContextCompat.getDrawable(context,a.getResourceId(R.styleable.InCallBigButton_icon_src, -1));
            } else {
                iconDrawable = null;
            }
            // -1 stands for "not set"; an attribute given in the layout is applied even when it is
            // opaque white (0xFFFFFFFF, which equals -1).
            iconBackgroundColor = a.getColor(R.styleable.InCallBigButton_icon_background_color,-1);
            iconTintColor = a.getColor(R.styleable.InCallBigButton_icon_tint_color,-1);
            iconBackgroundColorSet = a.hasValue(R.styleable.InCallBigButton_icon_background_color);
            iconTintColorSet = a.hasValue(R.styleable.InCallBigButton_icon_tint_color);
        } finally {
            a.recycle();
        }
        // Runs after recycle because buildLayout reads only the values already copied into fields.
        buildLayout();
    }

    /**
     * No icon background is passed here, so iconBackgroundColor stays 0; because 0 differs from
     * -1, buildLayout paints the icon background with 0, which is fully transparent. A tint of -1
     * is not applied.
     */
    public InCallBigButton(Context context, boolean hasHeader, String header, boolean hasFooter, String footer, Drawable iconDrawable, int iconTintColor) {
        super(context);
        this.hasHeader = hasHeader;
        this.hasFooter = hasFooter;
        this.headerText = header;
        this.footerText = footer;
        this.iconDrawable = iconDrawable;
        this.iconTintColor = iconTintColor;
        buildLayout();
    }

    public void buildLayout() {
        setOrientation(LinearLayout.VERTICAL);
        setBackground(ContextCompat.getDrawable(this.getContext(),R.drawable.mode_menu_hint_role_background));
        if (this.hasHeader) {
            TextView headerTextView = new TextView(this.getContext());
            headerTextView.setText(this.headerText);
            headerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            TypedValue typedValue = new TypedValue();
            // colorAccent is resolved for the header text; if it cannot be read, the header gets a
            // transparent color.
            TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.colorAccent });
            headerTextView.setTypeface(null, Typeface.BOLD);
            headerTextView.setTextColor(a.getColor(0, Color.TRANSPARENT));
            addView(headerTextView);
            this.headerView = headerTextView;
            a.recycle();
        }

        AppCompatImageView imageView = new AppCompatImageView(this.getContext());
        if (iconDrawable != null) {
            imageView.setImageDrawable(iconDrawable);
        }
        // Zero height with weight 1 lets the icon take all the height left after the header and
        // footer.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,0);
        params.weight = 1;
        imageView.setLayoutParams(params);
        // A color of -1 is applied only when the attribute was explicitly present, as recorded by
        // the set flags.
        if (this.iconBackgroundColor != -1 || this.iconBackgroundColorSet) {
            imageView.setBackgroundColor(this.iconBackgroundColor);
        }
        if (this.iconTintColor != -1 || this.iconTintColorSet) {
            imageView.setColorFilter(this.iconTintColor);
        }
        addView(imageView);
        this.iconView = imageView;

        if (this.hasFooter) {
            TextView footerTextView = new TextView(this.getContext());
            footerTextView.setText(this.footerText);
            footerTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(footerTextView);
            this.footerView = footerTextView;
        }
    }

    public AppCompatImageView getImageView() {
        return iconView;
    }

    /**
     * Replaces only the reference; the view already added to the layout stays in place.
     */
    public void setImageView(AppCompatImageView imageView) {
        this.iconView = imageView;
    }

    public void setDrawableResource(Drawable iconDrawableSrc) {
        // Stores the drawable only; the icon view already built keeps its current image.
        this.iconDrawable = iconDrawableSrc;
    }

    public void setIconBackgroundColor(int iconBackgroundColor) {
        this.iconBackgroundColor = iconBackgroundColor;
    }

    public void setIconTintColor(int iconTintColor) {
        this.iconTintColor = iconTintColor;
    }

    public void setHeaderTextView(TextView headerTextView) {
        this.headerView = headerTextView;
    }

    public void setFooterTextView(TextView footerTextView) {
        this.footerView = footerTextView;
    }

    /**
     * Affects only a later buildLayout; existing header and footer views are neither added nor
     * removed.
     */
    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public void setHeaderText(String headerText) {
        // Updates the view only when a header was built; the headerText field itself is left
        // unchanged.
        if (this.headerView != null) {
            this.headerView.setText(headerText);
        }
    }

    public void setFooterText(String footerText) {
        if (this.footerView != null) {
            this.footerView.setText(footerText);
        }
    }
}
