/*
 * Compares two objects by a kind fixed in the constructor. compare casts both arguments to Date or
 * PointF and orders them ascending; arguments of any other type fail the cast.
 */
package compare;

import android.graphics.PointF;

import java.util.Comparator;
import java.util.Date;

/**
 * Ascending order for the trend chart's lists: kind 1 compares dates, kind 2 the x of points and
 * kind 3 their y.
 */
public final class CacheSizeStrategy implements Comparator<Object> {
    public final int kind;

    public CacheSizeStrategy(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 1:
                return ((Date) a).compareTo((Date) b);
            case 2:
                return Float.compare(((PointF) a).x, ((PointF) b).x);
            // Any kind other than 1 or 2 lands here. Points (1,5) and (2,3) give a negative result
            // under kind 2 and a positive one under kind 3.
            default:
                return Float.compare(((PointF) a).y, ((PointF) b).y);
        }
    }
}
