package com.meldetec.suaraburungkakatuaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it holds the service weakly so a binding never
 * keeps a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    public ServiceBinder(T service) {
        this.reference = new WeakReference<T>(service);
    }
}
