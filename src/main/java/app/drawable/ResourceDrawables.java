/*
 * Loads a Drawable for a resource id through AndroidX ContextCompat, giving callers one static
 * entry point that needs only a Context and the id.
 */
package app.drawable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ResourceDrawables {
    public static final Object NULL_PLACEHOLDER = null;

    static {
        new ThreadLocal<>();
        new WeakHashMap<>(0);
    }

    /**
     * Every lookup goes through ContextCompat.getDrawable.
     */
    public static Drawable getDrawable(final Context context, final int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
