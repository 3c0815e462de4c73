package unnamed;

import com.fenrara.app.plugins.GoogleDriveBackupPlugin;
import com.getcapacitor.PluginCall;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/** Completion listener of the sign-out task: hands the finished task and the call to the plugin. */
public final class SignOutCallback implements OnCompleteListener<Void> {

    private final GoogleDriveBackupPlugin plugin;
    private final PluginCall call;

    public SignOutCallback(GoogleDriveBackupPlugin plugin, PluginCall call) {
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void onComplete(Task<Void> task) {
        GoogleDriveBackupPlugin.completeSignOut(plugin, call, task);
    }
}
