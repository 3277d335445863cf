// Stand-in for the Android support library's AppCompatActivity (not served by the reachable registries):
// the app's screens extend it; it hands everything on to the framework's Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * The body is empty, so the library's AppCompat members such as getSupportActionBar do not exist
 * here.
 */
public class AppCompatActivity extends Activity {
}
