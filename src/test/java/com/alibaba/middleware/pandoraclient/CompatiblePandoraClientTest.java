/*
 * Tests the client used for older containers. With a shared loader set, start copies the
 * container's exported classes into the given cache, overwriting names it already holds and
 * keeping the others. Without a shared loader, deployApplication fills that application's cache
 * instead. The two nested container classes let the client be built against a chosen type; their
 * static fields record what the client handed them, which shows the constructor it falls back to
 * and when appendAppLoader is forwarded.
 */
package com.alibaba.middleware.pandoraclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CompatiblePandoraClientTest {

    /**
     * The factory keeps the first client it creates, so this field may hold the same object in
     * every test method of this class.
     */
    private final PandoraClient client = PandoraClientFactory.getInstance("target/taobao-hsf-2.1.sar");

    @Test
    public void sharedContainerCopiesItsExportsIntoTheCache() {
        assertTrue(client instanceof CompatiblePandoraClient);
        client.setSharedLoader(new MapLoader(), true);
        // Once a shared loader is set, a null cache is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.start(null));
        Map<String, Object> cache = new HashMap<String, Object>();
        // The cache is seeded before start: the java.lang.String entry is expected to be
        // overwritten by the exported Class, while mine has no exported match and must survive.
        cache.put("java.lang.String", "stale");
        cache.put("mine", "kept");
        client.start(cache);
        client.stop();

        assertEquals(String.class, cache.get("java.lang.String"));
        assertEquals(ArrayList.class, cache.get("java.util.ArrayList"));
        assertEquals("kept", cache.get("mine"));
    }

    @Test
    public void perApplicationContainerFillsThatApplicationsCache() {
        // Clearing the shared loader with false switches to per-application mode, where
        // deployApplication rather than start fills the cache, and a null cache is again refused.
        client.setSharedLoader(null, false);
        assertThrows(IllegalArgumentException.class, () -> client.deployApplication("orders", "1.0.0", new MapLoader(), null));
        Map<String, Object> cache = new HashMap<String, Object>();
        client.deployApplication("orders", "1.0.0", new MapLoader(), cache);
        client.stop();

        assertEquals(String.class, cache.get("java.lang.String"));
    }

    @Test
    public void appendAppLoaderReachesTheContainerOnlyWhenShared() {
        // Built directly with a container type and a path instead of through the factory, so that
        // PathContainer's static fields capture the calls.
        CompatiblePandoraClient pathClient = new CompatiblePandoraClient(PathContainer.class, "orders.sar");
        MapLoader app = new MapLoader();
        pathClient.deployApplication("orders", "1.0.0", app, new HashMap<String, Object>());
        pathClient.appendAppLoader("orders", app);
        // Without a shared loader the append is not forwarded. The static list is never cleared,
        // so this check also relies on no other test appending.
        assertEquals(Collections.emptyList(), PathContainer.appended);

        pathClient.setSharedLoader(new MapLoader(), true);
        pathClient.appendAppLoader("orders", app);
        // After setSharedLoader, the same call reaches PathContainer.appendAppLoader exactly once.
        assertEquals(Collections.singletonList("orders"), PathContainer.appended);
    }

    @Test
    public void fallsBackToThePathAndNoArgConstructors() {
        MapLoader app = new MapLoader();
        // PathContainer has a (String, ClassLoader) constructor, so deploy builds it from the
        // given path and the deployed loader.
        new CompatiblePandoraClient(PathContainer.class, "orders.sar").deployApplication("orders", "1.0.0", app, new HashMap<String, Object>());
        assertEquals("orders.sar", PathContainer.path);
        assertSame(app, PathContainer.loader);

        // PropertyContainer has only a no-argument constructor, so the path and a temporary
        // directory under the user's home reach it through system properties, which stay set for
        // the rest of the JVM, and the loader reaches it through setThirdContainerClassLoader.
        new CompatiblePandoraClient(PropertyContainer.class, "billing.sar").setSharedLoader(app, true);
        assertEquals("billing.sar", System.getProperty("pandora_path"));
        assertEquals(System.getProperty("user.home") + File.separator + "pandora", System.getProperty("com.taobao.pandora.tmp_path"));
        assertSame(app, PropertyContainer.thirdLoader);
    }

    /** An older container built from its path and the application's loader. */
    public static class PathContainer {

        /**
         * These fields are static so the test can read what the client passed after the instance
         * is out of reach, and each construction overwrites them.
         */
        static String path;

        static ClassLoader loader;

        static List<String> appended = new ArrayList<String>();

        public PathContainer(String path, ClassLoader loader) {
            PathContainer.path = path;
            PathContainer.loader = loader;
        }

        public void start() {
        }

        public Map<String, Class<?>> getExportedClasses() {
            // Always empty, so starting this container copies nothing into a cache.
            return Collections.emptyMap();
        }

        public void appendAppLoader(String appName, ClassLoader loader) {
            appended.add(appName);
        }
    }

    /** An older container built with no arguments, that takes its loader through a setter. */
    public static class PropertyContainer {

        /**
         * Static for the same reason as PathContainer's fields; each setter call overwrites it.
         */
        static ClassLoader thirdLoader;

        public void setThirdContainerClassLoader(ClassLoader loader) {
            thirdLoader = loader;
        }
    }
}
