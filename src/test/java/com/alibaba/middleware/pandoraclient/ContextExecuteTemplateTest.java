/*
 * Checks that ContextExecuteTemplate.execute sets the thread's context loader to the target while
 * the action runs and puts the previous loader back afterwards, even when the action throws. It
 * also checks that a null loader or a null action makes execute return null without running
 * anything.
 */
package com.alibaba.middleware.pandoraclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ContextExecuteTemplateTest {

    /**
     * A new empty URLClassLoader, distinct by identity from the thread's current context loader,
     * so assertSame can tell the two apart.
     */
    private final ClassLoader target = new URLClassLoader(new URL[0]);

    @Test
    public void runsUnderTheTargetLoaderAndRestoresThePrevious() throws Exception {
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        assertSame(target, ContextExecuteTemplate.execute(target, () -> Thread.currentThread().getContextClassLoader()));
        assertSame(before, Thread.currentThread().getContextClassLoader());
        assertThrows(IOException.class, () -> ContextExecuteTemplate.execute(target, () -> { throw new IOException("action failed"); }));
        assertSame(before, Thread.currentThread().getContextClassLoader());
    }

    @Test
    public void skipsANullLoaderOrAction() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        // getAndSet would flip ran to true if the action ran, so ran staying false proves the
        // action was skipped.
        assertNull(ContextExecuteTemplate.execute(null, () -> ran.getAndSet(true)));
        assertNull(ContextExecuteTemplate.execute(target, null));
        assertFalse(ran.get());
    }
}
