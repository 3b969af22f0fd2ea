/*
 * Callback receiving a text message.
 */
package app.callbacks;

public interface MessageListener {
    void onMessage(String message);
}
