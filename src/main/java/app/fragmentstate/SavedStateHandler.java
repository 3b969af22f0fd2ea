package app.fragmentstate;

import android.os.Parcelable;

import androidx.fragment.app.d_2;

/**
 * Abstract contract for fragment state; subclasses supply all behaviour, none is shared.
 */
public abstract class SavedStateHandler {
    public abstract void attachFragment(int position, d_2 fragment);

    public abstract void clearState();
    public abstract int getCount();

    public abstract void restoreState(Parcelable state, ClassLoader classLoader);

    public abstract void registerObserver(Observer observer);
}
