/*
 * Exposes Google Drive backup to the web layer as a Capacitor plugin, covering sign-in, status,
 * sign-out, an on-demand backup and a pause request. Each sign-in and sign-out builds a fresh
 * SignInClient that asks for the drive.file scope, and the signed-in account is later read from
 * the shared AccountHolder under its lock. State passes between calls through PrefsStore.
 * device_id and legacy_source_dir are written at sign-in or backup, and backupNow reads
 * legacy_source_dir back when a call omits it. last_backup_millis is written after a backup,
 * reported by getStatus and removed at sign-out. Sync progress and sign-out completion come back
 * through the two static bridge methods.
 */
package com.fenrara.app.plugins;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ApiExceptionMapper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import unnamed.AccountHolder;
import unnamed.ActivityResult;
import unnamed.AuthApis;
import unnamed.BackupService;
import unnamed.DriveSyncEngine;
import unnamed.PrefsStore;
import unnamed.SignInApi;
import unnamed.SignInClient;
import unnamed.SignInIntents;
import unnamed.SignOutCallback;
import unnamed.SyncProgressListener;
import unnamed.SyncResult;

@CapacitorPlugin(name = "GoogleDriveBackup")
public class GoogleDriveBackupPlugin extends Plugin {

    private static final String TAG = "GoogleDriveBackup";

    /**
     * Builds a {@link SignInClient} configured for Drive file access.
     */
    private SignInClient buildSignInClient() {
        // Starts from the library's default sign-in options and copies their scopes, ID-token flag
        // and account, so that extra scopes can be merged in before the options are rebuilt.
        GoogleSignInOptions defaults = GoogleSignInOptions.DEFAULT_SIGN_IN;
        Preconditions.checkNotNull(defaults);
        HashSet<Scope> scopes = new HashSet<>(defaults.getScopes());
        boolean idTokenRequested = defaults.isIdTokenRequested();
        Account account = defaults.getAccount();
        // Email and drive.file are added on every build; drive.file is the scope that getStatus
        // later checks for.
        scopes.add(new Scope(Scopes.EMAIL));
        Scope driveFileScope = new Scope("https://www.googleapis.com/auth/drive.file");
        scopes.add(driveFileScope);
        // When games is present, games_lite is dropped, so the two are never requested together.
        if (scopes.contains(new Scope(Scopes.GAMES))) {
            Scope overlappingScope = new Scope(Scopes.GAMES_LITE);
            if (scopes.contains(overlappingScope)) {
                scopes.remove(overlappingScope);
            }
        }
        // After the two adds above the set can never be empty, so this condition reduces to
        // whether the defaults request an ID token.
        if (idTokenRequested && (account == null || !scopes.isEmpty())) {
            scopes.add(new Scope(Scopes.OPEN_ID));
        }
        // The set holds at least the email and drive.file scopes, so get(0) below always has an
        // element. The first scope goes as the leading argument of requestScopes and the rest as
        // its varargs. HashSet order is unspecified, which does not matter because every scope is
        // passed.
        ArrayList<Scope> scopeList = new ArrayList<>(scopes);
        // The builder keeps the defaults' other settings (account, server client ID, hosted
        // domain, extensions, log session ID).
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(defaults).requestScopes(scopeList.get(0),
                scopeList.subList(1, scopeList.size()).toArray(new Scope[0])).build();
        Context context = getContext();
        ApiExceptionMapper mapper = new ApiExceptionMapper();
        Looper mainLooper = Looper.getMainLooper();
        // These settings pair an ApiExceptionMapper with the main looper for the client's API
        // calls.
        GoogleApi.Settings settings = new GoogleApi.Settings.Builder().setMapper(mapper).setLooper(mainLooper).build();
        SignInApi api = AuthApis.SIGN_IN_API;
        return new SignInClient(context, null, api, options, settings);
    }

    /** Forwards sync progress reported by {@link SyncProgressListener}. */
    public static void notifySyncProgress(GoogleDriveBackupPlugin plugin, int processed, int total) {
        // The plugin passed in must be non-null; this is the only route from outside the class
        // into the private onSyncProgress.
        plugin.onSyncProgress(processed, total);
    }

    /** Forwards sign-out completion reported by {@link SignOutCallback}. */
    public static void completeSignOut(GoogleDriveBackupPlugin plugin, PluginCall call, Task<Void> result) {
        plugin.onSignOutComplete(call, result);
    }

    // ── Plugin lifecycle ────────────────────────────────────

    @Override
    public void load() {
        Log.d(TAG, "GoogleDriveBackup plugin loaded");
    }

    // ── signIn ──────────────────────────────────────────────

    @PluginMethod
    public void signIn(PluginCall call) {
        // A new client is built on each call, so every sign-in uses the drive.file options from
        // buildSignInClient.
        SignInClient client = buildSignInClient();
        GoogleSignInOptions options = client.options;
        Context context = client.context;
        // The mode is shifted down by one before it is compared. Mode 3 (index 2) gets the
        // APPAUTH_SIGN_IN action, mode 4 (index 3) gets the plain intent, and every other mode
        // gets the NO_IMPL action. All three branches start from the same createSignInIntent
        // result and differ only in the action.
        int modeIndex = client.getSignInMode() - 1;
        Intent signInIntent;
        if (modeIndex != 2) {
            if (modeIndex != 3) {
                SignInIntents.logger.d("getNoImplementationSignInIntent()");
                signInIntent = SignInIntents.createSignInIntent(context, options);
                signInIntent.setAction("com.google.android.gms.auth.NO_IMPL");
            } else {
                signInIntent = SignInIntents.createSignInIntent(context, options);
            }
        } else {
            SignInIntents.logger.d("getFallbackSignInIntent()");
            signInIntent = SignInIntents.createSignInIntent(context, options);
            signInIntent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
        }
        // Capacitor delivers the activity result to handleSignInResult by name, together with this
        // same call.
        startActivityForResult(call, signInIntent, "handleSignInResult");
    }

    @ActivityCallback
    private void handleSignInResult(PluginCall call, ActivityResult result) throws Throwable {
        // Without a call there is nothing to resolve or reject, so the result is dropped.
        if (call == null) return;

        // A non-OK result code and a missing data intent are both reported as a cancellation.
        if (result.getResultCode() != Activity.RESULT_OK
                || result.getData() == null) {
            call.reject("Sign-in was cancelled");
            return;
        }

        try {
            // Other exceptions from getResult propagate out of this callback because of the throws
            // clause; only ApiException is turned into a rejection.
            GoogleSignInAccount account =
                    BackupService.signedInAccountFromIntent(result.getData()).getResult(ApiException.class);

            // Save deviceId from JS if provided, and legacy source directory
            String deviceId = call.getString("deviceId");
            // Only a non-empty deviceId is stored; a missing or empty one leaves any earlier value
            // in place.
            if (deviceId != null && !deviceId.isEmpty()) {
                PrefsStore.get(getContext())
                        .edit()
                        .putString("device_id", deviceId)
                        .apply();
            }
            // The same rule applies to legacySourceDir: a missing or empty value keeps the stored
            // path, which backupNow falls back to.
            String legacySourceDir = call.getString("legacySourceDir");
            if (legacySourceDir != null && !legacySourceDir.isEmpty()) {
                PrefsStore.get(getContext())
                        .edit()
                        .putString("legacy_source_dir", legacySourceDir)
                        .apply();
            }

            JSObject ret = new JSObject();
            ret.put("signedIn", true);
            ret.put("email", account.getEmail());
            call.resolve(ret);
        } catch (ApiException e) {
            Log.e(TAG, "Sign-in failed", e);
            // Only the numeric status code reaches the web layer; the full exception goes to the
            // log.
            call.reject("Sign-in failed: " + e.getStatusCode());
        }
    }

    // ── getStatus ───────────────────────────────────────────

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Copies the account while holding the holder's lock, as backupNow does, and then works on
        // the local copy outside the lock.
        AccountHolder holder = AccountHolder.get(getContext());
        GoogleSignInAccount account;
        synchronized (holder) {
            account = holder.signedInAccount;
        }
        boolean signedIn = false;
        if (account != null) {
            // Check if the drive.file scope is still granted
            Set<Scope> grantedScopes = new HashSet<>(account.getGrantedScopes());
            // An account without the drive.file scope reports signedIn false and no email, even
            // though an account exists.
            signedIn = grantedScopes.contains(new Scope("https://www.googleapis.com/auth/drive.file"));
        }

        JSObject ret = new JSObject();
        ret.put("signedIn", signedIn);
        if (signedIn) {
            ret.put("email", account.getEmail());
            // A stored value of 0, or no stored value, means no backup time is recorded, so
            // lastBackupMillis is left out instead of being sent as 0.
            long lastBackup = PrefsStore.get(getContext()).getLong("last_backup_millis", 0);
            if (lastBackup > 0) {
                ret.put("lastBackupMillis", lastBackup);
            }
        }
        call.resolve(ret);
    }

    // ── signOut ─────────────────────────────────────────────

    @PluginMethod
    public void signOut(PluginCall call) {
        // Sign-out completes asynchronously; the call is resolved later in onSignOutComplete
        // through SignOutCallback.
        Task<Void> task = buildSignInClient().signOutTask();
        SignOutCallback callback = new SignOutCallback(this, call);
        Executor executor = TaskExecutors.MAIN_THREAD;
        // A task that has already finished still reaches SignOutCallback, on the main thread.
        task.addOnCompleteListener(executor, callback);
    }

    private void onSignOutComplete(PluginCall call, Task<Void> result) {
        // Removing last_backup_millis stops getStatus from reporting a backup time, while
        // device_id and legacy_source_dir stay stored; the call resolves without data.
        PrefsStore.get(getContext()).edit().remove("last_backup_millis").apply();
        call.resolve();
    }

    // ── backupNow ───────────────────────────────────────────

    @PluginMethod
    public void backupNow(PluginCall call) {
        // deviceId is checked first, so a missing id is rejected even when nobody is signed in.
        String deviceId = call.getString("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            call.reject("deviceId is required");
            return;
        }

        AccountHolder holder = AccountHolder.get(getContext());
        GoogleSignInAccount account;
        synchronized (holder) {
            account = holder.signedInAccount;
        }
        // An account whose getAccount() is null is treated as not signed in, because getAccount()
        // supplies the Account passed to the sync.
        if (account == null || account.getAccount() == null) {
            call.reject("Not signed in to Google Drive");
            return;
        }

        // An exception from saving preferences or from the sync becomes a rejection carrying its
        // message.
        try {
            // Save deviceId preference
            PrefsStore.get(getContext())
                    .edit()
                    .putString("device_id", deviceId)
                    .apply();

            // Save legacy source directory if provided
            String legacySourceDir = call.getString("legacySourceDir");
            if (legacySourceDir != null && !legacySourceDir.isEmpty()) {
                PrefsStore.get(getContext())
                        .edit()
                        .putString("legacy_source_dir", legacySourceDir)
                        .apply();
            } else {
                // Fall back to the previously saved legacy path
                legacySourceDir = PrefsStore.get(getContext()).getString("legacy_source_dir", null);
            }

            Account androidAccount = account.getAccount();

            // Run sync on the calling thread.
            SyncResult syncBackupResult = DriveSyncEngine.sync(
                    getContext(),
                    androidAccount,
                    deviceId,
                    legacySourceDir,
                    new SyncProgressListener(this)
            );

            // Example: processed 0 with the network unavailable skips the timestamp, while
            // processed 3 with the network unavailable, or processed 0 with the network available,
            // records it.
            boolean networkUnavailable = syncBackupResult.networkUnavailable;

            // Record the backup time unless nothing was processed because the network was unavailable
            if (syncBackupResult.processed > 0 || !networkUnavailable) {
                PrefsStore.get(getContext())
                        .edit()
                        .putLong("last_backup_millis", System.currentTimeMillis())
                        .apply();
            }

            // success is true whenever sync returns, even when the paused or failed fields are
            // set; only an exception leads to a rejection.
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("processed", syncBackupResult.processed);
            ret.put("total", syncBackupResult.total);
            ret.put("paused", syncBackupResult.paused);
            ret.put("failed", syncBackupResult.failed);
            ret.put("networkUnavailable", networkUnavailable);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "backupNow failed", e);
            call.reject("Drive backup failed: " + e.getMessage());
        }
    }

    /**
     * Each report becomes a driveSyncProgress event carrying processed and total for JavaScript
     * listeners.
     */
    private void onSyncProgress(int processed, int total) {
        JSObject progress = new JSObject();
        progress.put("processed", processed);
        progress.put("total", total);
        notifyListeners("driveSyncProgress", progress);
    }

    // ── pauseSync ──────────────────────────────────────────

    @PluginMethod
    public void pauseSync(PluginCall call) {
        // Only sets the shared cancelRequested flag and resolves at once; the call does not wait
        // for a running sync to stop, and the flag is not cleared here.
        DriveSyncEngine.cancelRequested.set(true);
        call.resolve();
    }
}
