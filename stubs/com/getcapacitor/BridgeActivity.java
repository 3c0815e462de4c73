// Stand-in for Capacitor's BridgeActivity and Bridge (com.getcapacitor:core). Capacitor's runtime hosts a WebView with the
// JS app, which is not part of this project: here the bridge creates and loads the registered plugins in onCreate, and
// callPlugin plays the JS side's part (a call by plugin name, method name and data). Activity results and permission
// outcomes go to the plugin's named @ActivityCallback / @PermissionCallback method; notifyListeners events are recorded.
package com.getcapacitor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ActivityResult;
import unnamed.PluginActivity;

public class BridgeActivity extends PluginActivity {

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<JSObject> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, Pending> pendingResults = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, Pending> pendingPermissions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger nextRequestCode = new AtomicInteger(1);
    private final AtomicInteger nextCallbackId = new AtomicInteger(1);

    /** A call waiting for an activity result or a permission answer. */
    private static final class Pending {
        final Plugin plugin;
        final PluginCall call;
        final Method callback;
        final String[] permissions;

        Pending(Plugin plugin, PluginCall call, Method callback, String[] permissions) {
            this.plugin = plugin;
            this.call = call;
            this.callback = callback;
            this.permissions = permissions;
        }
    }

    /** Plugins must be registered before onCreate, which creates them. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        initialPlugins.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : initialPlugins) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create plugin " + pluginClass.getName(), e);
            }
            plugin.bridge = this;
            plugin.load();
            plugins.put(pluginName(pluginClass), plugin);
        }
    }

    @Override
    public void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }

    private static String pluginName(Class<?> pluginClass) {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        return annotation != null && !annotation.name().isEmpty() ? annotation.name() : pluginClass.getSimpleName();
    }

    /** The loaded plugins by JS name, in registration order (a plugin is listed once its load() has returned). */
    public Map<String, Plugin> getPlugins() {
        return Collections.unmodifiableMap(plugins);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * The JS side's call Capacitor.Plugins.<pluginName>.<methodName>(data): invokes the @PluginMethod on the main
     * thread and returns the call, whose outcome is recorded when the plugin resolves or rejects it (maybe later, from
     * another thread or a callback). Unknown plugins or methods throw IllegalArgumentException; an exception thrown by
     * the method is rethrown (Capacitor's bridge crashes the app on it too).
     */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject data) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException(pluginName + " plugin is not implemented on android");
        Method method = null;
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)
                    && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == PluginCall.class) {
                method = m;
            }
        }
        if (method == null) throw new IllegalArgumentException("No method " + methodName + " found for plugin " + pluginName);
        PluginCall call = new PluginCall(pluginName, String.valueOf(nextCallbackId.getAndIncrement()), methodName, data);
        runOnMain(plugin, method, call);
        return call;
    }

    private void runOnMain(Object target, Method method, Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invoke(target, method, args);
            return;
        }
        FutureTask<Void> task = new FutureTask<>(() -> invoke(target, method, args), null);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private static void invoke(Object target, Method method, Object... args) {
        try {
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** The plugin's own method named name carrying the annotation, or null. */
    private static Method callbackMethod(Plugin plugin, String name, Class<? extends Annotation> annotation) {
        for (Method m : plugin.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(annotation)) return m;
        }
        return null;
    }

    void recordEvent(Plugin plugin, String eventName, JSObject data) {
        JSObject event = new JSObject();
        event.put("plugin", pluginName(plugin.getClass()));
        event.put("event", eventName);
        event.put("data", data);
        events.add(event);
    }

    /** notifyListeners events so far, each {"plugin","event","data"}, oldest first. */
    public List<JSObject> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        Method callback = callbackMethod(plugin, callbackName, ActivityCallback.class);
        if (callback == null) {
            call.reject("There is no ActivityCallback method registered for the name: " + callbackName);
            return;
        }
        int requestCode = nextRequestCode.getAndIncrement();
        pendingResults.put(requestCode, new Pending(plugin, call, callback, null));
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Pending pending = pendingResults.remove(requestCode);
        if (pending != null) {
            runOnMain(pending.plugin, pending.callback, pending.call, new ActivityResult(resultCode, data));
        }
    }

    /** The started activity's answer (the user's part), to the latest call waiting for one; that call, or null if none waits. */
    public PluginCall deliverActivityResult(int resultCode, Intent data) {
        Integer requestCode = lastKey(pendingResults);
        if (requestCode == null) return null;
        PluginCall call = pendingResults.get(requestCode).call;
        onActivityResult(requestCode, resultCode, data);
        return call;
    }

    void requestPermissionForAlias(Plugin plugin, String alias, PluginCall call, String callbackName) {
        Method callback = callbackMethod(plugin, callbackName, PermissionCallback.class);
        if (callback == null) {
            call.reject("There is no PermissionCallback method registered for the name: " + callbackName);
            return;
        }
        List<String> wanted = new ArrayList<>();
        CapacitorPlugin annotation = plugin.getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation != null) {
            for (Permission permission : annotation.permissions()) {
                if (permission.alias().equals(alias)) Collections.addAll(wanted, permission.strings());
            }
        }
        boolean allGranted = true;
        for (String permission : wanted) {
            allGranted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            runOnMain(plugin, callback, call);
            return;
        }
        int requestCode = nextRequestCode.getAndIncrement();
        String[] permissions = wanted.toArray(new String[0]);
        pendingPermissions.put(requestCode, new Pending(plugin, call, callback, permissions));
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Pending pending = pendingPermissions.remove(requestCode);
        if (pending != null) {
            runOnMain(pending.plugin, pending.callback, pending.call);
        }
    }

    /**
     * The user's answer to the latest permission request: the grant results are the permissions' current states
     * (grant them first, e.g. with Robolectric's ShadowApplication.grantPermissions). Returns the call that asked, or
     * null if no request waits.
     */
    public PluginCall deliverPermissionResult() {
        Integer requestCode = lastKey(pendingPermissions);
        if (requestCode == null) return null;
        PluginCall call = pendingPermissions.get(requestCode).call;
        String[] permissions = pendingPermissions.get(requestCode).permissions;
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) grantResults[i] = checkSelfPermission(permissions[i]);
        // Android's delivery of the permission dialog's answer (as ActivityThread does it), which also ends the
        // activity's current request so that the next one is shown.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
        try {
            Method dispatch = android.app.Activity.class.getDeclaredMethod("dispatchActivityResult",
                    String.class, int.class, int.class, Intent.class, String.class);
            dispatch.setAccessible(true);
            dispatch.invoke(this, "@android:requestPermissions:", requestCode, RESULT_OK, answer, "permission answer");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return call;
    }

    /** True while call waits for an activity result or a permission answer. */
    public boolean isWaiting(PluginCall call) {
        return contains(pendingResults, call) || contains(pendingPermissions, call);
    }

    private static boolean contains(Map<Integer, Pending> pending, PluginCall call) {
        synchronized (pending) {
            for (Pending p : pending.values()) {
                if (p.call == call) return true;
            }
            return false;
        }
    }

    private static Integer lastKey(Map<Integer, Pending> pending) {
        synchronized (pending) {
            Integer last = null;
            for (Integer key : pending.keySet()) last = key;
            return last;
        }
    }
}
