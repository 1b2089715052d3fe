/*
 * setInteractionObj and init can be called in either order, because each script call reads the
 * platform object only when it runs. A call converts the script arguments by position to the Java
 * parameter types, invokes the platform method through reflection and turns a JSONObject result
 * back into a script object. Any failure, in conversion or in the platform method, reaches the
 * runtime as a RuntimeException whose message starts with the method name.
 */
package com.engine.sal;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.engine.openglesengine.base.CallbackObj;
import com.engine.openglesengine.base.GlobalData;
import com.engine.openglesengine.base.JSCallback;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The SAL bridge: puts one script function per InteractionFactory method into the runtime, under
 * the method's own name (SAL_sendMessage(text, fn), SAL_getUserData(), ...). Script objects reach
 * the platform as JSONObject, script functions as JSCallbacks whose answers are queued and run on
 * the GL thread; JSONObject results come back as script objects.
 */
public class SALInterface {
    private static SALInterface instance;
    private InteractionFactory interactionObj;

    /**
     * Synchronized so that two threads cannot create two instances.
     */
    public static synchronized SALInterface getInstance() {
        if (instance == null) {
            instance = new SALInterface();
        }
        return instance;
    }

    public void setInteractionObj(InteractionFactory obj) {
        interactionObj = obj;
    }

    public void init(final V8 runtime) {
        for (final Method method : InteractionFactory.class.getMethods()) {
            runtime.registerJavaMethod(new JavaCallback() {
                @Override
                public Object invoke(V8Object receiver, V8Array parameters) {
                    return call(runtime, method, parameters);
                }
            }, method.getName());
        }
    }

    private Object call(V8 runtime, Method method, V8Array parameters) {
        // The field is read once into a local, so a concurrent destroy cannot clear it between the
        // check and the invoke; without a platform object every call returns null.
        InteractionFactory target = interactionObj;
        if (target == null) {
            return null;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                // Missing trailing arguments count as absent, so SAL_sendMessage("hi") passes a
                // null callback.
                Object p = i < parameters.length() ? parameters.get(i) : null;
                boolean none = p == null || (p instanceof V8Object && ((V8Object) p).isUndefined());
                if (none) {
                    // A primitive int cannot hold null, so an absent or undefined int becomes 0;
                    // every other absent type becomes null.
                    args[i] = types[i] == int.class ? 0 : null;
                } else if (types[i] == JSCallback.class) {
                    args[i] = p instanceof V8Function ? scriptCallback((V8Function) p) : null;
                } else if (types[i] == JSONObject.class) {
                    // Script objects are turned into text by the runtime's JSON.stringify and then
                    // parsed into a JSONObject; other values, such as a string, are parsed from
                    // their own text, and invalid JSON throws.
                    args[i] = new JSONObject(p instanceof V8Object
                            ? (String) runtime.getObject("JSON").executeFunction("stringify", new V8Array(runtime).push(p))
                            : p.toString());
                } else if (types[i] == int.class) {
                    // Numbers are truncated, so 2.7 gives 2; a string such as "3" is parsed, and a
                    // non-numeric one throws.
                    args[i] = p instanceof Number ? ((Number) p).intValue() : Integer.parseInt(p.toString());
                } else {
                    // The remaining parameter types in InteractionFactory are String, so the
                    // value's text is passed.
                    args[i] = p.toString();
                }
            }
            Object result = method.invoke(target, args);
            if (result instanceof JSONObject) {
                // Any other result, a String or null from a void method, is returned to the script
                // unchanged.
                return runtime.getObject("JSON").executeFunction("parse", new V8Array(runtime).push(result.toString()));
            }
            return result;
        } catch (InvocationTargetException e) {
            // The reflection wrapper is unwrapped so that both the message and the cause name the
            // platform method's own exception.
            throw new RuntimeException(method.getName() + ": " + e.getCause(), e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(method.getName() + ": " + e, e);
        }
    }

    private static JSCallback scriptCallback(final V8Function func) {
        return new JSCallback() {
            @Override
            public void callback(JSONObject data) {
                // Calling the callback only appends to commonCBList and never enters V8, so it may
                // run on any thread.
                GlobalData.commonCBList.add(new CallbackObj(func, data));
            }
        };
    }

    public void triggerErrorCatch(String errorInfo) {
        InteractionFactory target = interactionObj;
        if (target != null) {
            target.errorCatch(errorInfo);
        }
    }

    /**
     * Runs after the runtime was released: only drops references.
     */
    public void destroy() {
        // After this, triggerErrorCatch does nothing and bridge calls return null until a new
        // platform object is set.
        interactionObj = null;
    }
}
