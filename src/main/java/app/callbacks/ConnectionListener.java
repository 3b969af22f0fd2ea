/*
 * Callbacks for connect, disconnect and error events, plus access to the connection.
 */
package app.callbacks;

import app.bluetooth.BluetoothConnection;

public interface ConnectionListener {

    void onConnect();

    BluetoothConnection getConnection();

    void onDisconnect();

    void onError();
}
