/*
 * Holds one reading together with its X and Y bounds and a width and height.
 */
package app.reading;

public final class ReadingBundle {
    public ReadingRecord reading;
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;
    public float width;
    public float height;
}
