/*
 * Span told the view and editable on change; NoCopySpan keeps it out of text copies.
 */
package app.callbacks;

import android.text.Editable;
import android.text.NoCopySpan;
import android.view.View;

public interface TextWatcherSpan extends NoCopySpan {
    void onEditableChanged(View view, Editable editable);
}
