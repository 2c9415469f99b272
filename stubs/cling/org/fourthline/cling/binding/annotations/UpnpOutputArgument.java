// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.binding.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UpnpOutputArgument {
    String name();

    /** Empty: the variable named like the argument, else A_ARG_TYPE_ plus the name. */
    String stateVariable() default "";

    /** With several outputs, the getter read on the returned object; empty: "get" plus the name. */
    String getterName() default "";
}
