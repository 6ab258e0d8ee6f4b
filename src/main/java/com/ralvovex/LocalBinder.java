package com.ralvovex;

import android.os.Binder;

/**
 * The binder a local service returns: it hands the service itself to a client in this process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
