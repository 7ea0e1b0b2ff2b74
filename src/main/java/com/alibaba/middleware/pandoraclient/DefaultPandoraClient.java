/*
 * Wraps a Bootstrap instance loaded from the sar. start, stop and buildModule are invoked on it
 * reflectively under its own class loader. App lifecycle calls become JMX events through the
 * AppDeploymentMBean. The first loader published is announced as ROOT-APP; after that, modules can
 * no longer be built, and stop announces a ROOT-APP stop before stopping the bootstrap. Every
 * deployed or shared loader must also implement java.util.Map.
 */
package com.alibaba.middleware.pandoraclient;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class DefaultPandoraClient implements PandoraClient {

    private static final String ROOT_APP_NAME = "ROOT-APP";

    private static final String ROOT_APP_VERSION = "1.0.0";

    private Class<?> bootstrapClazz;

    private Object bootstrap;

    private AppDeploymentMBean appDeploymentMBean;

    /**
     * Becomes true once, when the first loader is published as ROOT-APP, and is never reset.
     */
    private AtomicBoolean rootDeploy = new AtomicBoolean();

    DefaultPandoraClient(Class<?> bootstrapClazz, Object bootstrap, AppDeploymentMBean appDeploymentMBean) {
        this.bootstrapClazz = bootstrapClazz;
        this.bootstrap = bootstrap;
        this.appDeploymentMBean = appDeploymentMBean;
    }

    @Override
    public void start(final Map<String, Object> cache) {
        try {
            final Method start = bootstrapClazz.getMethod("start");
            ContextExecuteTemplate.execute(bootstrapClazz.getClassLoader(), new ContextAction<Void>() {
                @Override
                public Void run() throws Exception {
                    start.invoke(bootstrap);
                    return null;
                }
            });
        } catch (Exception ex) {
            ExceptionUtils.unchecked("start pandora error", ex);
        }
    }

    @Override
    public void buildModule(final URL moduleURL, final boolean override) {
        // Modules must be built before any loader is deployed; once root is deployed this always
        // throws.
        if (rootDeploy.get()) {
            throw new IllegalStateException("can not build module, application already deployed");
        }

        try {
            final Method buildModule = bootstrapClazz.getMethod("buildModule", URL.class, boolean.class);
            ContextExecuteTemplate.execute(bootstrapClazz.getClassLoader(), new ContextAction<Void>() {
                @Override
                public Void run() throws Exception {
                    buildModule.invoke(bootstrap, moduleURL, override);
                    return null;
                }
            });
        } catch (Exception ex) {
            ExceptionUtils.unchecked("build pandora module error", ex);
        }
    }

    @Override
    public void setSharedLoader(ClassLoader classLoader, boolean notUse) {
        AssertUtils.assertNotNull(classLoader, "sharedLoader is not null");
        AssertUtils.assertTrue(Map.class.isInstance(classLoader), "classLoader must implements java.util.Map");

        // compareAndSet lets only the first call publish the ROOT-APP deploy event, even with
        // concurrent callers. Later calls return after validation.
        if (rootDeploy.compareAndSet(false, true)) {
            ApplicationEvent applicationEvent = new ApplicationEvent(ROOT_APP_NAME, ROOT_APP_VERSION, classLoader, EventType.DEPLOY);
            appDeploymentMBean.publishDeployEvent(applicationEvent);
        }
    }

    @Override
    public void deployApplication(String appName, String version, ClassLoader appLoader, Map<String, Object> cache) {

        AssertUtils.assertNotNull(appName, "appName is null");
        AssertUtils.assertNotNull(version, "version is null");
        AssertUtils.assertNotNull(appLoader, "appLoader is not null");
        AssertUtils.assertTrue(Map.class.isInstance(appLoader), "classLoader must implements java.util.Map");

        // With no shared loader set, the first app's loader also becomes ROOT-APP. Deploying app A
        // first therefore sends two DEPLOY events, ROOT-APP then A, both carrying A's loader.
        if (!rootDeploy.get()) {
            setSharedLoader(appLoader, false);
        }

        ApplicationEvent applicationEvent = new ApplicationEvent(appName, version, appLoader, EventType.DEPLOY);
        appDeploymentMBean.publishDeployEvent(applicationEvent);
    }

    @Override
    public void flowIn(String appName, String version) {
        AssertUtils.assertNotNull(appName, "appName is null");
        AssertUtils.assertNotNull(version, "version is null");
        // Flow and stop events are built without a loader, so the notification map holds a null
        // appLoader.
        ApplicationEvent applicationEvent = new ApplicationEvent(appName, version, EventType.FLOW_IN);
        appDeploymentMBean.publishDeployEvent(applicationEvent);
    }

    @Override
    public void cutOffFlow(String appName, String version) {
        AssertUtils.assertNotNull(appName, "appName is null");
        AssertUtils.assertNotNull(version, "version is null");
        ApplicationEvent applicationEvent = new ApplicationEvent(appName, version, EventType.CUTOFF_FLOW);
        appDeploymentMBean.publishDeployEvent(applicationEvent);
    }

    @Override
    public void stopApplication(String appName, String version) {
        AssertUtils.assertNotNull(appName, "appName is null");
        AssertUtils.assertNotNull(version, "version is null");
        ApplicationEvent applicationEvent = new ApplicationEvent(appName, version, EventType.STOP);
        appDeploymentMBean.publishDeployEvent(applicationEvent);
    }

    @Override
    public void stop() {
        // ROOT-APP stop is announced before the bootstrap itself stops. The flag stays set, so
        // buildModule remains refused afterwards.
        if (rootDeploy.get()) {
            ApplicationEvent applicationEvent = new ApplicationEvent(ROOT_APP_NAME, ROOT_APP_VERSION, EventType.STOP);
            appDeploymentMBean.publishDeployEvent(applicationEvent);
        }

        try {
            // Both a missing stop method and an exception from stop are wrapped into a
            // RuntimeException with this message.
            final Method stop = bootstrapClazz.getMethod("stop");
            ContextExecuteTemplate.execute(bootstrapClazz.getClassLoader(), new ContextAction<Void>() {
                @Override
                public Void run() throws Exception {
                    stop.invoke(bootstrap);
                    return null;
                }
            });
        } catch (Exception ex) {
            ExceptionUtils.unchecked("stop pandora error", ex);
        }
    }

    @Override
    public void appendAppLoader(String appName, ClassLoader classLoader) {
    }
}
