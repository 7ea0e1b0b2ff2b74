/*
 * Turns each ApplicationEvent into a JMX notification and broadcasts it to registered listeners.
 * The notification type is the event type's name, and the source is a map of app name, version and
 * loader.
 */
package com.alibaba.middleware.pandoraclient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

class AppDeployment extends NotificationBroadcasterSupport implements AppDeploymentMBean {

    AtomicLong id = new AtomicLong();

    @Override
    public void publishDeployEvent(ApplicationEvent event) {
        Map<String, Object> msg = new HashMap<String, Object>();
        msg.put("appName", event.appName);
        msg.put("version", event.version);
        msg.put("appLoader", event.loader);
        // The map is passed as the notification source. Sequence numbers start at 1 and rise by
        // one per event, even across threads.
        Notification notification = new Notification(event.eventType.name(), msg, id.incrementAndGet());
        sendNotification(notification);
    }
}
