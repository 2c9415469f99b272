// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

public class ActionArgument {

    private final String mName;
    private final StateVariable mStateVariable;
    private final String mGetterName;

    public ActionArgument(String name, StateVariable stateVariable, String getterName) {
        mName = name;
        mStateVariable = stateVariable;
        mGetterName = getterName;
    }

    public String getName() {
        return mName;
    }

    public StateVariable getStateVariable() {
        return mStateVariable;
    }

    /** Output arguments only: the getter read on the returned object when there are several. */
    public String getGetterName() {
        return mGetterName;
    }
}
