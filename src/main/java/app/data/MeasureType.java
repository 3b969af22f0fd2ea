/*
 * Three constants in fixed order, so their ordinals are Sys 0, Dia 1 and Pulse 2.
 */
package app.data;

// The value a trend-chart line shows
public enum MeasureType {
    Sys, Dia, Pulse
}
