/*
 * Pops the back stack of the child manager of the setting fragment's parent, the manager that
 * navigateToScreen adds the register screen to.
 */
package com.cyrobex.tdlink.bp.fragment;

public final class BackStackPopper {
    public final SettingFragment settingFragment;

    public BackStackPopper(final SettingFragment fragment) {
        super();
        this.settingFragment = fragment;
    }

    public final void popBackStack() {
        this.settingFragment.getParentFragment().getChildFragmentManager().popBackStack();
    }
}
