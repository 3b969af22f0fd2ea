/*
 * Unchecked exception, with a fixed message, raised when a meter model is not supported.
 */
package app.error;

/**
 * 
 * 不支持指定的仪表型号
 */
public final class UnsupportedMeterModelException extends RuntimeException
{
    public UnsupportedMeterModelException()
    {
        super("Not support specified meter model!!");
    }
}
