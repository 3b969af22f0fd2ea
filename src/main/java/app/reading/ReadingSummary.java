package app.reading;

/**
 * Summary of the readings of a period, as MedicalRecordStats.computeStats fills it: the three
 * band counts and the rounded averages.
 */
public final class ReadingSummary {
    // pulse average
    public double pulseAverage;
    // number of low readings
    public double lowCount;
    // number of readings in range
    public double inRangeCount;
    // diastolic average
    public double diastolicAverage;
    // systolic average
    public double systolicAverage;
    // number of high readings
    public double highCount;
    // number of readings
    public double count;
}
