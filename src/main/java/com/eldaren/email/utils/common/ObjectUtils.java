/*
 * Null-tolerant equality: the same reference or two nulls are equal, one null alone is unequal,
 * and otherwise equals decides.
 */
package com.eldaren.email.utils.common;

public class ObjectUtils {
    
    public static boolean objectsEqual(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

}
