/*
 * Holds a single public, mutable text value.
 */
package app.reading;

public final class ReadingLabel {
    public String text;
}
