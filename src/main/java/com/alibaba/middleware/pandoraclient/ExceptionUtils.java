/*
 * Logs an exception to stderr and rethrows it wrapped with a message. A null exception makes the
 * call a no-op.
 */
package com.alibaba.middleware.pandoraclient;

class ExceptionUtils {

    static void unchecked(String message, Exception ex) {
        if (ex != null) {
            ex.printStackTrace(System.err);
            throw new RuntimeException(message, ex);
        }
    }

}
