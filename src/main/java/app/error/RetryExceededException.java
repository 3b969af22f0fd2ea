/*
 * Unchecked exception with a fixed message saying the retry count was exceeded.
 */
package app.error;

public final class RetryExceededException extends RuntimeException
{
    public RetryExceededException()
    {
        super("Exceeded retry times!!");
    }
}
