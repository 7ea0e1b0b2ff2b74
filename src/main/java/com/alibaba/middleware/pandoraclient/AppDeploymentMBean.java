/*
 * Management interface through which the deploy-event publisher is exposed over JMX.
 */
package com.alibaba.middleware.pandoraclient;

public interface AppDeploymentMBean {

    void publishDeployEvent(ApplicationEvent applicationEvent);

}
