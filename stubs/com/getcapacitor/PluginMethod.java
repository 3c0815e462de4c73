// Stand-in for Capacitor's @PluginMethod (com.getcapacitor:core): marks a method JS may call; BridgeActivity.callPlugin invokes it by name.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
