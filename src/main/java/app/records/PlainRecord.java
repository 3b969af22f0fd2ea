/*
 * Value-list record that adds nothing to its base list of int arrays.
 */
package app.records;

import java.util.List;

public final class PlainRecord extends ValueListRecord {
    public PlainRecord(List<int[]> list) {
        super(list);
    }
}
