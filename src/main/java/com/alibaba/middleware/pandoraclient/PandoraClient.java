/*
 * Lifecycle contract shared by both client implementations: build modules, set a shared loader,
 * start, deploy apps, switch their traffic, stop apps and stop the container. Which calls take
 * effect depends on the implementation.
 */
package com.alibaba.middleware.pandoraclient;

import java.net.URL;
import java.util.Map;

public interface PandoraClient {

    public void start(Map<String, Object> cache);

    public void buildModule(URL moduleURL, boolean override);

    public void setSharedLoader(ClassLoader classLoader, boolean pastCoDeploy);

    public void deployApplication(String appName, String version, ClassLoader appLoader, Map<String, Object> cache);

    public void flowIn(String appName, String version);

    public void cutOffFlow(String appName, String version);

    public void stopApplication(String appName, String version);

    public void stop();

    public void appendAppLoader(String appName, final ClassLoader classLoader);
}
