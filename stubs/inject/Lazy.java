// Stand-in for the outside type inject.Lazy, which no registry serves: a value computed on first get.
package inject;

public interface Lazy {
    Object get();
}
