// Stand-in for the Cling UPnP library (org.fourthline.cling), written for this project.
package org.fourthline.cling.binding.annotations;

import org.fourthline.cling.binding.LocalServiceBinder;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.ActionArgument;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.StateVariable;
import org.fourthline.cling.model.profile.RemoteClientInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a LocalService from the annotations of a class and its superclasses. Actions are read
 * where UpnpAction is declared; calling them runs the class's own override.
 */
public class AnnotationLocalServiceBinder implements LocalServiceBinder {

    public <T> LocalService<T> read(Class<T> clazz) {
        UpnpService service = null;
        Map<String, StateVariable> stateVariables = new LinkedHashMap<String, StateVariable>();
        Map<String, Action> actions = new LinkedHashMap<String, Action>();
        List<Method> actionMethods = new ArrayList<Method>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (service == null) {
                service = c.getAnnotation(UpnpService.class);
            }
            // Only the class-level UpnpStateVariables list is read here; Cling's binder also takes
            // state variables from fields and getters annotated with UpnpStateVariable.
            UpnpStateVariables variables = c.getAnnotation(UpnpStateVariables.class);
            if (variables != null) {
                for (UpnpStateVariable v : variables.value()) {
                    if (!stateVariables.containsKey(v.name())) {
                        stateVariables.put(v.name(), new StateVariable(v.name(), v.datatype(), v.sendEvents()));
                    }
                }
            }
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(UpnpAction.class) && !method.isBridge()) {
                    actionMethods.add(method);
                }
            }
        }
        if (service == null) {
            // Binding errors here and below are thrown as IllegalArgumentException; Cling's binder
            // reports them as the checked LocalServiceBindingException.
            throw new IllegalArgumentException(clazz + " has no @UpnpService");
        }
        for (Method method : actionMethods) {
            Action action = readAction(method, stateVariables);
            if (!actions.containsKey(action.getName())) {
                actions.put(action.getName(), action);
            }
        }
        UpnpServiceId id = service.serviceId();
        UpnpServiceType type = service.serviceType();
        return new LocalService<T>(id.namespace(), id.value(),
                "urn:" + type.namespace() + ":service:" + type.value() + ":" + type.version(),
                stateVariables, actions);
    }

    private Action readAction(Method method, Map<String, StateVariable> stateVariables) {
        UpnpAction annotation = method.getAnnotation(UpnpAction.class);
        String name = annotation.name().length() > 0 ? annotation.name()
                : Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);

        List<ActionArgument> inputs = new ArrayList<ActionArgument>();
        Class<?>[] parameterTypes = method.getParameterTypes();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < parameterTypes.length; i++) {
            if (parameterTypes[i] == RemoteClientInfo.class && i == parameterTypes.length - 1) {
                break;
            }
            UpnpInputArgument in = null;
            for (Annotation a : parameterAnnotations[i]) {
                if (a instanceof UpnpInputArgument) {
                    in = (UpnpInputArgument) a;
                }
            }
            if (in == null) {
                throw new IllegalArgumentException("Parameter " + i + " of " + method + " has no @UpnpInputArgument");
            }
            inputs.add(new ActionArgument(in.name(), findStateVariable(stateVariables, in.name(), in.stateVariable(), method), null));
        }

        UpnpOutputArgument[] outs = annotation.out();
        ActionArgument[] outputs = new ActionArgument[outs.length];
        for (int i = 0; i < outs.length; i++) {
            outputs[i] = new ActionArgument(outs[i].name(),
                    findStateVariable(stateVariables, outs[i].name(), outs[i].stateVariable(), method),
                    outs[i].getterName().length() > 0 ? outs[i].getterName() : "get" + outs[i].name());
        }
        return new Action(name, method, inputs.toArray(new ActionArgument[0]), outputs);
    }

    private StateVariable findStateVariable(Map<String, StateVariable> stateVariables, String argumentName,
                                            String stateVariableName, Method method) {
        StateVariable variable = stateVariableName.length() > 0 ? stateVariables.get(stateVariableName)
                : stateVariables.containsKey(argumentName) ? stateVariables.get(argumentName)
                : stateVariables.get("A_ARG_TYPE_" + argumentName);
        if (variable == null) {
            throw new IllegalArgumentException("No state variable for argument " + argumentName + " of " + method);
        }
        return variable;
    }
}
