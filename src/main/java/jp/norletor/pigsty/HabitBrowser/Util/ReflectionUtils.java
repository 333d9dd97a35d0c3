/*
 * Wraps Java reflection so that each failure yields null or false instead of an exception, letting
 * callers chain lookups by name without try blocks. A Class, Constructor or Method found here can
 * be passed straight to newInstance or invokeMethod, which treat a null argument as a failed
 * lookup. Field access forces accessibility, so private fields can be read and written.
 */
package jp.norletor.pigsty.HabitBrowser.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {

    public static Class<?> getClass(String clsname) {
        Class<?> res = null;
        try {
            res = Class.forName(clsname);
        } catch (Exception e) {

        }
        return res;
    }

    public static Constructor<?> getConstructor(String clsname, Class<?>... argParamClazz) {
        Constructor<?> res = null;
        try {
            Class<?> cls = Class.forName(clsname);
            // getConstructor finds only public constructors whose parameter types match exactly.
            res = cls.getConstructor(argParamClazz);
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Looks the field up on the object's runtime class, so a field declared only in a superclass
     * is not found. The result is null in that case, for a null object, and for a field that holds
     * null.
     */
    public static Object getMemberObject(Object obj, String fieldName) {
        Object res = null;
        if (obj != null) {
            try {
                Field field = obj.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                res = field.get(obj);
            } catch (Exception e) {

            }
        }
        return res;
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>... argParamClzz) {
        Method res = null;
        try {
            res = cls.getDeclaredMethod(name, argParamClzz);
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Same lookup as getMethod(Class, ...) after resolving the class by name.
     */
    public static Method getMethod(String clsname, String methodName, Class<?>... argParamClazz) {
        Method res = null;
        try {
            Class<?> cls = Class.forName(clsname);
            res = cls.getDeclaredMethod(methodName, argParamClazz);
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Returns null for a null method, a failed call or a void method; unlike field access,
     * accessibility is not forced here.
     */
    public static Object invokeMethod(Method method, Object obj, Object... args) {
        Object res = null;
        if (method != null) {
            try {
                res = method.invoke(obj, args);
            } catch (Exception e) {

            }
        }
        return res;
    }

    /**
     * Needs a public no-argument constructor, otherwise the result is null.
     */
    public static Object newInstance(String clsname) {
        Object res = null;
        try {
            Class<?> cls = Class.forName(clsname);
            res = cls.getConstructor().newInstance();
        } catch (Exception e) {

        }
        return res;
    }

    public static Object newInstance(Constructor<?> cons, Object... args) {
        Object res = null;
        if (cons != null) {
            try {
                res = cons.newInstance(args);
            } catch (Exception e) {

            }
        }
        return res;
    }

    /**
     * True only when the field was found and the value assigned; a value of the wrong type fails
     * the set and gives false.
     */
    public static boolean setMemberObject(Object obj, String fieldName, Object value) {
        boolean res = false;
        if (obj != null) {
            try {
                Field field = obj.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(obj, value);
                res = true;
            } catch (Exception e) {

            }
        }
        return res;
    }
}
