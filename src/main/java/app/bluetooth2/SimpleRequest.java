package app.bluetooth2;

import app.bluetooth.Connection;

/**
 * Uses the inherited command behaviour unchanged. Only the constructor is defined.
 */
public final class SimpleRequest extends MeterCommandDevice {
    public SimpleRequest(Connection connection, int first, int second,
            int third, int fourth, int fifth, int sixth) {
        super(connection, first, second, third, fourth, fifth, sixth);
    }
}
