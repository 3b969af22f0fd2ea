/*
 * Unchecked exception that carries only a caller-supplied detail message.
 */
package app.error;

public final class AppException extends RuntimeException
{
    /**
     * 
     * @param detailMessage 详细信息
     */
    public AppException(String detailMessage)
    {
        super(detailMessage);
    }
}
