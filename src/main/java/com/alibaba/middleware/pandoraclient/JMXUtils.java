/*
 * Registers an MBean on the platform MBean server under the given name. Null arguments and names
 * already taken are skipped, so repeated calls keep the first bean registered.
 */
package com.alibaba.middleware.pandoraclient;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

class JMXUtils {

    static void register(Object mbean, String mbeanName) {
        if (mbean != null && mbeanName != null) {
            try {
                // A malformed name or a rejected bean ends in a RuntimeException through
                // ExceptionUtils.
                ObjectName objectName = new ObjectName(mbeanName);
                MBeanServer mbserver = ManagementFactory.getPlatformMBeanServer();
                if (!mbserver.isRegistered(objectName)) {
                    mbserver.registerMBean(mbean, objectName);
                }
            } catch (Exception ex) {
                ExceptionUtils.unchecked("register mbean got exception", ex);
            }
        }
    }
}
