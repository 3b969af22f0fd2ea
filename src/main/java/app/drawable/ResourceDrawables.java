package app.drawable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;

import app.resources.DrawableProvider;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ResourceDrawables {
    public static final Object NULL_PLACEHOLDER = null;

    static {
        new ThreadLocal<>();
        new WeakHashMap<>(0);
    }

    /**
     * Every lookup goes through the object returned by DrawableProvider.getInstance().
     */
    public static Drawable getDrawable(final Context context, final int resId) {
        return DrawableProvider.getInstance().getDrawable(context, resId);
    }
}
