package types;

/**
 * Meter models by "TD" + project code. No model table is in the tree, so there are no constants:
 * valueOf always fails and every meter takes the name-based choice in MeterUtils.createMeterByType.
 */
public enum MeterModel {
}
