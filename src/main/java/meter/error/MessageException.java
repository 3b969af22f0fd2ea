/*
 * Unchecked exception that carries only the message given by the caller.
 */
package meter.error;

public final class MessageException extends RuntimeException {

    public MessageException(String message) {
        super(message);
    }
}
