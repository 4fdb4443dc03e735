package com.jaltatec.eai;

import com.jaltatec.eai.data.JParamObject;
import com.jaltatec.eai.framework.JActiveObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host application server's entry point: EAI.DAL holds the
 * active objects registered by name and calls their methods.
 */
public final class EAI {

    public static final DataAccessLayer DAL = new DataAccessLayer();

    private EAI() {
    }

    public static final class DataAccessLayer {

        private final Map<String, JActiveObject> activeObjects = new ConcurrentHashMap<>();

        public void register(String objectName, JActiveObject activeObject) {
            activeObjects.put(objectName, activeObject);
        }

        /**
         * Calls methodName(PO, inData, dc, envir) of the active object named objectName.
         */
        public Object IOM(String objectName, String methodName, JParamObject PO) throws Exception {
            JActiveObject activeObject = activeObjects.get(objectName);
            if (activeObject == null) {
                throw new IllegalArgumentException("no active object registered as " + objectName);
            }
            Method method = activeObject.getClass().getMethod(methodName,
                    JParamObject.class, Object.class, Object.class, Object.class);
            try {
                return method.invoke(activeObject, PO, null, null, null);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception) {
                    throw (Exception) e.getCause();
                }
                throw (Error) e.getCause();
            }
        }
    }
}
