/*
 * Immutable description of one option for display: resource ids for title, summary, icon and
 * color, ordering numbers, labels and flags. Instances come from the nested Builder, which starts
 * priority, position and index at -1 to mean unset and color at the platform accent attribute; the
 * has* checks read those defaults back.
 */
package com.renvevex.lime.hlsdk.views;

/**
 * View option that contains information for displaying and customizing views
 *
 */
public class ViewOption {
    public final int position;
    public final int priority;
    public final int flags;
    public final String[] labels;
    public final Integer colorResId;

    public final Integer titleResId;
    public final Integer summaryResId;
    public final Integer iconResId;
    public final int index;

    public ViewOption(Integer titleResId, Integer summaryResId,
               Integer iconResId, Integer colorResId,
               int priority, int position, int index,
               String[] labels,
               int flags) {

        this.titleResId = titleResId;
        this.summaryResId = summaryResId;
        this.iconResId = iconResId;
        this.colorResId = colorResId;
        this.priority = priority;
        this.position = position;
        this.index = index;
        // A null labels array is replaced by an empty one, so getLabels never returns null.
        this.labels = labels != null ? labels : new String[0];
        this.flags = flags;
    }

    /**
     * Use only after a title id was set, because unboxing a null Integer throws
     * NullPointerException; the same holds for the summary, icon and color getters.
     */
    public int getTitleResId() {
        return titleResId;
    }

    public int getSummaryResId() {
        return summaryResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public boolean hasIndex() {
        return index >= 0;
    }

    public int getPosition() {
        return position;
    }

    public int getPriority() {
        return priority;
    }

    public int getFlags() {
        return flags;
    }

    public String[] getLabels() {
        return labels;
    }

    public int getColorResId() {
        return colorResId;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasPriority() {
        return priority >= 0;
    }

    public boolean hasPosition() {
        return position >= 0;
    }

    /**
     * True while the Builder's default color is kept, since both sides then hold
     * android.R.attr.colorAccent; the Integer is unboxed for the comparison, so a null colorResId
     * throws.
     */
    public boolean hasAccentColor() {
        return colorResId == android.R.attr.colorAccent;
    }

    public static class Builder {
        public Integer titleResId;
        public Integer summaryResId;
        public Integer iconResId;
        /**
         * Starts at the theme accent attribute, which hasAccentColor recognises; setColorResId
         * overrides it.
         */
        public Integer colorResId = android.R.attr.colorAccent;
        /**
         * -1 marks priority and position as unset; hasPriority and hasPosition accept only values
         * of 0 or more.
         */
        public int priority = -1, position = -1;
        public int flags = 0;
        public String[] labels;
        public int index = -1;

        public Builder() {}

        /**
         * Each call makes a new ViewOption from the current fields, so one Builder can produce
         * several options.
         */
        public ViewOption build() {
            return new ViewOption(titleResId, summaryResId, iconResId, colorResId, priority, position, index, labels, flags);
        }

        public Builder setTitleResId(Integer titleResId) {
            this.titleResId = titleResId;
            return this;
        }

        public Builder setSummaryResId(Integer summaryResId) {
            this.summaryResId = summaryResId;
            return this;
        }

        public Builder setIconResId(Integer iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setColorResId(Integer colorResId) {
            this.colorResId = colorResId;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder setLabels(int len, String... labels) {
            this.labels = labels;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }
    }
}
