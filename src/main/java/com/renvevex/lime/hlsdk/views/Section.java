/*
 * Groups view options under a numeric id and tracks which item is selected and which has focus,
 * using -1 for none. The item list is stored as passed and returned by getItems, so items added
 * through addItem and changes the caller makes to its own list are visible to both.
 */
package com.renvevex.lime.hlsdk.views;

import java.util.ArrayList;
import java.util.List;

/**
 * Section of view options
 *
 */
public class Section {
    public final int sectionId;
    public final List<ViewOption> items;
    /**
     * Both start at -1 through the shorter constructors; hasFocusIndex treats any negative value
     * as no focus.
     */
    public int selectedIndex, focusIndex;

    public Section(int sectionId){
        this(sectionId, new ArrayList<>());
    }

    public Section(int sectionId, List<ViewOption> items){
        this(sectionId, items, -1, -1);
    }

    public void addItem(ViewOption item){
        items.add(item);
    }

    public Section(int sectionId, List<ViewOption> items, int selectedIndex, int focusIndex){
        this.sectionId = sectionId;
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.focusIndex = focusIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public void setFocusIndex(int focusIndex) {
        this.focusIndex = focusIndex;
    }

    public int getSectionId() {
        return sectionId;
    }

    public List<ViewOption> getItems(){
        return items;
    }

    public boolean hasFocusIndex() {
        return focusIndex >= 0;
    }

    /**
     * A negative id counts as no id.
     */
    public boolean hasSectionId() {
        return sectionId >= 0;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
