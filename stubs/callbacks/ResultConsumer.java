// Stand-in for the outside type callbacks.ResultConsumer, which no registry serves: a result callback
// that ResultHandler implements.
package callbacks;

public interface ResultConsumer {
    void onActivityResult(Object result);
}
