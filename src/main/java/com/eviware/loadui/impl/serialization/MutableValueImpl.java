/*
 * Holds one value pinned to a declared type, passing anything else through a conversion service on
 * every set, the constructor included.
 */
package com.eviware.loadui.impl.serialization;

import com.eviware.loadui.api.serialization.MutableValue;

import org.springframework.core.convert.ConversionService;

public class MutableValueImpl<T> implements MutableValue<T> {
    private final Class<T> type;
    private final ConversionService conversionService;
    private T value;

    public MutableValueImpl(Class<T> type, Object value, ConversionService conversionService) {
        this.type = type;
        this.conversionService = conversionService;
        setValue(value);
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // Null and instances of the type are stored as they are; otherwise the service converts,
        // e.g. type Long with the string "42" stores 42L, and a failed conversion throws out of
        // setValue.
        this.value = value == null || type.isInstance(value) ? type.cast(value) : conversionService.convert(value, type);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
