/*
 * Two-method callback: a teardown hook and a view click handler.
 */
package ui;

import android.view.View;

public interface Callback {
    void onDestroy();

    void onClick(View v);
}
