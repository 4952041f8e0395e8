// Stand-in for the outside type storage.LocalStore, which no registry serves: the store an upload runner
// keeps its pending uploads in (RetryTask hands it to StoreAction).
package storage;

public class LocalStore {}
