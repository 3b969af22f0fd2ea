package app.records;

import java.util.ArrayList;

/**
 * Value-list record carrying a name and a count, both fixed at construction; getName returns the
 * stored name unchanged.
 */
public final class NamedRecord extends ValueListRecord {

    public final int count;
    public final String name;

    public NamedRecord(ArrayList list, String name, int count) {
        super(list);
        this.name = name;
        this.count = count;
    }

    public final String getName() {
        return this.name;
    }
}
