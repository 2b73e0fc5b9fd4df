/*
 * A HashMap with an optional name that takes part in hashCode, equals and toString and is reset to
 * null by clear; the unnamed constructors leave it null.
 */
package com.zallador.connectivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class NamedMap<K,V> extends HashMap<K,V>{
    
    private String name;

    public NamedMap(String name) {
        // Starts with capacity zero, so HashMap grows the table on the first put.
        this(name, 0);
    }

    public NamedMap(String name, int initialCapacity) {
        super(initialCapacity);
        setName(name);
    }

    public NamedMap(String name, int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
        setName(name);
    }

    public NamedMap(String name, Map<? extends K, ? extends V> m) {
        super(m);
        setName(name);
    }

    public NamedMap() {
        super();
    }

    public NamedMap(int initialCapacity) {
        super(initialCapacity);
    }

    public NamedMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public NamedMap(Map<? extends K, ? extends V> m) {
        super(m);
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        // Example: an unnamed empty map gives 31 * 17 + 0 = 527; a non-null name adds one more
        // mixing step before the entries' hash.
        int result = 17;
        if (null != name) {
            result = prime * result + name.hashCode();
        }
        result = prime * result + super.hashCode();
        return result;
    }

    @Override
    public String toString() {
        String result = "";
        if (null != name) {
            result += name + ":";
        }
        result += super.toString();
        return result;
    }



    @Override
    public boolean equals(Object o) {
        if(o == this)
            return true;
        
        // Objects.equals treats two null names as equal, so unnamed maps compare by entries alone.
        if(!(o instanceof NamedMap))
            return false;
        
        return Objects.equals(((NamedMap)o).name, this.name) && super.equals(o);
        
    }

    @Override
    public void clear() {
        // Clearing also drops the name, so a cleared map equals any unnamed empty NamedMap.
        this.name = null;
        super.clear();
    }

    @Override
    public Object clone() {
        // Wraps HashMap's shallow clone in a new NamedMap with the same name; keys and values stay
        // shared.
        return new NamedMap<K, V>(name, (Map<K,V>) super.clone());
    }

    
}
