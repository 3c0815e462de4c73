package unnamed;

import com.fenrara.app.plugins.GoogleDriveBackupPlugin;

/**
 * Progress callback of a Drive sync started by the plugin: {@link DriveSyncEngine#sync} reports each
 * processed file to {@link GoogleDriveBackupPlugin#notifySyncProgress} for its owner.
 */
public final class SyncProgressListener {

    public final GoogleDriveBackupPlugin owner;

    public SyncProgressListener(GoogleDriveBackupPlugin owner) {
        this.owner = owner;
    }
}
