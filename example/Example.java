/*
 * Drives one client through a whole lifecycle against the container directory given as the first
 * argument. It builds two modules from that directory's plugins folder, sets a shared loader and
 * starts the container with a cache map. It then deploys two applications, appends and flows in
 * one, cuts off and stops the other, and finally stops the container. The same cache map is handed
 * to start and to each deploy, so anything the client copies into it shows up in the final print.
 */
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.middleware.pandoraclient.PandoraClient;
import com.alibaba.middleware.pandoraclient.PandoraClientFactory;

/**
 * Opens the container directory named on the command line and walks one application lifecycle.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // args[0] is both the factory's container path and the base of the module folders, so
        // running with no argument fails here with ArrayIndexOutOfBoundsException.
        PandoraClient client = PandoraClientFactory.getInstance(args[0]);
        client.buildModule(new File(args[0], "plugins/hsf").toURI().toURL(), false);
        // The boolean is passed through as the module's override flag: the config module sets it
        // and the hsf module does not.
        client.buildModule(new File(args[0], "plugins/config").toURI().toURL(), true);
        client.setSharedLoader(new MapLoader("shared"), true);

        Map<String, Object> cache = new HashMap<String, Object>();
        client.start(cache);
        MapLoader orders = new MapLoader("orders");
        client.deployApplication("orders", "1.0.0", orders, cache);
        client.deployApplication("billing", "2.0.0", new MapLoader("billing"), cache);
        // Appends the very loader instance that was deployed for orders.
        client.appendAppLoader("orders", orders);
        // Orders is flowed in and left deployed, while billing is cut off and then stopped, so
        // only orders is still deployed when the container stops.
        client.flowIn("orders", "1.0.0");
        client.cutOffFlow("billing", "2.0.0");
        client.stopApplication("billing", "2.0.0");
        client.stop();
        System.out.println("cache: " + cache);
    }

    /** The client takes only class loaders that are also a java.util.Map. */
    static class MapLoader extends ClassLoader implements Map<String, Object> {

        /**
         * Returned by toString, so any printout of this loader shows this label.
         */
        private final String name;

        /**
         * Backs every Map method, while the ClassLoader side keeps its inherited behaviour.
         */
        private final Map<String, Object> entries = new HashMap<String, Object>();

        MapLoader(String name) {
            this.name = name;
        }

        @Override public String toString() { return name; }
        @Override public int size() { return entries.size(); }
        @Override public boolean isEmpty() { return entries.isEmpty(); }
        @Override public boolean containsKey(Object key) { return entries.containsKey(key); }
        @Override public boolean containsValue(Object value) { return entries.containsValue(value); }
        @Override public Object get(Object key) { return entries.get(key); }
        @Override public Object put(String key, Object value) { return entries.put(key, value); }
        @Override public Object remove(Object key) { return entries.remove(key); }
        @Override public void putAll(Map<? extends String, ?> map) { entries.putAll(map); }
        @Override public void clear() { entries.clear(); }
        @Override public Set<String> keySet() { return entries.keySet(); }
        @Override public Collection<Object> values() { return entries.values(); }
        @Override public Set<Map.Entry<String, Object>> entrySet() { return entries.entrySet(); }
    }
}
