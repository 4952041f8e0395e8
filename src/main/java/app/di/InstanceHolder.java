/*
 * A Provider whose get() returns one fixed object: the constructor argument, or, with the
 * no-argument constructor, a fresh placeholder Object.
 */
package app.di;

import mainthread.MainThreadCallback;

import android.os.Handler;
import android.os.Looper;

import javax.inject.Provider;

public final class InstanceHolder implements Provider {
    public final Object value;

    /**
     * Also builds a main-looper Handler with a MainThreadCallback of mode 1 bound to this holder.
     */
    public InstanceHolder() {
        Object obj = new Object();
        this.value = obj;
        // The handler itself is not kept; its callback receives this holder.
        new Handler(Looper.getMainLooper(), new MainThreadCallback(1, this));
    }

    public InstanceHolder(Object obj) {
        this.value = obj;
    }

    @Override
    public final Object get() {
        return value;
    }

    public static InstanceHolder instance;
}
