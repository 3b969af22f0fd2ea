/*
 * Value-list record with one untyped, mutable payload that starts null.
 */
package app.records;

import java.util.List;

public final class ObjectRecord extends ValueListRecord {

    public Object payload;

    public ObjectRecord(List list) {
        super(list);
    }
}
