/*
 * Five request kinds whose ordinals follow this order, so reordering the constants changes them.
 */
package types;

// The 0x22 requests MeterUtil.buildCommand builds
public enum MeterCommandType {
    WakeUpMeter, ProjectCode, GetsSystemClockYear, GetsSystemClockMonthAndDay, GetsSystemClockHourAndMinute
}
