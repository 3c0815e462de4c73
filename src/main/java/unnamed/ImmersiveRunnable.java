package unnamed;

import com.fenrara.app.plugins.SystemSettings;
import com.getcapacitor.PluginCall;

/**
 * Posted by SystemSettings to the UI thread: enters immersive mode when enter is true, else leaves it.
 */
public final class ImmersiveRunnable implements Runnable {

    private final PluginActivity activity;
    private final PluginCall call;
    private final boolean enter;

    public ImmersiveRunnable(PluginActivity activity, PluginCall call, boolean enter) {
        this.activity = activity;
        this.call = call;
        this.enter = enter;
    }

    @Override
    public void run() {
        if (enter) {
            SystemSettings.enterImmersive(activity, call);
        } else {
            SystemSettings.exitImmersive(activity, call);
        }
    }
}
