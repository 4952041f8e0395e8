/*
 * An empty abstract class with no fields, methods or constructors declared.
 */
package online.weltalin.app;

public abstract class AppBase {}
