package app.records;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Value-list record with fixed metadata: date, sequence, code, level, validity and extra.
 */
public final class MeasurementRecord extends ValueListRecord {

    public final Date date;
    public final int extra;
    public final int sequence;
    public final int code;
    public final int level;
    public final boolean valid;

    public MeasurementRecord(List list, Date date, int sequence, int code, int level, boolean valid, int extra) {
        super(list);
        this.date = date;
        this.sequence = sequence;
        this.code = code;
        this.level = level;
        this.valid = valid;
        this.extra = extra;
    }

    /**
     * Takes one more trailing int but builds the same record as the constructor above.
     */
    public MeasurementRecord(List list, Date date, int sequence, int code, int level, boolean valid, int extra,
            int reserved) {
        super(list);
        this.date = date;
        this.sequence = sequence;
        this.code = code;
        this.level = level;
        this.valid = valid;
        this.extra = extra;
    }
}
