// Stand-in for the outside type synchronization.Guard, which no registry serves: what an upload runner
// runs its store work under (RetryTask).
package synchronization;

public interface Guard {}
