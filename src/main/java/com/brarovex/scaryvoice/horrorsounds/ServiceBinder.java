/*
 * Wraps a service in a Binder for local binding. The service is held weakly, so get() can return
 * null once the service has been collected.
 */
package com.brarovex.scaryvoice.horrorsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service so that a bound client can reach the service object.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
