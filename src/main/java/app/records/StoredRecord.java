/*
 * A data holder for one stored reading. The constructor hands the reply list to ValueListRecord as
 * is, and the nine int fields stay 0 until a reader sets them.
 */
package app.records;

import java.util.List;

/**
 * Stored reading read with requests 0x15..0x19: the 0x15 reply is the packet, the words and bytes
 * of the other four replies are kept in the fields below.
 */
public final class StoredRecord extends ValueListRecord {

    public int packet22Word;
    public int packet22Byte4;
    public int packet22Byte5;
    public int packet23Word1;
    public int packet23Word2;
    public int packet24Word1;
    public int packet24Word2;
    public int packet25Byte2;
    public int packet25Byte3;

    public StoredRecord(List<int[]> list) {
        super(list);
    }
}
