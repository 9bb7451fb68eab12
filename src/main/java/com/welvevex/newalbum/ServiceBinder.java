/*
 * Binder for in-process binding that keeps only a weak reference to its service. serviceRef.get()
 * returns null once the service has been collected.
 */
package com.welvevex.newalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it holds the service weakly so a client that
 * outlives the service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
