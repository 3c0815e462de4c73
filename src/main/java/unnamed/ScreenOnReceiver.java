package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

/**
 * Receiver of the FENRARA_SCREEN_ON broadcast that FenraRaService.setWakeLock sends with the boolean
 * extra "on": while on, the activity's window keeps the screen on (FLAG_KEEP_SCREEN_ON); off clears
 * the flag again. The window is changed on the UI thread.
 */
public final class ScreenOnReceiver extends BroadcastReceiver {

    private final Activity activity;

    public ScreenOnReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean on = intent.getBooleanExtra("on", false);
        activity.runOnUiThread(() -> {
            if (on) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }
}
