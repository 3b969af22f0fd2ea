/*
 * Unchecked exception with a fixed message asking to select a meter in settings.
 */
package meter.error;

public final class NoMeterSelectedException extends RuntimeException {

    public NoMeterSelectedException() {
        super("need select one meter to import in setting function.");
    }
}
