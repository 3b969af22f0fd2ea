/*
 * Final subclass of the double-value record that adds no fields; its usable instances come from
 * the six-argument constructor, which forwards everything unchanged.
 */
package app.records;

import java.util.ArrayList;

public final class ExtraDoubleRecord extends DoubleValueRecord {

    // Always fails; only the list constructor is usable
    public ExtraDoubleRecord() {
        super(null, 0.0d, 0, 0, 0.0d, 0.0d);
        throw null;
    }

    public ExtraDoubleRecord(ArrayList list, double ratio, int extra1, int extra2, double extra3, double extra4) {
        super(list, ratio, extra1, extra2, extra3, extra4);
    }
}
