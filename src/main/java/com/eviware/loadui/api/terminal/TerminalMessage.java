/*
 * Declares a string-keyed value map that can be copied, turned into protobuf terminal values per
 * key, and loaded back.
 */
package com.eviware.loadui.api.terminal;

import com.smartbear.loadui.proto.WireMessages;

import java.util.Map;

/**
 * A message passed between terminals: named values that keep their types.
 */
public interface TerminalMessage extends Map<String, Object> {
    TerminalMessage copy();

    Map<String, WireMessages.TerminalValue> serialize();

    void load(Map<String, WireMessages.TerminalValue> data);
}
