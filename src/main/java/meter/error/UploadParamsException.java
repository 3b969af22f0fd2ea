/*
 * Unchecked exception with a fixed message that keeps the given UploadParams in a public final
 * field for handlers to inspect.
 */
package meter.error;

import app.data.UploadParams;

public final class UploadParamsException extends RuntimeException {

    public final UploadParams params;

    public UploadParamsException(UploadParams params) {
        super("Upload Params Error Exception");
        this.params = params;
    }
}
