// Stand-in for androidx.activity.result.ActivityResult as Capacitor passes it to @ActivityCallback methods:
// c = result code, d = data (compiled names), getResultCode().
package unnamed;

import android.content.Intent;

public class ActivityResult {

    public final int c;
    public final Intent d;

    public ActivityResult(int resultCode, Intent data) {
        this.c = resultCode;
        this.d = data;
    }

    public int getResultCode() {
        return c;
    }
}
