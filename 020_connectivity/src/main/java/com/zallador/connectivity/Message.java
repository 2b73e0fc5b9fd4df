package com.zallador.connectivity;

import com.zallador.connectivity.internalutils.CollectionUtil;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Messages that flow through a connectivity channel.
 */
public final class Message implements Cloneable {
    
    private Object payload;    
    private final Map<String, Object> metadata;
    
    public static final String CHANNEL = "sag.channel";
    public static final String HOST_MESSAGE_TYPE = "sag.type";
    public static final String CONTROL_TYPE = "sag.control.type";
    public static final String MESSAGE_ID = "sag.messageId";
    public static final String REQUEST_ID = "sag.requestId";
    
    //Control message types.
    
    public static final String CONTROL_TYPE_FLUSH = "Flush";
    
    public static final String CONTROL_TYPE_FLUSH_ACK = "FlushAck";
    
    public static final String CONTROL_TYPE_ACK_REQUIRED = "AckRequired";
    
    public static final String CONTROL_TYPE_ACK_UPTO = "AckUpTo";
    
    
    /**
     * Constructs a <code>Message</code> instance.
     *
     * @param payload The payload of this message.
     * @param metadata Metadata for this message. Must not be null, but may be empty.
     */
    public Message(Object payload, Map<String,?> metadata) {
        // Metadata is stored by reference, not copied, so later changes by the caller show through
        // in this message.
        if (metadata == null) throw new IllegalArgumentException("Cannot have null metadata");
        this.payload = payload;
        // Unwraps a facade from getMetadata() so the message shares the underlying map instead of
        // wrapping a wrapper.
        if (metadata instanceof MapFacade)
            this.metadata = ((MapFacade) metadata).metadata;
        else
            this.metadata = (Map<String, Object>) metadata;
    }

    /**
     * Constructs a <code>Message</code> instance with an empty metadata map.
     * 
     * @param payload The payload of this message.
     */
    public Message(Object payload) {
        this(payload, new HashMap<String, Object>());
    }

    /**
     * @return The payload of this message.
     */
    public Object getPayload(){
        return payload;
    }
    
    /**
     * Sets the payload for this message.
     *
     * @param e The payload.
     * @return The current <code>Message</code> object (for method chaining).
     */
    public Message setPayload(Object e){
        this.payload = e;
        return this;
    }


    /**
     * @return The metadata map.
     * 
     * @deprecated Use <code>getMetadataMap</code> instead.
     */
    @Deprecated
    public Map<String, String> getMetadata() {
        // A fresh string view over the same map on every call; writes through it change this
        // message's metadata.
        return new MapFacade(metadata);
    }
    
    /**
     * @return The metadata map.
     */
    public Map<String,Object> getMetadataMap(){
        return this.metadata;
    }
    
    /**
     * Sets an entry in the metadata map.
     *
     * @param key The key.
     * @param value The value.
     * @return The current <code>Message</code> object (for method chaining).
     */
    public Message putMetadataValue(String key, Object value) {
        this.metadata.put(key, value);
        return this;
    }

    /**
     * Copies this message.
     * 
     * <p>
     * Note: The payload is copied <i>deeply</i>; the metadata map is copied into a new map whose values are shared.  
     * @return A copy of this message.
     * @throws CloneNotSupportedException If a payload element can't be copied as part of a clone operation.
     */ 
    public Message copy() throws CloneNotSupportedException {
        // The new metadata map has fresh entries, but its values are shared with the original.
        return new Message(clonePayloadObject(payload), new HashMap<String, Object>(metadata));
    }
    
    @SuppressWarnings("unchecked")
    Object clonePayloadObject(Object o) throws CloneNotSupportedException {
        // Null and these immutable types can be shared instead of copied.
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean) {
            return o;
        }
        if (o instanceof List<?>) {
            List<Object> orig = (List<Object>) o;
            List<Object> ret = new ArrayList<Object>(orig.size());
            for (Object e : orig) {
                ret.add(clonePayloadObject(e));
            }
            return ret;
        }
        if (o instanceof Map<?, ?>) {
            Map<Object, Object> orig = (Map<Object, Object>) o;
            Map<Object, Object> ret = new HashMap<Object, Object>(orig.size());
            for (Map.Entry<Object, Object> e : orig.entrySet()) {
                ret.put(clonePayloadObject(e.getKey()), clonePayloadObject(e.getValue()));
            }
            return ret;
        }
        if (o instanceof byte[]) {
            byte[] orig = (byte[]) o;
            byte[] ret = new byte[orig.length];
            System.arraycopy(orig, 0, ret, 0, orig.length);
            return ret;
        }
        // Reached for any non-null type not handled above.
        throw new CloneNotSupportedException("Cannot copy objects of type " + o.getClass());
    }
    
    /**
     * Copies this <code>Message</code> object.  Same as calling <code>copy</code>.
     * @throws CloneNotSupportedException If a payload element can't be copied as part of a clone operation.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
    
    /**
     * @param noTruncate if true, the payload will not be truncated (it may be large). By default,
     *                   it will be truncated to never be longer than 200 characters.
     * @return a representation of this <code>Message</code> object suitable for logging.
     */
    public String toString(boolean noTruncate) {
        String s = CollectionUtil.stringify(payload);
        
        // Escapes line breaks so a message logs on one line.
        s = s.replace("\n", "\\n").replace("\r", "\\r");
        
        final int MAX_LEN = 200;
        if (!noTruncate && s.length() > MAX_LEN) {
            // Keeps 196 characters plus " ..." so the result is exactly 200, for example a
            // 500-character payload shows 196 characters then " ...".
            s = s.substring(0, MAX_LEN - 4) + " ...";
        }
        return "Message<metadata=" + CollectionUtil.stringify(metadata) + ", payload=" + s + ">";
    }
    
    /**
     * @return a representation of this <code>Message</code> object suitable for logging.
     */
    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * A read/write string view over the metadata map; values come back through toString(), and
     * writes go straight into the underlying map.
     */
    private static class MapFacade implements Map<String,String> {
        private Map<String, Object> metadata;
        public MapFacade(Map<String, Object> metadata) {
            this.metadata = metadata;
        }

        public Set<String> keySet() {
            return metadata.keySet();
        }

        public void clear() {
            metadata.clear();
        }

        public String put(String key, String value) {
            Object o = metadata.put(key, value);
            return o == null ? null : o.toString();
        }

        public void putAll(Map<? extends String, ? extends String> m) {
            // Copies the string entries straight into the underlying Object-valued map.
            metadata.putAll(m);
        }

        public String remove(Object key) {
            Object o = metadata.remove(key);
            return o == null ? null : o.toString();
        }

        public String get(Object key) {
            Object o = metadata.get(key);
            return o == null ? null : o.toString();
        }

        public boolean containsValue(Object value) {
            // Compares against the raw stored values, so a non-String value will not match its
            // string form.
            return metadata.containsValue(value);
        }

        public boolean containsKey(Object key) {
            return metadata.containsKey(key);
        }

        public boolean isEmpty() {
            return metadata.isEmpty();
        }

        public int size() {
            return metadata.size();
        }
        public String toString() {
            return metadata.toString();
        }
        public Collection<String> values() {
            return new AbstractCollection<String>() {

                public Iterator<String> iterator() {
                    return new ValueIterator(metadata.values().iterator());
                }

                public boolean contains(Object o) {
                    return metadata.values().contains(o);
                }

                public void clear() {
                    metadata.values().clear();
                }

                public int size() {
                    return metadata.values().size();
                }
            };
        }

        private final class ValueIterator implements Iterator<String> {
            
            private Iterator<Object> mapIterator;

            public ValueIterator(Iterator<Object> mapIterator) {
                this.mapIterator = mapIterator;
            }

            public boolean hasNext() {
                return mapIterator.hasNext();
            }

            public String next() {
                Object o = mapIterator.next();
                return o == null ? null : o.toString();
            }
        }

        public Set<java.util.Map.Entry<String, String>> entrySet() {
            return new EntrySet();
        }
        
        private final class EntrySet extends AbstractSet<java.util.Map.Entry<String, String>> {
            
            public Iterator<java.util.Map.Entry<String, String>> iterator() {
                return new SetIterator(metadata.entrySet().iterator());
            }

            public boolean contains(Object o) {
                return metadata.entrySet().contains(o);
            }

            public boolean remove(Object o) {
                return metadata.entrySet().remove(o);
            }

            public int size() {
                return metadata.entrySet().size();
            }
        }

        private final class SetIterator implements Iterator<java.util.Map.Entry<String, String>> {
            
            private Iterator<java.util.Map.Entry<String, Object>> mapIterator;
                        
            public SetIterator(Iterator<java.util.Map.Entry<String, Object>> mapIterator) {
                this.mapIterator = mapIterator;
            }

            public boolean hasNext() {
                return mapIterator.hasNext();
            }

            public java.util.Map.Entry<String, String> next() {
                java.util.Map.Entry<String, Object> entry = mapIterator.next();
                return new SetEntry(entry);
            }

            public void remove() {
                mapIterator.remove();
            }
        }

        /**
         * setValue writes through to the underlying entry and returns the old value in string
         * form.
         */
        private final class SetEntry implements Map.Entry<String, String> {
            
            java.util.Map.Entry<String, Object> entry;

            public SetEntry(Entry<String, Object> entry) {
                this.entry = entry;
            }

            public String getKey() {
                return entry.getKey();
            }

            public String getValue() {
                Object o = entry.getValue();
                return o == null ? null : o.toString();
            }

            public String setValue(String value) {
                Object o = entry.setValue(value);
                return o == null ? null : o.toString();
            }
        }
    }
}
