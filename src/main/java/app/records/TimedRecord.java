package app.records;

import java.util.Date;
import java.util.List;

/**
 * Value-list record with a date and max/min values, all left at defaults until assigned.
 */
public final class TimedRecord extends ValueListRecord {

    public Date date;
    public int maxValue;
    public int minValue;
    public int value;
    public int type;

    // Always fails; only the list constructor is usable
    public TimedRecord() {
        super(null);
        throw null;
    }

    public TimedRecord(List list) {
        super(list);
    }
}
