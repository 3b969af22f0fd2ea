package app.storage;

/**
 * Plain mutable holder of titles, two ints, a float ratio and image bytes.
 */
public final class ReadingRecord {

    public String title;
    public int type;
    public int value;
    public String caption;
    public float floatNumber;
    public byte[] data;
}
