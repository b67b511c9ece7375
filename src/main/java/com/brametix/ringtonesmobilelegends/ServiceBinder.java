/*
 * A client reaches the service through serviceRef.get(), which returns null once the service has
 * been collected, so every caller must check for null.
 */
package com.brametix.ringtonesmobilelegends;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client: it holds a weak reference to the service, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
