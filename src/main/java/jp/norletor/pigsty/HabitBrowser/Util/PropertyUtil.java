/*
 * Reflection lookups and calls that return null instead of throwing; getMethod by class name
 * resolves the class and then delegates to getMethod by Class.
 */
package jp.norletor.pigsty.HabitBrowser.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PropertyUtil {

    /**
     * Only fields declared on that class itself are found, not inherited ones; an unknown class or
     * field gives null.
     */
    public static Field getField(String clsname, String fieldName) {
        Field res = null;
        try {
            Class<?> cls = Class.forName(clsname);
            res = cls.getDeclaredField(fieldName);
        } catch (Exception e) {

        }
        return res;
    }

    public static Method getMethod(Class<?> cls, String methodName, Class<?>... argParamClazz) {
        Method res = null;
        try {
            // getDeclaredMethod needs the exact parameter types and ignores inherited methods.
            res = cls.getDeclaredMethod(methodName, argParamClazz);
        } catch (NoSuchMethodException e) {

        }
        return res;
    }

    public static Method getMethod(String clsname, String methodName, Class<?>... argParamClazz) {
        Method res = null;
        try {
            Class<?> cls = Class.forName(clsname);
            res = getMethod(cls, methodName, argParamClazz);
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Null when method is null, when the call fails or when the method returns void; accessibility
     * is not changed, so a call that is not allowed also yields null.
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
}
