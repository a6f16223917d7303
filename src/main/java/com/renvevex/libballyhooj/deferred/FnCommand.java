package com.renvevex.libballyhooj.deferred;

import java.util.concurrent.ExecutorService;

/**
 * Runs local blocks on the executor.
 */
public class FnCommand<T> extends Command<T> {
    public FnCommand(ExecutorService service) {
        super(service);
    }
}
