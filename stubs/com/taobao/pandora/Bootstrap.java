/*
 * Stand-in for the container's Bootstrap, which no registry serves: it holds only the members that
 * the client calls and prints what it is handed, so that a run shows what the client did.
 */
package com.taobao.pandora;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class Bootstrap implements NotificationListener {

    private final ObjectName deployment;

    public Bootstrap(URL sarURL) throws Exception {
        System.out.println("container: bootstrap " + sarURL);
        deployment = new ObjectName("com.taobao.pandora:type=AppDeploymentMBean");
        ManagementFactory.getPlatformMBeanServer().addNotificationListener(deployment, this, null, null);
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        Map<?, ?> event = (Map<?, ?>) notification.getSource();
        System.out.println("container: " + notification.getType() + " " + event.get("appName") + " "
                + event.get("version") + " loader=" + event.get("appLoader"));
    }

    public void buildModule(URL moduleURL, boolean override) {
        System.out.println("container: module " + moduleURL + " override=" + override);
    }

    public void start() {
        System.out.println("container: started");
    }

    public void stop() throws Exception {
        ManagementFactory.getPlatformMBeanServer().removeNotificationListener(deployment, this);
        System.out.println("container: stopped");
    }
}
