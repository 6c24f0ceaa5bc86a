/*
 * Implementations must make cancel() visible to isCancelled() across threads.
 */
package com.lantavel.katyperry;

/**
 * Lets one thread ask a long task running on another to stop early.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
