/*
 * Value-list record with three immutable ints fixed at construction on top of its list of int
 * arrays.
 */
package app.records;

import java.util.List;

public final class IntTripleRecord extends ValueListRecord {

    public final int first;
    public final int second;
    public final int third;

    public IntTripleRecord(List<int[]> list, int first, int second, int third) {
        super(list);
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
