/*
 * A Binder that lets a bound client reach the service through serviceReference.get(). That gives
 * null once the service has been collected, so clients must check for null.
 */
package com.mivorio.dev137436.app248515;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client
 * reaches the running instance without keeping it alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
