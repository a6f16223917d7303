/*
 * Holds one server connection and moves calls both ways across it. Outgoing calls go through
 * doRemoteMethod, which has RemoteCommand build a Deferred over the RclMiddleMan and attaches a
 * logging errback; local work goes through runBlock and FnCommand, and both commands share one
 * cached thread pool. Incoming server requests arrive at processRequest, which maps the command
 * name to a method named remote plus the name in camel case, invokes it on this object on the main
 * thread through Signal, and puts its result or error into the queue it was given. stop closes the
 * connection and then shuts the pool down.
 */
package com.renvevex.libballyhooj.comm;

import android.os.Handler;
import android.os.Looper;

import com.renvevex.libballyhooj.Signal;
import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.FnCommand;
import com.renvevex.libballyhooj.deferred.RemoteCommand;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.ExceptionMarshaller;
import com.renvevex.libballyhooj.exceptions.SignalException;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * The connection to the ballyhoo server.
 */
public class Client implements RclMiddleMan.RequestCallback {
    /**
     * Timeouts handed to RemoteCommand.build; TIMEOUT_LONG is the default for the overloads that
     * take none.
     */
    protected static final int TIMEOUT_SHORT = 5;
    protected static final int TIMEOUT_LONG = 300;

    /**
     * Main-thread handler used for the deferred connect and for running local remote methods.
     */
    protected Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * One cached pool shared by both commands below; it is declared above them so it exists when
     * they are created, and stop shuts it down.
     */
    private ExecutorService mExecutor = Executors.newCachedThreadPool();
    protected FnCommand mFnCommand = new FnCommand<>(mExecutor);
    protected RemoteCommand mRemoteCommand = new RemoteCommand(mExecutor);

    protected RclMiddleMan mRclMiddleMan;
    protected ConnectionConfiguration connectionConfiguration;

    /**
     * Initialize with a connection configuration.
     *
     * @param connectionConfiguration
     *      how to connect to the server
     */
    public Client(ConnectionConfiguration connectionConfiguration) {
        // The middle man gets this client as its RequestCallback, so connection events and server
        // requests come back to the methods below.
        mRclMiddleMan = new RclMiddleMan(this, connectionConfiguration);
        this.connectionConfiguration = connectionConfiguration;
        // Connects after the creating task on the main thread, so subclass fields and the
        // delegate are set first.
        mMainHandler.post(mRclMiddleMan::connect);
    }

    /**
     * Builds the local method name from a command name: "GET_USER_info" splits into GET, USER and
     * info, each is lowercased with its first letter raised, giving "remoteGetUserInfo"; empty
     * pieces from doubled or edge underscores are skipped, and an empty name yields just "remote".
     */
    private String getRemoteMethodName(String commandName) {
        String methodName = "remote";
        for (String s : commandName.split("_")) {
            if (s.length() > 0) {
                s = s.toLowerCase();
                s = s.substring(0, 1).toUpperCase() + s.substring(1);
                methodName += s;
            }
        }
        return methodName;
    }


    public Deferred doRemoteMethod(CommandRequest request) {
        return doRemoteMethod(request, TIMEOUT_LONG, "Error happened in doRemoteMethod", null);
    }
    public Deferred doRemoteMethod(CommandRequest request, Integer timeout) {
        return doRemoteMethod(request, timeout, "Error happened in doRemoteMethod", null);
    }
    public Deferred doRemoteMethod(CommandRequest request, Integer timeout, TransmissionProgress transmissionProgress) {
        return doRemoteMethod(request, timeout, "Error happened in doRemoteMethod", transmissionProgress);
    }
    /**
     * All overloads end here; the default errback is added after RemoteCommand builds the Deferred
     * and only logs, returning the same error object.
     */
    public Deferred doRemoteMethod(CommandRequest request, Integer timeout, String errorMsg, TransmissionProgress transmissionProgress) {
        Deferred deferred = mRemoteCommand.build(mRclMiddleMan, request, timeout, transmissionProgress);
        deferred.addErrback(getDefaultErrback(errorMsg));
        return deferred;
    }
    public Deferred doRemoteMethod(CommandRequest request, String errorMsg) {
        return doRemoteMethod(request, TIMEOUT_LONG, errorMsg, null);
    }

    public Errback getDefaultErrback(final String errorMsg) {
        // Logs the message with the error, adds the error code for a BallyhooException, and hands
        // back the error unchanged.
        final Errback errback = e -> {
            Timber.e(e, errorMsg);
            if (e instanceof BallyhooException) {
                Timber.e("error code: %s", ((BallyhooException) e).getErrorCode());
            }
            return e;
        };
        return errback;
    }

    /**
     * Stop the client.
     */
    public void stop() {
        // Closes the connection before shutting down the pool the commands run on; shutdown still
        // lets tasks already submitted finish.
        closeRcl(mRclMiddleMan);
        mExecutor.shutdown();
    }

    @Override
    public boolean canConnect() {
        return true;
    }

    /**
     * Close a {@link RclMiddleMan}, on a background thread when called from the main thread.
     *
     * @param rcl
     *      the connection to close
     */
    public void closeRcl(final RclMiddleMan rcl) {
        if (rcl != null) {
            try {
                // On the main thread the close runs on a one-shot Timer thread instead, so the
                // caller does not block; the timer is cancelled in finally so its thread ends
                // after that single run, and failures there are logged on that thread.
                if (Looper.getMainLooper() != null &&
                        Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    Timber.d("Close the rcl in a background thread: %s", rcl);
                    final Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                rcl.closeRcl();
                            } catch (Exception e) {
                                Timber.w(e, "Failed to close the rcl: %s", rcl);
                            } finally {
                                timer.cancel();
                            }
                        }
                    };
                    timer.schedule(timerTask, 0);
                } else {
                    rcl.closeRcl();
                }
            } catch (Exception ex) {
                // Only catches failures on the calling thread: a direct close or scheduling the
                // timer.
                Timber.w(ex, "Failed to close the rcl: %s", rcl);
            }
        }
    }

    @Override
    public void onConnectedToServer() {
    }

    @Override
    public void onConnectingToServer() {
    }

    @Override
    public void onProtocolError(String error) {
    }

    /**
     * Initiate one of the client's remote methods.
     *
     * @param request
     *      server to client request
     * @param guaranteedQueue
     *      the queue that receives the result or the error
     */
    @SuppressWarnings("unchecked")
    @Override
    public void processRequest(CommandRequest request, final BlockingQueue<Object> guaranteedQueue) {
        final String methodName = getRemoteMethodName(request.getName());
        // Prepend the request itself to the arguments of the local method.
        Object[] args = request.getArgs();
        // With args ["a", 5] the local method receives [request, "a", 5], three arguments in all.
        final Object[] signalArgs = new Object[args.length + 1];
        signalArgs[0] = request;
        System.arraycopy(args, 0, signalArgs, 1, args.length);
        Timber.d("Trying to call local function : " + methodName
                + " with args " + Arrays.toString(signalArgs) + " ("
                + (signalArgs.length) + ")");

        // The local method is invoked on the main thread; its result is put into the queue.
        try {
            // A SignalException in this block is answered below with a dumped BallyhooException of
            // code 400; the invocation itself runs later on the main thread, outside this try.
            Signal signal = new Signal(this, methodName, signalArgs);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Object returnValue = signal.invoke();
                        // A returned Deferred fills the queue only when it settles: a value goes
                        // in as is, an Exception is dumped through ExceptionMarshaller, and any
                        // other error object goes in unchanged.
                        if (returnValue instanceof Deferred) {
                            Deferred deferredReturn = (Deferred) returnValue;
                            Callback<Object> deferredCallback = o -> {
                                try {
                                    // If put is interrupted the outcome is only logged and nothing
                                    // reaches the queue; the same holds for every put below.
                                    guaranteedQueue.put(o);
                                } catch (InterruptedException e) {
                                    Timber.e(e, "catching interrupted exception");
                                }
                                return true;
                            };
                            Errback deferredErrback = e -> {
                                try {
                                    if (e instanceof Exception) {
                                        guaranteedQueue.put(ExceptionMarshaller.dump((Exception) e));
                                    } else {
                                        guaranteedQueue.put(e);
                                    }
                                } catch (InterruptedException ex) {
                                    Timber.e(ex, "catching interrupted exception");
                                }
                                return e;
                            };
                            deferredReturn.then(deferredCallback, deferredErrback);
                        } else {
                            try {
                                // A plain return value is queued at once; a null one makes put
                                // throw NullPointerException, which the generic catch below queues
                                // instead.
                                guaranteedQueue.put(returnValue);
                            } catch (InterruptedException e) {
                                Timber.e(e, "catching interrupted exception");
                            }
                        }
                    }
                    catch (BallyhooException e) {
                        // Only BallyhooException is dumped through ExceptionMarshaller here; other
                        // exceptions are queued as raw objects.
                        Timber.e(e, "catching exception");
                        try {
                            guaranteedQueue.put(ExceptionMarshaller.dump(e));
                        } catch (InterruptedException ex) {
                            Timber.e(ex, "catching interrupted exception");
                        }
                    }
                    catch (Exception e) {
                        Timber.e(e, "catching exception");
                        try {
                            guaranteedQueue.put(e);
                        } catch (InterruptedException ex) {
                            Timber.e(ex, "catching interrupted exception");
                        }
                    }
                }
            });
        } catch (SignalException e) {
            Timber.e(e, "catching signal exception");
            try {
                BallyhooException ballyhooException = new BallyhooException(400);
                guaranteedQueue.put(ExceptionMarshaller.dump(ballyhooException));
            } catch (InterruptedException ex) {
                Timber.e(ex, "catching interrupted exception");
            }
        }
    }

    /**
     * Raise an error in the dispatch chain.
     *
     * Runs a block that throws the given error.
     *
     * @param error
     *      the error to raise
     *
     * @return the Deferred of the block that throws the given error
     */
    public Deferred raiseError(final Exception error) {
        // The block throws when FnCommand runs it, so the returned Deferred fails with this error.
        return runBlock(() -> {
            throw error;
        });
    }

    /**
     * Run a method in the dispatch chain.
     *
     * @param block
     *      the block of code to run
     *
     * @return the Deferred that collected the results from the executed block
     */
    public Deferred runBlock(BasicBlock block) {
        // Hands the block to FnCommand, which was created with the shared pool, and returns the
        // Deferred that carries its outcome.
        return mFnCommand.execute(block);
    }

}
