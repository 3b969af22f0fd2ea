package app.storage;

/**
 * Plain mutable holder; strings and image bytes default to null.
 */
public final class ProfileRecord {

    public int id_code;
    public String m_title;
    public int userNo;
    public String m_detail;
    public String note;
    public byte[] image;
}
