// Stand-in for the outside type androidx.activity.result.b_2, which no registry serves: a result callback
// that ResultHandler implements.
package androidx.activity.result;

public interface b_2 {
    void a(Object result);
}
