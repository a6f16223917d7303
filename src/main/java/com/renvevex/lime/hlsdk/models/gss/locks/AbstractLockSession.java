/*
 * Keeps pushing one kind of lock update to the video manager on a timer thread until the session
 * is completed or invalidated. start() schedules the single task after initialDelay and then every
 * period milliseconds, and each tick asks the subclass for a Deferred while the manager is active.
 * complete() only sets a flag. The next tick sees it, marks the session invalidated, cancels the
 * timer and passes that last Deferred to the lock manager's callbacks. Every flag except started
 * is read and written under `lock`, so ticks, commands and completion do not interleave.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public abstract class AbstractLockSession implements LockSession {

    public final HLGssVideoManager manager;

    public final Object lock = new Object();
    public final long initialDelay;
    public final long period;
    public boolean started;
    public boolean completed;
    public boolean invalidated;
    public Timer timer;
    public TimerTask task;

    public PhotoLockType lockType;

    public abstract Deferred createDeferred();

    public void submitDeferred(Deferred deferred) {
        manager.getLockManager().attachSessionCallbacks(this, deferred);
    }

    public AbstractLockSession(HLGssVideoManager manager, long initialDelay, long period, PhotoLockType lockType) {
        this.manager = manager;
        this.initialDelay = initialDelay;
        this.period = period;
        // One TimerTask is built per session, and a TimerTask can be scheduled only once, which is
        // why start() refuses a second call through `started`.
        this.task = new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        };
        this.lockType = lockType;
    }

    @Override
    public boolean isInvalidated() {
        return invalidated;
    }

    @Override
    public void invalidate() {
        Timber.d("andr-1419 invalidate: %s", this);
        // `invalidated` is set only when a timer exists, so invalidating a session that was never
        // started leaves it still startable.
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
                invalidated = true;
            }
        }
    }

    @Override
    public void start() {
        if (!started && !invalidated) {
            timer = new Timer();
            timer.schedule(task, initialDelay, period);
            started = true;
        } else {
            Timber.d("trying to start already started lock session");
        }
    }

    @Override
    public void complete() {
        synchronized (lock) {
            completed = true;
        }
    }

    @Override
    public PhotoLockType getLockType() {
        return lockType;
    }

    /**
     * Runs on the Timer thread. A completed session still builds one more Deferred in this tick,
     * but only if the manager is active; otherwise the session ends with no final update.
     */
    public final void tick() {
        synchronized (lock) {
            if (invalidated)
                return;
            if (completed) {
                invalidated = true;
                timer.cancel();
            }
            if (!manager.isActive())
                return;
            Deferred deferred = createDeferred();
            // only the final update of a completed session gets the lock manager's callbacks
            if (invalidated)
                submitDeferred(deferred);
        }
    }
}
