package com.zensator.mcbruninho.vocemeconquistou;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, held weakly so that the binder does not keep it. */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * Clients must check get() for null, because the service may be collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
