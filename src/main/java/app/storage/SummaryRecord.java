package app.storage;

/**
 * Plain mutable holder; numbers default to zero, content to null.
 */
public final class SummaryRecord {

    public int id;
    public int medicalRecordId;
    public int category;
    public String content;
    public int isdemo;
}
