// Stand-in for the outside type synchronization.GuardException, which no registry serves: work run under
// a guard failed (RetryTask reschedules on it).
package synchronization;

public class GuardException extends RuntimeException {
    public GuardException(Throwable cause) {
        super(cause);
    }
}
