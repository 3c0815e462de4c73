// Stand-in for Capacitor's Plugin base class (com.getcapacitor:core). The bridge (BridgeActivity) sets itself on each
// plugin it creates; activity results and permission outcomes go back to the named callback methods.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import unnamed.PluginActivity;

public class Plugin {

    protected BridgeActivity bridge;

    /** Called once by the bridge after the plugin is created. */
    public void load() {
    }

    /** Called by the bridge when its activity is destroyed. */
    protected void handleOnDestroy() {
    }

    public Context getContext() {
        return bridge;
    }

    public PluginActivity getActivity() {
        return bridge;
    }

    /** Sends an event to JS listeners; the bridge records it (BridgeActivity.getEvents). */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.recordEvent(this, eventName, data);
    }

    /** Starts intent for a result that goes to this plugin's @ActivityCallback method callbackName(call, ActivityResult). */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    /**
     * Asks for the permissions of the @Permission alias; the @PermissionCallback method callbackName(call) runs when
     * they are all granted already, else when the user has answered.
     */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissionForAlias(this, alias, call, callbackName);
    }
}
