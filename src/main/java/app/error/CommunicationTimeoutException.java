/*
 * Unchecked exception for a communication timeout, always with one fixed message.
 */
package app.error;

/**
 * 
 * 通信超时异常
 */
public final class CommunicationTimeoutException extends RuntimeException
{
    public CommunicationTimeoutException()
    {
        super("Communication timeout!!");
    }
}
