/*
 * Runs an action with the current thread's context class loader switched to a target loader. The
 * previous loader is restored in a finally block, so it comes back even when the action throws.
 */
package com.alibaba.middleware.pandoraclient;

class ContextExecuteTemplate {

    public static <Type> Type execute(ClassLoader targetContextLoader, ContextAction<Type> action) throws Exception {
        Type result = null;
        // If either argument is null the action is skipped and null is returned, which a caller
        // cannot tell apart from an action that returned null.
        if (targetContextLoader != null && action != null) {
            // get current thread context classloader
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            try {
                // invoke thread context classloader
                Thread.currentThread().setContextClassLoader(targetContextLoader);
                result = action.run();
            } finally {
                // reverse thread context classloader
                Thread.currentThread().setContextClassLoader(classLoader);
            }
        }
        return result;
    }
}
