/*
 * Three navigation targets whose order must stay fixed, since the ordinal picks the action.
 */
package app.data;

// SettingFragment.navigateToScreen switches on the ordinal: 0 pops back, 1 changes tab, 2 registers
public enum SettingNavTarget {
    Back, Tab, Register
}
