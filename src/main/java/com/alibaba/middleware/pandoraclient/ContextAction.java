/*
 * Unit of work that may throw any exception, run by ContextExecuteTemplate under a chosen context
 * loader.
 */
package com.alibaba.middleware.pandoraclient;

interface ContextAction<Type> {
    Type run() throws Exception;
}
