package com.mivorio.dev662530.app827090;

public class ObjectUtils {

    /** Null-safe equals: two nulls are equal. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
