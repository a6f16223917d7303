/*
 * Immutable value holding three flags for a recording button: whether it is shown, on and enabled.
 * It follows Kotlin data-class conventions. componentN accessors allow destructuring, and copy
 * builds a modified instance. equals, hashCode and toString are all value-based over the three
 * fields.
 */
package com.renvevex.lime.hlsdk.controllers;

public final class RecordingButtonUiState {

    public final boolean isShown;

    public final boolean isOn;

    public final boolean isEnabled;

    public final boolean component1() {
        return isShown;
    }

    public final boolean component2() {
        return isOn;
    }

    public final boolean component3() {
        return isEnabled;
    }

    public final boolean isShown() {
        return isShown;
    }

    public final boolean isOn() {
        return isOn;
    }

    public final boolean isEnabled() {
        return isEnabled;
    }

    public final RecordingButtonUiState copy(boolean isShown, boolean isOn, boolean isEnabled) {
        return new RecordingButtonUiState(isShown, isOn, isEnabled);
    }

    // Copies the state, keeping the current value for every field whose bit is set in mask
    public static RecordingButtonUiState copy$default(RecordingButtonUiState state, boolean isShown, boolean isOn,
            boolean isEnabled, int mask, Object unused) {
        // For example, mask 5 (bits 1 and 4) keeps isShown and isEnabled and takes only isOn from
        // the arguments; mask 0 takes all three arguments.
        boolean newShown = (mask & 1) != 0 ? state.isShown : isShown;
        boolean newOn = (mask & 2) != 0 ? state.isOn : isOn;
        boolean newEnabled = (mask & 4) != 0 ? state.isEnabled : isEnabled;
        return state.copy(newShown, newOn, newEnabled);
    }

    @Override
    public int hashCode() {
        // Computes (h(isShown)*31 + h(isOn))*31 + h(isEnabled), where Boolean.hashCode gives 1231
        // for true and 1237 for false. This keeps equal states hashing equally, matching equals.
        int result = Boolean.hashCode(this.isShown) * 31;
        result = HashUtil.combineHash(this.isOn, result, 31);
        return Boolean.hashCode(this.isEnabled) + result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Uses instanceof and then compares all three flags, the same fields hashCode combines.
        if (!(other instanceof RecordingButtonUiState)) {
            return false;
        }
        RecordingButtonUiState state = (RecordingButtonUiState) other;
        if (this.isShown != state.isShown) {
            return false;
        }
        if (this.isOn != state.isOn) {
            return false;
        }
        return this.isEnabled == state.isEnabled;
    }

    @Override
    public String toString() {
        return "RecordingButtonUiState(isShown=" + this.isShown + ", isOn=" + this.isOn + ", isEnabled=" + this.isEnabled + ")";
    }

    public RecordingButtonUiState(boolean isShown, boolean isOn, boolean isEnabled) {
        this.isShown = isShown;
        this.isOn = isOn;
        this.isEnabled = isEnabled;
    }

}
