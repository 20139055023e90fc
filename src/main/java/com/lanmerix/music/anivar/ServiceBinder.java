/*
 * A generic Binder that holds one service object fixed at construction; getService() returns that
 * same object on every call.
 */
package com.lanmerix.music.anivar;

import android.os.Binder;

/**
 * Returned by a local service's onBind(): hands the service itself to the bound caller.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }

}  //  class ServiceBinder
