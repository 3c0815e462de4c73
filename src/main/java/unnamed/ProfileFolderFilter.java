package unnamed;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the entries of the Documents folder that can be a legacy data root: directories that
 * hold a {@code profiles} directory.
 */
public final class ProfileFolderFilter implements FileFilter {

    @Override
    public final boolean accept(File file) {
        return file.isDirectory() && new File(file, "profiles").isDirectory();
    }
}
