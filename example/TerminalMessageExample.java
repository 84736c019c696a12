/*
 * Builds a message with a string, long, boolean, map and date, serializes a copy into protobuf
 * values, and round-trips each value through its bytes as a receiver would. It then loads those
 * values into a fresh message and prints each entry with its runtime class. Each message gets its
 * own conversion service, and load must run before the loaded entries are read.
 */
import com.eviware.loadui.api.terminal.TerminalMessage;
import com.eviware.loadui.impl.terminal.TerminalMessageImpl;
import com.smartbear.loadui.proto.WireMessages.TerminalValue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.convert.support.DefaultConversionService;

/**
 * Puts values into a message, sends a copy through protobuf bytes and loads it back.
 */
public class TerminalMessageExample {
    public static void main(String[] args) throws Exception {
        TerminalMessage message = new TerminalMessageImpl(new DefaultConversionService());
        message.put("name", "request 1");
        message.put("count", 42L);
        message.put("passed", true);
        message.put("headers", new HashMap<>(Map.of("Accept", "text/plain")));
        message.put("day", LocalDate.of(2026, 12, 16));

        Map<String, TerminalValue> received = new HashMap<>();
        // The copy, not the original, is serialized, so the original message stays as it was.
        for (Map.Entry<String, TerminalValue> entry : message.copy().serialize().entrySet()) {
            byte[] bytes = entry.getValue().toByteArray();
            received.put(entry.getKey(), TerminalValue.parseFrom(bytes));
        }

        TerminalMessage loaded = new TerminalMessageImpl(new DefaultConversionService());
        loaded.load(received);
        System.out.println("Loaded: " + loaded);
        for (Map.Entry<String, Object> entry : loaded.entrySet())
            System.out.println(entry.getKey() + " (" + entry.getValue().getClass().getSimpleName() + ") = " + entry.getValue());
    }
}
