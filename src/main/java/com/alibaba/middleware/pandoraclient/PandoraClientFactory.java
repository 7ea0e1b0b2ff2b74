/*
 * Creates the process-wide PandoraClient once from a sar directory. It reads the pandora version
 * from version.properties and builds a class loader over the jars in the sar's lib folder.
 * Versions comparing above 2.2 get a DefaultPandoraClient backed by a Bootstrap instance and a
 * JMX-registered event publisher. Other versions get a CompatiblePandoraClient over the container
 * class. The no-argument getInstance only returns a client made earlier and throws before one
 * exists.
 */
package com.alibaba.middleware.pandoraclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

public class PandoraClientFactory {

    /**
     * volatile lets the unsynchronized getInstance() see a client published by the synchronized
     * factory method.
     */
    private static volatile PandoraClient pandoraClient;

    public static PandoraClient getInstance() {
        if (pandoraClient != null) {
            return pandoraClient;
        }
        throw new IllegalStateException("pandora client is not create.");
    }

    /**
     * Pandora client can create only once
     *
     * @param sarPath taobao-hsf.sar path
     * @return PandoraClient instance
     */
    public static synchronized PandoraClient getInstance(final String sarPath) {

        // Later calls return the first client, whatever sarPath they pass.
        if (pandoraClient != null) {
            return pandoraClient;
        }

        if (sarPath == null) {
            throw new IllegalArgumentException("taobao-hsf.sar path is null");
        }

        final File sarPathFile = new File(sarPath);
        if (!sarPathFile.exists() || !sarPathFile.isDirectory()) {
            throw new IllegalArgumentException("taobao-hsf.sar is not a directory");
        }

        Properties properties = new Properties();
        // version.properties must sit directly in the sar directory; a missing or unreadable file
        // aborts creation.
        try (FileInputStream in = new FileInputStream(new File(sarPathFile, "version.properties"))) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace(System.err);
            throw new RuntimeException(e);
        }

        // A missing pandora key leaves this null. compareTo below then throws, and the catch wraps
        // that into a RuntimeException.
        final String pandora = properties.getProperty("pandora");
        final ClassLoader pandoraClassLoader = createContainerClassLoader(sarPath);

        try {
            // new pandora
            if (pandora.compareTo("2.2") > 0) {
                final AppDeployment appDeployment = new AppDeployment();
                // Registered before Bootstrap is built. If the name is already registered, the
                // earlier bean stays and this instance is only referenced by the client.
                JMXUtils.register(appDeployment, "com.taobao.pandora:type=AppDeploymentMBean");

                // Bootstrap is loaded and constructed with the sar loader as context loader, and
                // receives the sar directory as a file URL.
                pandoraClient = ContextExecuteTemplate.execute(pandoraClassLoader, new ContextAction<PandoraClient>() {
                    @Override
                    public PandoraClient run() throws Exception {
                        Class<?> clazz = pandoraClassLoader.loadClass("com.taobao.pandora.Bootstrap");
                        Object instance = clazz.getConstructor(URL.class).newInstance(sarPathFile.toURI().toURL());
                        return new DefaultPandoraClient(clazz, instance, appDeployment);
                    }
                });
            } else {
                // The older container class is only loaded here. Its instance is created later by
                // the client's setSharedLoader or deployApplication.
                Class<?> clazz = pandoraClassLoader.loadClass("com.taobao.pandora.PandoraContainer");
                pandoraClient = new CompatiblePandoraClient(clazz, sarPath);
            }
        } catch (Exception e) {
            // A failure leaves pandoraClient null, so a later call tries again from the start.
            e.printStackTrace(System.err);
            throw new RuntimeException(e);
        }

        return pandoraClient;
    }

    /**
     * Builds a URLClassLoader over every .jar file directly inside path/lib, in the order
     * File.list returns them, with the system class loader as parent. An empty lib folder yields a
     * loader with no URLs; a missing one throws IllegalArgumentException.
     */
    private static ClassLoader createContainerClassLoader(String path) {
        URL[] urls = null;
        File file = new File(path, "lib");
        if (file.exists() && file.isDirectory()) {
            String[] jars = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".jar")) {
                        return true;
                    }
                    return false;
                }
            });

            urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++) {
                try {
                    urls[i] = new File(file.getAbsolutePath(), jars[i]).toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            }

            return new URLClassLoader(urls);
        }
        throw new IllegalArgumentException("taobao-hsf.sar not exist");
    }

}
