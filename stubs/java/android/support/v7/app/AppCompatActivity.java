// Stand-in for the Android support library, which is not served here as a jar; the class comment says what it does.
package android.support.v7.app;

import android.app.Activity;

/** Stand-in for the support library's AppCompatActivity: a plain Activity. */
public class AppCompatActivity extends Activity {
}
