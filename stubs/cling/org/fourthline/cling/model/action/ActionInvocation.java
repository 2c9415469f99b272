// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.profile.RemoteClientInfo;

import java.util.HashMap;
import java.util.Map;

/** One call of an action: its input and output values by argument name, or the failure. */
public class ActionInvocation {

    private final LocalService<?> mService;
    private final RemoteClientInfo mRemoteClientInfo;
    private final Map<String, Object> mInput = new HashMap<String, Object>();
    private final Map<String, Object> mOutput = new HashMap<String, Object>();
    private Action mAction;
    private ActionException mFailure;

    public ActionInvocation(LocalService<?> service, RemoteClientInfo remoteClientInfo) {
        mService = service;
        mRemoteClientInfo = remoteClientInfo;
    }

    public LocalService<?> getService() {
        return mService;
    }

    public RemoteClientInfo getRemoteClientInfo() {
        return mRemoteClientInfo;
    }

    public Action getAction() {
        return mAction;
    }

    public void setAction(Action action) {
        mAction = action;
    }

    /**
     * Returns the bare value that setInput stored; in Cling, getInput returns an
     * ActionArgumentValue wrapper.
     */
    public Object getInput(String argumentName) {
        return mInput.get(argumentName);
    }

    /**
     * Stores any name and value as given, with no check that the action has such an argument and
     * no conversion to the state variable's datatype, both of which Cling's setInput does.
     */
    public void setInput(String argumentName, Object value) {
        mInput.put(argumentName, value);
    }

    public Object getOutput(String argumentName) {
        return mOutput.get(argumentName);
    }

    public void setOutput(String argumentName, Object value) {
        mOutput.put(argumentName, value);
    }

    public ActionException getFailure() {
        return mFailure;
    }

    public void setFailure(ActionException failure) {
        mFailure = failure;
    }
}
