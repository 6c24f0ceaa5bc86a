/*
 * The service is held weakly, so serviceRef.get() returns null once the service has been
 * collected; callers must check it before use.
 */
package com.lantavel.katyperry;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind, so that a client in the same process can
 * reach the service itself.
 */
public class ServiceBinder<T> extends Binder {
    // Weak, so that a client holding the binder does not keep a destroyed service alive.
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
