package app.reading;

public final class ReadingSummary {
    public double total;
    public double minimum;
    public double maximum;
    public double deviation;
    public double variance;
    public double mean;
    public double median;
}
