// Does Android's part for the external-storage documents provider stand-in: installs it under its authority and lists
// it as a documents provider, for the start harness and tests (Robolectric does not create system providers).
package com.fenrara.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class ExternalStorageSetup {

    /** System property naming the folder served as the device's shared storage (default: Environment's). */
    public static final String ROOT_PROPERTY = "fenrara.externalStorage";

    private ExternalStorageSetup() {
    }

    /** Registers the provider over the folder of {@link #ROOT_PROPERTY}, else Environment.getExternalStorageDirectory(). */
    public static ExternalStorageProvider register() {
        String dir = System.getProperty(ROOT_PROPERTY);
        return register(dir != null ? new File(dir) : Environment.getExternalStorageDirectory());
    }

    /** Registers the provider over folder: "primary:Documents/X" is folder/Documents/X. */
    public static ExternalStorageProvider register(File folder) {
        Context app = RuntimeEnvironment.getApplication();
        ProviderInfo info = ExternalStorageProvider.providerInfo(app.getPackageName());
        ExternalStorageProvider provider =
                Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info).get();
        provider.setRoot(folder);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return provider;
    }
}
