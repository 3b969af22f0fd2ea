package app.records;

import java.util.Iterator;
import java.util.List;

/**
 * Base for records holding a list of int arrays, flattened by toCsvString.
 */
public abstract class ValueListRecord {

    public final List<int[]> values;

    public ValueListRecord(List<int[]> list) {
        this.values = list;
    }

    public final String toCsvString() {
        StringBuilder stringBuilder = new StringBuilder("");
        Iterator<int[]> iterator = this.values.iterator();
        while (iterator.hasNext()) {
            int[] iArr = iterator.next();
            if (iArr.length == 8) {
                // 8-value entries drop their first two and last two values
                for (int i = 2; i < iArr.length - 2; i++) {
                    stringBuilder.append(iArr[i]);
                    stringBuilder.append(",");
                }
            } else {
                for (int value : iArr) {
                    stringBuilder.append(value);
                    stringBuilder.append(",");
                }
            }
        }
        // Drops the trailing comma: [1,2] and [3] give "1,2,3". If nothing was appended,
        // the result is empty.
        if (stringBuilder.length() == 0) return "";
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }
}
