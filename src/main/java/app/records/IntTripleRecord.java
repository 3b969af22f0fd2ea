package app.records;

import java.util.List;

/**
 * Value-list record whose three ints are fixed at construction.
 */
public final class IntTripleRecord extends ValueListRecord {

    public final int first;
    public final int second;
    public final int third;

    public IntTripleRecord(List<int[]> list, int i, int i2, int i3) {
        super(list);
        this.first = i;
        this.second = i2;
        this.third = i3;
    }
}
