package menu;

import widget.DropDownListView;

/**
 * Contract for a popup whose items are shown in a DropDownListView.
 */
public interface MenuPopup{
    public DropDownListView getListView();
    public boolean isShowing();
    public void show();
    public void dismiss();
}
