/*
 * Value-list record with one mutable counter that starts at zero and is set after construction.
 */
package app.records;

import java.util.List;

public final class CounterRecord extends ValueListRecord {

    public int counter;

    public CounterRecord(List list) {
        super(list);
    }
}
