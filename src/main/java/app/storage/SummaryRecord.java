package app.storage;

/**
 * Plain mutable holder; numbers default to zero, label to null.
 */
public final class SummaryRecord {

    public int first;
    public int second;
    public int third;
    public String label;
    public int flags;
}
