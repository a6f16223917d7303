/*
 * Turns jdeferred's DeferredObject into a chain in which each Callback or Errback works on the
 * value left by the one before, passed through resolvedQueue and rejectedQueue rather than the
 * argument jdeferred hands over. A block that returns another Deferred makes it this object's
 * parent: the blocks registered after it move there, and later registrations and promise() follow.
 * A Callback that throws or returns an Exception, or an Errback that throws, rejects a fresh
 * chained Deferred so the remaining errbacks handle it.
 */
package com.renvevex.libballyhooj.deferred;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

public class Deferred extends DeferredObject<Object, Throwable, Object> {
    /**
     * Maximum wait in milliseconds when a callback or errback polls its queue for the value to
     * work on.
     */
    public static final int TIMEOUT_MS = 100;
    /**
     * Returning the input puts the same value back on the queue, so paired identity blocks let the
     * other path pass through untouched.
     */
    public static final Callback IDENTITY_CALLBACK = obj -> obj;
    public static final Errback IDENTITY_ERRBACK = rejection -> rejection;
    /**
     * Set once by chainTo; after that done, fail and promise() go to it instead of this object.
     */
    public Deferred parent = null;
    public BlockingQueue<Object> resolvedQueue = new LinkedBlockingQueue<>();
    public BlockingQueue<Throwable> rejectedQueue = new LinkedBlockingQueue<>();

    public final void invokeCallback(Callback callback) throws Exception {
        // The value left by the previous callback, or by resolve, is taken off the queue; an empty
        // queue after the timeout becomes an exception that triggerDone turns into a chained
        // rejection.
        Object obj = resolvedQueue.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (obj == null) {
            throw new NullPointerException("No resolved object in current deferred object");
        }
        Object returnedObj = callback.cb(obj);
        if (returnedObj instanceof Deferred) {
            chainTo((Deferred) returnedObj, callback);
        } else {
            // A returned Exception is thrown so triggerDone rejects the rest of the chain with it.
            if (returnedObj instanceof Exception) {
                throw (Exception) returnedObj;
            } else {
                // A null result passes the previous value on unchanged.
                if (returnedObj == null) {
                    resolvedQueue.add(obj);
                } else {
                    resolvedQueue.add(returnedObj);
                }
            }
        }
    }

    public void triggerDone(Object resolved) {
        for (DoneCallback callback : this.doneCallbacks) {
            triggerDone(callback, resolved);

            // Once a callback has chained this object to another Deferred, the callbacks after it
            // have moved to the parent, so the loop stops here.
            if (parent != null) {
                break;
            }
        }

        this.doneCallbacks.clear();
    }

    public final void invokeErrback(Errback errback) throws Exception {
        Throwable rejection = rejectedQueue.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        final Object returned = errback.eb(rejection);
        if (returned instanceof Deferred) {
            chainTo((Deferred) returned, errback);
        } else {
            if (returned instanceof Throwable) {
                rejectedQueue.add((Throwable) returned);
            } else {
                // A non-throwable result recovers the chain with that value.
                if (returned != null) {
                    // chainTo runs before resolve so the callbacks after this errback are already
                    // on localDeferred when its resolution runs them, after the callback that
                    // returns the recovered value.
                    Deferred localDeferred = new Deferred();
                    localDeferred.addCallback(new Callback<Object>() {
                        @Override
                        public Object cb(Object obj) throws Exception {
                            return returned;
                        }
                    });
                    chainTo(localDeferred, errback);
                    localDeferred.resolve(returned);
                } else {
                    // An errback returning null keeps the chain rejected, with a
                    // NullPointerException as the next rejection.
                    rejectedQueue.add(new NullPointerException("No rejected object"));
                }
            }
        }
    }

    public org.jdeferred2.Deferred<Object, Throwable, Object> reject(Throwable rejection) {
        // Queued before super.reject fires the errbacks, because invokeErrback reads the rejection
        // from the queue, not from its argument.
        rejectedQueue.add(rejection);
        super.reject(rejection);
        return this;
    }

    @Override
    public Promise<Object, Throwable, Object> then(DoneCallback doneCallback, FailCallback failCallback) {
        this.done(doneCallback);
        this.fail(failCallback);
        return this.promise();
    }

    public final void rejectChained(Exception e, Object obj) {
        // Moves the callbacks after obj to a fresh Deferred and rejects it, so the remaining
        // errbacks receive e.
        Deferred localDeferred = new Deferred();
        chainTo(localDeferred, obj);
        localDeferred.reject(e);
    }

    public void triggerFail(Throwable rejection) {
        for (FailCallback callback : this.failCallbacks) {
            this.triggerFail(callback, rejection);

            if (parent != null) {
                break;
            }
        }
        this.failCallbacks.clear();
    }

    public void triggerDone(DoneCallback callback, Object resolved) {
        try {
            // Chain callbacks read their input from resolvedQueue and ignore resolved; plain
            // jdeferred callbacks get it directly, and their exceptions are only printed.
            if (callback instanceof Callback) {
                invokeCallback((Callback) callback);
            } else {
                super.triggerDone(callback, resolved);
            }
        } catch (Exception e) {
            if (callback instanceof Callback) {
                rejectChained(e, callback);
            } else {
                e.printStackTrace();
            }
        }
    }

    public void triggerFail(FailCallback<? super Throwable> callback, Throwable rejection) {
        try {
            if (callback instanceof Errback) {
                invokeErrback((Errback) callback);
            } else {
                super.triggerFail(callback, rejection);
            }
        } catch (Exception e) {
            if (callback instanceof Errback) {
                rejectChained(e, callback);
            } else {
                e.printStackTrace();
            }
        }
    }

    // Chains to the given deferred and moves the callbacks registered after obj over to it.
    public final void chainTo(Deferred deferred, Object obj) {
        if (parent == null) {
            parent = deferred;

            int start;
            int end;
            if (obj instanceof DoneCallback) {
                // Example: with done callbacks [c0, c1, c2] and obj c0, start is 1 and end 3, so
                // c1 and c2 move; if obj is not in the list, indexOf gives -1 and all of them
                // move.
                start = doneCallbacks.indexOf(obj) + 1;
                end = doneCallbacks.size();
            } else if (obj instanceof FailCallback) {
                start = failCallbacks.indexOf(obj) + 1;
                end = failCallbacks.size();
            } else {
                return;
            }

            transferCallbacks(start, end);
        }
    }

    public final void transferCallbacks(int start, int end) {
        if (parent == null) {
            return;
        }

        // The same start and end are applied to both lists, which relies on then and the add
        // methods registering a done and a fail callback as a pair.
        List<DoneCallback<? super Object>> transferredDone = this.doneCallbacks.subList(start, end);
        for (DoneCallback callback : transferredDone) {
            parent.done(callback);
        }
        // Each subList view is handed to the parent before its list is cleared, since clearing
        // empties the view as well.
        this.doneCallbacks.clear();

        List<FailCallback<? super Throwable>> transferredFails = this.failCallbacks.subList(start, end);
        for (FailCallback<? super Throwable> callback : transferredFails) {
            parent.fail(callback);
        }
        this.failCallbacks.clear();
    }

    public <T> void addBlocks(Callback<T> cb, Errback eb) {
        then(cb, eb);
    }

    public <T> void addCallback(Callback<T> cb) {
        then(cb);
    }

    public void addBlocks(AnyCallback cb, Errback eb) {
        then(cb, eb);
    }

    public void addCallback(AnyCallback cb) {
        then(cb);
    }

    public void addErrback(Errback eb) {
        then(IDENTITY_CALLBACK, eb);
    }

    @Override
    public Promise<Object, Throwable, Object> then(DoneCallback callback) {
        this.done(callback);
        // Pairs an identity errback so a rejection passes this step unchanged and the done and
        // fail lists stay the same length.
        this.fail(IDENTITY_ERRBACK);
        return this.promise();
    }

    @Override
    public Promise<Object, Throwable, Object> done(DoneCallback callback) {
        // After chaining, new registrations go to the parent so they run after the callbacks
        // already moved there.
        if (parent == null) {
            return super.done(callback);
        } else {
            return parent.promise().done(callback);
        }
    }

    @Override
    public Promise<Object, Throwable, Object> fail(FailCallback callback) {
        if (parent == null) {
            return super.fail(callback);
        } else {
            return parent.promise().fail(callback);
        }
    }

    @Override
    public Promise<Object, Throwable, Object> promise() {
        if (parent == null) {
            return super.promise();
        } else {
            return parent.promise();
        }
    }

    public org.jdeferred2.Deferred<Object, Throwable, Object> resolve(Object resolved) {
        // Queued before super.resolve triggers the callbacks, because invokeCallback polls the
        // queue for its input.
        resolvedQueue.add(resolved);
        super.resolve(resolved);
        return this;
    }
}
