package app.di;

/** Hands out a value; DoubleCheck caches what one gives, InstanceHolder gives a fixed one. */
public interface Provider {
    Object get();
}
