// Stand-in for androidx.appcompat's AppCompatActivity, which Cordova's CordovaActivity extends.
// appcompat needs its themes and resources merged by the Android Gradle plug-in, which this Maven
// build has not; Cordova calls on it only what android.app.Activity already has.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike androidx's, this extends Activity directly, not FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
