/*
 * Gives the web layer access to Android system settings and window appearance: immersive mode,
 * light system-bar appearance, the WRITE_SETTINGS and battery-optimization checks, the screen-off
 * timeout, and shortcuts to several settings screens. Window changes run on the UI thread.
 * enterImmersiveMode and exitImmersiveMode hand an ImmersiveRunnable to runOnUiThread, which
 * re-enters through the static enterImmersive and exitImmersive bridges, and setLightSystemBars
 * posts a lambda instead. The settings-screen methods start an activity from the plugin context
 * and resolve as soon as it is started, not when the user returns.
 */
package com.fenrara.app.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import unnamed.ImmersiveRunnable;
import unnamed.PluginActivity;

/**
 * Registered under the JavaScript name SystemSettings; it keeps no state of its own.
 */
@CapacitorPlugin(name = "SystemSettings")
public class SystemSettings extends Plugin {

    /** Entered from {@link ImmersiveRunnable} on the UI thread. */
    public static void enterImmersive(PluginActivity pluginActivity, PluginCall pluginCall) {
        applyImmersiveMode(pluginActivity, pluginCall);
    }

    /** Entered from {@link ImmersiveRunnable} on the UI thread. */
    public static void exitImmersive(PluginActivity pluginActivity, PluginCall pluginCall) {
        clearImmersiveMode(pluginActivity, pluginCall);
    }

    private static void applyImmersiveMode(Activity pluginActivity, PluginCall pluginCall) {
        // Decor fitting is turned off first so that content draws behind the bars; then all system
        // bars are hidden, and a swipe shows them only briefly without leaving immersive mode.
        WindowCompat.setDecorFitsSystemWindows(pluginActivity.getWindow(), false);

        Window window = pluginActivity.getWindow();
        View decorView = pluginActivity.getWindow().getDecorView();
        // WindowInsetsControllerCompat picks its implementation by SDK. clearImmersiveMode and
        // setLightSystemBars make the same choice.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        pluginCall.resolve();
    }

    private static void clearImmersiveMode(Activity pluginActivity, PluginCall pluginCall) {
        Window window = pluginActivity.getWindow();
        View decorView = pluginActivity.getWindow().getDecorView();

        // Undoes applyImmersiveMode in the opposite order: the bars are shown before decor fitting
        // is restored.
        new WindowInsetsControllerCompat(window, decorView).show(WindowInsetsCompat.Type.systemBars());
        WindowCompat.setDecorFitsSystemWindows(pluginActivity.getWindow(), true);

        pluginCall.resolve();
    }

    @PluginMethod
    public void canWriteSettings(final PluginCall call) {
        // Reports only the current grant; requestWriteSettingsPermission opens the screen where it
        // can be changed.
        final boolean canWrite = Settings.System.canWrite(this.getContext());
        final JSObject ret = new JSObject();
        ret.put("canWrite", canWrite);
        call.resolve(ret);
    }

    @PluginMethod
    public void enterImmersiveMode(final PluginCall call) {
        final PluginActivity activity = this.getActivity();
        // With no attached activity there is no window to change, so the call is rejected at once
        // instead of being queued.
        if (activity == null) {
            call.reject("No activity");
        }
        else {
            // The runnable resolves the call later on the UI thread; passing true here and false
            // in exitImmersiveMode selects the direction.
            activity.runOnUiThread(new ImmersiveRunnable(activity, call, true));
        }
    }

    @PluginMethod
    public void exitImmersiveMode(final PluginCall call) {
        final PluginActivity activity = this.getActivity();
        if (activity == null) {
            call.reject("No activity");
        }
        else {
            activity.runOnUiThread(new ImmersiveRunnable(activity, call, false));
        }
    }

    @PluginMethod
    public void isBatteryOptimized(final PluginCall call) {
        try {
            final PowerManager pm = (PowerManager) this.getContext().getSystemService(Context.POWER_SERVICE);
            final boolean ignoring = pm.isIgnoringBatteryOptimizations(this.getContext().getPackageName());
            final JSObject ret = new JSObject();
            // The value is inverted: optimized is true when the app is not exempt from battery
            // optimizations.
            ret.put("optimized", !ignoring);
            call.resolve(ret);
        }
        catch (final Exception e) {
            call.reject("Failed to check battery optimization", e);
        }
    }

    @PluginMethod
    public void openAppSettings(final PluginCall call) {
        try {
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI names this app, so the details screen opens on it rather than on a
            // list.
            intent.setData(Uri.fromParts("package", this.getContext().getPackageName(), null));
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is
            // started from a plain Context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getContext().startActivity(intent);
            call.resolve();
        }
        catch (final Exception e) {
            call.reject("Failed to open app settings", e);
        }
    }

    @PluginMethod
    public void openBatteryOptimizationSettings(final PluginCall call) {
        try {
            final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // Opens the request for this package directly; the call resolves once the request is
            // launched, not when the user answers, so isBatteryOptimized must be called again to
            // learn the outcome.
            intent.setData(Uri.parse("package:" + this.getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getContext().startActivity(intent);
            call.resolve();
        }
        catch (final Exception e) {
            call.reject("Failed to open battery optimization settings", e);
        }
    }

    @PluginMethod
    public void openDateTimeSettings(final PluginCall call) {
        try {
            // No data URI is set because the date settings screen is not tied to one app.
            final Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getContext().startActivity(intent);
            call.resolve();
        }
        catch (final Exception e) {
            call.reject("Failed to open date/time settings", e);
        }
    }

    @PluginMethod
    public void requestWriteSettingsPermission(final PluginCall call) {
        try {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // As with the battery screen, the call resolves on launch, and canWriteSettings must
            // be called afterwards to see whether access was granted.
            intent.setData(Uri.parse("package:" + this.getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getContext().startActivity(intent);
            call.resolve();
        }
        catch (final Exception e) {
            call.reject("Failed to open write-settings permission screen", e);
        }
    }

    @PluginMethod
    public void setLightSystemBars(final PluginCall call) {
        final PluginActivity activity = this.getActivity();
        if (activity == null) {
            call.reject("No activity");
            return;
        }
        // A missing light argument counts as false, which turns the light appearance off for both
        // bars.
        final boolean light = call.getBoolean("light", false);
        // light is read on the calling thread before posting, so the lambda captures a plain
        // boolean instead of reading from the call later.
        activity.runOnUiThread(() -> {
            final Window window = activity.getWindow();
            final View decorView = activity.getWindow().getDecorView();
            final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);

            controller.setAppearanceLightStatusBars(light);
            controller.setAppearanceLightNavigationBars(light);
            call.resolve();
        });
    }

    @PluginMethod
    public void setScreenTimeout(final PluginCall call) {
        // The permission is checked before the argument, so without it even an invalid minutes
        // value gets the permission rejection.
        if (!Settings.System.canWrite(this.getContext())) {
            call.reject("WRITE_SETTINGS permission not granted");
            return;
        }
        final Integer minutes = call.getInt("minutes");
        // Zero and negative values are rejected, and a null means the argument is missing or is
        // not an integer.
        if (minutes == null || minutes <= 0) {
            call.reject("Invalid minutes");
            return;
        }
        try {
            // The setting is in milliseconds. For example, 5 minutes gives 5 × 60 × 1000 = 300000.
            // More minutes than an int of milliseconds holds throw, and nothing is written.
            Settings.System.putInt(this.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Math.multiplyExact(minutes, 60 * 1000));
            call.resolve();
        }
        catch (final Exception e) {
            call.reject("Failed to set screen timeout", e);
        }
    }
}
