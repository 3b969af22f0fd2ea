package app.bluetooth2;

import app.bluetooth.Connection;

/**
 * Uses the inherited command behaviour unchanged. Only the constructor is defined.
 */
public final class SimpleRequest extends MeterCommandDevice {
    public SimpleRequest(Connection connection, int userMode, int sleepMillis,
            int intervalMillis, int timeoutMillis, int retryCount, int variant) {
        super(connection, userMode, sleepMillis, intervalMillis, timeoutMillis, retryCount, variant);
    }
}
