// Stand-in for Capacitor's JSArray (com.getcapacitor:core): a JSONArray with Capacitor's constructors.
package com.getcapacitor;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {
        super();
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }

    public JSArray(Collection copyFrom) {
        super(copyFrom);
    }
}
