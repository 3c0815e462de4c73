package unnamed;

import java.io.File;
import java.io.FileFilter;

/** Accepts directories only (profile, season and trip folders). */
public final class DirectoryFilter implements FileFilter {

    @Override
    public final boolean accept(File file) {
        return file.isDirectory();
    }
}
