package app.storage;

/**
 * Plain mutable holder; strings and image bytes default to null.
 */
public final class ProfileRecord {

    public int id_code;
    public String title;
    public int kind;
    public String detail;
    public String note;
    public byte[] image;
}
