/* Stand-in for Crashlytics / Fabric (see README): the crash reporting service; it keeps the user fields it is given. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
