/*
 * Immutable reading record: the base list of int arrays plus the reading's values, each set once
 * in a constructor and never changed.
 */
package app.records;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Value-list record with fixed metadata: date, systolic, diastolic, pulse, average flag and heart-beat code.
 */
public final class MeasurementRecord extends ValueListRecord {

    /**
     * Stored as given, so changing the Date object afterwards also changes this record's date.
     */
    public final Date date;
    public final int heartBeatCode;
    public final int systolic;
    public final int diastolic;
    public final int pulse;
    public final boolean average;

    public MeasurementRecord(List list, Date date, int systolic, int diastolic, int pulse, boolean average, int heartBeatCode) {
        super(list);
        this.date = date;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
        this.average = average;
        this.heartBeatCode = heartBeatCode;
    }

    /**
     * Builds the same record as the seven-argument form; the trailing reserved value does not
     * reach any field.
     */
    public MeasurementRecord(List list, Date date, int systolic, int diastolic, int pulse, boolean average, int heartBeatCode,
            int reserved) {
        super(list);
        this.date = date;
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
        this.average = average;
        this.heartBeatCode = heartBeatCode;
    }
}
