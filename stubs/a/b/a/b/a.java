/* Stand-in for the Android support library (served only as AARs here): only the members this app calls, under the names it calls, handed on to the Android framework. */
package a.b.a.b;

import android.content.Context;

/** Permission checks. */
public final class a {
    private a() { }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
