/*
 * Argument checks that throw IllegalArgumentException with the given message when a value is null
 * or a condition is false.
 */
package com.alibaba.middleware.pandoraclient;

class AssertUtils {

    static void assertNotNull(Object instance, String msg) {
        if (instance == null) {
            throw new IllegalArgumentException(msg);
        }
    }

    static void assertTrue(boolean param, String msg) {
        if (!param) {
            throw new IllegalArgumentException(msg);
        }
    }

}
