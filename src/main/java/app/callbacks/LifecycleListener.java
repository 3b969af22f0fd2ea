package app.callbacks;

/**
 * Implementers must provide all three methods; none has a default.
 */
public interface LifecycleListener {
    void onStart();

    void onStop2();

    void onPause2();
}
