package app.reading;

/**
 * Summary of the readings of a period, as MedicalRecordStats.computeStats fills it: the three
 * band counts and the rounded averages.
 */
public final class ReadingSummary {
    // pulse average
    public double total;
    // number of low readings
    public double minimum;
    // number of readings in range
    public double maximum;
    // diastolic average
    public double deviation;
    // systolic average
    public double variance;
    // number of high readings
    public double mean;
    // number of readings
    public double median;
}
