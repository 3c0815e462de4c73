package com.fenrara.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import com.fenrara.app.MainActivity;
import com.fenrara.app.stubs.ExternalStorageSetup;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.work.testing.WorkManagerTestInitHelper;

/** UsbBackup through the bridge: USB device memory, USB/SD folders (issue 5), zips and folder size (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class UsbBackupTest {

    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F";

    private MainActivity bridge;
    private File files;
    private File storage;
    private File data;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get();
        files = RuntimeEnvironment.getApplication().getFilesDir();
        storage = new File(files, "storage");
        ExternalStorageSetup.register(storage);
        new File(storage, "Documents/Stick").mkdirs();
        data = new File(files, "data");
        write(new File(data, "settings.json"), "{}");
        write(new File(data, "profiles/p1/trips.json"), "[1,2,3]");
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private PluginCall call(String method, Object... keyValues) {
        JSObject args = new JSObject();
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        return bridge.callPlugin("UsbBackup", method, args);
    }

    private JSObject ok(String method, Object... keyValues) {
        PluginCall call = call(method, keyValues);
        assertTrue(method + ": " + call.outcome(), call.isResolved());
        return call.getResult();
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) names.add(e.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void reportsAndRemembersUsbDevice() throws Exception {
        assertFalse(ok("getConnectedUsb").getBoolean("connected"));

        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/002", 1234, 5678, 0, 0, 0, "Maker", "Stick",
                "1.0", new UsbConfiguration[0], "S1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S1";
                    }
                });
        UsbManager usb = (UsbManager) bridge.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(stick, true);

        JSObject res = ok("getConnectedUsb");
        assertTrue(res.getBoolean("connected"));
        assertEquals("1234:5678", res.getString("deviceId"));
        assertEquals("Stick", res.getString("productName"));
        assertFalse(res.getBoolean("isRemembered"));
        assertFalse(res.getBoolean("hasSavedFolder"));

        assertEquals("1234:5678", ok("rememberDevice").getString("deviceId"));
        assertTrue(ok("getConnectedUsb").getBoolean("isRemembered"));
        ok("forgetUsb");
        assertFalse(ok("getConnectedUsb").getBoolean("isRemembered"));
    }

    /** Picks the folder through the bridge's activity result and backs up into it twice; then forgets it. */
    private void pickBackupForget(String pick, String saved, String backup, String forget) throws Exception {
        PluginCall cancelled = call(pick);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(bridge).getNextStartedActivityForResult().intent.getAction());
        bridge.deliverActivityResult(Activity.RESULT_CANCELED, null);
        assertEquals("No folder selected", cancelled.getErrorMessage());

        PluginCall picked = call(pick);
        Intent result = new Intent().setData(Uri.parse(TREE + "Stick"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        bridge.deliverActivityResult(Activity.RESULT_OK, result);
        assertEquals(TREE + "Stick", picked.getResult().getString("uri"));
        assertEquals(TREE + "Stick", ok(saved).getString("uri"));

        ok(backup, "sourceDir", "file://" + data, "zipName", "b.zip");
        String uri = ok(backup, "sourceDir", data.getPath(), "zipName", "b.zip").getString("uri");
        assertTrue(uri, uri.endsWith("%2FStick%2FFenraRa%2Fb.zip"));
        File[] written = new File(storage, "Documents/Stick/FenraRa").listFiles();
        assertEquals(1, written.length);
        assertEquals(List.of("profiles/p1/trips.json", "settings.json"), entries(written[0]));
        // A write that fails keeps the older backup of that name whole and leaves no partial zip.
        File broken = new File(files, "broken");
        write(new File(broken, "a.json"), "{}");
        Files.createSymbolicLink(new File(broken, "gone.json").toPath(), new File(files, "missing").toPath());
        String failed = call(backup, "sourceDir", broken.getPath(), "zipName", "b.zip").getErrorMessage();
        assertTrue(failed, failed.startsWith("Write failed"));
        written = new File(storage, "Documents/Stick/FenraRa").listFiles();
        assertEquals(1, written.length);
        assertEquals(List.of("profiles/p1/trips.json", "settings.json"), entries(written[0]));

        ok(forget);
        assertFalse(ok(saved).getBoolean("hasFolder"));
        String refused = call(backup, "sourceDir", data.getPath(), "zipName", "c.zip").getErrorMessage();
        assertTrue(refused, refused.endsWith("folder saved - call " + pick + " first"));
    }

    @Test
    public void backsUpToPickedUsbFolder() throws Exception {
        pickBackupForget("pickUsbFolder", "getSavedUsbFolder", "backupToUsb", "forgetUsbFolder");
    }

    @Test
    public void backsUpToPickedSdFolder() throws Exception {
        pickBackupForget("pickSdFolder", "getSavedSdFolder", "backupToSd", "forgetSdFolder");
    }

    @Test
    public void zipsAndRestoresDroppingSingleTopFolder() throws Exception {
        File parent = new File(files, "parent");
        write(new File(parent, "Backup/a.json"), "{\"a\":1}");
        write(new File(parent, "Backup/photos/1.txt"), "one");
        String uri = ok("createZip", "sourceDir", parent.getPath(), "zipName", "backup.zip").getString("uri");
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.zip");
        assertEquals("file://" + zip.getAbsolutePath(), uri);
        assertEquals(List.of("Backup/a.json", "Backup/photos/1.txt"), entries(zip));

        File dest = new File(files, "restore");
        JSObject res = ok("extractZip", "zipUri", uri, "destDir", dest.getPath(), "zipSize", zip.length());
        assertEquals(2, res.getInt("filesExtracted"));
        assertTrue(res.getBoolean("rootFound"));
        assertEquals("one", new String(Files.readAllBytes(new File(dest, "photos/1.txt").toPath())));
        assertTrue(new File(dest, "a.json").isFile());
    }

    @Test
    public void extractSkipsEscapingEntriesAndRefuses() throws Exception {
        File zip = new File(files, "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"../evil.txt", "ok.txt"}) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(name.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        File dest = new File(files, "in/dest");
        JSObject res = ok("extractZip", "zipUri", Uri.fromFile(zip).toString(), "destDir", dest.getPath());
        assertEquals(1, res.getInt("skippedUnsafe"));
        assertEquals(1, res.getInt("filesExtracted"));
        assertFalse(new File(files, "in/evil.txt").exists());

        long tooBig = dest.getUsableSpace() / 3 + 1_000_000;
        String refused = call("extractZip", "zipUri", Uri.fromFile(zip).toString(), "destDir", dest.getPath(),
                "zipSize", tooBig).getErrorMessage();
        assertTrue(refused, refused.startsWith("Not enough free storage space to restore this backup."));
        assertEquals("Missing zipUri or destDir", call("extractZip", "zipUri", Uri.fromFile(zip).toString()).getErrorMessage());
    }

    @Test
    public void reportsFolderSize() throws Exception {
        assertEquals(2 + 7, ok("getFolderSize", "sourceDir", "file://" + data).getLong("bytes"));
    }
}
