/*
 * Lets a bound client reach its service object through a WeakReference.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients. It holds the service
 * weakly, so a client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been garbage-collected, so callers must check it
     * before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
