/*
 * Cancellation is one-way: once set, the flag never clears, so isCancelled() stays true.
 */
package com.lantavel.katyperry;

/**
 * A cancel token backed by a flag that every thread sees at once.
 */
public class CancelTokenImpl implements CancelToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
