/*
 * Mutable holder for a minimum, a maximum and a middle int value.
 */
package app.values;

public final class Bounds {
    public int minValue;
    public int maxValue;
    public int midValue;

    public Bounds() {

    }
}
