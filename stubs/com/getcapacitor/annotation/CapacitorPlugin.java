// Stand-in for Capacitor's @CapacitorPlugin (com.getcapacitor:core): the plugin's JS name and its permission aliases.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /** The name JS uses (Capacitor.Plugins.<name>); the class's simple name when empty. */
    String name() default "";

    /** Aliases that requestPermissionForAlias looks up. */
    Permission[] permissions() default {};
}
