/*
 * Copies the files of a SQL mirror folder and an optional legacy folder into a Drive folder tree,
 * uploading only files whose MD5 differs from the one recorded at the last upload. sync holds LOCK
 * for the whole run: it checks the network, loads a JSON manifest, resolves the root and target
 * folders via getOrCreateFolder, runs a one-time duplicate cleanup, then hands each file to
 * uploadFile, saving the manifest every 20 files and at the end. The manifest's "files" object
 * maps relative path to Drive ID and hash; "folders" maps "parentId>name" to a folder ID, and both
 * are mutated in place.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.fenrara.app.plugins.GoogleDriveBackupPlugin;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Syncs the app's local data folders to Google Drive as nested folders under "FenraRa Data".
 * Local files are tracked by MD5 in a manifest under app-private storage, together with their
 * Drive file and folder IDs, so unchanged files are skipped on later runs.
 */
public abstract class DriveSyncEngine {

    private static final String TAG = "DriveSyncEngine";
    private static final String ROOT_FOLDER_NAME = "FenraRa Data";
    /**
     * Drive's MIME type for folders; getOrCreateFolder uses it to match only folders and
     * listFolderFiles uses it to leave them out.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Held by sync for its whole run, so concurrent sync calls run one after another and never
     * work on the manifest file at the same time.
     */
    public static final Object LOCK = new Object();

    /**
     * Set by another thread to stop a running sync; sync clears it on entry, then checks it after
     * preparation and before each file, so a file already uploading finishes first.
     */
    public static final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * Builds a Drive client limited to the drive.file scope and authorised through the given
     * account; a null account leaves the credential's account name null.
     */
    public static Drive createDriveService(Context context, Account account) {
        Collection<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
        Preconditions.checkArgument(scopes != null && !scopes.isEmpty());
        String scopeStr = "oauth2: " + Joiner.on(' ').join(scopes);
        AccountCredential credential = new AccountCredential(context, scopeStr);
        credential.accountName = account == null ? null : account.name;
        NetHttpTransport httpTransport = new NetHttpTransport();
        // Only the value "always" selects the mTLS root URL; an unset variable counts as "auto"
        // and, like any other value, keeps the standard URL.
        String mtlsPattern = System.getenv("GOOGLE_API_USE_MTLS_ENDPOINT");
        if (mtlsPattern == null) {
            mtlsPattern = "auto";
        }
        String rootUrl;
        if ("always".equals(mtlsPattern)) {
            rootUrl = "https://www.mtls.googleapis.com/";
        } else {
            rootUrl = "https://www.googleapis.com/";
        }
        // The "drive.root.url" system property points the client at another Drive server (runs and
        // tests use the loopback stand-in).
        rootUrl = System.getProperty("drive.root.url", rootUrl);
        // Response JSON is parsed strictly, with lenient reading switched off.
        GsonFactory factory = GsonFactory.builder().setReadLeniency(false).build();
        Drive.Builder driveBuilder = new Drive.Builder(httpTransport, factory, credential).setRootUrl(rootUrl);
        driveBuilder.setApplicationName("FenraRa");
        return driveBuilder.build();
    }

    /**
     * Runs one full sync and returns processed, total and failed counts plus the paused and
     * network-unavailable flags. Per-file errors are counted, not thrown; any other exception,
     * checked ones included, leaves through sneakyThrow unwrapped, so callers see the original
     * IOException or JSONException although none is declared.
     */
    public static SyncResult sync(Context context, Account driveAccount, String subfolderName, String legacySourceDir,
                                  SyncProgressListener progressCallback) {
        try {
            synchronized (LOCK) {
                // Cleared on entry so a cancel left from an earlier run does not stop this one; a
                // request set before this point, even while waiting on LOCK, is discarded.
                cancelRequested.set(false);

                // Fails fast when the active network lacks internet or is not validated, returning
                // zero counts with only the network-unavailable flag set; without a
                // ConnectivityManager the check is skipped and the sync proceeds.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network network = cm.getActiveNetwork();
                    NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
                    if (capabilities == null
                            || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        Log.w(TAG, "No active network - failing fast instead of attempting Drive calls");
                        return new SyncResult(0, 0, 0, false, true);
                    }
                }

                BackupService.prepare(context, null);

                // A cancel request that arrived during preparation pauses the sync before any upload.
                if (cancelRequested.get()) {
                    return new SyncResult(0, 0, 0, true, false);
                }

                File sqlMirrorDir = SqlMirrorStorage.getMirrorDir(context);

                File legacyDir = null;
                if (legacySourceDir != null && !legacySourceDir.isEmpty()) {
                    String resolvedPath = legacySourceDir.startsWith("file://") ? legacySourceDir.substring("file://".length()) : legacySourceDir;
                    File candidate = new File(resolvedPath);
                    if (candidate.isDirectory()) {
                        legacyDir = candidate;
                    } else {
                        Log.w(TAG, "legacySourceDir resolved to a path that isn't a directory - legacy JSON data will be MISSING from this sync: "
                                + resolvedPath + " (exists=" + candidate.exists() + ")");
                    }
                } else {
                    Log.w(TAG, "No legacySourceDir provided this call - legacy JSON data will be MISSING from this sync unless a previous call cached one");
                }
                Log.i(TAG, "Sync sources: sqlMirrorDir=" + (sqlMirrorDir != null ? sqlMirrorDir.getAbsolutePath() : "null")
                        + " legacyDir=" + (legacyDir != null ? legacyDir.getAbsolutePath() : "null"));
                // With neither source there is nothing to sync, so the run fails with an
                // IOException, which the outer catch rethrows unchanged.
                if (sqlMirrorDir == null && legacyDir == null) {
                    throw new IOException("No local data folder available to sync");
                }

                Drive drive = createDriveService(context, driveAccount);

                // The manifest lives in app-private files storage; a missing or unreadable one
                // loads as empty, so each file then goes through the remote lookup in uploadFile
                // instead of being skipped by hash.
                File manifestFile = new File(context.getFilesDir(), "drive_sync_manifest.json");
                JSONObject manifest = loadManifest(manifestFile);
                // Missing "files" or "folders" sections start empty, as on the first run.
                JSONObject manifestFiles = manifest.optJSONObject("files");
                if (manifestFiles == null) {
                    manifestFiles = new JSONObject();
                }
                JSONObject manifestFolders = manifest.optJSONObject("folders");
                if (manifestFolders == null) {
                    manifestFolders = new JSONObject();
                }

                // The key matches the one getOrCreateFolder builds for this name under "root":
                // "root>FenraRa Data".
                String cachedRootId = manifestFolders.optString("root>" + ROOT_FOLDER_NAME, null);
                if (cachedRootId != null && !cachedRootId.isEmpty()) {
                    // A null result, a trashed folder or a 404 means the cached root is gone; any
                    // other error assumes it still exists, so a passing failure does not throw
                    // away the cached IDs.
                    boolean stillExists;
                    try {
                        com.google.api.services.drive.model.File driveFileResult =
                                drive.files().get(cachedRootId).setFields("id, trashed").execute();
                        if (driveFileResult == null) {
                            stillExists = false;
                        } else {
                            if (Boolean.TRUE.equals(driveFileResult.getTrashed())) {
                                stillExists = false;
                            } else {
                                stillExists = true;
                            }
                        }
                    } catch (GoogleJsonResponseException e) {
                        if (e.getStatusCode() == 404) {
                            stillExists = false;
                        } else {
                            Log.w(TAG, "Could not verify app root folder, assuming it's fine", e);
                            stillExists = true;
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Could not verify app root folder, assuming it's fine", e);
                        stillExists = true;
                    }
                    // A vanished root makes every cached file and folder ID under it useless, so
                    // both maps restart empty and the tree is recreated with every file uploaded
                    // anew.
                    if (!stillExists) {
                        Log.i(TAG, "App root folder no longer exists on Drive - rebuilding from scratch");
                        manifestFiles = new JSONObject();
                        manifestFolders = new JSONObject();
                    }
                }

                // Insertion order puts mirror files first, then legacy ones; a legacy file with
                // the same relative path as a mirror file replaces that entry in place and is not
                // counted in legacyCount.
                LinkedHashMap<String, File> localFiles = new LinkedHashMap<>();
                int sqlCount = 0;
                if (sqlMirrorDir != null) {
                    collectFiles(sqlMirrorDir, "", localFiles);
                    sqlCount = localFiles.size();
                }
                int legacyCount = 0;
                if (legacyDir != null) {
                    int beforeLegacy = localFiles.size();
                    collectFiles(legacyDir, "", localFiles);
                    legacyCount = localFiles.size() - beforeLegacy;
                }
                Log.i(TAG, "Collected " + sqlCount + " file(s) from sqlMirrorDir, " + legacyCount + " file(s) from legacyDir");
                int total = localFiles.size();
                // Attaches the maps to the manifest, which matters when they were created fresh
                // above; getOrCreateFolder and uploadFile then add to these same objects, so each
                // saveManifest writes their latest state.
                manifest.put("files", manifestFiles);
                manifest.put("folders", manifestFolders);

                // The app root folder is resolved under Drive's "root" alias and the target
                // subfolder under it, each from the folder cache when possible.
                String rootId = getOrCreateFolder(drive, manifestFolders, ROOT_FOLDER_NAME, "root");
                String targetFolderId = getOrCreateFolder(drive, manifestFolders, subfolderName, rootId);

                // The duplicate cleanup runs on each sync until one pass gets through every folder
                // without an IOException; then "dedupeDone" is stored and it is skipped from then
                // on.
                if (!manifest.optBoolean("dedupeDone", false)) {
                    boolean dedupeOk = true;
                    // IDs recorded in the manifest, which removeDuplicates prefers to keep when it
                    // finds several copies of a name.
                    HashSet<String> knownFileIds = new HashSet<>();
                    Iterator<String> fileKeys = manifestFiles.keys();
                    while (fileKeys.hasNext()) {
                        JSONObject entry = manifestFiles.optJSONObject(fileKeys.next());
                        if (entry != null) {
                            knownFileIds.add(entry.optString("id", ""));
                        }
                    }
                    // Cleans the target folder plus every cached folder, the app root included;
                    // the set collapses repeated IDs, such as a target that is already cached, and
                    // empty values are skipped below.
                    HashSet<String> foldersToClean = new HashSet<>();
                    foldersToClean.add(targetFolderId);
                    Iterator<String> folderKeys = manifestFolders.keys();
                    while (folderKeys.hasNext()) {
                        foldersToClean.add(manifestFolders.optString(folderKeys.next(), ""));
                    }
                    for (String folderId : foldersToClean) {
                        if (folderId.isEmpty()) continue;
                        try {
                            removeDuplicates(drive, folderId, knownFileIds);
                        } catch (IOException e) {
                            Log.w(TAG, "Dedupe pass failed for a folder, will retry next sync", e);
                            dedupeOk = false;
                        }
                    }
                    if (dedupeOk) {
                        manifest.put("dedupeDone", true);
                    }
                }

                // Per-run map of parent folder ID to (file name to Drive ID), filled by uploadFile
                // so a folder is listed at most once per sync.
                HashMap<String, Map<String, String>> folderFileCache = new HashMap<>();
                int processed = 0;
                int failed = 0;
                int sinceLastSave = 0;
                boolean cancelled = false;
                boolean networkUnavailable = false;

                for (Map.Entry<String, File> entry : localFiles.entrySet()) {
                    if (cancelRequested.get()) {
                        cancelled = true;
                        break;
                    }
                    String relativePath = entry.getKey();
                    File localFile = entry.getValue();
                    try {
                        uploadFile(drive, manifestFiles, manifestFolders, targetFolderId, folderFileCache, relativePath, localFile);
                    } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
                        // Unreachable-host, refused-connection and timeout errors stop the whole
                        // run, as later files would fail the same way; this file is left out of
                        // processed and keeps its old manifest entry.
                        Log.w(TAG, "No network reachable - stopping sync early at " + relativePath, e);
                        networkUnavailable = true;
                        break;
                    } catch (Exception e) {
                        // Any other error counts the file as failed but still as processed and the
                        // loop moves on; its old manifest entry, if any, is kept, so the upload is
                        // tried again next sync.
                        Log.e(TAG, "Sync failed for " + relativePath, e);
                        failed++;
                    }
                    // processed includes failed files, so a run that reaches the end reports
                    // processed equal to total; progress is sent only when a listener was given.
                    processed++;
                    if (progressCallback != null) {
                        GoogleDriveBackupPlugin.notifySyncProgress(progressCallback.owner, processed, total);
                    }
                    sinceLastSave++;
                    // Saves every 20 files so an interrupted run keeps most of its recorded work;
                    // e.g. 45 files give saves after the 20th and 40th, plus the final save below.
                    if (sinceLastSave >= 20) {
                        saveManifest(manifestFile, manifest);
                        sinceLastSave = 0;
                    }
                }

                // Keys are removed only after iterating, not during. Files skipped by a cancel or
                // a network stop are still in localFiles, so their entries survive. Remote
                // copies of pruned paths are not deleted here.
                HashSet<String> stale = new HashSet<String>();
                Iterator<String> keys = manifestFiles.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!localFiles.containsKey(key)) {
                        stale.add(key);
                    }
                }
                for (String staleKey : stale) {
                    manifestFiles.remove(staleKey);
                }

                // The final save also stores the pruned file map and any "dedupeDone" flag.
                saveManifest(manifestFile, manifest);

                Log.i(TAG, "Sync finished: processed=" + processed + "/" + total + " failed=" + failed
                        + " paused=" + cancelled + " networkUnavailable=" + networkUnavailable);

                return new SyncResult(processed, total, failed, cancelled, networkUnavailable);
            }
        } catch (Throwable t) {
            // Rethrows the caught throwable itself rather than wrapping it, so callers catch the
            // original type.
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the ID of the folder named name directly under parentId, taken from the cache, else
     * found by a Drive query, else created, and records it in folderCache so later calls and the
     * saved manifest reuse it.
     */
    public static String getOrCreateFolder(Drive drive, JSONObject folderCache, String name, String parentId) throws IOException, JSONException {
        // The cache key is "parentId>name", e.g. "root>FenraRa Data". A non-empty cached ID
        // returns without any Drive call.
        String cacheKey = parentId + ">" + name;
        String cachedId = folderCache.optString(cacheKey, null);
        if (cachedId != null && !cachedId.isEmpty()) {
            return cachedId;
        }
        // Escapes backslashes before quotes for the quoted query literal; the other order would
        // double the backslash added for each quote. E.g. O'Neil becomes O\'Neil.
        String escapedName = name.replace("\\", "\\\\").replace("'", "\\'");
        FileList found = drive.files().list()
                .setQ("mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + escapedName + "' and '" + parentId
                        + "' in parents and trashed = false")
                .setSpaces("drive").setFields("files(id, name)").execute();
        String folderId;
        // When several non-trashed folders share the name, the first one listed is used.
        if (found.getFiles() != null && !found.getFiles().isEmpty()) {
            folderId = found.getFiles().get(0).getId();
        } else {
            com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
            folder.setName(name);
            folder.setMimeType(FOLDER_MIME_TYPE);
            folder.setParents(Collections.singletonList(parentId));
            folderId = drive.files().create(folder).setFields("id").execute().getId();
        }
        folderCache.put(cacheKey, folderId);
        return folderId;
    }

    /**
     * Deletes extra copies of a file name in one folder. Of the copies, the one whose ID the
     * manifest knows is kept, otherwise the first one listed.
     */
    public static void removeDuplicates(Drive drive, String folderId, Collection<String> knownFileIds) throws IOException {
        // Maps each name to the ID being kept; each later copy of that name causes exactly one
        // delete. E.g. X1 (not in the manifest) then X2 (in it) keep X2 and delete X1, and a third
        // copy is then deleted too, since X2 is known.
        LinkedHashMap<String, String> keptByName = new LinkedHashMap<String, String>();
        for (com.google.api.services.drive.model.File file : listFolderFiles(drive, folderId)) {
            String keptId = keptByName.get(file.getName());
            if (keptId == null) {
                keptByName.put(file.getName(), file.getId());
                continue;
            }
            String dropId = file.getId();
            if (knownFileIds.contains(dropId) && !knownFileIds.contains(keptId)) {
                keptByName.put(file.getName(), dropId);
                dropId = keptId;
            }
            Log.i(TAG, "Removing duplicate " + file.getName() + " (" + dropId + ")");
            // A failed delete throws out of the loop, leaving any later duplicates for the next
            // pass.
            drive.files().delete(dropId).execute();
        }
    }

    /** The non-folder, non-trashed files directly in a folder, all pages. */
    private static java.util.List<com.google.api.services.drive.model.File> listFolderFiles(Drive drive, String folderId) throws IOException {
        java.util.List<com.google.api.services.drive.model.File> files = new java.util.ArrayList<>();
        // Starts with no token for the first page and follows nextPageToken until Drive omits it;
        // a page without a files list adds nothing.
        String pageToken = null;
        do {
            FileList page = drive.files().list()
                    .setQ("'" + folderId + "' in parents and mimeType != '" + FOLDER_MIME_TYPE + "' and trashed = false")
                    .setSpaces("drive").setFields("nextPageToken, files(id, name)").setPageToken(pageToken).execute();
            if (page.getFiles() != null) {
                files.addAll(page.getFiles());
            }
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    /**
     * Walks dir depth-first and puts each regular file into out under its path from the start
     * folder joined with "/", e.g. "a/b.json", overwriting any entry with that path. Only files
     * ending in ".tmp" are skipped, not directories, and a dir that listFiles cannot read gives
     * null and adds nothing.
     */
    public static void collectFiles(File dir, String basePath, LinkedHashMap<String, File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isFile() && child.getName().endsWith(".tmp")) {
                continue;
            }
            String relativePath = basePath.isEmpty() ? child.getName() : basePath + "/" + child.getName();
            if (child.isDirectory()) {
                collectFiles(child, relativePath, out);
            } else {
                out.put(relativePath, child);
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 and parses one JSON value; a missing file, a top-level value
     * that is not an object, or any read or parse error all give an empty object, which sync
     * treats like a first run.
     */
    public static JSONObject loadManifest(File manifestFile) {
        if (!manifestFile.exists()) {
            return new JSONObject();
        }
        try (FileInputStream fileInputStream = new FileInputStream(manifestFile)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] byteArray = new byte[8192];
            int len;
            while ((len = fileInputStream.read(byteArray)) > 0) {
                byteArrayOutputStream.write(byteArray, 0, len);
            }
            String json = byteArrayOutputStream.toString("UTF-8");
            Object jsonValue = new JSONTokener(json).nextValue();
            if (jsonValue instanceof JSONObject) {
                return (JSONObject) jsonValue;
            }
            return new JSONObject();
        } catch (Exception e) {
            Log.w(TAG, "loadManifest failed, starting fresh", e);
            return new JSONObject();
        }
    }

    /**
     * Overwrites the file with the whole manifest as UTF-8 JSON; a write failure is only logged,
     * and sync carries on with the manifest in memory.
     */
    public static void saveManifest(File manifestFile, JSONObject manifest) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(manifestFile)) {
            String jsonStr = manifest.toString();
            byte[] bytes = jsonStr.getBytes("UTF-8");
            fileOutputStream.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "saveManifest failed - next sync will redo more work than necessary", e);
        }
    }

    /**
     * Uploads one local file to its place under rootFolderId unless its MD5 matches the manifest
     * entry, then records the Drive ID and new hash under relativePath. The ID comes from the
     * entry, else from a listing of the parent folder, and an update that hits 404 falls back to
     * creating a new file.
     */
    public static void uploadFile(Drive drive, JSONObject manifestFiles, JSONObject manifestFolders, String rootFolderId,
                                  HashMap<String, Map<String, String>> folderFileCache, String relativePath, File localFile)
            throws IOException, NoSuchAlgorithmException, JSONException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        try (FileInputStream fileInputStream = new FileInputStream(localFile)) {
            byte[] byteArray = new byte[65536];
            int len;
            while ((len = fileInputStream.read(byteArray)) > 0) {
                messageDigest.update(byteArray, 0, len);
            }
        }
        // Hex-encodes the 16-byte digest as 32 lower-case characters, high nibble first; e.g. byte
        // 0x0A gives "0a", and masking with 0xf keeps negative bytes in range, so 0xFF gives "ff".
        byte[] digestBytes = messageDigest.digest();
        StringBuilder hexString = new StringBuilder(digestBytes.length * 2);
        for (byte b : digestBytes) {
            hexString.append(Character.forDigit((b >> 4) & 0xf, 16));
            hexString.append(Character.forDigit(b & 0xf, 16));
        }
        String localMd5 = hexString.toString();
        JSONObject entry = manifestFiles.optJSONObject(relativePath);
        // Unchanged content returns with no Drive call; an entry without a "hash" never matches,
        // so its file is uploaded.
        if (entry != null && localMd5.equals(entry.optString("hash", null))) {
            return;
        }

        // Splits e.g. "logs/day/a.json" into the name "a.json" and the folders "logs" then "day",
        // each resolved or created under the previous one starting at rootFolderId.
        int slash = relativePath.lastIndexOf('/');
        String fileName = slash < 0 ? relativePath : relativePath.substring(slash + 1);
        String subFolderPath = slash < 0 ? "" : relativePath.substring(0, slash);

        String parentId = rootFolderId;
        if (!subFolderPath.isEmpty()) {
            for (String segment : subFolderPath.split("/")) {
                parentId = getOrCreateFolder(drive, manifestFolders, segment, parentId);
            }
        }

        String mimeType;
        // Only a ".json" suffix gets application/json; every other file, whatever its extension,
        // is sent as text/plain.
        if (relativePath.endsWith(".json")) {
            mimeType = "application/json";
        } else {
            mimeType = "text/plain";
        }
        FileContent mediaContent = new FileContent(mimeType, localFile);

        String fileId;
        // A changed file reuses its recorded Drive ID; a path with no entry looks for a same-named
        // file in the parent folder, so an existing remote copy is overwritten instead of a second
        // one being added.
        if (entry != null) {
            fileId = entry.optString("id", null);
        } else {
            fileId = null;
        }

        if (fileId == null) {
            // The parent is listed only on the first such lookup in this run; later files in the
            // same folder read the cached map.
            Map<String, String> folderFileMap = folderFileCache.get(parentId);
            if (folderFileMap == null) {
                folderFileMap = new HashMap<String, String>();
                for (com.google.api.services.drive.model.File remote : listFolderFiles(drive, parentId)) {
                    folderFileMap.put(remote.getName(), remote.getId());
                }
                folderFileCache.put(parentId, folderFileMap);
            }
            String existingFileId = folderFileMap.get(fileName);
            if (existingFileId != null) {
                fileId = existingFileId;
            }
        }

        // Replaces content only, with empty metadata, in one direct request rather than a
        // resumable upload; a 404 means the recorded file is gone, so control falls through to
        // create, while other errors reach sync as a per-file failure.
        if (fileId != null) {
            try {
                com.google.api.services.drive.model.File patch = new com.google.api.services.drive.model.File();
                Drive.Files.Update updateRequest = drive.files().update(fileId, patch, mediaContent);
                updateRequest.getMediaHttpUploader().setDirectUploadEnabled(true);
                updateRequest.execute();
            } catch (GoogleJsonResponseException e) {
                if (e.getStatusCode() == 404) {
                    fileId = null;
                } else {
                    throw e;
                }
            }
        }

        // Creates the file in the resolved parent when no ID was found or the old one returned
        // 404, keeping only the new ID from the response.
        if (fileId == null) {
            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setName(fileName);
            body.setParents(Collections.singletonList(parentId));
            Drive.Files.Create createRequest = drive.files().create(body, mediaContent);
            createRequest.getMediaHttpUploader().setDirectUploadEnabled(true);
            fileId = createRequest.setFields("id").execute().getId();
        }

        // The entry is replaced only after a successful upload, so any failure above leaves the
        // old ID and hash and the file is retried next sync.
        JSONObject updatedEntry = new JSONObject();
        updatedEntry.put("id", fileId);
        updatedEntry.put("hash", localMd5);
        manifestFiles.put(relativePath, updatedEntry);
    }
}
