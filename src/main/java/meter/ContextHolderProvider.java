/*
 * Keeps one process-wide ContextHolder behind a static singleton, created lazily by the first
 * getHolder call and returned unchanged on every later call.
 */
package meter;

import android.content.Context;

public final class ContextHolderProvider {
    public static final ContextHolderProvider instance;

    static {
        ContextHolderProvider holderProvider = new ContextHolderProvider();
        holderProvider.holder = null;
        instance = holderProvider;
    }

    public static ContextHolder getHolder(Context context) {
        // The check and creation run under the singleton's lock, so only the first caller's
        // context is stored and later context arguments are ignored.
        synchronized (instance) {
            if (instance.holder == null) {
                // prefer the application context
                instance.holder = new ContextHolder(
                        context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
            return instance.holder;
        }
    }

    public ContextHolder holder;
}
