package app.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers for hidden platform and vendor members. Every call returns null when the
 * class, member or target is missing or the call fails, so callers can probe freely.
 */
public final class ReflectUtils {
    private static final String TAG = "ReflectUtils";

    private ReflectUtils() {
    }

    /** Calls a static method of the named class. */
    public static Object invokeStatic(String className, String methodName, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Throwable e) {
            Logger.debug(TAG, "invokeStatic " + className + "." + methodName + " failed: " + e);
            return null;
        }
    }

    /** Calls a method without arguments on the target. */
    public static Object invokeNoArgs(Object target, String methodName) {
        return invokeMethod(target, methodName, new Class<?>[0]);
    }

    /** Calls a method on the target, searching its class and superclasses; returns its result. */
    public static Object invokeMethod(Object target, String methodName, Class<?>[] types, Object... args) {
        if (target == null) {
            return null;
        }
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Method method = cls.getDeclaredMethod(methodName, types);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // Try the superclass.
            } catch (Throwable e) {
                Logger.debug(TAG, "invokeMethod " + methodName + " failed: " + e);
                return null;
            }
        }
        Logger.debug(TAG, "invokeMethod " + methodName + " not found");
        return null;
    }

    /** Reads a static field of the named class. */
    public static Object getStaticField(String className, String fieldName) {
        try {
            return getStaticFieldValue(Class.forName(className), fieldName);
        } catch (Throwable e) {
            Logger.debug(TAG, "getStaticField " + className + "." + fieldName + " failed: " + e);
            return null;
        }
    }

    /** Reads a static field of the class. */
    public static Object getStaticFieldValue(Class<?> cls, String fieldName) {
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (Throwable e) {
            Logger.debug(TAG, "getStaticFieldValue " + fieldName + " failed: " + e);
            return null;
        }
    }

    /**
     * Reads the object held in holderField (declared on cls) of target, then sets two of that
     * object's fields. Returns the holder object, or null on failure.
     */
    public static Object setNestedField(Class<?> cls, Object target, String holderField,
                                        String firstField, String secondField, Object firstValue, Object secondValue) {
        try {
            Field holder = cls.getDeclaredField(holderField);
            holder.setAccessible(true);
            Object inner = holder.get(target);
            if (inner == null) {
                return null;
            }
            setField(inner, firstField, firstValue);
            setField(inner, secondField, secondValue);
            return inner;
        } catch (Throwable e) {
            Logger.debug(TAG, "setNestedField " + holderField + " failed: " + e);
            return null;
        }
    }

    private static void setField(Object target, String fieldName, Object value) throws Exception {
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // Try the superclass.
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
