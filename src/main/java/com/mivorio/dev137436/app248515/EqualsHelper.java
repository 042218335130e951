/*
 * Static helper: areEqual counts two nulls as equal and a null against a non-null as unequal.
 */
package com.mivorio.dev137436.app248515;

/**
 * Null-safe equality.
 */
final class EqualsHelper {
    private EqualsHelper() {
    }

    /** @return true when both are null or a.equals(b) */
    static boolean areEqual(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
