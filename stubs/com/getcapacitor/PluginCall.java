// Stand-in for Capacitor's PluginCall (com.getcapacitor:core): one JS call's data and its outcome. Capacitor sends the
// outcome to the WebView; here the first resolve/reject is recorded (as a JS promise settles once) for the start and tests.
package com.getcapacitor;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {

    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;

    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile JSObject result;
    private volatile String errorMessage;

    public PluginCall(String pluginId, String callbackId, String methodName, JSObject data) {
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data != null ? data : new JSObject();
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Long getLong(String name, Long defaultValue) {
        Object value = data.opt(name);
        if (value instanceof Integer) return ((Integer) value).longValue();
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public Double getDouble(String name) {
        return getDouble(name, null);
    }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        if (value instanceof Double) return (Double) value;
        if (value instanceof Number) return ((Number) value).doubleValue();
        return defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        return value instanceof JSONObject ? JSObject.fromJSONObject((JSONObject) value) : null;
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return null;
        JSONArray array = (JSONArray) value;
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.opt(i));
        return new JSArray(items);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        synchronized (this) {
            // Any resolve or reject after the first is ignored here. In Capacitor, each resolve
            // sends its data to the WebView, which is how a call kept alive for a watch reports
            // more than once.
            if (isSettled()) return;
            result = data != null ? data : new JSObject();
            settled.countDown();
        }
    }

    public void reject(String msg) {
        reject(msg, (Exception) null);
    }

    public void reject(String msg, Exception ex) {
        synchronized (this) {
            if (isSettled()) return;
            errorMessage = msg;
            if (ex != null) Log.e("Capacitor", msg, ex);
            settled.countDown();
        }
    }

    // ---- outcome, as the JS side would see it (for the start harness and tests) ----

    public boolean isSettled() {
        return settled.getCount() == 0;
    }

    public boolean isResolved() {
        return result != null;
    }

    /** The resolved data ({} for resolve()), or null. */
    public JSObject getResult() {
        return result;
    }

    /** The reject message, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** Waits for a call that settles on another thread; true once settled. */
    public boolean await(long millis) throws InterruptedException {
        return settled.await(millis, TimeUnit.MILLISECONDS);
    }

    /** The resolved JSON, "REJECTED: message", or "PENDING". */
    public String outcome() {
        if (!isSettled()) return "PENDING";
        return result != null ? result.toString() : "REJECTED: " + errorMessage;
    }
}
