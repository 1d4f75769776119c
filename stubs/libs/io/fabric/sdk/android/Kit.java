/* Stand-in for Crashlytics / Fabric (see README): the crash reporting service; it keeps the user fields it is given. */
package io.fabric.sdk.android;

public abstract class Kit {
}
