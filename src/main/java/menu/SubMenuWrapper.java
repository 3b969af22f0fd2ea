package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import support.SupportSubMenu;

/**
 * Exposes a SupportSubMenu through the platform SubMenu interface, forwarding every call to it.
 */
public final class SubMenuWrapper extends MenuItemWrapper implements SubMenu{
    /**
     * Held with its SupportSubMenu type so the header methods, which MenuItem lacks, can be
     * reached.
     */
    public final SupportSubMenu wrapped;

    public SubMenuWrapper(Context context, SupportSubMenu subMenu){
        super(context, subMenu);
        wrapped = subMenu;
    }

    @Override
    public final void clearHeader(){
        wrapped.clearHeader();
    }

    @Override
    public final MenuItem getItem(){
        // The returned item is obtained through wrapMenuItem on every call.
        return wrapMenuItem(wrapped.getItem());
    }

    /**
     * The setters return this wrapper rather than the wrapped submenu, so chained calls stay on
     * the platform type.
     */
    @Override
    public final SubMenu setHeaderIcon(int iconRes){
        wrapped.setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public final SubMenu setHeaderIcon(Drawable icon){
        wrapped.setHeaderIcon(icon);
        return this;
    }

    @Override
    public final SubMenu setHeaderTitle(int titleRes){
        wrapped.setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public final SubMenu setHeaderTitle(CharSequence title){
        wrapped.setHeaderTitle(title);
        return this;
    }

    @Override
    public final SubMenu setHeaderView(View view){
        wrapped.setHeaderView(view);
        return this;
    }

    @Override
    public final SubMenu setIcon(int iconRes){
        wrapped.setIcon(iconRes);
        return this;
    }

    @Override
    public final SubMenu setIcon(Drawable icon){
        wrapped.setIcon(icon);
        return this;
    }
}
