package app.widget;

/**
 * A class used to simulate a data source of a drawable slice in pie chart.
 */
public final class SliceData {
    /**
     * Container for a slice value.
     */
    public double value;
    /**
     * Container for the color of this slice.
     */
    public int color;
}
