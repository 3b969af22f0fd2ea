package app.storage;

/**
 * Plain mutable holder of one setting row: its name, value type and int, string, float or byte value.
 */
public final class ReadingRecord {

    public String name;
    public int type;
    public int intValue;
    public String stringValue;
    public float floatValue;
    public byte[] byteValue;
}
