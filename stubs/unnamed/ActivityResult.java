// Stand-in for androidx.activity.result.ActivityResult as Capacitor passes it to @ActivityCallback methods:
// the result code and the data intent the started activity returned.
package unnamed;

import android.content.Intent;

public class ActivityResult {

    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
