/*
 * Unchecked exception built solely from a caller-provided detail message, without a cause.
 */
package app.error;

@SuppressWarnings("javadoc")
public final class MessageException extends RuntimeException
{
    public MessageException(String detailMessage)
    {
        super(detailMessage);    
    }
}
