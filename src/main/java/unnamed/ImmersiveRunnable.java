package unnamed;

import com.fenrara.app.plugins.SystemSettings;
import com.getcapacitor.PluginCall;

/**
 * Posted by SystemSettings to the UI thread: kind 1 enters immersive mode, kind 0 leaves it.
 */
public final class ImmersiveRunnable implements Runnable {

    private final PluginActivity activity;
    private final PluginCall call;
    private final byte kind;

    public ImmersiveRunnable(PluginActivity activity, PluginCall call, byte kind) {
        this.activity = activity;
        this.call = call;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            SystemSettings.enterImmersive(activity, call);
        } else {
            SystemSettings.exitImmersive(activity, call);
        }
    }
}
