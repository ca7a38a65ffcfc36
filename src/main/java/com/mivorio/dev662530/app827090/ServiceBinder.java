/*
 * Lets a bound client reach its service through serviceReference.get() without the binder keeping
 * the service alive, so callers must check for null.
 */
package com.mivorio.dev662530.app827090;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds its service weakly, so get() gives null once the
 * service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
