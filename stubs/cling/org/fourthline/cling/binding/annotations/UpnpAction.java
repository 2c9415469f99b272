// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UpnpAction {
    /** Empty: the method name with its first letter upper-cased. */
    String name() default "";

    UpnpOutputArgument[] out() default {};
}
