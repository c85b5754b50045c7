/*
 * Finds the sun.misc.Unsafe instance by reading Unsafe's declared fields reflectively. run
 * performs the same lookup, so it can be passed to AccessController.doPrivileged.
 */
package app.core;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

import sun.misc.Unsafe;

public final class UnsafeAccess implements PrivilegedExceptionAction<Object> {
    public static Unsafe getUnsafe() throws IllegalAccessException {
        // Each field is made accessible and read with a null receiver. The first value that is an
        // Unsafe is returned; if none is found, NoSuchFieldError is thrown.
        for (Field field : Unsafe.class.getDeclaredFields()) {
            field.setAccessible(true);
            Object obj = field.get(null);
            if (Unsafe.class.isInstance(obj)) {
                return Unsafe.class.cast(obj);
            }
        }
        throw new NoSuchFieldError("the Unsafe");
    }

    @Override
    public final Object run() throws IllegalAccessException {
        return getUnsafe();
    }
}
