// Test-side helper for the Capacitor bridge stand-in: plays the JS side (a plugin call by name with JSON data) and the
// device's part around it (the main looper's time, this app's started services, activity results, permission answers).
// Used by the start harness (Start) and the tests.
package com.fenrara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class BridgeTestSupport {

    /** How long a call may take to settle on other threads (ms); system property fenrara.callTimeoutMs. */
    public static final long CALL_TIMEOUT_MS = Long.getLong("fenrara.callTimeoutMs", 30000L);

    private final BridgeActivity bridge;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private long lastPumpNanos = System.nanoTime();

    public BridgeTestSupport(BridgeActivity bridge) {
        this.bridge = bridge;
    }

    /** The device's active network becomes a validated internet connection (Robolectric's default has neither). */
    public static void validatedNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Calls Capacitor.Plugins.<plugin>.<method>(json) and waits until the call settles, waits for the user, or times out. */
    public PluginCall call(String plugin, String method, String json) throws JSONException {
        return settle(bridge.callPlugin(plugin, method, new JSObject(json == null || json.isEmpty() ? "{}" : json)));
    }

    /** Runs the device until call settles, waits for an activity result / permission answer, or CALL_TIMEOUT_MS pass. */
    public PluginCall settle(PluginCall call) {
        long deadline = System.currentTimeMillis() + CALL_TIMEOUT_MS;
        pump();
        while (call != null && !call.isSettled() && !bridge.isWaiting(call) && System.currentTimeMillis() < deadline) {
            try {
                call.await(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            pump();
        }
        return call;
    }

    /** The started activity's answer to the latest call waiting for one; that call (settled if it could), or null. */
    public PluginCall activityResult(int resultCode, Intent data) {
        return settle(bridge.deliverActivityResult(resultCode, data));
    }

    /**
     * Android runs the latest activity this app's bridge started for a result whose class is in this app (e.g. the
     * sign-in stand-in's), with extras added to its intent (the user's input), and hands its result to the latest call
     * waiting for one; that call, or null when no such activity was started.
     */
    public PluginCall runStartedActivity(Bundle extras) {
        Intent started = null;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(bridge).getNextStartedActivityForResult()) != null) {
            if (activityClass(next.intent) != null) started = next.intent;
        }
        if (started == null) return null;
        if (extras != null) started.putExtras(extras);
        Activity activity = Robolectric.buildActivity(activityClass(started), started).create().get();
        return activityResult(shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        String name = className(intent);
        try {
            Class<?> type = name != null ? Class.forName(name) : null;
            return type != null && Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null; // another app's activity (a system picker): answer with activityResult
        }
    }

    /** The user allows the permissions and answers the latest permission request; that call, or null. */
    public PluginCall grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return settle(bridge.deliverPermissionResult());
    }

    /** The user refuses the latest permission request; that call, or null. */
    public PluginCall deny() {
        return settle(bridge.deliverPermissionResult());
    }

    /**
     * Lets the device run: the main looper's clock follows real time (posted and delayed tasks run when due), and
     * this app's services get what Android would give them: created on the first start intent, onStartCommand for
     * each start intent, destroyed on stopService or stopSelf. (Robolectric only records started services.)
     */
    public void pump() {
        long elapsedMs = (System.nanoTime() - lastPumpNanos) / 1_000_000L;
        lastPumpNanos += elapsedMs * 1_000_000L;
        if (elapsedMs > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
        runServices();
    }

    @SuppressWarnings("unchecked")
    private void runServices() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        boolean changed = false;
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(className(stopped));
            if (controller != null) {
                controller.destroy();
                changed = true;
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = className(started);
            if (name == null) continue;
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                Class<? extends Service> type;
                try {
                    type = (Class<? extends Service>) Class.forName(name);
                } catch (ClassNotFoundException e) {
                    continue; // another app's service
                }
                controller = Robolectric.buildService(type, started).create();
                services.put(name, controller);
            }
            controller.withIntent(started).startCommand(0, ++startId);
            changed = true;
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new LinkedHashMap<>(services).entrySet()) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                services.remove(entry.getKey());
                entry.getValue().destroy();
                changed = true;
            }
        }
        if (changed) shadowOf(Looper.getMainLooper()).idle();
    }

    private static String className(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : null;
    }
}
