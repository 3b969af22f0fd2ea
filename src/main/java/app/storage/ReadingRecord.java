package app.storage;

/**
 * Plain mutable holder of titles, two ints, a float ratio and image bytes.
 */
public final class ReadingRecord {

    public String title;
    public int first;
    public int second;
    public String label;
    public float ratio;
    public byte[] image;
}
