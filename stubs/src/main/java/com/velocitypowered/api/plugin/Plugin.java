/* Stand-in for Velocity's Plugin annotation; the stand-in proxy reads velocity-plugin.json instead. */
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Plugin {
    String id();

    String name() default "";

    String[] authors() default {};

    Dependency[] dependencies() default {};
}
