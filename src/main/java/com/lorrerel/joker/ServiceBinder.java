/*
 * Wraps a service in a weak reference; a client calls serviceReference.get(), which gives null
 * once the service is collected.
 */
package com.lorrerel.joker;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /** Weak, so a binder kept by a client does not keep a destroyed service alive. */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
