/*
 * Tests the client for newer containers, which announces lifecycle steps as JMX notifications from
 * the AppDeploymentMBean name. The first test listens on the platform MBean server and checks the
 * type, application, version and sequence number of each notification that one lifecycle sends.
 * The other two tests pass a list's add method as the third constructor argument, so they can read
 * the published ApplicationEvents directly.
 */
package com.alibaba.middleware.pandoraclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Notification;
import javax.management.ObjectName;

import org.junit.Test;

public class DefaultPandoraClientTest {

    private final List<Notification> seen = new ArrayList<Notification>();

    private final List<ApplicationEvent> published = new ArrayList<ApplicationEvent>();

    @Test
    public void announcesTheRootAndItsApplications() throws Exception {
        PandoraClient client = PandoraClientFactory.getInstance("target/taobao-hsf.sar");
        assertTrue(client instanceof DefaultPandoraClient);
        // Registered before any client call, so the root's DEPLOY is caught as well.
        ManagementFactory.getPlatformMBeanServer().addNotificationListener(
                new ObjectName("com.taobao.pandora:type=AppDeploymentMBean"), (notification, handback) -> seen.add(notification), null, null);
        MapLoader shared = new MapLoader();
        MapLoader app = new MapLoader();

        client.buildModule(new URL("file:/modules/hsf"), false);
        client.setSharedLoader(shared, true);
        // Set twice on purpose: only one DEPLOY for ROOT-APP is expected below, so the repeated
        // call must announce nothing.
        client.setSharedLoader(shared, true);
        client.start(new HashMap<String, Object>());
        client.deployApplication("orders", "1.0.0", app, new HashMap<String, Object>());
        client.flowIn("orders", "1.0.0");
        client.cutOffFlow("orders", "1.0.0");
        client.stopApplication("orders", "1.0.0");
        client.stop();

        List<String> events = new ArrayList<String>();
        for (int i = 0; i < seen.size(); i++) {
            Map<?, ?> source = (Map<?, ?>) seen.get(i).getSource();
            events.add(seen.get(i).getType() + " " + source.get("appName") + " " + source.get("version"));
            // Each notification's sequence number equals its position plus one, so numbering
            // starts at 1 and has no gaps.
            assertEquals(i + 1, seen.get(i).getSequenceNumber());
        }
        // The root is announced as ROOT-APP before the application's events and stopped after
        // them, so the root's events wrap the application's.
        assertEquals(Arrays.asList("DEPLOY ROOT-APP 1.0.0", "DEPLOY orders 1.0.0", "FLOW_IN orders 1.0.0",
                "CUTOFF_FLOW orders 1.0.0", "STOP orders 1.0.0", "STOP ROOT-APP 1.0.0"), events);
        // The root's event carries the shared loader, while the application's event carries its
        // own loader.
        assertSame(shared, ((Map<?, ?>) seen.get(0).getSource()).get("appLoader"));
        assertSame(app, ((Map<?, ?>) seen.get(1).getSource()).get("appLoader"));
    }

    @Test
    public void refusesLoadersThatAreNoMapAndModulesAfterTheRoot() {
        DefaultPandoraClient client = new DefaultPandoraClient(null, null, published::add);
        ClassLoader plain = new URLClassLoader(new URL[0]);
        assertThrows(IllegalArgumentException.class, () -> client.setSharedLoader(plain, true));
        // A plain URLClassLoader is not a Map, so both calls throw before anything is published.
        assertThrows(IllegalArgumentException.class, () -> client.deployApplication("orders", "1.0.0", plain, null));
        assertTrue(published.isEmpty());

        client.setSharedLoader(new MapLoader(), true);
        // Once setSharedLoader has set up the root, building further modules is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> client.buildModule(null, false));
    }

    @Test
    public void deployWithoutSharedLoaderAnnouncesTheRootFirst() {
        DefaultPandoraClient client = new DefaultPandoraClient(null, null, published::add);
        MapLoader app = new MapLoader();
        // No shared loader was set, so the application's loader also serves as the root's, and
        // ROOT-APP is published just before orders. A null cache is accepted here.
        client.deployApplication("orders", "1.0.0", app, null);

        assertEquals(2, published.size());
        assertEquals("ROOT-APP", published.get(0).appName);
        assertSame(app, published.get(0).loader);
        assertEquals("orders", published.get(1).appName);
        assertSame(app, published.get(1).loader);
    }
}
