/*
 * Forwards dialog button clicks to a listener that may be null.
 */
package app.date;

import android.content.DialogInterface;

public final class ClickListenerWrapper implements DialogInterface.OnClickListener {

    public final DialogInterface.OnClickListener listener;

    public ClickListenerWrapper(DialogInterface.OnClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int what) {
        // A null listener makes every click do nothing.
        if(this.listener != null) {
            this.listener.onClick(dialogInterface, what);
        }
    }
}
