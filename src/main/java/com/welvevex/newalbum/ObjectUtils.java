/*
 * Equality that tolerates null on either side, used to compare playlist ids.
 */
package com.welvevex.newalbum;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null or a.equals(b). */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
