package app.storage;

/**
 * Plain mutable key/value holder with an enabled flag and encryption key bytes.
 */
public final class SettingRecord {

    public String key;
    public String value;
    public boolean enabled;
    public byte[] encryptionKey;
}
