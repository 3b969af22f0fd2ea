/*
 * Two display units for pressures, with mmHg first and so at ordinal 0.
 */
package app.data;

// Pref PRESSURE_UNIT "0" is mmHg, any other value kPa (MeterUtil.getPressureUnit)
public enum PressureUnit {
    mmHg, Kpa
}
