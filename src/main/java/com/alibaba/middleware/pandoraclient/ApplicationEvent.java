/*
 * Holder for one application lifecycle event. The three-argument constructor leaves the loader
 * null, for events that carry no class loader.
 */
package com.alibaba.middleware.pandoraclient;

class ApplicationEvent {

    String appName;

    String version;

    ClassLoader loader;

    EventType eventType;

    ApplicationEvent(String appName, String version, ClassLoader loader, EventType eventType) {
        this.appName = appName;
        this.version = version;
        this.loader = loader;
        this.eventType = eventType;
    }

    ApplicationEvent(String appName, String version, EventType eventType) {
        this(appName, version, null, eventType);
    }
}
