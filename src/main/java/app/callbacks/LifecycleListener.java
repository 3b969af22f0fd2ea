/*
 * Callbacks for upload start and finish and for releasing keep-screen-on.
 */
package app.callbacks;

public interface LifecycleListener {
    void clearKeepScreenOn();

    void onUploadStarted();

    void onUploadFinished();
}
