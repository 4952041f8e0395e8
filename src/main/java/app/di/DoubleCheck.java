/*
 * Caches the first value a wrapped Provider returns and hands that same object back on every later
 * get(), using double-checked locking over two volatile fields. UNSET marks the empty state, and
 * the lock on this serializes the first computation. The provider is released once a value is
 * stored.
 */
package app.di;

import com.google.android.datatransport.runtime.dagger.Lazy;

import javax.inject.Provider;

public final class DoubleCheck implements Lazy {
    public static final Object UNSET = new Object();

    public volatile Provider provider;
    public volatile Object value;

    /**
     * Wrapping an existing DoubleCheck returns it as is, so caching never stacks; a new instance
     * starts with value UNSET.
     */
    public static Lazy of(Provider provider) {
        if ((Object) provider instanceof DoubleCheck) {
            return (Lazy) provider;
        }
        DoubleCheck instance = new DoubleCheck();
        instance.value = UNSET;
        instance.provider = provider;
        return instance;
    }

    @Override
    public final Object get() {
        Object current = value;
        if (current == UNSET) {
            synchronized (this) {
                // Checked again under the lock; a recursive call may have stored a value meanwhile.
                current = value;
                if (current == UNSET) {
                    current = provider.get();
                    Object existing = value;
                    // A stored value here means a recursive get() finished during provider.get();
                    // a different object signals a dependency cycle.
                    if (existing != UNSET && existing != current) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + existing + " & " + current + ". This is likely due to a circular dependency.");
                    }
                    value = current;
                    // Clearing the provider lets it be collected; later calls see a non-UNSET
                    // value and skip the lock.
                    provider = null;
                }
            }
        }
        return current;
    }
}
