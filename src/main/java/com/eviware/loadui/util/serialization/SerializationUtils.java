/*
 * Wraps commons-lang Java serialization for byte arrays and protobuf byte strings. Serialize casts
 * to Serializable first, so a non-serializable object fails with ClassCastException.
 */
package com.eviware.loadui.util.serialization;

import com.google.protobuf.ByteString;

import java.io.Serializable;

/**
 * Java serialization of values; failures are thrown to the caller.
 */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static byte[] serialize(Object object) {
        return org.apache.commons.lang3.SerializationUtils.serialize((Serializable) object);
    }

    public static Object deserialize(byte[] bytes) {
        return org.apache.commons.lang3.SerializationUtils.deserialize(bytes);
    }

    /**
     * Copies the byte string out and reuses the byte-array overload.
     */
    public static Object deserialize(ByteString bytes) {
        return deserialize(bytes.toByteArray());
    }
}
