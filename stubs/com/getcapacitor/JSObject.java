// Stand-in for Capacitor's JSObject (com.getcapacitor:core): a JSONObject whose put returns itself and whose getters answer null/default instead of throwing.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** A JSObject copy of obj (nested objects stay JSONObject, as parsed); null for null. */
    public static JSObject fromJSONObject(JSONObject obj) {
        if (obj == null) return null;
        try {
            return new JSObject(obj.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = opt(key);
        if (value == null || value == JSONObject.NULL) return defaultValue;
        return value.toString();
    }

    /** The nested object under key, or null when there is none. */
    public JSObject getJSObject(String key) {
        Object value = opt(key);
        return value instanceof JSONObject ? fromJSONObject((JSONObject) value) : null;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
