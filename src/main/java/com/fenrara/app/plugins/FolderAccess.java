/*
 * Each plugin method takes URI strings from the web layer and wraps them as DocumentFile trees. It
 * then builds a URI, walks a tree, copies it, reads a file or renames a folder, and resolves a
 * JSObject or rejects with a message. Three recursive helpers do the walking, each going
 * depth-first over listFiles. copyRecursive copies into another SAF tree and stops at the first
 * file it cannot create; copyToLocalRecursive copies into a java.io.File directory and counts
 * failures instead of stopping; traverseFolder flattens a tree into a list. MIME type and size
 * come from column lookups through BackupService.
 */
package com.fenrara.app.plugins;

import android.provider.DocumentsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.documentfile.provider.DocumentFile;

import unnamed.BackupService;

/**
 * FolderAccess
 *
 * Plugin for working with folders through Android's Storage Access Framework.
 * Key responsibilities:
 * 1. Building document tree URIs under the primary Documents folder.
 * 2. Recursively copying files between SAF folders and into local storage.
 * 3. Reading file contents from SAF URIs as UTF-8 text.
 * 4. Listing folder contents recursively and renaming folders.
 */
@CapacitorPlugin(name = "FolderAccess")
public class FolderAccess extends Plugin {

    /**
     * Returns the number of files copied from srcFile's subtree into destParent; folders are not
     * counted. For a source holding a.txt and sub/b.txt, the result is 2, and sub is created under
     * destParent.
     */
    private int copyRecursive(android.content.Context context, DocumentFile srcFile, DocumentFile destParent) throws java.io.IOException {
        int count = 0;
        DocumentFile[] children = srcFile.listFiles();
        for (DocumentFile child : children) {
            if (child.isDirectory()) {
                String dirName = child.getName();
                DocumentFile createdDir = destParent.createDirectory(dirName);
                // If the provider cannot create the folder, its whole subtree is skipped with no
                // error and no count.
                if (createdDir != null) {
                    count += copyRecursive(context, child, createdDir);
                }
            } else {
                android.net.Uri sourceUri = child.getUri();
                try (java.io.InputStream in = context.getContentResolver().openInputStream(sourceUri)) {
                    android.content.ContentResolver resolver = context.getContentResolver();
                    String mimeType = BackupService.queryString(context, "mime_type", sourceUri);
                    // A directory MIME type is not passed on to createDocument
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) mimeType = null;
                    String displayName = child.getName();
                    android.net.Uri destUri = destParent.getUri();
                    android.net.Uri createdUri = null;
                    try {
                        createdUri = android.provider.DocumentsContract.createDocument(
                                context.getContentResolver(), destUri, mimeType, displayName);
                    } catch (Exception ignored) {}
                    // A failed createDocument is swallowed and shows up here as a null URI. The
                    // IOException then rejects the whole copyFolder call, and files copied before
                    // it stay where they are.
                    DocumentFile createdFile = createdUri != null ? DocumentFile.fromSingleUri(context, createdUri) : null;
                    if (createdFile == null) throw new java.io.IOException("Could not create " + displayName);
                    android.net.Uri createdFileUri = createdFile.getUri();
                    try (java.io.OutputStream out = resolver.openOutputStream(createdFileUri)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        // Copies in 8 KB chunks until read returns zero or -1.
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * counts is shared across the recursion: counts[0] collects files copied and counts[1]
     * collects entries skipped or failed, so the top-level caller reads the totals from one array.
     */
    private void copyToLocalRecursive(android.content.Context context, DocumentFile folder, java.io.File destDir, int[] counts) {
        for (DocumentFile child : folder.listFiles()) {
            String name = child.getName();
            if (name == null || name.isEmpty()) continue;

            // Rejects names that resolve outside destDir. With destDir /data/x, a name of ..
            // resolves to /data, which does not start with /data/x/, so it is skipped and counted
            // as failed.
            if (!isWithinDir(destDir, new java.io.File(destDir, name))) {
                counts[1]++;
                android.util.Log.w("FolderAccess", "copyFolderToLocal: skipped entry outside destination: " + name);
                continue;
            }

            if (child.isDirectory()) {
                java.io.File subDir = new java.io.File(destDir, name);
                // If the folder cannot be made, each file below it fails when opened and is
                // counted in counts[1].
                subDir.mkdirs();
                copyToLocalRecursive(context, child, subDir, counts);
            } else {
                java.io.File outFile = new java.io.File(destDir, name);
                try {
                    try (java.io.InputStream in = context.getContentResolver().openInputStream(child.getUri());
                         java.io.OutputStream out = new java.io.FileOutputStream(outFile)) {
                        // A null stream from the resolver becomes an IOException, so it is counted
                        // as a failure like any other.
                        if (in == null) throw new java.io.IOException("Could not open " + child.getUri());
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        counts[0]++;
                    }
                } catch (Exception e) {
                    // Per-file errors are logged and counted, and the walk continues with the next
                    // entry.
                    counts[1]++;
                    android.util.Log.w("FolderAccess", "copyFolderToLocal: failed on " + name, e);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. A separator is
     * appended to the base so that /data/x does not match a sibling such as /data/xyz.
     */
    private static boolean isWithinDir(java.io.File dir, java.io.File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
            return target.startsWith(prefix);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Appends each entry before its children, so a folder always precedes its contents in
     * outputArray. path is the slash-joined chain of names from the root, for example sub/b.txt.
     */
    private void traverseFolder(DocumentFile folder, String currentPath, JSArray outputArray) {
        for (DocumentFile child : folder.listFiles()) {
            String childName = child.getName();
            String relativePath = currentPath.isEmpty() ? childName : currentPath + "/" + childName;

            JSObject item = new JSObject();
            item.put("name", child.getName());
            item.put("uri", child.getUri().toString());
            item.put("isDirectory", child.isDirectory());
            item.put("path", relativePath);
            // Size comes from the provider's _size column, with 0L passed to
            // BackupService.queryLong as the fallback value.
            item.put("size", BackupService.queryLong(getContext(), child.getUri(), "_size", 0L));
            outputArray.put(item);

            if (child.isDirectory()) {
                traverseFolder(child, relativePath, outputArray);
            }
        }
    }

    @PluginMethod
    public void copyFolder(PluginCall call) {
        String srcUriStr = call.getString("srcUri");
        String destUriStr = call.getString("destUri");
        if (srcUriStr == null || destUriStr == null) { call.reject("Missing source or destination URI"); return; }
        try {
            android.content.Context context = getContext();
            DocumentFile srcDir = DocumentFile.fromTreeUri(context, android.net.Uri.parse(srcUriStr));
            DocumentFile destDir = DocumentFile.fromTreeUri(context, android.net.Uri.parse(destUriStr));
            // Any exception from the helper, including a file that could not be created, rejects
            // the call with its message.
            int count = copyRecursive(context, srcDir, destDir);
            JSObject res = new JSObject(); res.put("copiedCount", count); call.resolve(res);
        } catch (Exception e) { call.reject("Copy error: " + e.getMessage()); }
    }

    @PluginMethod
    public void copyFolderToLocal(PluginCall call) {
        String srcUriStr = call.getString("srcUri");
        String destPathStr = call.getString("destPath");
        if (srcUriStr == null || destPathStr == null) {
            call.reject("Missing srcUri or destPath"); return;
        }
        try {
            android.content.Context context = getContext();
            DocumentFile src = DocumentFile.fromTreeUri(context, android.net.Uri.parse(srcUriStr));
            if (!src.canRead()) { call.reject("Invalid or inaccessible source folder: " + srcUriStr); return; }
            String localPath = destPathStr.startsWith("file://") ? destPathStr.substring(7) : destPathStr;
            java.io.File localDir = new java.io.File(localPath);
            localDir.mkdirs();
            int[] counts = new int[]{0, 0};
            copyToLocalRecursive(context, src, localDir, counts);
            // Per-file failures do not reject the call; they are reported in failedCount alongside
            // copiedCount.
            JSObject res = new JSObject(); res.put("copiedCount", counts[0]); res.put("failedCount", counts[1]); call.resolve(res);
        } catch (Exception e) { call.reject("copyFolderToLocal error: " + e.getMessage()); }
    }

    @PluginMethod
    public void getFolderUri(PluginCall call) {
        String folderName = call.getString("folderName");
        String baseUri = "content://com.android.externalstorage.documents/tree/primary%3ADocuments";
        // Uri.encode also escapes the slash, so a folderName of Backups yields a tree URI ending
        // in primary%3ADocuments%2FBackups. No access check is made here; the string is only
        // built.
        String encodedPath = android.net.Uri.encode("/" + folderName);
        String result = baseUri + encodedPath;
        JSObject res = new JSObject();
        res.put("uri", result);
        call.resolve(res);
    }

    @PluginMethod
    public void listAllFiles(PluginCall call) {
        String folderUriStr = call.getString("path");
        if (folderUriStr == null || folderUriStr.isEmpty()) { call.reject("No path provided"); return; }
        android.content.Context context = getContext();
        DocumentFile root = DocumentFile.fromTreeUri(context, android.net.Uri.parse(folderUriStr));
        // canRead is false when the URI cannot be read with the app's current permissions, which
        // stops the walk before it starts.
        if (!root.canRead()) { call.reject("Invalid or inaccessible path: " + folderUriStr); return; }
        JSArray outputArray = new JSArray();
        traverseFolder(root, "", outputArray);
        JSObject res = new JSObject(); res.put("files", outputArray); call.resolve(res);
    }

    @PluginMethod
    public void readFile(PluginCall call) {
        String uriStr = call.getString("uri");
        if (uriStr == null) { call.reject("Missing uri"); return; }
        try {
            android.net.Uri uri = android.net.Uri.parse(uriStr);
            android.content.ContentResolver cr = getContext().getContentResolver();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream is = cr.openInputStream(uri)) {
                if (is == null) { call.reject("Unable to open file"); return; }
                byte[] buf = new byte[4096];
                int r;
                while ((r = is.read(buf)) != -1) { bos.write(buf, 0, r); }
            }
            // The whole file is held in memory and decoded as UTF-8, the only encoding handled
            // here.
            String content = bos.toString("UTF-8");
            JSObject res = new JSObject(); res.put("data", content); call.resolve(res);
        } catch (Exception e) { call.reject("Read error: " + e.getMessage()); }
    }

    @PluginMethod
    public void renameFolder(PluginCall call) {
        String folderUriStr = call.getString("uri");
        String newName = call.getString("newName");
        if (folderUriStr == null || newName == null) { call.reject("Missing parameters"); return; }
        DocumentFile folder = DocumentFile.fromTreeUri(getContext(), android.net.Uri.parse(folderUriStr));
        if (!folder.isDirectory()) { call.reject("Invalid folder URI"); return; }
        android.net.Uri newUri;
        try {
            android.net.Uri folderUri = folder.getUri();
            // renameDocument returns the document's URI after the rename, which can differ from
            // the old one, so callers must switch to newUri.
            newUri = android.provider.DocumentsContract.renameDocument(getContext().getContentResolver(), folderUri, newName);
        } catch (Exception e) { newUri = null; }
        if (newUri == null) { call.reject("Rename failed"); return; }
        JSObject res = new JSObject(); res.put("newUri", newUri.toString()); call.resolve(res);
    }

}
