// Stand-in for the outside type runtime.UploadTarget, which no registry serves: what an upload attempt
// sends (RetryTask passes it on).
package runtime;

public class UploadTarget {}
