package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Where the JSON mirror of the SQLite data lives: {@code <files dir>/FenraRa4/mirror}, laid out like
 * a legacy data folder (settings.json, profiles/...). BackupService writes it; DriveSyncEngine
 * uploads it. It lies under FenraRa4, so deleteFenraRa4Folder removes it with the databases.
 */
public final class SqlMirrorStorage {

    static final String MIRROR_PATH = "FenraRa4/mirror";

    private SqlMirrorStorage() {
    }

    /** The mirror folder, or null while no backup has written one. */
    public static File getMirrorDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), MIRROR_PATH);
        return dir.isDirectory() ? dir : null;
    }
}
