/*
 * Checks the message as a plain map, then typed puts that pin a key's type, independent copies,
 * the protobuf form of each value kind, a round trip through wire bytes, and the fallbacks load
 * uses for unknown classes, older fields and unreadable bytes.
 */
package com.eviware.loadui.impl.terminal;

import com.eviware.loadui.api.terminal.TerminalMessage;
import com.google.protobuf.ByteString;
import com.smartbear.loadui.proto.WireMessages.TerminalValue;
import com.smartbear.loadui.proto.WireMessages.TerminalValue.TypedValueCase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.Test;
import org.springframework.core.convert.support.DefaultConversionService;

import static org.junit.jupiter.api.Assertions.*;

class TerminalMessageImplTest {
    /**
     * JUnit creates a new instance per test method, so every test starts with an empty message.
     */
    private final TerminalMessageImpl message = new TerminalMessageImpl(new DefaultConversionService());

    @Test
    void actsAsMap() {
        assertNull(message.put("a", 1L));
        assertEquals(1L, message.put("a", 2L));
        // An untyped put may swap a Long for a String under one key, returning the old value.
        assertEquals(2L, message.put("a", "two"));
        message.putAll(Map.of("b", true));
        assertTrue(message.containsKey("b") && message.containsValue(true) && !message.containsValue(null));
        assertEquals(Set.of("a", "b"), message.keySet());
        assertEquals(Set.of("two", true), Set.copyOf(message.values()));
        // Setting through an entry writes into the message, as the toString check showing b=false
        // confirms.
        message.entrySet().stream().filter(e -> e.getKey().equals("b")).forEach(e -> e.setValue(false));
        assertEquals("two", message.remove("a"));
        assertEquals(1, message.size());
        assertEquals("TerminalMessageImpl{b=false}", message.toString());
        message.clear();
        assertTrue(message.isEmpty());
        // A null value is stored, not dropped, so containsValue(null) turns true only after this
        // put.
        message.put("none", null);
        assertTrue(message.containsValue(null));
    }

    @Test
    void typedPutKeepsItsType() {
        // The explicit List type stays bound to the key, so the later LinkedList is serialized
        // under class name java.util.List.
        message.put("list", new ArrayList<>(List.of("x")), List.class);
        message.put("list", new LinkedList<>(List.of("y")));
        TerminalValue list = message.serialize().get("list");
        assertEquals("java.util.List", list.getClassName());
        assertEquals(List.of("y"), SerializationUtils.deserialize(list.getAnyValue().toByteArray()));
    }

    @Test
    void copyIsIndependent() {
        message.put("a", "one");
        TerminalMessage copy = message.copy();
        copy.put("a", "two");
        copy.put("b", 2L);
        assertEquals(Map.of("a", "one"), Map.copyOf(message));
        assertEquals(Map.of("a", "two", "b", 2L), Map.copyOf(copy));
    }

    private void putEachKind() {
        message.putAll(Map.of("s", "text", "l", 3L, "d", 1.5, "b", true, "map", new HashMap<>(Map.of("k", "v")),
                "any", new ArrayList<>(List.of(1))));
        // Put separately because Map.of rejects null values.
        message.put("null", null);
    }

    @Test
    void serializesEachKind() {
        putEachKind();
        // A Thread is not Serializable, so serialize sets no typed field and keeps only a display
        // string containing its name.
        message.put("bad", new Thread("worker"));
        Map<String, TerminalValue> wire = message.serialize();
        assertEquals("text", wire.get("s").getStringValue());
        assertEquals(3L, wire.get("l").getLongValue());
        assertEquals(1.5, wire.get("d").getDoubleValue());
        assertTrue(wire.get("b").getBoolValue());
        assertEquals(Map.of("k", "v"), wire.get("map").getMapValue().getEntriesMap());
        assertEquals("java.util.ArrayList", wire.get("any").getClassName());
        assertTrue(wire.get("null").getNullValue());
        assertEquals(TypedValueCase.TYPEDVALUE_NOT_SET, wire.get("bad").getTypedValueCase());
        assertTrue(wire.get("bad").getDisplayValue().contains("worker"));
    }

    @Test
    void loadsWhatWasSerializedFromBytes() throws Exception {
        putEachKind();
        // Each value passes through toByteArray and parseFrom, so the wire encoding itself is
        // exercised.
        Map<String, TerminalValue> parsed = new HashMap<>();
        for (Map.Entry<String, TerminalValue> entry : message.serialize().entrySet())
            parsed.put(entry.getKey(), TerminalValue.parseFrom(entry.getValue().toByteArray()));
        TerminalMessageImpl loaded = new TerminalMessageImpl(new DefaultConversionService());
        loaded.load(parsed);
        // Equal maps need matching runtime classes, e.g. 3L must stay a Long; equal serialized
        // forms mean the recorded class names match too.
        assertEquals(new HashMap<>(message), new HashMap<>(loaded));
        assertEquals(message.serialize(), loaded.serialize());
    }

    @Test
    void loadFallsBackToOlderFieldsAndDisplayValue() {
        // Java-serialized list bytes, placed in the older serialized field instead of the any
        // field.
        ByteString list = ByteString.copyFrom(SerializationUtils.serialize(new ArrayList<>(List.of("old"))));
        message.put("unknown", new ArrayList<>(List.of("sent")));
        // The class name is replaced with one that cannot be found, forcing a fallback.
        TerminalValue unknown = message.serialize().get("unknown").toBuilder().setClassName("no.such.Type").build();
        message.load(Map.of(
                "unknown", unknown,
                "converted", TerminalValue.newBuilder().setClassName("java.lang.Long")
                        .setAnyValue(ByteString.copyFrom(SerializationUtils.serialize("42"))).build(),
                "legacy", TerminalValue.newBuilder().setClassName("java.util.ArrayList").setSerialized(list).build(),
                "legacyBroken", TerminalValue.newBuilder().setClassName("java.util.ArrayList")
                        .setSerialized(ByteString.copyFromUtf8("junk")).setDisplayValue("broken").build(),
                "display", TerminalValue.newBuilder().setDisplayValue("plain").build()));
        // An unloadable class yields its display string [sent]; a serialized String under class
        // Long converts to 42L; the older serialized field is deserialized when readable,
        // otherwise its display value stands in; a bare display value loads as that string.
        assertEquals(Map.of("unknown", "[sent]", "converted", 42L, "legacy", List.of("old"), "legacyBroken", "broken",
                "display", "plain"), Map.copyOf(message));
    }
}
