/*
 * A plain row holder with public fields and no logic. DataAccess.saveRecords fills one per
 * reading, and MedicalRecordDao reads rows back into it. Every field starts at Java's default (0
 * or null) except ismorning.
 */
package app.storage;

/**
 * One row of medical_record, one field per column (named as MedicalRecordDao reads and writes them).
 * m_type 2 is a blood-pressure reading: value1 systolic, value2 diastolic, value3 pulse, value4 the
 * heart-beat code (0 normal .. 4 AF, ReadingRecord.setLevel), value5 and ppisIhb the two warning
 * flags the record screens show.
 * The nine comma lists are read in this one order by every reader (RecordListFragment,
 * MedicalRecordStats, DataAccess) and written in it by DataAccess.saveRecords and the demo
 * generator: pointWave, peakList, pointDc, snList, trendData, pointAd, sn4bList, sn4cList,
 * rrpointList (ReadingRecord keeps the first six under the same names, not the last three).
 */
public final class Measurement {

    public int id;
    public int type;
    /**
     * Milliseconds since 1970: written from Date.getTime() and read back with new Date(datetime).
     */
    public long datetime;
    public double value1;
    public double value2;
    public double value3;
    public double value4;
    public double value5;
    public int measureSlot;
    public int meterProfileId;
    public String rawData;
    public int recStatus;
    public String dataSysId;
    public int isdemo;
    public int isAf;
    public int ppisIhb;
    public String sigQuality;
    public String snList;
    public String peakList;
    public String trendData;
    public String pointWave;
    public String pointDc;
    public String pointAd;
    public String sn4bList;
    public String sn4cList;
    public String rrpointList;
    /**
     * Number texts; readRecord treats an empty one as 0 and fails on any other non-number.
     */
    public String ppNum;
    public String ppMean;
    public String ppStd;
    // -1 = not chosen, the time of day decides (as the column default)
    public int ismorning = -1;
}
