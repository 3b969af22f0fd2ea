/*
 * Subclass of the double-value record that adds no state; all six arguments go straight to the
 * parent constructor.
 */
package app.records;

import java.util.ArrayList;

public final class ExtendedDoubleRecord extends DoubleValueRecord {
    public ExtendedDoubleRecord(ArrayList list, double ratio, int extra1, int extra2, double extra3, double extra4) {
        super(list, ratio, extra1, extra2, extra3, extra4);
    }
}
