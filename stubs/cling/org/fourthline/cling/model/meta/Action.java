// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

import java.lang.reflect.Method;

/** An action bound to an annotated method; the trailing RemoteClientInfo parameter, if any, is not on the wire. */
public class Action {

    private final String mName;
    private final Method mMethod;
    private final ActionArgument[] mInputArguments;
    private final ActionArgument[] mOutputArguments;

    public Action(String name, Method method, ActionArgument[] inputArguments, ActionArgument[] outputArguments) {
        mName = name;
        mMethod = method;
        mInputArguments = inputArguments;
        mOutputArguments = outputArguments;
    }

    public String getName() {
        return mName;
    }

    public Method getMethod() {
        return mMethod;
    }

    public ActionArgument[] getInputArguments() {
        return mInputArguments;
    }

    public ActionArgument[] getOutputArguments() {
        return mOutputArguments;
    }
}
