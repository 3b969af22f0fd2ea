/*
 * Holds one measurement as public fields: the time, the systolic, diastolic and pulse values,
 * flags and counters, and untyped lists of raw data. setLevel turns a numeric grade into the
 * stored level.
 */
package app.reading;

import java.util.ArrayList;
import java.util.Date;

public final class ReadingRecord {
    public int ismorning;
    public Date timestamp;
    public double systolic;
    public double diastolic;
    public double pulse;
    public int level;
    public boolean flagged;
    public int ppNum;
    public int warningFlag;
    public int ppisIhb;
    public double ppMean;
    public double ppStd;
    public ArrayList pointDc;
    public ArrayList pointWave;
    public ArrayList peakList;
    public ArrayList pointAd;
    public ArrayList trendData;
    public ArrayList snList;
    public int index;

    // Values 1 to 4 become levels 2 to 5; any other value becomes 1.
    public final void setLevel(double d)
    {
        // The comparisons are exact on a double, so 1.5 or 4.0001 keep the default of 1; for
        // example, setLevel(3) stores 4.
        int value = 1;
        if(d == 1)
            value = 2;
        else if(d == 2)
            value = 3;
        else if(d == 3)
            value = 4;
        else if(d == 4)
            value = 5;
        level = value;
    }
}
