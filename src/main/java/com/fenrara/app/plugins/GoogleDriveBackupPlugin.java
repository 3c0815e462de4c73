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
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import unnamed.AccountHolder;
import unnamed.ActivityResult;
import unnamed.ApiSettings;
import unnamed.AuthApis;
import unnamed.BackupService;
import unnamed.CallbackExecutor;
import unnamed.Checks;
import unnamed.ClientOptions;
import unnamed.CompleteListener;
import unnamed.DriveSyncEngine;
import unnamed.ExceptionMapper;
import unnamed.MainExecutors;
import unnamed.PrefsStore;
import unnamed.SignInApi;
import unnamed.SignInApiException;
import unnamed.SignInClient;
import unnamed.SignInIntents;
import unnamed.SignOutCallback;
import unnamed.SignOutResult;
import unnamed.SignOutTask;
import unnamed.SyncProgressListener;
import unnamed.SyncResult;

/**
 * Capacitor plugin behind the JS "GoogleDriveBackup" bridge. It keeps three preference keys:
 * "device_id", "legacy_source_dir" and "last_backup_millis".
 */
@CapacitorPlugin(name = "GoogleDriveBackup")
public class GoogleDriveBackupPlugin extends Plugin {

    private static final String TAG = "GoogleDriveBackup";

    /**
     * Builds a {@link SignInClient} configured for Drive file access.
     */
    private SignInClient buildSignInClient() {
        // A new client is built on every call from the default options. Drive file access is added
        // on top of the default scopes.
        GoogleSignInOptions defaults = GoogleSignInOptions.m;
        new HashSet<>();
        new HashMap<>();
        Checks.checkNotNull(defaults);
        ArrayList defaultScopes = defaults.d;
        HashSet scopes = new HashSet<>(defaultScopes);
        boolean serverAuthCodeRequested = defaults.g;
        boolean forceCodeForRefreshToken = defaults.h;
        boolean idTokenRequested = defaults.f;
        String serverClientId = defaults.i;
        Account account = defaults.e;
        String hostedDomain = defaults.j;
        HashMap extensions = GoogleSignInOptions.c(defaults.k);
        String logSessionId = defaults.l;
        scopes.add(GoogleSignInOptions.n);
        // getStatus checks for this exact scope, so a signed-in account without it reports
        // signedIn false.
        Scope driveFileScope = new Scope("https://www.googleapis.com/auth/drive.file", 1);
        Scope[] extraScopes = new Scope[0];
        scopes.add(driveFileScope);
        scopes.addAll(Arrays.asList(extraScopes));
        // When q is present, p is dropped, so the two are never requested together.
        if (scopes.contains(GoogleSignInOptions.q)) {
            Scope overlappingScope = GoogleSignInOptions.p;
            if (scopes.contains(overlappingScope)) {
                scopes.remove(overlappingScope);
            }
        }
        if (idTokenRequested && (account == null || !scopes.isEmpty())) {
            scopes.add(GoogleSignInOptions.o);
        }
        ArrayList scopeList = new ArrayList<>(scopes);
        GoogleSignInOptions options = new GoogleSignInOptions(3, scopeList, account, idTokenRequested,
                serverAuthCodeRequested, forceCodeForRefreshToken, serverClientId, hostedDomain, extensions,
                logSessionId);
        Context context = getContext();
        ExceptionMapper mapper = new ExceptionMapper((byte) 14);
        Looper mainLooper = Looper.getMainLooper();
        ApiSettings settings = new ApiSettings(mapper, mainLooper);
        SignInApi api = AuthApis.SIGN_IN_API;
        return new SignInClient(context, null, api, options, settings);
    }

    /** Forwards sync progress reported by {@link SyncProgressListener}. */
    public static void notifySyncProgress(GoogleDriveBackupPlugin plugin, int processed, int total) {
        plugin.onSyncProgress(processed, total);
    }

    /** Forwards sign-out completion reported by {@link SignOutCallback}. */
    public static void completeSignOut(GoogleDriveBackupPlugin plugin, PluginCall call, SignOutResult result) {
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
        SignInClient client = buildSignInClient();
        ClientOptions clientOptions = client.options;
        Context context = client.context;
        // The mode is shifted to a zero base. Index 2 gets the fallback intent with the APPAUTH
        // action, index 3 gets the plain intent, and every other value gets the NO_IMPL action.
        int modeIndex = client.getSignInMode() - 1;
        Intent signInIntent;
        if (modeIndex != 2) {
            if (modeIndex != 3) {
                GoogleSignInOptions options = (GoogleSignInOptions) clientOptions;
                SignInIntents.logger.log("getNoImplementationSignInIntent()");
                signInIntent = SignInIntents.createSignInIntent(context, options);
                signInIntent.setAction("com.google.android.gms.auth.NO_IMPL");
            } else {
                signInIntent = SignInIntents.createSignInIntent(context, (GoogleSignInOptions) clientOptions);
            }
        } else {
            GoogleSignInOptions options = (GoogleSignInOptions) clientOptions;
            SignInIntents.logger.log("getFallbackSignInIntent()");
            signInIntent = SignInIntents.createSignInIntent(context, options);
            signInIntent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
        }
        // The callback name must match the @ActivityCallback method's name exactly, because
        // Capacitor looks it up by name.
        startActivityForResult(call, signInIntent, "handleSignInResult");
    }

    @ActivityCallback
    private void handleSignInResult(PluginCall call, ActivityResult result) throws Throwable {
        // Capacitor can hand back no saved call, for example after the activity was recreated.
        // There is no one to answer then.
        if (call == null) return;

        // A non-OK result code or a missing data intent both count as cancellation, not as
        // failure.
        if (result.c != Activity.RESULT_OK
                || result.d == null) {
            call.reject("Sign-in was cancelled");
            return;
        }

        try {
            // Other exceptions from getResult propagate out of this callback because of the throws
            // clause; only SignInApiException is turned into a rejection.
            GoogleSignInAccount account =
                    (GoogleSignInAccount) BackupService.signedInAccountFromIntent(result.d).getResult();

            // Save deviceId from JS if provided, and legacy source directory
            String deviceId = call.getString("deviceId");
            // A missing or empty value leaves any previously saved value untouched.
            if (deviceId != null && !deviceId.isEmpty()) {
                PrefsStore.get(getContext())
                        .edit()
                        .putString("device_id", deviceId)
                        .apply();
            }
            String legacySourceDir = call.getString("legacySourceDir");
            if (legacySourceDir != null && !legacySourceDir.isEmpty()) {
                PrefsStore.get(getContext())
                        .edit()
                        .putString("legacy_source_dir", legacySourceDir)
                        .apply();
            }

            JSObject ret = new JSObject();
            ret.put("signedIn", true);
            ret.put("email", account.f);
            call.resolve(ret);
        } catch (SignInApiException e) {
            Log.e(TAG, "Sign-in failed", e);
            call.reject("Sign-in failed: " + e.status.c);
        }
    }

    // ── getStatus ───────────────────────────────────────────

    @PluginMethod
    public void getStatus(PluginCall call) {
        AccountHolder holder = AccountHolder.get(getContext());
        GoogleSignInAccount account;
        // The holder's account is read under its own lock, the same way backupNow reads it.
        synchronized (holder) {
            account = (GoogleSignInAccount) holder.signedInAccount;
        }
        boolean signedIn = false;
        if (account != null) {
            new HashSet<>(account.l);
            // Check if the drive.file scope is still granted
            Set<Scope> grantedScopes = new HashSet<>(account.l);
            signedIn = grantedScopes.contains(new Scope("https://www.googleapis.com/auth/drive.file", 1));
        }

        JSObject ret = new JSObject();
        ret.put("signedIn", signedIn);
        if (signedIn) {
            ret.put("email", account.f);
            long lastBackup = PrefsStore.get(getContext()).getLong("last_backup_millis", 0);
            // 0 is the default for "never recorded", so lastBackupMillis is left out rather than
            // sent as 0.
            if (lastBackup > 0) {
                ret.put("lastBackupMillis", lastBackup);
            }
        }
        call.resolve(ret);
    }

    // ── signOut ─────────────────────────────────────────────

    @PluginMethod
    public void signOut(PluginCall call) {
        SignOutTask task = buildSignInClient().signOutTask();
        SignOutCallback callback = new SignOutCallback(this, call);
        CallbackExecutor executor = MainExecutors.MAIN_THREAD;
        CompleteListener listener = new CompleteListener(executor, callback);
        // The listener is attached before notifyIfComplete, so a task that has already finished
        // still reaches SignOutCallback on the main thread.
        task.listeners.add(listener);
        task.notifyIfComplete();
    }

    private void onSignOutComplete(PluginCall call, SignOutResult result) {
        // Only the backup timestamp is cleared. device_id and legacy_source_dir survive sign-out,
        // and the call resolves whatever the result holds.
        PrefsStore.get(getContext()).edit().remove("last_backup_millis").apply();
        call.resolve();
    }

    // ── backupNow ───────────────────────────────────────────

    @PluginMethod
    public void backupNow(PluginCall call) {
        String deviceId = call.getString("deviceId");
        // Unlike signIn, where deviceId is optional, a backup cannot run without one.
        if (deviceId == null || deviceId.isEmpty()) {
            call.reject("deviceId is required");
            return;
        }

        AccountHolder holder = AccountHolder.get(getContext());
        GoogleSignInAccount account;
        synchronized (holder) {
            account = (GoogleSignInAccount) holder.signedInAccount;
        }
        // An account whose b() is null is treated as not signed in, because b() supplies the
        // Account passed to the sync.
        if (account == null || account.b() == null) {
            call.reject("Not signed in to Google Drive");
            return;
        }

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

            Account androidAccount = account.b();

            // Run sync on the calling thread.
            SyncResult syncBackupResult = DriveSyncEngine.sync(
                    getContext(),
                    androidAccount,
                    deviceId,
                    legacySourceDir,
                    new SyncProgressListener(this)
            );

            boolean networkUnavailable = syncBackupResult.networkUnavailable;

            // Record the backup time unless nothing was processed because the network was unavailable
            if (syncBackupResult.processed > 0 || !networkUnavailable) {
                PrefsStore.get(getContext())
                        .edit()
                        .putLong("last_backup_millis", System.currentTimeMillis())
                        .apply();
            }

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

    private void onSyncProgress(int processed, int total) {
        JSObject progress = new JSObject();
        progress.put("processed", processed);
        progress.put("total", total);
        notifyListeners("driveSyncProgress", progress);
    }

    // ── pauseSync ──────────────────────────────────────────

    @PluginMethod
    public void pauseSync(PluginCall call) {
        // Only raises the shared flag and resolves at once. It does not wait for a running sync to
        // stop.
        DriveSyncEngine.cancelRequested.set(true);
        call.resolve();
    }
}
