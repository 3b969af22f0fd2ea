/*
 * Turns a list of wave samples into beat positions and beat-to-beat intervals. load must run
 * first: it fills bounds, cells and intervals, and they stay empty for a null or empty wave. load
 * clears them on every call, so one instance can be reused. checkIntervals and toInt are stateless
 * helpers.
 */
package app.values;

import java.util.ArrayList;

/**
 * Finds the beats in a reading's stored pulse wave for the AF dialog. Each wave sample becomes a
 * Bounds (its value in maxValue). A beat is the highest sample of each run of samples above the
 * middle of the wave's range; each beat becomes a Cell with colIndex = its sample index and
 * weight = seconds to the next beat (the last beat repeats the interval before it).
 */
public final class AfDetector {
    // Samples per second of the stored wave; the record does not store a rate.
    public static final int SAMPLE_RATE = 100;

    public final ArrayList<Bounds> bounds = new ArrayList<Bounds>();
    public final ArrayList<Cell> cells = new ArrayList<Cell>();
    // Seconds between neighbouring beats, one fewer than the beats
    public final ArrayList<Double> intervals = new ArrayList<Double>();
    public int sampleCount;

    public AfDetector() {
    }

    /**
     * pointWave is the wave; the other two lists of the record are not needed to find the beats.
     */
    public void load(ArrayList pointWave, ArrayList peakList, ArrayList snList) {
        bounds.clear();
        cells.clear();
        intervals.clear();
        sampleCount = 0;
        if (pointWave == null || pointWave.isEmpty()) {
            return;
        }
        // Starting at MAX_VALUE and MIN_VALUE lets the first sample set both ends of the range.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Object item : pointWave) {
            Bounds b = new Bounds();
            b.maxValue = toInt(item);
            min = Math.min(min, b.maxValue);
            max = Math.max(max, b.maxValue);
            bounds.add(b);
        }
        sampleCount = bounds.size();

        ArrayList<Integer> beats = new ArrayList<Integer>();
        if (max > min) {
            // For example, with the wave 0, 10, 4, 0, 12, 3 the middle is 6. The two runs above it
            // peak at samples 1 and 4, which become the beats, and the one interval is (4 - 1) /
            // 100 = 0.03 s.
            int middle = (min + max) / 2;
            int peak = -1;
            for (int i = 0; i < sampleCount; i++) {
                int value = bounds.get(i).maxValue;
                if (value > middle) {
                    // The comparison is strict, so on a tie the first sample of the run stays the
                    // peak.
                    if (peak < 0 || value > bounds.get(peak).maxValue) {
                        peak = i;
                    }
                } else if (peak >= 0) {
                    beats.add(peak);
                    peak = -1;
                }
            }
            // Closes a run that is still above the middle at the last sample.
            if (peak >= 0) {
                beats.add(peak);
            }
        }
        for (int k = 0; k + 1 < beats.size(); k++) {
            intervals.add((beats.get(k + 1) - beats.get(k)) / (double) SAMPLE_RATE);
        }
        for (int k = 0; k < beats.size(); k++) {
            // With a single beat there is no interval, so its weight is 0. In the example, both
            // beats get 0.03.
            double weight = intervals.isEmpty() ? 0 : intervals.get(Math.min(k, intervals.size() - 1));
            cells.add(new Cell(weight, k, k, beats.get(k)));
        }
    }

    /**
     * True when there is at least one interval and every interval is above zero.
     */
    public static boolean checkIntervals(ArrayList intervals) {
        if (intervals == null || intervals.isEmpty()) {
            return false;
        }
        for (Object item : intervals) {
            // For example, [0.8, 0.0] gives false. An item that is not a Number throws
            // ClassCastException.
            if (((Number) item).doubleValue() <= 0) {
                return false;
            }
        }
        return true;
    }

    // List entries are numbers or number texts
    static int toInt(Object item) {
        if (item instanceof Number) {
            return ((Number) item).intValue();
        }
        // "512.7" becomes 512, since the cast drops the fraction. Non-numeric text throws
        // NumberFormatException.
        return item == null ? 0 : (int) Double.parseDouble(item.toString().trim());
    }
}
