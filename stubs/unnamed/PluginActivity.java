// Stand-in for the activity type Capacitor hands its plugins (in Capacitor an AppCompatActivity; here a plain Activity,
// since AppCompat's resources do not compile here). BridgeActivity extends it.
package unnamed;

import android.app.Activity;

public class PluginActivity extends Activity {
}
