/*
 * Backs a Capacitor plugin that restores a backup zip into a local directory, builds zips of a
 * local directory (into the cache, a USB folder or an SD folder), detects a connected USB device,
 * and lets the user choose and keep writable document-tree folders. One SharedPreferences file
 * holds all shared state: a remembered device id and the two saved tree URIs. pickUsbFolder or
 * pickSdFolder must succeed before backupToUsb or backupToSd, because the picker callbacks store
 * the tree URI and take the persistable permission those writes depend on. getSavedUsbFolder and
 * getSavedSdFolder check that this permission is still held. Every zip writer goes through
 * zipDirectory, so entry naming is decided in one place.
 */
package com.fenrara.app.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import androidx.documentfile.provider.DocumentFile;

import unnamed.ActivityResult;
import unnamed.BackupService;

@CapacitorPlugin(name = "UsbBackup")
public class UsbBackup extends Plugin {

    private static final String TAG = "UsbBackup";
    /**
     * Name of the SharedPreferences file that every stored value in this class is read from and
     * written to; the three keys below are the only entries used here.
     */
    private static final String PREFS = "FenraRaUSB";
    /**
     * Holds a string made by getDeviceId. It is set by rememberDevice and removed by forgetUsb.
     */
    private static final String KEY_REMEMBERED_DEVICE = "remembered_device_id";
    /**
     * The tree-URI keys hold Uri strings saved by the picker callbacks. They are removed by the
     * forget methods, and by a backup that finds its tree unwritable.
     */
    private static final String KEY_USB_TREE_URI = "usb_tree_uri";
    private static final String KEY_SD_TREE_URI  = "sd_tree_uri";

    @Override
    public void load() { Log.d(TAG, "UsbBackup plugin loaded"); }

    /**
     * Two drives of the same model give the same id, so "remembered" means that model, not one
     * unit. Example: vendor 1234, product 5678 gives "1234:5678".
     */
    private String getDeviceId(UsbDevice device) {
        return device.getVendorId() + ":" + device.getProductId();
    }

/**
 * Restores a backup by copying the zip at a content or file URI into a temp file, then extracting
 * each file entry under destDir. The copy is needed because ZipFile reads from a File, not from a
 * stream. A failure on one entry is counted and logged, and the other entries still run; only
 * setup or read errors reject the whole call.
 */
@PluginMethod
public void extractZip(PluginCall call) {
    String zipUriStr = call.getString("zipUri");
    String destDir   = call.getString("destDir");
    if (zipUriStr == null || destDir == null) {
        call.reject("Missing zipUri or destDir");
        return;
    }

    File tempZip = null;
    List<String> extractedSample = new ArrayList<>();  // first few paths written, for debugging
    int filesExtracted = 0;
    int failed = 0;
    int skippedUnsafe = 0;   // entries that tried to escape destDir (zip-slip attempts)

    try {
        Uri     zipUri   = Uri.parse(zipUriStr);
        File    destRoot = new File(destDir.startsWith("file://") ? destDir.substring(7) : destDir);
        boolean createdNow = destRoot.mkdirs();  // fine if it already exists
        // The trailing separator makes the containment check exact. For example, with dest
        // "/data/r", a path "/data/r2/x" must not pass as inside it, and "/data/r/" rules that
        // out.
        String  destCanon  = destRoot.getCanonicalPath() + File.separator;

        Log.d(TAG, "extractZip: zipUri=" + zipUri
                + " destRoot=" + destRoot.getAbsolutePath()
                + " (canonical=" + destCanon + ", freshlyCreated=" + createdNow
                + ", exists=" + destRoot.exists() + ", canWrite=" + destRoot.canWrite() + ")");

// zipSize is optional; the 0 default skips the space check. Example: a zipSize of 200_000_000
// needs 600_000_000 bytes, so the message says "600MB".
Long zipSizeHint = call.getLong("zipSize", 0L);
        if (zipSizeHint != null && zipSizeHint > 0) {
            long neededBytes = zipSizeHint * 3L;
            long availableBytes = destRoot.getUsableSpace();
            Log.d(TAG, "extractZip: space check - zipSize=" + zipSizeHint
                    + " needed~=" + neededBytes
                    + " available=" + availableBytes);
            if (availableBytes < neededBytes) {
                call.reject("Not enough free storage space to restore this backup. Needs "
                    + "roughly " + (neededBytes / 1_000_000) + "MB free, only "
                    + (availableBytes / 1_000_000) + "MB available. Free up some space "
                    + "(old FenraRa_N folders, downloaded files) and try again.");
                return;
            }
        }

        // The temp file goes in the app cache and is deleted in the finally block on success and
        // on failure. Early returns before this line leave tempZip null, so there is nothing to
        // delete.
        tempZip = File.createTempFile("restore_", ".zip", getContext().getCacheDir());
        try (InputStream in = getContext().getContentResolver().openInputStream(zipUri);
             OutputStream out = new FileOutputStream(tempZip)) {
            // openInputStream may return null. Turning that into an IOException sends it to the
            // outer catch, which rejects the call.
            if (in == null) throw new IOException("Could not open zip for reading: " + zipUri);
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        }
        Log.d(TAG, "extractZip: copied zip to temp file " + tempZip + " (" + tempZip.length() + " bytes)");

        try (ZipFile zip = new ZipFile(tempZip)) {
            // The entries are listed once, so the prefix search and the loop see the same list.
            // totalEntries counts directory entries as well as files.
            List<? extends ZipEntry> entries = Collections.list(zip.entries());
            Log.d(TAG, "extractZip: zip has " + entries.size() + " total entries (files + dirs)");

            String stripPrefix = findCommonRootPrefix(entries);
            Log.d(TAG, "extractZip: stripPrefix=" + (stripPrefix == null ? "<none>" : "'" + stripPrefix + "'"));

            byte[] buf = new byte[65536];
            for (java.util.zip.ZipEntry entry : entries) {
                // Directory entries are not created here; any parents a file needs are made just
                // before it is written.
                if (entry.isDirectory()) continue;

                String relativePath = entry.getName();
                // Stripping the shared top folder puts its contents directly under destRoot, e.g.
                // "backup/data.json" becomes "data.json".
                if (stripPrefix != null && relativePath.startsWith(stripPrefix)) {
                    relativePath = relativePath.substring(stripPrefix.length());
                }
                // An entry whose whole name equals the prefix would map to destRoot itself, so it
                // is skipped.
                if (relativePath.isEmpty()) continue;

                File outFile = new File(destRoot, relativePath);

                // --- Zip-slip guard ---
                // A malicious or malformed zip could contain an entry like "../../etc/passwd"
                // would overwrite things outside destDir if we naively trust the name.
                // getCanonicalPath() resolves all ".." and symlinks, so check it's still inside.
                if (!outFile.getCanonicalPath().startsWith(destCanon)) {
                    Log.w(TAG, "Skipping unsafe zip entry: " + entry.getName());
                    skippedUnsafe++;
                    continue;
                }

                try {
                    File parent = outFile.getParentFile();
                    // The mkdirs result is not checked. If the parent cannot be made,
                    // FileOutputStream throws, and the entry is counted in failed.
                    if (parent != null) parent.mkdirs();
                    try (InputStream in = zip.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(outFile)) {
                        int len;
                        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                    }
                    filesExtracted++;
                    // Only the first 15 written paths are kept, which bounds the size of the debug
                    // log line.
                    if (extractedSample.size() < 15) extractedSample.add(relativePath);
                } catch (Exception writeErr) {
                    // A write error is caught per entry so one bad entry does not stop the
                    // restore; the caller sees it through the failed count.
                    failed++;
                    Log.e(TAG, "extractZip: failed writing entry '" + entry.getName()
                          + "' -> " + outFile, writeErr);
                }
            }

            Log.d(TAG, "✅ Extracted " + filesExtracted + " files to " + destRoot
                   + " (failed=" + failed + ", skippedUnsafe=" + skippedUnsafe
                   + ", totalEntries=" + entries.size() + ")");
            Log.d(TAG, "extractZip: sample written paths: " + extractedSample);

            JSObject res = new JSObject();
            res.put("filesExtracted", filesExtracted);
            res.put("failed", failed);
            res.put("skippedUnsafe", skippedUnsafe);
            res.put("totalEntries", entries.size());
            // rootFound tells the caller whether a shared top folder was stripped from entry
            // names.
            res.put("rootFound", stripPrefix != null);
            call.resolve(res);
        }

    } catch (Exception e) {
        Log.e(TAG, "extractZip failed", e);
        call.reject("Extract failed: " + e.getMessage());
    } finally {
        // The finally block runs after resolve and after reject alike. A failed delete is only
        // logged, because the call's result is already settled.
        if (tempZip != null && !tempZip.delete())
            Log.w(TAG, "extractZip: could not delete temp file " + tempZip);
    }
}

/**
 * Returns the first path segment plus "/" when every file entry sits under that one folder.
 * Otherwise it returns null. Example: "b/a.json" and "b/img/x.png" give "b/". Adding "top.json"
 * makes its segment "top.json", so the result is null.
 */
private String findCommonRootPrefix(java.util.List<? extends java.util.zip.ZipEntry> entries) {
    java.util.List<String> fileNames = new java.util.ArrayList<>();
    for (java.util.zip.ZipEntry e : entries) {
        if (!e.isDirectory()) fileNames.add(e.getName());
    }
    // A zip with no file entries has no prefix, so nothing is stripped.
    if (fileNames.isEmpty()) return null;

    String firstSegment = fileNames.get(0);
    if (firstSegment.contains("/")) {
        firstSegment = firstSegment.substring(0, firstSegment.indexOf('/'));
    }

    boolean allSameRoot = true;
    boolean anyNested = false;
    for (String name : fileNames) {
        String seg = name.contains("/") ? name.substring(0, name.indexOf('/')) : name;
        if (!seg.equals(firstSegment)) allSameRoot = false;
        if (name.contains("/")) anyNested = true;
    }
    // anyNested is required because a single top-level file, such as only "data.json", would
    // otherwise count as its own common root and be stripped to an empty name.
    return (allSameRoot && anyNested) ? (firstSegment + "/") : null;
}


    // ------------------------- USB -------------------------

    @PluginMethod
    public void getConnectedUsb(PluginCall call) {
        // Reports only one device, the first value the device map yields. An empty map is reported
        // as connected=false with no other fields.
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String rememberedDeviceId = prefs.getString(KEY_REMEMBERED_DEVICE, null);
        String savedTreeUri = prefs.getString(KEY_USB_TREE_URI, null);

        JSObject result = new JSObject();
        if (deviceList.isEmpty()) {
            result.put("connected", false);
        } else {
            UsbDevice device = deviceList.values().iterator().next();
            String deviceId = getDeviceId(device);

            result.put("connected", true);
            result.put("deviceId", deviceId);
            result.put("productName", device.getProductName() != null ? device.getProductName() : "USB Drive");
            // With no remembered id, equals(null) is false, so isRemembered is false.
            result.put("isRemembered", deviceId.equals(rememberedDeviceId));
            // hasSavedFolder only says that a URI string is stored. Whether its permission is
            // still held is checked by getSavedUsbFolder.
            result.put("hasSavedFolder", savedTreeUri != null);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void rememberDevice(PluginCall call) {
        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // The id stored comes from the same first-device choice that getConnectedUsb uses, so the
        // two agree when one device is plugged in.
        if (deviceList.isEmpty()) { call.reject("No USB device connected"); return; }

        UsbDevice device = deviceList.values().iterator().next();
        String deviceId = getDeviceId(device);

        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_REMEMBERED_DEVICE, deviceId).apply();

        JSObject result = new JSObject();
        result.put("deviceId", deviceId);
        call.resolve(result);
    }

    @PluginMethod
    public void forgetUsb(PluginCall call) {
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY_REMEMBERED_DEVICE).apply();
        call.resolve();
    }

    @PluginMethod
    public void pickUsbFolder(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The call is held open until the picker returns and is then passed to handleFolderPicked,
        // which is looked up by this name.
        startActivityForResult(call, intent, "handleFolderPicked");
    }

    @ActivityCallback
    private void handleFolderPicked(PluginCall call, ActivityResult result) {
        // A cancelled picker or empty result rejects the call and leaves any previously saved
        // folder untouched.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("No folder selected");
            return;
        }
        Uri treeUri = result.getData().getData();
        if (treeUri == null) { call.reject("No URI returned from picker"); return; }

        // Taking the persistable grant keeps access across app restarts. getSavedUsbFolder looks
        // for exactly this grant.
        getContext().getContentResolver().takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        );

        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_USB_TREE_URI, treeUri.toString()).apply();

        JSObject ret = new JSObject();
        ret.put("uri", treeUri.toString());
        call.resolve(ret);
    }

    @PluginMethod
    public void getSavedUsbFolder(PluginCall call) {
        String savedUri = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_USB_TREE_URI, null);
        JSObject result = new JSObject();
        if (savedUri == null) { result.put("hasFolder", false); call.resolve(result); return; }

        Uri treeUri = Uri.parse(savedUri);
        boolean valid = false;
        // The saved folder counts as valid only if a persisted grant with write access exists for
        // that exact URI. A saved string without a grant gives hasFolder=false, and the stored key
        // is kept.
        for (android.content.UriPermission p :
                getContext().getContentResolver().getPersistedUriPermissions()) {
            if (p.getUri().equals(treeUri) && p.isWritePermission()) { valid = true; break; }
        }
        result.put("hasFolder", valid);
        if (valid) result.put("uri", savedUri);
        call.resolve(result);
    }

    @PluginMethod
    public void forgetUsbFolder(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String savedUri = prefs.getString(KEY_USB_TREE_URI, null);

        if (savedUri != null) {
            // A failed release is only logged. The key is removed either way, so the app stops
            // offering that folder.
            try {
                Uri treeUri = Uri.parse(savedUri);
                getContext().getContentResolver().releasePersistableUriPermission(
                        treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
            } catch (Exception e) {
                Log.w(TAG, "Could not release URI permission: " + e.getMessage());
            }
            prefs.edit().remove(KEY_USB_TREE_URI).apply();
        }

        call.resolve();
    }

    /**
     * Writes sourceDir as FenraRa/<zipName> inside the saved USB folder, replacing any file of
     * that name.
     */
    @PluginMethod
    public void backupToUsb(PluginCall call) {
        // Checks inputs and the saved tree, gets or makes the backup folder in it, creates a new
        // document, and streams the zip into it. It then replaces any older file of that name.
        // Each error path rejects the call.
        String sourceDir = call.getString("sourceDir");
        String zipName = call.getString("zipName");

        if (sourceDir == null || zipName == null) {
            call.reject("Missing sourceDir or zipName");
            return;
        }

        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String savedUri = prefs.getString(KEY_USB_TREE_URI, null);
        if (savedUri == null) {
            call.reject("No USB folder saved - call pickUsbFolder first");
            return;
        }

        try {
            Uri treeUri = Uri.parse(savedUri);
            DocumentFile tree = DocumentFile.fromTreeUri(getContext(), treeUri);

            // An unwritable tree clears the saved URI, so the next getConnectedUsb or
            // getSavedUsbFolder shows no folder and the user must pick again.
            if (!tree.canWrite()) {
                getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().remove(KEY_USB_TREE_URI).apply();
                call.reject("USB folder is not writable - please plug in the USB drive and try again");
                return;
            }

            // Creates the FenraRa folder if missing, reuses it if it already exists.
            DocumentFile ttFolder = tree.findFile("FenraRa");
            // A plain file with the folder's name is not reused; a directory is created instead.
            if (ttFolder == null || !ttFolder.isDirectory()) {
                ttFolder = tree.createDirectory("FenraRa");
            }
            if (ttFolder == null) { call.reject("Could not create FenraRa folder on USB"); return; }

            // A zip with this name already in FenraRa/ is kept until the new one is complete.
            DocumentFile existing = ttFolder.findFile(zipName);

            // Create the zip file inside FenraRa/ (under another name while the old one is there)
            Uri createdUri = null;
            // Errors from createDocument are swallowed here. A null result is turned into a reject
            // just below.
            try {
                createdUri = android.provider.DocumentsContract.createDocument(
                        getContext().getContentResolver(), ttFolder.getUri(), "application/zip", zipName);
            } catch (Exception ignored) {}
            DocumentFile outUsb = createdUri != null
                    ? DocumentFile.fromSingleUri(getContext(), createdUri)
                    : null;
            if (outUsb == null) { call.reject("Could not create zip file on USB"); return; }

            if (sourceDir.startsWith("file://")) sourceDir = sourceDir.substring(7);
            java.io.OutputStream out = getContext().getContentResolver()
                    .openOutputStream(outUsb.getUri());
            // A null stream becomes an IOException, so the outer catch reports it as a write
            // failure.
            if (out == null) throw new IOException("Could not open output stream to USB");

            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out))) {
                zipDirectory(new File(sourceDir), "", zos);
            } catch (IOException e) {
                // The partial zip is dropped; an older backup of this name stays as it was.
                try {
                    android.provider.DocumentsContract.deleteDocument(getContext().getContentResolver(), outUsb.getUri());
                } catch (Exception ignored) {}
                // The rethrow sends the error to the outer catch, which rejects the call with its
                // message.
                throw e;
            }

            // The new zip is complete: the older one is deleted and the new one takes its name.
            // A failed delete or rename is ignored and the new zip keeps the name it got.
            if (existing != null) {
                try {
                    android.provider.DocumentsContract.deleteDocument(
                            getContext().getContentResolver(), existing.getUri());
                    Uri renamed = android.provider.DocumentsContract.renameDocument(
                            getContext().getContentResolver(), outUsb.getUri(), zipName);
                    if (renamed != null) outUsb = DocumentFile.fromSingleUri(getContext(), renamed);
                } catch (Exception ignored) {}
            }

            Log.d(TAG, "✅ Backup written to USB: " + outUsb.getUri());
            JSObject res = new JSObject();
            res.put("success", true);
            // The URI returned is the one after any rename, or the created document's URI if the
            // rename was skipped or failed.
            res.put("uri", outUsb.getUri().toString());
            call.resolve(res);

        } catch (Exception e) {
            Log.e(TAG, "USB write failed", e);
            call.reject("Write failed: " + e.getMessage());
        }
    }

        // ------------------------- SD card -------------------------

        @PluginMethod
        public void pickSdFolder(PluginCall call) {
            // Same flow as pickUsbFolder; the result goes to handleSdFolderPicked and is stored
            // under the SD key, so the USB and SD choices stay independent.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(call, intent, "handleSdFolderPicked");
        }

        @ActivityCallback
        private void handleSdFolderPicked(PluginCall call, ActivityResult result) {
            // A cancelled or empty picker result rejects the call and leaves any saved SD folder
            // as it was.
            if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                call.reject("No folder selected");
                return;
            }
            Uri treeUri = result.getData().getData();
            if (treeUri == null) { call.reject("No URI returned from picker"); return; }

            // The persistable grant taken here is what getSavedSdFolder checks for on later runs.
            getContext().getContentResolver().takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_SD_TREE_URI, treeUri.toString()).apply();

            JSObject ret = new JSObject();
            ret.put("uri", treeUri.toString());
            call.resolve(ret);
        }

        @PluginMethod
        public void getSavedSdFolder(PluginCall call) {
            // Valid only when a persisted write grant matches the saved URI exactly, as for the
            // USB folder.
            String savedUri = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_SD_TREE_URI, null);
            JSObject result = new JSObject();
            if (savedUri == null) { result.put("hasFolder", false); call.resolve(result); return; }

            Uri treeUri = Uri.parse(savedUri);
            boolean valid = false;
            for (android.content.UriPermission p :
                    getContext().getContentResolver().getPersistedUriPermissions()) {
                if (p.getUri().equals(treeUri) && p.isWritePermission()) { valid = true; break; }
            }
            result.put("hasFolder", valid);
            if (valid) result.put("uri", savedUri);
            call.resolve(result);
        }

        @PluginMethod
        public void forgetSdFolder(PluginCall call) {
            SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A failed release is logged and the SD key is still removed.
            String savedUri = prefs.getString(KEY_SD_TREE_URI, null);
            if (savedUri != null) {
                try {
                    Uri treeUri = Uri.parse(savedUri);
                    getContext().getContentResolver().releasePersistableUriPermission(
                            treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                } catch (Exception e) {
                    Log.w(TAG, "Could not release SD URI permission: " + e.getMessage());
                }
                prefs.edit().remove(KEY_SD_TREE_URI).apply();
            }
            call.resolve();
        }

        @PluginMethod
        public void backupToSd(PluginCall call) {
            // Mirrors backupToUsb step for step, but reads and clears the SD tree key, and its
            // error messages name the SD card.
            String sourceDir = call.getString("sourceDir");
            String zipName = call.getString("zipName");

            if (sourceDir == null || zipName == null) {
                call.reject("Missing sourceDir or zipName");
                return;
            }

            SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String savedUri = prefs.getString(KEY_SD_TREE_URI, null);
            if (savedUri == null) {
                call.reject("No SD folder saved - call pickSdFolder first");
                return;
            }

            try {
                Uri treeUri = Uri.parse(savedUri);
                DocumentFile tree = DocumentFile.fromTreeUri(getContext(), treeUri);
                // An unwritable SD tree clears the saved SD URI, so pickSdFolder must run again
                // before the next backup.
                if (!tree.canWrite()) {
                    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().remove(KEY_SD_TREE_URI).apply();
                    call.reject("SD folder is not writable - please check your SD card and try again");
                    return;
                }

                DocumentFile ttFolder = tree.findFile("FenraRa");
                if (ttFolder == null || !ttFolder.isDirectory()) {
                    ttFolder = tree.createDirectory("FenraRa");
                }
                if (ttFolder == null) { call.reject("Could not create FenraRa folder on SD card"); return; }

                // Any existing file of this name is found before the new document is created. It
                // is replaced only after the new zip is fully written.
                DocumentFile existing = ttFolder.findFile(zipName);

                Uri createdUri = null;
                try {
                    createdUri = android.provider.DocumentsContract.createDocument(
                            getContext().getContentResolver(), ttFolder.getUri(), "application/zip", zipName);
                } catch (Exception ignored) {}
                DocumentFile outSd = createdUri != null
                        ? DocumentFile.fromSingleUri(getContext(), createdUri)
                        : null;
                if (outSd == null) { call.reject("Could not create zip file on SD card"); return; }

                if (sourceDir.startsWith("file://")) sourceDir = sourceDir.substring(7);
                java.io.OutputStream out = getContext().getContentResolver()
                        .openOutputStream(outSd.getUri());
                if (out == null) throw new IOException("Could not open output stream to SD card");

                try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out))) {
                    zipDirectory(new File(sourceDir), "", zos);
                } catch (IOException e) {
                    try {
                        // On a zip error the partial document is deleted and the older file, if
                        // any, is left as it was.
                        android.provider.DocumentsContract.deleteDocument(getContext().getContentResolver(), outSd.getUri());
                    } catch (Exception ignored) {}
                    throw e;
                }

                // The delete and rename errors are swallowed; outSd keeps the created document's
                // URI if the rename does not return one.
                if (existing != null) {
                    try {
                        android.provider.DocumentsContract.deleteDocument(
                                getContext().getContentResolver(), existing.getUri());
                        Uri renamed = android.provider.DocumentsContract.renameDocument(
                                getContext().getContentResolver(), outSd.getUri(), zipName);
                        if (renamed != null) outSd = DocumentFile.fromSingleUri(getContext(), renamed);
                    } catch (Exception ignored) {}
                }

                Log.d(TAG, "✅ Backup written to SD: " + outSd.getUri());
                JSObject res = new JSObject();
                res.put("success", true);
                res.put("uri", outSd.getUri().toString());
                call.resolve(res);

            } catch (Exception e) {
                Log.e(TAG, "SD write failed", e);
                call.reject("Write failed: " + e.getMessage());
            }
        }

// Reports the total size in bytes of sourceDir.
@PluginMethod
public void getFolderSize(PluginCall call) {
    String sourceDir = call.getString("sourceDir");
    if (sourceDir == null) {
        call.reject("Missing sourceDir");
        return;
    }
    try {
        if (sourceDir.startsWith("file://")) sourceDir = sourceDir.substring(7);
        long bytes = BackupService.folderSize(new File(sourceDir));
        JSObject res = new JSObject();
        res.put("bytes", bytes);
        call.resolve(res);
    } catch (Exception e) {
        Log.e(TAG, "getFolderSize failed", e);
        call.reject("getFolderSize failed: " + e.getMessage());
    }
}

@PluginMethod
public void createZip(PluginCall call) {
    // Writes the zip into the app cache under zipName. Any cache file of that name is overwritten,
    // because FileOutputStream truncates it.
    String sourceDir = call.getString("sourceDir");
    String zipName = call.getString("zipName");

    if (sourceDir == null || zipName == null) {
        call.reject("Missing sourceDir or zipName");
        return;
    }

    try {
        if (sourceDir.startsWith("file://")) sourceDir = sourceDir.substring(7);

        File zipOut = new File(getContext().getCacheDir(), zipName);
        try (FileOutputStream fos = new FileOutputStream(zipOut);
             ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {
            zipDirectory(new File(sourceDir), "", zos);
        }

        JSObject res = new JSObject();
        res.put("uri", "file://" + zipOut.getAbsolutePath());
        call.resolve(res);
    } catch (Exception e) {
        Log.e(TAG, "createZip failed", e);
        call.reject("Zip creation failed: " + e.getMessage());
    }
}

    /**
     * All three zip writers pass an empty prefix and share this one call into
     * BackupService.addToZip, so entry naming is the same for cache, USB and SD zips.
     */
    private void zipDirectory(File dir, String prefix, ZipOutputStream zos) throws IOException {
        BackupService.addToZip(dir, prefix, zos);
    }

}
