/*
 * Abstract contract for fragment state by position: attach fragments, clear or restore saved
 * state, report the count, and register a data observer.
 */
package app.fragmentstate;

import android.database.DataSetObserver;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

public abstract class SavedStateHandler {
    public abstract void attachFragment(int position, Fragment fragment);

    public abstract void clearState();
    public abstract int getCount();

    public abstract void restoreState(Parcelable state, ClassLoader classLoader);

    public abstract void registerObserver(DataSetObserver observer);
}
