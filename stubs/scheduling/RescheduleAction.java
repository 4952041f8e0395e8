// Stand-in for the outside type scheduling.RescheduleAction, which no registry serves: hands an upload
// attempt back to its runner's retry scheduler when no network is up (RetryTask).
package scheduling;

import runtime.UploadTarget;

public final class RescheduleAction implements Runnable {
    public final UploadRunner runner;
    public final UploadTarget target;
    public final int attempt;

    public RescheduleAction(UploadRunner runner, UploadTarget target, int attempt) {
        this.runner = runner;
        this.target = target;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        runner.retryScheduler.schedule(target, attempt, false);
    }
}
