// Stand-in for Cling 1.x org.teleal.cling.binding.annotations.AnnotationLocalServiceBinder. Binds a class as a local
// service by plain reflection, not annotations: the service type and id are the class name without a "Service"
// suffix; each public instance method declared by the class is an action named after it with a capital first letter.
// An invocation's input values, in the order they were set, are the method's arguments; a returned Map gives the
// named outputs, any other returned value the output "Result". The method runs on the manager's implementation.
package org.teleal.cling.binding.annotations;

import org.teleal.cling.binding.LocalServiceBindingException;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.LocalService;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.UDAServiceType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnnotationLocalServiceBinder {

    public <T> LocalService<T> read(Class<T> clazz) throws LocalServiceBindingException {
        if (clazz == null) {
            throw new LocalServiceBindingException("No class to bind");
        }
        String name = clazz.getSimpleName();
        if (name.endsWith("Service") && name.length() > "Service".length()) {
            name = name.substring(0, name.length() - "Service".length());
        }
        Map<Action, ActionExecutor> executors = new LinkedHashMap<Action, ActionExecutor>();
        for (final Method method : clazz.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || method.isSynthetic()) {
                continue;
            }
            String actionName = Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
            executors.put(new Action(actionName), new ActionExecutor() {
                public void execute(ActionInvocation invocation) throws ActionException {
                    invoke(method, invocation);
                }
            });
        }
        return new LocalService<T>(new UDAServiceType(name, 1),
                new ServiceId("upnp-org", name), executors);
    }

    private static void invoke(Method method, ActionInvocation invocation) throws ActionException {
        LocalService<?> service = (LocalService<?>) invocation.getAction().getService();
        if (service.getManager() == null) {
            throw new ActionException(501, "Service has no manager");
        }
        Class<?>[] types = method.getParameterTypes();
        List<Object> inputs = new ArrayList<Object>(invocation.getInputMap().values());
        if (inputs.size() != types.length) {
            throw new ActionException(402, "Invalid Args: " + method.getName() + " takes " + types.length);
        }
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = convert(inputs.get(i), types[i]);
        }
        Object result;
        try {
            result = method.invoke(service.getManager().getImplementation(), args);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof ActionException) {
                throw (ActionException) ex.getCause();
            }
            throw new ActionException(501, "Action Failed: " + ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new ActionException(501, "Action Failed: " + ex);
        }
        if (result instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
                invocation.setOutput(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (result != null) {
            invocation.setOutput("Result", result);
        }
    }

    private static Object convert(Object value, Class<?> type) throws ActionException {
        if (value == null || type.isInstance(value) || !(value instanceof String || value instanceof Number)) {
            return value;
        }
        String text = value.toString();
        try {
            if (type == String.class) {
                return text;
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(text);
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text);
            } else if (type == boolean.class || type == Boolean.class) {
                // UPnP booleans also accept "yes" as true. Here "yes", like any text other than
                // "1" or "true" in any case, gives false instead of an error.
                return "1".equals(text) || Boolean.parseBoolean(text);
            }
        } catch (NumberFormatException ex) {
            throw new ActionException(600, "Argument Value Invalid: " + text);
        }
        return value;
    }
}
