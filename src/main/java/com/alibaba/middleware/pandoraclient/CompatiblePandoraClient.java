/*
 * Drives an older container class entirely through reflection, running every call with that
 * class's loader as the thread context loader. In shared mode, setSharedLoader creates one
 * container on the shared loader and start later starts it and fills the caller's cache with its
 * exported classes. Otherwise start does nothing, and each deployApplication call creates and
 * starts a container on that app's loader. Module URLs from buildModule are handed over only at
 * creation time, so they must be added first. flowIn, cutOffFlow and stopApplication do nothing
 * here.
 */
package com.alibaba.middleware.pandoraclient;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class CompatiblePandoraClient implements PandoraClient {

    /**
     * Loaded by the sar's class loader. Its own loader becomes the context loader for every
     * reflective call.
     */
    private Class<?> pandoraContainerClazz;

    private String sarPath;

    private Object pandoraContainerInstance;

    /**
     * Read only by the three-argument constructor in initPandora, as a snapshot taken when the
     * container is created. URLs added later never reach that container.
     */
    private List<URL> urlList = new ArrayList<URL>();

    /**
     * Set on every setSharedLoader call. True means one container lives on the shared loader;
     * false moves creation and startup into deployApplication.
     */
    private boolean pastCoDeploy;

    private ClassLoader sharedClassLoader;

    CompatiblePandoraClient(Class<?> pandoraContainerClazz, String sarPath) {
        this.pandoraContainerClazz = pandoraContainerClazz;
        this.sarPath = sarPath;
    }


    @Override
    public void start(Map<String, Object> cache) {
        // Without a shared loader no container exists yet, so this call is a no-op and startup
        // happens in deployApplication instead.
        if (pastCoDeploy) {
            AssertUtils.assertNotNull(cache, "cache is not null");
            startPandora(sharedClassLoader, cache);
        }
    }

    @Override
    public void buildModule(URL moduleURL, boolean override) {
        // Null URLs are dropped silently; duplicates are kept.
        if (moduleURL != null) {
            urlList.add(moduleURL);
        }
    }

    @Override
    public void setSharedLoader(ClassLoader classLoader, boolean pastCoDeploy) {
        this.pastCoDeploy = pastCoDeploy;

        // When false, the given loader is ignored and no container is created.
        if (this.pastCoDeploy) {
            sharedClassLoader = classLoader;
            initPandora(sharedClassLoader);
        }
    }

    @Override
    public void deployApplication(String appName, String version, ClassLoader appLoader, Map<String, Object> cache) {

        AssertUtils.assertNotNull(appName, "appName is null");
        AssertUtils.assertNotNull(version, "version is null");
        AssertUtils.assertNotNull(appLoader, "appLoader is not null");
        AssertUtils.assertNotNull(cache, "cache is not null");

        // In shared mode the container already exists, so deploying only validates arguments.
        // Otherwise each call builds and starts a new container on the app's loader and overwrites
        // the instance field.
        if (!pastCoDeploy) {
            initPandora(appLoader);
            startPandora(appLoader, cache);
        }
    }

    /**
     * These three calls do nothing in this client.
     */
    @Override
    public void flowIn(String appName, String version) {
    }

    @Override
    public void cutOffFlow(String appName, String version) {
    }

    @Override
    public void stopApplication(String appName, String version) {
    }

    @Override
    public void stop() {
        // Only a created container is stopped. Clearing the module list afterwards means a later
        // init starts with no modules. If stop throws, the list is left as it was.
        if (pandoraContainerInstance != null) {
            try {
                ContextExecuteTemplate.execute(pandoraContainerClazz.getClassLoader(), new ContextAction<Void>() {
                    @Override
                    public Void run() throws Exception {
                        Method stop = pandoraContainerClazz.getMethod("stop");
                        stop.invoke(pandoraContainerInstance);
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace(System.err);
                throw new RuntimeException(e);
            }
            urlList.clear();
        }
    }

    /**
     * Tries three constructor shapes in order: (URL sar, URL[] modules, ClassLoader), then (String
     * sarPath, ClassLoader), then the no-argument one. Each fallback is taken only on
     * NoSuchMethodException, so an exception thrown inside a constructor propagates instead.
     */
    private void initPandora(final ClassLoader appLoader) {
        try {
            pandoraContainerInstance = ContextExecuteTemplate.execute(pandoraContainerClazz.getClassLoader(), new ContextAction<Object>() {
                @Override
                public Object run() throws Exception {
                    try {
                        Constructor<?> constructor = pandoraContainerClazz.getConstructor(URL.class, URL[].class, ClassLoader.class);
                        // The sar directory becomes a file URL. With two built modules the array
                        // has length two; with none it is empty.
                        return constructor.newInstance(new File(sarPath).toURI().toURL(), urlList.toArray(new URL[0]), appLoader);
                    } catch (NoSuchMethodException e) {
                        try {
                            Constructor<?> sarPathConstructor = pandoraContainerClazz.getConstructor(String.class, ClassLoader.class);
                            return sarPathConstructor.newInstance(sarPath, appLoader);
                        } catch (NoSuchMethodException ee) {
                            // fall-back
                            Constructor<?> constructor = pandoraContainerClazz.getConstructor();
                            Object result = constructor.newInstance();
                            // The no-argument form gets its paths from system properties, which
                            // are set after construction but before start is called. The temp path
                            // is the pandora folder under the user's home directory.
                            System.setProperty("pandora_path", sarPath);
                            System.setProperty("com.taobao.pandora.tmp_path", System.getProperty("user.home") + File.separator + "pandora");
                            // public void setThirdContainerClassLoader(ClassLoader classLoader)
                            Method setThirdContainerClassLoader = pandoraContainerClazz.getMethod("setThirdContainerClassLoader", ClassLoader.class);
                            setThirdContainerClassLoader.invoke(result, appLoader);
                            return result;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the container, then copies every entry of its exported-class map into the caller's
     * cache. Entries whose keys are already present are overwritten.
     */
    private void startPandora(ClassLoader appLoader, final Map<String, Object> cache) {
        try {
            ContextExecuteTemplate.execute(pandoraContainerClazz.getClassLoader(), new ContextAction<Void>() {
                @Override
                public Void run() throws Exception {
                    Method start = pandoraContainerClazz.getMethod("start");
                    start.invoke(pandoraContainerInstance);

                    // public Map<String,Class<?>> getExportedClasses()
                    Method getExportedClasses = pandoraContainerClazz.getMethod("getExportedClasses");
                    // The reflective result is cast to a map from names to classes.
                    Map<String, Class<?>> clazzCache = (Map<String, Class<?>>) getExportedClasses.invoke(pandoraContainerInstance);
                    //update cache
                    System.out.println("export class num: " + clazzCache.size());
                    for (Map.Entry<String, Class<?>> classEntry : clazzCache.entrySet()) {
                        cache.put(classEntry.getKey(), classEntry.getValue());
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void appendAppLoader(final String appName, final ClassLoader classLoader){
        // Only shared mode keeps a long-lived container that further app loaders can be attached
        // to; otherwise the call does nothing.
        if(pastCoDeploy){
            try {
                ContextExecuteTemplate.execute(pandoraContainerClazz.getClassLoader(), new ContextAction<Void>() {
                    @Override
                    public Void run() throws Exception {
                        // public void appendAppLoader(String appName, final ClassLoader appLoader)
                        Method appendAppLoader = pandoraContainerClazz.getMethod("appendAppLoader", String.class, ClassLoader.class);
                        appendAppLoader.invoke(pandoraContainerInstance, appName, classLoader);
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace(System.err);
                throw new RuntimeException(e);
            }
        }
    }

}
