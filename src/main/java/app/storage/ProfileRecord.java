package app.storage;

/**
 * Plain mutable holder; strings and the lastImport bytes default to null.
 */
public final class ProfileRecord {

    public int id;
    public String deviceType;
    public int userNo;
    public String deviceId;
    public String deviceMac;
    public byte[] lastImport;
}
