/* Stand-in for the Android support library (served only as AARs here): only the members this app calls, under the names it calls, handed on to the Android framework. */
package a.b.a.a;

import android.app.Activity;

/** Permission requests. */
public final class d_2 {
    private d_2() { }

    /** Asks for the permissions; the answer goes to the activity's onRequestPermissionsResult. */
    public static void b(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
