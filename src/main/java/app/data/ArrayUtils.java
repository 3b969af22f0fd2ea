/*
 * Holds the ascending sequence 1 to 19 and index helpers; equalsValue and decrement reject zero,
 * where throw null raises a NullPointerException.
 */
package app.data;

public final class ArrayUtils {

    // 1부터 19까지의 순번
    public static final int[] sequence = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    public static boolean equalsValue(int idx, int expected) {
        if (idx == 0) {
            throw null;
        }
        return idx == expected;
    }

    public static int decrement(int idx) {
        if (idx == 0) {
            throw null;
        }
        return idx - 1;
    }

    public static int[] copyPrefix(int count) {
        int[] result = new int[count];
        // A negative count already fails at new int, and a count above 19 makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(sequence, 0, result, 0, count);
        return result;
    }
}
