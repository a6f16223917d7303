/*
 * Holds the flags for one call's audio, video, pin, disabled, blocked and mic state, and turns
 * them into three LiveData outputs: sendAllowed, controlsVisible and micOn. Each setter stores its
 * flag and then recomputes sendAllowed and controlsVisible. The mic path works in layers: setMicOn
 * records the request, limits it by getMicAllowed, and passes the result on to setAudioEnabled.
 * setPermissionGranted and setPhoneCallActive replay the stored request, so the mic comes back
 * once the limit is lifted.
 */
package com.renvevex.lime.hlsdk.models.gss;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CallControlState implements Resettable
{
    public boolean audioEnabled = true;
    public boolean videoEnabled = true;
    public boolean localVideoEnabled = true;
    public boolean disabled = false;
    public boolean pinned = false;
    public boolean blocked = false;

    /**
     * Values are posted with postValue, so setters may run on any thread. Observers get the latest
     * value later on the main thread, and several posts made before that dispatch merge into the
     * last one.
     */
    public MutableLiveData<Boolean> sendAllowed = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> controlsVisible = new MutableLiveData<>(true);

    /**
     * The mic the user asked for, held back while a phone call is active or permission is missing.
     */
    public boolean micRequested = false;
    public boolean permissionGranted = true;
    public boolean phoneCallActive = false;
    public MutableLiveData<Boolean> micOn = new MutableLiveData<>(false);

    /**
     * Only the first five flags and the two derived outputs go back to their starting values.
     * blocked, micRequested, permissionGranted, phoneCallActive and micOn stay as they are.
     */
    @Override
    public void reset() {
        audioEnabled = true;
        videoEnabled = true;
        localVideoEnabled = true;
        disabled = false;
        pinned = false;
        sendAllowed.postValue(false);
        controlsVisible.postValue(true);
    }

    // region getters
    public final boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public final boolean isDisabled() {
        return this.disabled;
    }

    public final boolean isEnabled() {
        return !this.disabled;
    }

    public final LiveData<Boolean> getSendAllowed() {
        return this.sendAllowed;
    }

    public final LiveData<Boolean> getControlsVisible() {
        return this.controlsVisible;
    }

    public final boolean isBlocked() {
        return this.blocked;
    }

    // endregion

    public final LiveData<Boolean> getMicOn() {
        return this.micOn;
    }

    public final boolean getMicEnabled() {
        // Unlike getMicAllowed, this ignores phoneCallActive and blocked. It only asks that the
        // call is not disabled and the permission is held.
        return !this.disabled && this.permissionGranted;
    }

    public final boolean getMicAllowed() {
        return this.permissionGranted && !this.phoneCallActive && !this.blocked;
    }

    // region State update logic

    public final void updateSendAllowed(){
        // All five conditions must hold. For example, if pinned is false, sendAllowed is false
        // whatever the other flags say.
        boolean sendAllowed = !this.disabled && this.audioEnabled && this.pinned
                && this.videoEnabled && !this.blocked;
        this.sendAllowed.postValue(sendAllowed);
    }

    public final void updateControlsVisible (){
        // Controls are shown exactly when the call is not disabled. No other flag affects this.
        this.controlsVisible.postValue(!this.disabled );
    }

    private void updateState()
    {
        this.updateSendAllowed();
        this.updateControlsVisible();
    }

    public final void setAudioEnabled(boolean enabled)
    {
        this.audioEnabled = enabled;

        this.updateSendAllowed();
        this.updateControlsVisible();
    }

    public final void setVideoEnabled(boolean enabled)
    {
        this.videoEnabled = enabled;

        this.updateSendAllowed();
        this.updateControlsVisible();
    }

    public final void setDisabled(boolean disabled)
    {
        this.disabled = disabled;

        this.updateSendAllowed();
        this.updateControlsVisible();
    }

    public final void setSendAllowed(boolean sendAllowed)
    {
        this.sendAllowed.postValue(sendAllowed);
        // no accompanying update logic
    }

    public final void setPinned(boolean pinned)
    {
        this.pinned = pinned;

        this.updateSendAllowed();
        this.updateControlsVisible();
    }

    public final void setBlocked(boolean blocked)
    {
        this.blocked = blocked;
        this.updateSendAllowed();
        this.updateControlsVisible();
    }

    public final void setMicOn(boolean on) {
        this.micRequested = on;
        // Example: the mic is requested while a phone call is active. micOn and audioEnabled
        // become false, but micRequested stays true, so setPhoneCallActive(false) turns both back
        // on.
        this.micOn.postValue(on && getMicAllowed());
        // Because audioEnabled follows the limited mic state, sendAllowed also drops whenever the
        // mic is not allowed.
        setAudioEnabled(on && getMicAllowed());
    }

    public final void setPermissionGranted(boolean granted) {
        this.permissionGranted = granted;
        setMicOn(this.micRequested);
    }

    /**
     * A phone call takes the mic; it comes back as requested once the call is over.
     */
    public final void setPhoneCallActive(boolean active) {
        this.phoneCallActive = active;
        setMicOn(this.micRequested);
    }

    /**
     * The media session came up (true) or went down (false): the mic is pinned to it and the
     * controls follow it.
     */
    public final void f(boolean connected) {
        // pinned is stored without its own recompute. The setDisabled call that follows recomputes
        // both outputs using both new values. For example, f(true) shows the controls, and allows
        // sending if audio and video are enabled and the call is not blocked.
        this.pinned = connected;
        setDisabled(!connected);
    }
}
