/*
 * Kinds of application lifecycle event; each name becomes a JMX notification type.
 */
package com.alibaba.middleware.pandoraclient;

enum EventType {
    DEPLOY, FLOW_IN, CUTOFF_FLOW, STOP;
}
