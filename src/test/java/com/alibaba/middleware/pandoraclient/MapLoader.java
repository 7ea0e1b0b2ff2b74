/*
 * Test loader that is both a ClassLoader and a Map<String, Object>, passing every Map call to a
 * private HashMap. Its ClassLoader side keeps the inherited behaviour, with the system class
 * loader as parent.
 */
package com.alibaba.middleware.pandoraclient;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * DefaultPandoraClient takes only class loaders that are also a java.util.Map.
 */
class MapLoader extends ClassLoader implements Map<String, Object> {

    /**
     * equals and hashCode are not overridden, so two empty MapLoaders stay unequal by identity,
     * unlike two empty HashMaps; the tests compare them only with assertSame.
     */
    private final Map<String, Object> entries = new HashMap<String, Object>();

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
