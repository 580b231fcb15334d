/* Stand-in for the Android support library (served only as AARs here): only the members this app calls, under the names it calls, handed on to the Android framework. */
package a.b.a.a;

import android.app.Activity;
import android.app.Fragment;

/** An activity that hosts fragments: the framework's own fragment manager does the work. */
public class u extends Activity {

    /** The fragment manager. */
    public Manager g() {
        return new Manager();
    }

    /** Finds this activity's fragments. */
    public class Manager {
        /** The fragment with this id, or null. */
        public Fragment b(int id) {
            return getFragmentManager().findFragmentById(id);
        }
    }
}
