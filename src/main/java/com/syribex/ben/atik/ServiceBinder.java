/*
 * A client gets the service through serviceReference.get(), which returns null once the service
 * has been collected, so callers must check it.
 */
package com.syribex.ben.atik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return from onBind. Clients read the service from
 * serviceReference; the weak reference keeps a client from holding the service alive.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }

}
