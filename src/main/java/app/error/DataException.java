/*
 * Unchecked exception whose only content is the detail message the caller supplies.
 */
package app.error;

@SuppressWarnings("javadoc")
public final class DataException extends RuntimeException
{
    public DataException(String detailMessage)
    {
        super(detailMessage);    
    }
}
