/*
 * Stand-in for the older container, PandoraContainer, which no registry serves: it holds only the
 * members that the client calls and prints what it is handed, so that a run shows what the client did.
 */
package com.taobao.pandora;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class PandoraContainer {

    private final URL sarURL;

    private final URL[] moduleURLs;

    private final ClassLoader appLoader;

    public PandoraContainer(URL sarURL, URL[] moduleURLs, ClassLoader appLoader) {
        this.sarURL = sarURL;
        this.moduleURLs = moduleURLs;
        this.appLoader = appLoader;
    }

    public void start() {
        System.out.println("container: started with modules " + Arrays.toString(moduleURLs) + " loader=" + appLoader);
    }

    public Map<String, Class<?>> getExportedClasses() throws Exception {
        Map<String, Class<?>> exported = new LinkedHashMap<String, Class<?>>();
        BufferedReader reader = new BufferedReader(new FileReader(new File(new File(sarURL.toURI()), "export.list")));
        try {
            for (String name = reader.readLine(); name != null; name = reader.readLine()) {
                if (!name.trim().isEmpty()) {
                    exported.put(name.trim(), getClass().getClassLoader().loadClass(name.trim()));
                }
            }
        } finally {
            reader.close();
        }
        return exported;
    }

    public void appendAppLoader(String appName, ClassLoader loader) {
        System.out.println("container: append " + appName + " loader=" + loader);
    }

    public void stop() {
        System.out.println("container: stopped");
    }
}
