// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.Command;
import org.fourthline.cling.model.ServiceManager;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.types.ErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;

/** A service of a local device: its ids, state variables and actions, run through its ServiceManager. */
public class LocalService<T> {

    private final String mServiceIdNamespace;
    private final String mServiceId;
    private final String mServiceType;
    private final Map<String, StateVariable> mStateVariables;
    private final Map<String, Action> mActions;
    private ServiceManager<T> mManager;

    public LocalService(String serviceIdNamespace, String serviceId, String serviceType,
                        Map<String, StateVariable> stateVariables, Map<String, Action> actions) {
        mServiceIdNamespace = serviceIdNamespace;
        mServiceId = serviceId;
        mServiceType = serviceType;
        mStateVariables = stateVariables;
        mActions = actions;
    }

    public String getServiceIdNamespace() {
        return mServiceIdNamespace;
    }

    /**
     * Returns the id as a plain string; Cling's getServiceId returns a ServiceId object.
     */
    public String getServiceId() {
        return mServiceId;
    }

    /** The full service type, e.g. urn:schemas-upnp-org:service:ContentDirectory:1. */
    public String getServiceType() {
        // A plain string here; Cling's getServiceType returns a ServiceType object.
        return mServiceType;
    }

    /**
     * A view over the map's values; in Cling, getStateVariables and getActions return arrays.
     */
    public Collection<StateVariable> getStateVariables() {
        return mStateVariables.values();
    }

    public Collection<Action> getActions() {
        return mActions.values();
    }

    public Action getAction(String name) {
        return mActions.get(name);
    }

    public void setManager(ServiceManager<T> manager) {
        mManager = manager;
    }

    /** Runs the invocation's action on the implementation; a failure is left in the invocation. */
    public void execute(final ActionInvocation invocation) {
        // The action's method is called by reflection right here; Cling runs actions through an
        // ActionExecutor bound to each action instead.
        try {
            mManager.execute(new Command<T>() {
                public void execute(ServiceManager<T> manager) throws Exception {
                    invoke(manager.getImplementation(), invocation);
                }
            });
        } catch (ActionException e) {
            invocation.setFailure(e);
        } catch (Exception e) {
            invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, e.toString()));
        }
    }

    private void invoke(T implementation, ActionInvocation invocation) throws Exception {
        Action action = invocation.getAction();
        ActionArgument[] inputs = action.getInputArguments();
        Object[] args = new Object[action.getMethod().getParameterTypes().length];
        for (int i = 0; i < inputs.length; i++) {
            args[i] = invocation.getInput(inputs[i].getName());
        }
        if (args.length > inputs.length) {
            args[inputs.length] = invocation.getRemoteClientInfo();
        }
        Object result;
        try {
            result = action.getMethod().invoke(implementation, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        ActionArgument[] outputs = action.getOutputArguments();
        if (outputs.length == 1) {
            invocation.setOutput(outputs[0].getName(), result);
        } else if (result != null) {
            for (ActionArgument output : outputs) {
                invocation.setOutput(output.getName(), result.getClass().getMethod(output.getGetterName()).invoke(result));
            }
        }
    }

    @Override
    public String toString() {
        return mServiceType;
    }
}
