package com.mivorio.dev722938.app819171;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; clients read the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive, and get() can return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
