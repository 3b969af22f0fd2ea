/*
 * Unchecked exception whose public errorCode and errorMessage fields its constructor leaves unset.
 */
package meter.error;

public final class CodedException extends RuntimeException {

    public int errorCode;

    public String errorMessage;

    public CodedException(String message) {
        super(message);
    }
}
