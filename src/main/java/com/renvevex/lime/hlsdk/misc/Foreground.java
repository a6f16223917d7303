/*
 * Tracks whether the app as a whole is in the foreground from the activity lifecycle callbacks of
 * one Application, through a single shared instance made by init. Starting an activity outside a
 * configuration change marks the app foreground. Stopping the most recently started activity marks
 * it background, and a pause posts a delayed recheck that a later resume, start or stop cancels.
 * Each switch notifies every registered listener, and any listener whose shouldAutoRemove returns
 * true is then dropped.
 */
package com.renvevex.lime.hlsdk.misc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    public static final long CHECK_DELAY = 2000;
    public static Foreground instance;

    public boolean foreground;
    /**
     * Only the most recently posted check is kept, so removeCallbacks cancels just that one.
     */
    public Runnable pendingBackgroundCheck;
    public WeakReference<Activity> currentActivity;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so init must run on a
     * thread that has one, and the delayed checks run there.
     */
    public Handler handler = new Handler();
    /**
     * The notification loops iterate over a copy-on-write snapshot, so listeners added or removed
     * during a callback don't disturb the loop.
     */
    public List<Listener> listeners = new CopyOnWriteArrayList<>();

    public interface Listener {

        void onBecameForeground();

        void onBecameBackground();

        boolean shouldAutoRemove();

    }

    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException(
                    "Foreground is not initialised - first invocation must use parameterised init/get");
        }
        return instance;
    }

    public static Foreground get(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    public final void updateForegroundState(Activity activity) {
        if (foreground) {
            // Only the activity recorded by the last onActivityStarted can send the app to
            // background. Example: A pauses, B starts, then A stops; currentActivity is B, so A's
            // stop leaves the app foreground. A null activity, from a cleared weak reference, also
            // keeps the foreground state.
            if (activity == currentActivity.get() && activity != null
                    && !activity.isChangingConfigurations()) {
                foreground = false;
                Timber.w("went background");
                // Auto-removing listeners are gathered during the loop and removed after it, once
                // each has received its callback.
                List<Listener> clonedList = new ArrayList<>(listeners.size());
                for (Listener listener : listeners) {
                    listener.onBecameBackground();
                    if (listener.shouldAutoRemove()) {
                        clonedList.add(listener);
                    }
                }
                listeners.removeAll(clonedList);
                clonedList.clear();
            } else {
                Timber.i("still foreground");
            }
        } else {
            Timber.i("still background");
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * currentActivity stays null until the first onActivityStarted, so call this only after an
     * activity has started.
     */
    public Activity getCurrent() {
        return currentActivity.get();
    }

    public boolean isBackground() {
        return !foreground;
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Registers with the Application only when the instance is first created, so repeated calls
     * don't add duplicate callbacks.
     */
    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedState) {
        //Do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!activity.isChangingConfigurations()) {
            WeakReference<Activity> reference = new WeakReference<>(activity);
            // The weak reference keeps the delayed check from holding the activity. If the
            // activity is collected before the check runs, the check gets null and keeps the
            // current state.
            pendingBackgroundCheck = () -> updateForegroundState(reference.get());
            handler.postDelayed(pendingBackgroundCheck, CHECK_DELAY);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming within CHECK_DELAY of a pause cancels the recheck, so a brief pause never
        // reports background.
        if (pendingBackgroundCheck != null) {
            handler.removeCallbacks(pendingBackgroundCheck);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //Do nothing
    }

    @Override
    public void onActivityStarted(Activity activity) {
        //Save current foreground activity
        currentActivity = new WeakReference<>(activity);
        if (pendingBackgroundCheck != null) {
            handler.removeCallbacks(pendingBackgroundCheck);
        }
        if (!foreground && !activity.isChangingConfigurations()) {
            foreground = true;
            Timber.w("became foreground");
            List<Listener> clonedList = new ArrayList<>(listeners.size());
            for (Listener listener : listeners) {
                listener.onBecameForeground();
                if (listener.shouldAutoRemove()) {
                    clonedList.add(listener);
                }
            }
            listeners.removeAll(clonedList);
            clonedList.clear();
        } else {
            Timber.i("still foreground");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (pendingBackgroundCheck != null) {
            handler.removeCallbacks(pendingBackgroundCheck);
        }
        // Checks at once instead of waiting for the delayed check. With a single activity, pause
        // then stop moves the app to background at the stop.
        updateForegroundState(activity);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

}
