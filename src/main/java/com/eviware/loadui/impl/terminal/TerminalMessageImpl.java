/*
 * Keeps a string-keyed map whose entries are each wrapped in a typed MutableValue holder, and
 * converts that map to and from protobuf TerminalValue messages. Reads, writes and Map views all
 * go through the holders, and each holder's stored type decides whether a later put can update it
 * in place. serialize picks one wire form per value: String, Long, Double and Boolean map
 * directly, a plain HashMap of strings becomes a map payload, null gets its own case, and anything
 * else is Java-serialized. load reverses this and falls back to a String display value when a type
 * cannot be restored.
 */
package com.eviware.loadui.impl.terminal;

import com.eviware.loadui.api.serialization.MutableValue;
import com.eviware.loadui.api.terminal.TerminalMessage;
import com.eviware.loadui.impl.serialization.MutableValueImpl;
import com.eviware.loadui.util.serialization.SerializationUtils;
import com.google.protobuf.ByteString;
import com.smartbear.loadui.proto.WireMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.convert.ConversionService;

public class TerminalMessageImpl implements TerminalMessage {
    /**
     * A ConcurrentHashMap rejects null keys and values, so null values live inside a holder rather
     * than in the map itself.
     */
    private final Map<String, MutableValue<?>> values = new ConcurrentHashMap<>();
    private final ConversionService conversionService;

    public TerminalMessageImpl(ConversionService conversionService) {
        this.conversionService = conversionService;
    }

    @Override
    public TerminalMessage copy() {
        TerminalMessageImpl cpy = new TerminalMessageImpl(conversionService);

        for (Map.Entry<String, MutableValue<?>> entry : values.entrySet()) {
            // Every key in the copy gets a new holder, so setting a value in place on the copy
            // leaves the original's holders untouched.
            cpy.values.put(entry.getKey(), new MutableValueImpl(entry.getValue().getType(), entry.getValue().getValue(), conversionService));
        }

        return cpy;
    }

    @Override
    public Object get(Object key) {
        return maybeNullValue(values.get(key));
    }

    @Override
    public Object put(String key, Object value) {
        MutableValue<?> oldVal = values.get(key);
        Object old = maybeNullValue(oldVal);

        // A null value never matches isInstance, so putting null always replaces the holder with
        // one typed Object. For example, a key holding a Long that is given a String gets a new
        // holder typed String.
        if (oldVal != null && oldVal.getType().isInstance(value)) {
            oldVal.setValue(value);
        }
        else
            values.put(key, new MutableValueImpl(value == null ? Object.class : value.getClass(), value, conversionService));

        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> void put(String key, T value, Class<T> type) {
        // Unlike put(key, value), this always replaces the holder and records the declared type
        // instead of the value's runtime class.
        values.put(key, new MutableValueImpl(type, value, conversionService));
    }

    @Override
    public Map<String, WireMessages.TerminalValue> serialize() {
        Map<String, WireMessages.TerminalValue> serialized = new HashMap<>();
        for (Map.Entry<String, MutableValue<?>> entry : values.entrySet()) {
            serialized.put(entry.getKey(), toTerminalValue(entry.getValue()));
        }
        return serialized;
    }

    private static WireMessages.TerminalValue toTerminalValue(MutableValue<?> valueHolder) {
        var value = valueHolder.getValue();
        var parts = WireMessages.TerminalValue.newBuilder();
        try {
            // The patterns match exact boxed types only, so an Integer or Float falls to the
            // default branch and is Java-serialized rather than sent as a number.
            switch (value) {
                case String s -> parts.setStringValue(s);
                case Long l -> parts.setLongValue(l);
                case Double d -> parts.setDoubleValue(d);
                case Boolean b -> parts.setBoolValue(b);
                case null, default -> {
                    if (isStringMap(value)) {
                        // The raw cast is accepted because isStringMap has already checked every
                        // key and value is a String.
                        parts.setMapValue(WireMessages.StringMapPayload.newBuilder().putAllEntries((Map) value));
                    }
                    else if (value != null) {
                        var bytes = ByteString.copyFrom(SerializationUtils.serialize(value));
                        parts.setClassName(valueHolder.getType().getName());
                        parts.setAnyValue(bytes);
                        parts.setDisplayValue(String.valueOf(value));
                    }
                    else {
                        parts.setNullValue(true);
                    }
                }
            }
        } catch (Exception e) {
            // Serialization can fail before any typed field is set, because the bytes are computed
            // before the class name and payload are written; in that case only the display text is
            // kept.
            parts.setDisplayValue(String.valueOf(value));
        }
        return parts.build();
    }

    private static boolean isStringMap(Object value) {
        // Only an exact HashMap passes, so subclasses and other Map types are Java-serialized
        // instead. An empty HashMap passes because allMatch is true on an empty stream.
        return (value != null) && value.getClass() == HashMap.class && ((HashMap<?, ?>) value).entrySet().stream().allMatch(e -> e.getKey() instanceof String && e.getValue() instanceof String);
    }

    @Override
    public void load(Map<String, WireMessages.TerminalValue> data) {
        for (Map.Entry<String, WireMessages.TerminalValue> entry : data.entrySet()) {
            values.put(entry.getKey(), toMutableValue(entry.getValue()));
        }
    }

    private MutableValue<?> toMutableValue(WireMessages.TerminalValue args) {
        return switch (args.getTypedValueCase()) {
            case STRING_VALUE -> new MutableValueImpl(String.class, args.getStringValue(), conversionService);
            case LONG_VALUE -> new MutableValueImpl(Long.class, args.getLongValue(), conversionService);
            case DOUBLE_VALUE -> new MutableValueImpl(Double.class, args.getDoubleValue(), conversionService);
            case BOOL_VALUE -> new MutableValueImpl(Boolean.class, args.getBoolValue(), conversionService);
            // The entries are copied into a new HashMap so that the loaded value passes
            // isStringMap again if it is serialized later.
            case MAP_VALUE -> new MutableValueImpl(HashMap.class, new HashMap<>(args.getMapValue().getEntriesMap()), conversionService);
            case ANY_VALUE -> loadJavaSerialized(args);
            case NULL_VALUE -> new MutableValueImpl(Object.class, null, conversionService);
            case TYPEDVALUE_NOT_SET -> loadLegacy(args);
        };
    }

    private MutableValue<?> loadJavaSerialized(WireMessages.TerminalValue args) {
        try {
            var type = Class.forName(args.getClassName());
            return new MutableValueImpl(type, SerializationUtils.deserialize(args.getAnyValue().toByteArray()), conversionService);
        } catch (Exception e) {
            // When the class cannot be found or the bytes cannot be read, the value comes back as
            // its String display text, so its type changes from the one that was serialized.
            return new MutableValueImpl(String.class, args.getDisplayValue(), conversionService);
        }
    }

    // Values without a typed case are read from the older serialized field, falling back to the display value.
    private MutableValue<?> loadLegacy(WireMessages.TerminalValue args) {
        // A blank class name leaves no type to restore, so the display text is the only thing that
        // can be read back.
        if (StringUtils.isNotBlank(args.getClassName())) {
            try {
                var type = Class.forName(args.getClassName());
                return new MutableValueImpl(type, SerializationUtils.deserialize(args.getSerialized()), conversionService);
            } catch (Exception e) {
                return new MutableValueImpl(String.class, args.getDisplayValue(), conversionService);
            }
        } else {
            return new MutableValueImpl(String.class, args.getDisplayValue(), conversionService);
        }
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // The returned set is a snapshot of keys, and adding to it or removing from it does not
        // change the message. Each entry still reads and writes the live map through get and put.
        Set<Entry<String, Object>> entrySet = new HashSet<>();
        for (String key : keySet())
            entrySet.add(new InternalEntry(key));

        return entrySet;
    }

    @Override
    public void clear() {
        values.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        // This is a linear scan over the holders; a null argument matches a holder whose value is
        // null.
        for (MutableValue<?> v : values.values())
            if (Objects.equals(value, v.getValue()))
                return true;

        return false;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        // Unlike entrySet and values, this returns the live key view of the backing map, so
        // removing a key through it removes the entry.
        return values.keySet();
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        for (Entry<? extends String, ? extends Object> entry : m.entrySet())
            put(entry.getKey(), entry.getValue());
    }

    @Override
    public Object remove(Object key) {
        return maybeNullValue(values.remove(key));
    }

    private Object maybeNullValue(MutableValue<?> value) {
        return value == null ? null : value.getValue();
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Collection<Object> values() {
        // Values are copied into a new list, so the list does not reflect later changes to the
        // message.
        Collection<Object> objects = new ArrayList<>();
        for (MutableValue<?> value : values.values())
            objects.add(value.getValue());

        return objects;
    }

    @Override
    public String toString() {
        // The holders are printed rather than the raw values, so the output follows the holders'
        // own toString.
        return getClass().getSimpleName() + values.toString();
    }

    private class InternalEntry implements Entry<String, Object> {
        private final String key;

        private InternalEntry(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return get(key);
        }

        @Override
        public Object setValue(Object value) {
            // Writing through put means the same rules apply here: the holder is updated in place
            // only if its type accepts the new value.
            return put(getKey(), value);
        }
    }
}
