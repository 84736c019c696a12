/*
 * Declares a value paired with its type, settable from any object.
 */
package com.eviware.loadui.api.serialization;

/**
 * A value held together with its type.
 */
public interface MutableValue<T> {
    Class<T> getType();

    T getValue();

    void setValue(Object value);
}
