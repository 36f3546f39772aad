/* Stand-in for Velocity's Dependency annotation. */
package com.velocitypowered.api.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Dependency {
    String id();

    boolean optional() default false;
}
