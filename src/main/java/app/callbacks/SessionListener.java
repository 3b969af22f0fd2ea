/*
 * Callbacks for connect, disconnect and error events, plus connection access.
 */
package app.callbacks;

import app.bluetooth.BluetoothConnection;

public interface SessionListener {
    void onConnect();

    BluetoothConnection getConnection();

    void onDisconnect();

    void onError();
}
