/*
 * Value-list record that keeps one immutable double ratio beside its list of int arrays.
 */
package app.records;

import java.util.ArrayList;

public class DoubleValueRecord extends ValueListRecord {

    public final double ratio;

    public DoubleValueRecord(ArrayList list, double ratio, int extra1, int extra2,
            double extra3, double extra4) {
        super(list);
        this.ratio = ratio;
    }
}
