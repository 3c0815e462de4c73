/*
 * Runs the FolderAccess plugin through MainActivity against an ExternalStorageProvider from the
 * stubs package, rooted at a directory inside the app files dir. setUp registers the provider over
 * that directory and lays out Documents/Traps with a.json and sub/b.txt, plus an empty
 * Documents/Dest, so every test starts from the same tree. Calls are built from alternating key
 * and value arguments, and ok asserts that a call resolved before returning its result. The tests
 * cover tree URIs and listings, text reads, copies between trees and to local storage, renaming,
 * refusing a display name that leaves the copy target, and missing arguments.
 */
package com.fenrara.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.DocumentsContract.Document;

import com.fenrara.app.MainActivity;
import com.fenrara.app.stubs.ExternalStorageProvider;
import com.fenrara.app.stubs.ExternalStorageSetup;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.work.testing.WorkManagerTestInitHelper;

/** FolderAccess through the bridge over the external-storage documents provider stand-in (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class FolderAccessTest {

    /**
     * A percent-encoded tree URI for primary:Documents/, where %3A is a colon and %2F a slash.
     * Tests append a folder name to it.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2F";

    private MainActivity bridge;
    private File storage;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get();
        storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage");
        // The files below are written under this same storage root.
        ExternalStorageSetup.register(storage);
        // The text has non-ASCII letters, so its UTF-8 byte size differs from its character count.
        write("Documents/Traps/a.json", "{\"trap\":\"ÅØ\"}");
        write("Documents/Traps/sub/b.txt", "bb");
        new File(storage, "Documents/Dest").mkdirs();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private JSObject ok(String method, Object... keyValues) throws Exception {
        PluginCall call = call(method, keyValues);
        assertTrue(method + ": " + call.outcome(), call.isResolved());
        return call.getResult();
    }

    private PluginCall call(String method, Object... keyValues) throws Exception {
        JSObject data = new JSObject();
        // Arguments must come in key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and none gives an empty payload.
        for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
        return bridge.callPlugin("FolderAccess", method, data);
    }

    @Test
    public void folderUriListsTreeAndReadsText() throws Exception {
        String tree = ok("getFolderUri", "folderName", "Traps").getString("uri");
        assertEquals(TREE + "Traps", tree);

        // The listing is recursive and comes in this order: a.json, sub, then sub/b.txt, with
        // paths relative to the tree.
        JSONArray files = ok("listAllFiles", "path", tree).getJSONArray("files");
        assertEquals(3, files.length());
        JSONObject a = files.getJSONObject(0);
        JSONObject sub = files.getJSONObject(1);
        JSONObject b = files.getJSONObject(2);
        assertEquals("a.json", a.getString("name"));
        assertFalse(a.getBoolean("isDirectory"));
        // Size is counted in bytes, not characters.
        assertEquals("{\"trap\":\"ÅØ\"}".getBytes(StandardCharsets.UTF_8).length, a.getLong("size"));
        assertTrue(sub.getBoolean("isDirectory"));
        assertEquals("sub", sub.getString("path"));
        assertEquals("sub/b.txt", b.getString("path"));
        assertEquals(2, b.getLong("size"));
        // Each entry's uri encodes the file's full document path.
        assertTrue(b.getString("uri").endsWith("%2FTraps%2Fsub%2Fb.txt"));

        assertEquals("{\"trap\":\"ÅØ\"}", ok("readFile", "uri", a.getString("uri")).getString("data"));
    }

    @Test
    public void copiesTreesAndRenamesFolder() throws Exception {
        // Only files are counted, a.json and b.txt, not the sub directory.
        assertEquals(2, ok("copyFolder", "srcUri", TREE + "Traps", "destUri", TREE + "Dest").getInt("copiedCount"));
        assertEquals("bb", new String(Files.readAllBytes(new File(storage, "Documents/Dest/sub/b.txt").toPath())));

        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local");
        JSObject res = ok("copyFolderToLocal", "srcUri", TREE + "Traps", "destPath", "file://" + local);
        assertEquals(2, res.getInt("copiedCount"));
        assertEquals(0, res.getInt("failedCount"));
        assertTrue(new File(local, "sub/b.txt").isFile());

        // The new uri is a document URI for the renamed folder, and the old folder no longer
        // exists.
        String newUri = ok("renameFolder", "uri", TREE + "Dest", "newName", "Pots").getString("newUri");
        assertTrue(newUri, newUri.endsWith("/document/primary%3ADocuments%2FPots"));
        assertTrue(new File(storage, "Documents/Pots/a.json").isFile());
        assertFalse(new File(storage, "Documents/Dest").exists());
    }

    /** A provider that names a.json "../evil.txt", as a hostile one could. */
    public static class HostileNames extends ExternalStorageProvider {
        @Override
        public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
            Cursor in = super.queryDocument(documentId, projection);
            MatrixCursor out = new MatrixCursor(in.getColumnNames());
            while (in.moveToNext()) {
                Object[] row = new Object[in.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = in.getString(i);
                int name = in.getColumnIndex(Document.COLUMN_DISPLAY_NAME);
                if (name >= 0 && "a.json".equals(row[name])) row[name] = "../evil.txt";
                out.addRow(row);
            }
            return out;
        }
    }

    @Test
    public void copyToLocalRefusesNamesLandingOutside() throws Exception {
        // HostileNames is built from the same provider info and pointed at the same storage, so
        // this test's copy reads its names.
        Robolectric.buildContentProvider(HostileNames.class)
                .create(ExternalStorageProvider.providerInfo(bridge.getPackageName())).get().setRoot(storage);
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out/local");
        // a.json's new name would land in out/, outside local, so it fails and only b.txt is
        // copied.
        JSObject res = ok("copyFolderToLocal", "srcUri", TREE + "Traps", "destPath", local.getPath());
        assertEquals(1, res.getInt("copiedCount"));
        assertEquals(1, res.getInt("failedCount"));
        assertFalse(new File(local.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void missingArgumentsAreRejected() throws Exception {
        // Each call leaves out a required argument and is rejected with that method's own message.
        assertEquals("Missing source or destination URI", call("copyFolder", "srcUri", TREE + "Traps").getErrorMessage());
        assertEquals("No path provided", call("listAllFiles").getErrorMessage());
        assertEquals("Missing uri", call("readFile").getErrorMessage());
        assertEquals("Missing parameters", call("renameFolder", "uri", TREE + "Traps").getErrorMessage());
    }
}
